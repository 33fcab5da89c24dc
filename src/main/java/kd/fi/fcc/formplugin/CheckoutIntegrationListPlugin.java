/*
 * Marks the mode in which the integration point list opens a record: before the list's modify or
 * copy of one selected row, it writes the isModify or isCopy flag into the list's page cache, where
 * the integration point form reads it from its parent view.
 */
package kd.fi.fcc.formplugin;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Checkout integration point list plugin
 */
public class CheckoutIntegrationListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        BillList billList = this.getControl("billlistap");
        if (("modify".equals(operateKey) || "copy".equals(operateKey)) && billList.getSelectedRows().size() == 1) {
            this.getView().getPageCache().put("modify".equals(operateKey) ? "isModify" : "isCopy", "true");
        }
    }
}
