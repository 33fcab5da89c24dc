/*
 * Exercises the integration point form fcc_checkout_integration and its list. It covers the
 * controls enabled and shown at open, the fields filled when the source system or business cloud
 * changes, the lock after save, the modify and copy operations, and the checks on imported rows.
 * The update helper reads what the form sent to the client for one control property. It returns
 * null when the control got no update, so an assertion can tell "set to false" apart from "not
 * touched". openRecord opens a record through the list's edit path, which gives an editable parent
 * chain. A BillShowParameter opened with no parent gives a view-only form.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The integration point form fcc_checkout_integration: its modes, dependent fields, modify gate and imports. */
class CheckoutIntegrationFormPluginTest {
    @BeforeEach
    void seed() {
        Store.reset();
        // The store is reset because save, modify and import write records. User 1 runs every
        // test.
        RequestContext.get().setCurrUserId(1L);
    }

    private static Object update(FormView view, String key, String what) {
        Map<String, Object> update = view.getClientUpdates().get(key);
        return update == null ? null : update.get(what);
    }

    /** The list row of a sample record. */
    private static int rowOf(ListView list, long id) {
        // Gives -1 when the sample id is not among the listed rows.
        return list.getRows().stream().map(DynamicObject::getPkValue).toList().indexOf(id);
    }

