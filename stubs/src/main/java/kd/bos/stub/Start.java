/*
 * Part of the host platform stand-in: the start. It loads the sample data into the database,
 * opens the form (or, with "list", the list; with a bill id, that bill to view, or with "copy"
 * a copy of it) whose id is given, prints its screen, then takes client actions from standard
 * input, one a line, and prints the screen after each:
 *   click KEY | item TOOLBAR ITEM | set FIELD [VALUE [ROW]] | select GRID|list ROW... | op KEY
 *   confirm Yes|No|OK|Cancel | addrow ENTRY | f7 FIELD [ROW] | pick ROW... | link [GRID] FIELD ROW
 *   bind | child N | back | close | tab TAB PAGE | edit ROW|new | node TREE [check|uncheck|expand] ID
 *   node TREE drag ID TO_ID | search KEY TEXT | filterf7 FIELD | columnf7 FIELD | return ID...
 *   rowclick LIST ROW | page LIST N | remove PANEL [VALUE] | import TYPE FIELD=VALUE...
 * The current user is the sample data's user 1, or the one the system property "user" names; the
 * current org is that user's main org. The system property "data" may name an SQL file that is
 * loaded after the sample data, and "params" a JSON object of the form's custom parameters (whole
 * numbers as longs, yyyy-MM-dd texts as dates).
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserServiceHelper;

@SuppressWarnings("unchecked")
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Start FORM_ID [list | ID [copy]]");
            return;
        }
        // the host writes the plugins' info logs to its log files, not to the user's screen
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        Store.reset(System.getProperty("data"));
        RequestContext.get().setCurrUserId(Long.getLong("user", 1L));
        RequestContext.get().setOrgId(UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId()));
        FormView view;
        if (args.length > 1 && "list".equals(args[1])) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(args[0]);
            view = FormView.open(parameter, null);
        } else if (args.length > 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(args[0]);
            parameter.setPkId(Long.valueOf(args[1]));
            parameter.setStatus(args.length > 2 && "copy".equals(args[2]) ? OperationStatus.ADDNEW : OperationStatus.VIEW);
            // in the host a bill opens from a page: here from its list
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(args[0]);
            view = FormView.open(parameter, FormView.open(list, null));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(args[0]);
            if (System.getProperty("params") != null) {
                parameter.setCustomParams((Map<String, Object>) longs(JSON.parseObject(System.getProperty("params"))));
            }
            view = FormView.open(parameter, null);
        }
        System.out.print(view.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                view = act(view, words);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            System.out.print(view.screen());
        }
    }

    private static FormView act(FormView view, String[] words) {
        switch (words[0]) {
            case "click":
                view.click(words[1]);
                break;
            case "item":
                view.itemClick(words[1], words[2]);
                break;
            case "set":
                view.setValue(words[1], words.length > 2 ? value(words[2]) : null,
                        words.length > 3 ? Integer.parseInt(words[3]) : -1);
                break;
            case "f7":
                int opened = view.getChildren().size();
                view.f7(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
                return view.getChildren().size() > opened ? view.getChildren().get(opened) : view;
            case "pick":
                ((ListView) view).pick(Arrays.stream(words, 1, words.length).mapToInt(Integer::parseInt).toArray());
                return (FormView) view.getParentView();
            case "select":
                int[] rows = Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray();
                if ("list".equals(words[1])) {
                    ((ListView) view).selectRows(rows);
                } else {
                    view.selectRows(words[1], rows);
                }
                break;
            case "op":
                view.invokeOperation(words[1]);
                break;
            case "confirm":
                view.confirm(MessageBoxResult.valueOf(words[1]));
                break;
            case "addrow":
                view.getModel().createNewEntryRow(words[1]);
                break;
            case "link":
                if (words.length > 3) {
                    ((EntryGrid) view.getControl(words[1])).hyperLinkClick(words[2], Integer.parseInt(words[3]));
                } else {
                    ((ListView) view).hyperLinkClick(words[1], Integer.parseInt(words[2]));
                }
                break;
            case "filterf7":
            case "columnf7":
                opened = view.getChildren().size();
                ((ListView) view).filterF7(words[1], "columnf7".equals(words[0]));
                return view.getChildren().size() > opened ? view.getChildren().get(opened) : view;
            case "return":
                view.returnDataToParent(Arrays.stream(words, 1, words.length).map(Long::valueOf).collect(Collectors.toList()));
                view.close();
                return view.getParentView() == null ? view : (FormView) view.getParentView();
            case "bind":
                view.updateView();
                break;
            case "tab":
                ((Tab) view.getControl(words[1])).select(words[2]);
                break;
            case "child":
                return view.getChildren().get(Integer.parseInt(words[1]));
            case "close":
                view.close();
                return view.getParentView() == null ? view : (FormView) view.getParentView();
            case "back":
                return view.getParentView() == null ? view : (FormView) view.getParentView();
            case "edit":
                return ((ListView) view).edit("new".equals(words[1]) ? -1 : Integer.parseInt(words[1]));
            case "node":
                TreeView tree = view.getControl(words[1]);
                if ("check".equals(words[2]) || "uncheck".equals(words[2])) {
                    tree.nodeCheck(words[3], "check".equals(words[2]));
                } else if ("expand".equals(words[2])) {
                    tree.nodeExpand(words[3]);
                } else if ("drag".equals(words[2])) {
                    tree.nodeDrag(words[3], words[4]);
                } else {
                    tree.nodeClick(words[2]);
                }
                break;
            case "search":
                ((Search) view.getControl(words[1])).search(words.length > 2 ? words[2] : "");
                break;
            case "rowclick":
                ((BillList) view.getControl(words[1])).click(Integer.parseInt(words[2]));
                break;
            case "page":
                ((BillList) view.getControl(words[1])).turnPage(Integer.parseInt(words[2]));
                break;
            case "remove":
                ((F7SelectedList) view.getControl(words[1])).remove(words.length > 2 ? words[2] : null);
                break;
            case "import":
                Map<String, Object> row = new HashMap<>();
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    DynamicProperty property = view.getModel().getDataEntityType().getProperty(pair[0]);
                    Object typed = value(pair[1]);
                    row.put(pair[0], property != null && "basedata".equals(property.getKind()) ? Map.of("id", typed) : typed);
                }
                view.importRow(row, words[1]);
                break;
            default:
                System.out.println("unknown action " + words[0]);
        }
        return view;
    }

    /**
     * JSON values as the plugins take them: objects as maps, arrays as lists, whole numbers as longs,
     * yyyy-MM-dd texts as dates.
     */
    private static Object longs(Object json) {
        if (json instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, Object>) json).forEach((key, value) -> map.put(key, longs(value)));
            return map;
        }
        if (json instanceof List) {
            return ((List<Object>) json).stream().map(Start::longs).collect(Collectors.toList());
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return value((String) json);
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    /** A typed value: a whole number, true or false, a yyyy-MM-dd date, or text. */
    private static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }
}
