/*
 * Drives the close-monitoring page. On creation it stamps the current date and time into labels,
 * looks up the current checkout plan, shows its name, and keeps its id in the page cache and the
 * plan in the model. The refresh button copies that id into the app cache fi_fcc_supervison, under
 * the current user's own key, before invoking the refresh operation. The switch button opens the
 * plan picker, whose list beforeF7Select narrows. Picking a plan puts its id under the same key
 * and opens a fresh fcc_supervisory tab.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

/**
 * @description: 结账监控页面
 */

public class SupervisoryFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of the labels that afterCreateNewData fills with the date, the time and the plan name.
     */
    private static String DATE_LABEL = "date_label";

    private static String TIME_LABEL = "time_label";

    private static String PLANNAME_LABEL = "planname_label";

    private static final String MONTH_SEARCH = "month";

    private static final String REFRESH_BTN = "refresh_button";

    private static final String CHECK_BTN = "checkplan_button";

    /**
     * Key of the plan picker field whose F7 list beforeF7Select filters and whose changes
     * propertyChanged handles; CHECKOUT_PLAN is a separate model key that receives the plan at
     * page creation.
     */
    private static final String CHECKPLAN_DT = "checkoutplan";

    private static final String CHECKOUT_PLAN = "checkout_plan";

    /**
     * Wires both buttons and the picker to this plugin, so click and beforeF7Select run for them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button refresh_btn = this.getView().getControl(REFRESH_BTN);
        refresh_btn.addClickListener(this);

        Button check_btn = this.getView().getControl(CHECK_BTN);
        check_btn.addClickListener(this);

        BasedataEdit checkoutplan = this.getView().getControl(CHECKPLAN_DT);
        checkoutplan.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置日期时间
        LocalDate currentDate = LocalDate.now();
        // Date and time are captured once at creation, so the labels show when the page was built
        // and do not update afterwards.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        LocalTime currentTime = LocalTime.now();
        DateTimeFormatter formatterTime = DateTimeFormatter.ofPattern("HH:mm");
        Label date_label = this.getView().getControl(DATE_LABEL);
        Label time_label = this.getView().getControl(TIME_LABEL);

        date_label.setText(currentDate.format(formatterDate));
        time_label.setText(currentTime.format(formatterTime));

        // 设置当前的结账计划
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(this.getView());
        if (null != plan) {
            String planname = plan.getString("name");
            Label planname_label = this.getView().getControl(PLANNAME_LABEL);
            planname_label.setText(planname);

            // The page cache keeps the id as a string for the refresh button; when no plan is
            // found nothing is stored, and refresh then returns without doing anything.
            this.getView().getPageCache().put("planId", String.valueOf(plan.getLong("id")));
            this.getModel().setValue(CHECKOUT_PLAN, plan);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("没有“已发布”或“已关闭”的结账计划，请检查。", "SupervisoryFormPlugin_0", "fi-fcc-formplugin")));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // 获取被点击按钮的Key
        if (REFRESH_BTN.equals(control.getKey())) {
            // Present only once afterCreateNewData has found a plan.
            String planIdStr = this.getView().getPageCache().get("planId");
            if (StringUtils.isEmpty(planIdStr)) {
                return;
            }
            // The id goes into an application-level cache under the user's planId key rather than
            // the page cache, so it can be read beyond this page's own cache when the refresh
            // operation runs, and another user's pages do not overwrite it.
            IAppCache appCache = AppCache.get("fi_fcc_supervison");
            appCache.put(SupervisoryUtil.getPlanIdKey(), Long.valueOf(planIdStr));
            this.getView().invokeOperation("refresh");
        }
        if (CHECK_BTN.equals(control.getKey())) {
            // 切换结账计划
            BasedataEdit basedataEdit = this.getControl(CHECKPLAN_DT);
            if (basedataEdit != null) {
                basedataEdit.click();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        if (name.equals(CHECKPLAN_DT)) {
            // Restricts the picker to plans whose method is M and whose planstatus is B, D or E;
            // F7 lists of other fields are left unchanged.
            QFilter qFilter = new QFilter("method", QCP.equals, "M");
            qFilter.and("planstatus", QCP.in, new String[]{"B", "D", "E"});
            ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (CHECKPLAN_DT.equals(propertyName)) {
            // Only the first change-set entry is read; clearing the field yields null, and nothing
            // else happens.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                return;
            }
            // The picked id is passed through the app cache, then a new fcc_supervisory tab is
            // opened to show that plan.
            IAppCache appCache = AppCache.get("fi_fcc_supervison");
            appCache.put(SupervisoryUtil.getPlanIdKey(), newValue.getLong("id"));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fcc_supervisory");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
            // Restores the previous value, so this page keeps the plan it was opened with while
            // the new tab shows the picked one.
            this.getModel().setValue(CHECKPLAN_DT, e.getChangeSet()[0].getOldValue());
        }
    }
}
