/*
 * Tests the template assignment dialog, opened with a checkout method and plan 1. The template
 * list depends on the method, and the org list depends on the chosen template and the user's org
 * permissions. Checked orgs are kept across list pages in the selected panel and in the page cache
 * key "f7". The assign operation receives the template, orgs and plan as option variables and
 * returns "success". Choosing another template empties the selection, and closing the dialog
 * clears the shared app cache.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/** The template assignment dialog fcc_template_assign and its selected-orgs panel. */
class TemplateAssignFormPluginTest {
    private FormView view;

    @BeforeEach
    void seed() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        // the app cache is shared: no earlier dialog is left open
        List.of("template", "isClick", "orgs").forEach(AppCache.get("fi_fcc_template")::remove);
        // "M" is the default method; the template test reopens the dialog with "Y" to compare.
        view = open("M");
    }

    private static FormView open(String method) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcc_template_assign");
        parameter.setCustomParam("method", method);
        parameter.setCustomParam("plan", 1L);
        return FormView.open(parameter, null);
    }

    private BillList list(String key) {
        return view.getControl(key);
    }

    private static List<Object> ids(List<ListSelectedRow> rows) {
        return rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toList();
    }

    /**
     * Each panel item renders as its id and name, for example "102 South".
     */
    private List<String> panel() {
        return ((F7SelectedList) view.getControl("f7selectedlistap")).getItems().stream().map(Object::toString).toList();
    }

    @Test
    void theAssignOperationGetsTheChosenOrgsAndTemplateAndReturnsSuccess() {
        list("templatelist").click(0);
        // Template row 0 is 7701 and org row 1 is 103, since the org list starts 102, 103.
        list("orglist").click(1);
        view.invokeOperation("assign");
        // Every variable arrives as a string, and the orgs come as list text such as "[103]".
        assertEquals(Map.of("template", "7701", "org", "[103]", "plan", "1"), view.getLastOperation().getOption().getVariables());
        assertEquals("success", view.getReturnData());
    }

    @Test
    void assignWithoutOrgsOrTemplateIsRefused() {
        view.invokeOperation("assign");
        list("orglist").click(0);
        view.invokeOperation("assign");
        // Orgs are checked before the template, so the org tip comes first even though both were
        // missing.
        assertEquals(List.of("tip: 请选择组织后再分配。", "tip: 请选择方案后再分配。"), view.getNotifications());
        assertNull(view.getReturnData());
    }

    @Test
    void templatesFollowTheCheckoutTypeAndOrgsThePermissionsAndStrategy() {
        // Method M offers three templates; before any template is clicked, the orgs are 102 and
        // 103.
        assertEquals(List.of(7701L, 7702L, 7703L), ids(list("templatelist").getCurrentListAllRowCollection()));
        assertEquals(List.of(102L, 103L), ids(list("orglist").getCurrentListAllRowCollection()));
        view = open("Y");
        assertEquals(List.of(7703L), ids(list("templatelist").getCurrentListAllRowCollection()));
        view = open("M");
        list("templatelist").click(1);
        // shared below North: only North-1
        assertEquals(List.of(104L), ids(list("orglist").getCurrentListAllRowCollection()));
        list("templatelist").click(2);
        // Template 7703 narrows the orgs to 103.
        assertEquals(List.of(103L), ids(list("orglist").getCurrentListAllRowCollection()));
        RequestContext.get().setCurrUserId(2L);
        view = open("M");
        // User 2 may see only org 102.
        assertEquals(List.of(102L), ids(list("orglist").getCurrentListAllRowCollection()));
    }

    @Test
    void thePanelFollowsTheCheckedOrgsAcrossPages() {
        BillList orgs = list("orglist");
        orgs.click(0);
        orgs.turnPage(1);
        orgs.click(0);
        // The org checked on page 0 stays in the panel after the page turn, next to 104 from page
        // 1.
        assertEquals(List.of("102 South", "104 North-1"), panel());
        orgs.turnPage(0);
        // Returning to page 0 checks 102 again from the kept selection.
        assertEquals(List.of(102L), ids(orgs.getSelectedRows()));
        orgs.click(1);
        assertEquals(List.of("102 South", "103 West", "104 North-1"), panel());
        ((F7SelectedList) view.getControl("f7selectedlistap")).remove("102");
        assertEquals(List.of(103L), ids(orgs.getSelectedRows()));
        assertEquals("[\"104\",\"103\"]", view.getPageCache().get("f7"));
        // A click at -1 clears only the current page's checks, so 103 leaves the cache while 104
        // from page 1 stays.
        orgs.click(-1);
        assertEquals("[\"104\"]", view.getPageCache().get("f7"));
        list("templatelist").click(0);
        assertEquals(List.of(), panel());
        // Switching template removes the "f7" key entirely.
        assertNull(view.getPageCache().get("f7"));
        orgs.click(0);
        view.close();
        // An org is checked before closing, so the template key is cleared by the close itself.
        assertNull(AppCache.get("fi_fcc_template").get("template", List.class));
    }
}