    /** Opens a sample record from the integration list, as the user does. */
    private static FormView openRecord(long id) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_checkout_integration");
        ListView list = (ListView) FormView.open(parameter, null);
        return list.edit(rowOf(list, id));
    }

    @Test
    void anIntegrationCloudSourceFillsAndLocksTheApiServiceFields() {
        FormView view = FormView.open("fcc_checkout_integration");
        // A new form hides modify and keeps bizapp disabled until a business cloud is set.
        assertEquals(false, update(view, "bar_modify", "visible"));
        assertEquals(false, update(view, "bizapp", "enable"));
        // Source system 7002 fills the API type, the IscApicService interface, the invoke method
        // and app 7201, and disables servicemethod. Row index -1 is passed for these header
        // fields.
        view.setValue("srcsys", 7002L, -1);
        assertEquals("API", view.getModel().getValue("serviceapitype"));
        assertEquals("IscApicService", view.getModel().getValue("serviceinterface"));
        assertEquals("invoke", view.getModel().getValue("servicemethod"));
        assertEquals(7201L, ((DynamicObject) view.getModel().getValue("bizapp")).getPkValue());
        assertEquals(false, update(view, "servicemethod", "enable"));
        assertEquals(true, update(view, "serviceapitype", "visible"));
        // a source outside the integration cloud clears them again
        view.setValue("srcsys", 7003L, -1);
        assertNull(view.getModel().getValue("bizcloud"));
        assertEquals(true, update(view, "servicemethod", "enable"));
    }

    @Test
    void withTheIntegrationCloudOffTheSourceSystemIsForcedAndLocked() {
        // With the integrationcloud app param at '0', opening the form forces source system 6001
        // and disables the field.
        Store.execute("UPDATE t_bas_app_param SET fvalue = '0' WHERE fname = 'integrationcloud'");
        FormView view = FormView.open("fcc_checkout_integration");
        assertEquals(6001L, ((DynamicObject) view.getModel().getValue("srcsys")).getPkValue());
        assertEquals(false, update(view, "srcsys", "enable"));
    }

    @Test
    void theBusinessCloudOpensAndFiltersTheApplicationPicker() {
        FormView view = FormView.open("fcc_checkout_integration");
        view.f7("bizapp", -1);
        // Before a business cloud is chosen, the app picker has no rows.
        assertTrue(((ListView) view.getChildren().get(0)).getRows().isEmpty());
        view.setValue("bizcloud", 7102L, -1);
        assertEquals(true, update(view, "bizapp", "enable"));
        view.f7("bizapp", -1);
        // of the finance cloud's apps only the deployed one
        assertEquals(List.of(7202L), ((ListView) view.getChildren().get(1)).getRows().stream().map(DynamicObject::getPkValue).toList());
        // Service type 2 makes isvid visible.
        view.setValue("servicetype", "2", -1);
        assertEquals(true, update(view, "isvid", "visible"));
    }

    @Test
    void aSavedRecordIsLockedAndShowsModify() {
        FormView view = FormView.open("fcc_checkout_integration");
        view.setValue("number", "CI10", -1);
        // After save, the fs_baseinfo group is disabled, save is hidden and modify is shown.
        view.invokeOperation("save");
        assertEquals(false, update(view, "fs_baseinfo", "enable"));
        assertEquals(false, update(view, "bar_save", "visible"));
        assertEquals(true, update(view, "bar_modify", "visible"));
    }

    @Test
    void aRecordOpenedWithoutAParentIsOnlyViewed() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fcc_checkout_integration");
        parameter.setPkId(7303L);
        // Opened with no parent view, even this record keeps fs_baseinfo disabled and modify
        // hidden.
        FormView view = FormView.open(parameter, null);
        assertEquals(false, update(view, "fs_baseinfo", "enable"));
        assertEquals(false, update(view, "bar_modify", "visible"));
    }

    @Test
    void modifyIsRefusedOnPresetRecordsAndAskedToDisableEnabledOnes() {
        FormView preset = openRecord(7301L);
        assertEquals(false, update(preset, "fs_baseinfo", "enable"));
        // Record 7301 is preset, so modify is refused with a tip and the fields stay locked.
        preset.invokeOperation("modify");
        assertEquals(List.of("tip: 系统预置数据不可修改。"), preset.getNotifications());

        FormView enabled = openRecord(7302L);
        enabled.invokeOperation("modify");
        // On enabled record 7302, modify first asks for confirmation and touches no field.
        // Answering Yes stores enable '0' and enables the fs_baseinfo group, while number stays
        // disabled.
        assertNull(update(enabled, "number", "enable"));
        enabled.confirm(MessageBoxResult.Yes);
        assertEquals("0", Store.loadById("fcc_checkout_integration", 7302L).getString("enable"));
        assertEquals(true, update(enabled, "fs_baseinfo", "enable"));
        assertEquals(false, update(enabled, "number", "enable"));
    }

    @Test
    void theListsModifyAndCopyOpenTheRecordForEditingOrAsACopyOnce() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_checkout_integration");
        ListView list = (ListView) FormView.open(parameter, null);
        list.selectRows(rowOf(list, 7303L));
        // List modify opens the record as an editable child. Afterwards the page cache holds no
        // isModify entry, and the same goes for isCopy after copy.
        list.invokeOperation("modify");
        assertEquals(true, update(list.getChildren().get(0), "fs_baseinfo", "enable"));
        assertNull(list.getPageCache().get("isModify"));
        list.invokeOperation("copy");
        assertEquals(false, update(list.getChildren().get(1), "bar_modify", "visible"));
        assertNull(list.getPageCache().get("isCopy"));
    }

    @Test
    void aCopyGetsTheSourceSystemRuleAgain() {
        FormView view = openRecord(7303L);
        // The app param changes after open, and copy applies the source system rule again. The
        // copy gets pk 0, source 6001 and a disabled srcsys field.
        Store.execute("UPDATE t_bas_app_param SET fvalue = '0' WHERE fname = 'integrationcloud'");
        view.invokeOperation("copy");
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
        assertEquals(6001L, ((DynamicObject) view.getModel().getValue("srcsys")).getPkValue());
        assertEquals(false, update(view, "srcsys", "enable"));
    }

    @Test
    void importsOverridingEnabledRecordsOrMismatchingTheCloudAreCancelled() {
        FormView view = FormView.open("fcc_checkout_integration");
        // Three imports are tried. Overriding CI02 is refused because that record is enabled. The
        // new CI09 is refused because app 7202 is not in cloud 7101. CI03, imported as
        // overridenew, is saved over record 7303.
        view.importRow(Map.of("number", "CI02", "name", "X"), "override");
        view.importRow(Map.of("number", "CI09", "bizcloud", Map.of("id", 7101L), "bizapp", Map.of("id", 7202L)), "new");
        view.importRow(Map.of("number", "CI03", "name", "Bank"), "overridenew");
        assertEquals(List.of("import refused: 结账集成服务状态必须是禁用才能修改。",
                "import refused: 业务应用“General ledger”不属于业务云“Integration”，请检查修改。", "import saved: #7303"),
                view.getNotifications());
        // The refused override leaves record 7302's stored name as it was.
        assertEquals("Receivables close", Store.loadById("fcc_checkout_integration", 7302L).getString("name"));
        assertEquals("Bank", Store.loadById("fcc_checkout_integration", 7303L).getString("name"));
    }
}
