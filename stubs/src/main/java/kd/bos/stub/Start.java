/*
 * Part of the host platform stand-in: the start. It loads the sample data into the database,
 * opens the form (or, with "list", the list) whose id is given, prints its screen, then takes
 * client actions from standard input, one a line, and prints the screen after each:
 *   click KEY | item TOOLBAR ITEM | set FIELD [VALUE [ROW]] | select GRID|list ROW... | op KEY
 *   confirm Yes|No|OK|Cancel | addrow ENTRY | f7 FIELD [ROW] | pick ROW... | bind | child N
 *   back | close | rowclick LIST ROW | page LIST N | remove PANEL [VALUE] | import TYPE FIELD=VALUE...
 *   open ROW | filter FIELD [VALUE] | filterf7 FIELD
 * The current user is the sample data's user 1, or the one the system property "user" names. The
 * system property "data" may name an SQL file that is loaded after the sample data. Words after
 * the form id of the form KEY=VALUE are its custom parameters.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Start FORM_ID [list]");
            return;
        }
        Store.reset(System.getProperty("data"));
        RequestContext.get().setCurrUserId(Long.getLong("user", 1L));
        FormView view;
        if (args.length > 1 && "list".equals(args[1])) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(args[0]);
            view = FormView.open(parameter, null);
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(args[0]);
            for (int i = 1; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                parameter.setCustomParam(pair[0], pair[1]);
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
            case "bind":
                view.updateView();
                break;
            case "child":
                return view.getChildren().get(Integer.parseInt(words[1]));
            case "close":
                view.close();
                return view.getParentView() == null ? view : (FormView) view.getParentView();
            case "back":
                return view.getParentView() == null ? view : (FormView) view.getParentView();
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
            case "open":
                opened = view.getChildren().size();
                ((ListView) view).openRow(Integer.parseInt(words[1]));
                return view.getChildren().get(opened);
            case "filter":
                ((ListView) view).setFilterValue(words[1], words.length > 2 ? value(words[2]) : null);
                break;
            case "filterf7":
                opened = view.getChildren().size();
                ((ListView) view).filterF7(words[1]);
                return view.getChildren().get(opened);
            default:
                System.out.println("unknown action " + words[0]);
        }
        return view;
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
