/*
 * Tests the plan form fcc_checkout_plan opened straight from a BillShowParameter with no parent.
 * It covers how a change of method resets the dated fields, a plain save of a new plan, and the
 * refusal to edit the start date of an existing day-end plan. The open helper takes a null pk with
 * ADDNEW for a new plan, or a plan id with EDIT for a stored one.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/** The plan form outside the copy path (which the list test takes): date fields and a plain save. */
class CheckoutPlanFormPluginTest {
    @BeforeEach
    void seed() {
        Store.reset();
    }

    private static FormView open(Long pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fcc_checkout_plan");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return FormView.open(parameter, null);
    }

    @Test
    void changingTheMethodClearsTheDatesAndANewPlanSaves() {
        FormView form = open(null, OperationStatus.ADDNEW);
        form.setValue("month", Date.valueOf("2027-01-01"), -1);
        form.setValue("startdate", Date.valueOf("2027-01-01"), -1);
        // Setting the method to D clears month and startdate, which were set just before.
        form.setValue("method", "D", -1);
        assertNull(form.getModel().getValue("month"));
        assertNull(form.getModel().getValue("startdate"));
        form.setValue("number", "P900", -1);
        form.invokeOperation("save");
        // The save is checked by querying for exactly one stored plan numbered P900.
        assertEquals(1, QueryServiceHelper.query("fcc_checkout_plan", "id", new QFilter("number", "=", "P900").toArray()).size());
    }

    @Test
    void aStartDateEditOfAPlanInEditIsUndone() {
        FormView form = open(8002L, OperationStatus.EDIT);
        // Plan 8002 is open in EDIT, so the new start date is reverted to the stored 2026-12-01
        // and a tip is shown.
        form.setValue("startdate", Date.valueOf("2027-02-01"), -1);
        // The value is compared as epoch millis after a cast to java.util.Date, so the check holds
        // whichever Date subclass the model returns.
        assertEquals(Date.valueOf("2026-12-01").getTime(), ((java.util.Date) form.getModel().getValue("startdate")).getTime());
        assertEquals(List.of("tip: 日结计划的开始日期不允许修改。"), form.getNotifications());
        // a new plan's start date stays
        FormView created = open(null, OperationStatus.ADDNEW);
        created.setValue("startdate", Date.valueOf("2027-02-01"), -1);
        assertEquals(Date.valueOf("2027-02-01"), created.getModel().getValue("startdate"));
    }
}
