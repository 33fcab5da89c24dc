/*
 * Drives a workbench form whose task entry grid lists close-out tasks: from a row the user can
 * edit an explanation and attachments, view pre-tasks, open the latest execution log and related
 * bills, or open a linked business object. initialize hooks packageData into the grid so each row
 * decides whether its status cell is a link. registerListener sends the explain field's button to
 * click and grid hyperlinks to hyperLinkClick. The row index and page id go into the page cache
 * when the modal explain dialog opens, and closedCallBack reads the row back to write the returned
 * data to both the fcc_checkout_flow_detail record and the grid row.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fcc.business.helper.FccTwTenantHelper;
import kd.fi.fcc.business.helper.SysParamConfigHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.FccExecuteStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.FccStringUtils;

public class WorkbenchTplShowFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String TASKSTATUS = "taskstatus";
    private static final String EXPLAIN = "checkoutexplain";
    private static final String ATTACHMENT = "attachment";
    private static final String PRETASKSTATUS = "pretaskstatus";
    private static final String TOBIZENTITY = "tobizentity";
    private static final String CHECK_METHOD = "checkmethod";
    private static final String DATE_SEARCH = "date";
    private static final String MONTH_SEARCH = "month";
    /**
     * DAY_CHECK and MONTH_CHECK are compared with the model's checkmethod value to choose whether
     * the date or the month field supplies fcc_date when a business object is opened.
     */
    private static final String DAY_CHECK = "day_check";
    private static final String MONTH_CHECK = "month_check";
    private static final String CHECKOUTFLOW_ID = "checkoutflowid";
    private static final String TASK_ENTRY = "treeentryentity";
    /**
     * Action id that ties the explain dialog's close to closedCallBack, which only acts on this
     * id.
     */
    private static final String CHECKOUT_EXPLAIN_CALLBACK = "checkout_explain_form";
    private static final String PRETASKS_CALLBACK = "pretasks_form";
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    private static final String PROGRAM_LOG_CALLBACK = "program_log_callback";
    /**
     * Only rows with this tasktype value can keep a clickable status cell; see packageData.
     */
    private static final String PROGRAM_TASK = "2";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("treeentryentity");
        // packageData runs for each grid row as it is packaged for display, before the client
        // renders link cells.
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit explainEdit = this.getControl(EXPLAIN);
        // The explain field's button reaches click() and grid hyperlinks reach hyperLinkClick(),
        // so both handlers depend on this registration.
        explainEdit.addButtonClickListener(this);
        EntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String formName = this.getModel().getDataEntityType().getName();
        // The explain dialog opens only on the person workbench form; other forms using this
        // plugin ignore the button.
        if (StringUtils.equals(EXPLAIN, key) && PERSON_WORKBENCH.equals(formName)) {
            int clickRow =  this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            // A random UUID with its dashes removed gives a 32-character id, which is cached and
            // also passed to the dialog as parentPageId.
            String pageId = UUID.randomUUID().toString().replace("-", "");
            this.getPageCache().put("pageId", pageId);
            showExplainForm(clickRow, pageId);
            // The clicked row is cached because closedCallBack gets only the dialog's return data
            // and must know which row to update.
            this.getPageCache().put("clickRow", String.valueOf(clickRow));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        // The grid's current row at the moment of the click is used as the clicked row for every
        // link kind.
        int clickRow =  this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        if (StringUtils.equals(PRETASKSTATUS, key)) {
            showPretaskForm(clickRow);
            this.getPageCache().put("clickRow", String.valueOf(clickRow));
        } else if(StringUtils.equals(TASKSTATUS, key)) {
            showProgramLogForm(clickRow);
        } else if (StringUtils.equals(TOBIZENTITY, key)) {
            // 联查业务对象
            IDataModel model = this.getModel();
            int currentRow = model.getEntryCurrentRowIndex(TASK_ENTRY);
            // tasknumber holds the task reference, and its tobizentity reference points to entity
            // metadata that is reloaded from bos_entityobject to find the form to open.
            DynamicObject task = (DynamicObject)model.getValue("tasknumber", currentRow);
            DynamicObject bizEntityDyn = task.getDynamicObject(TOBIZENTITY);
            if (bizEntityDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请在任务管理中设置“联查业务对象”。",
                        "WorkbenchTplFormPlugin_4",
                        "fi-fcc-formplugin", new Object[0]));
                return;
            }
            // 联查业务对象
            DynamicObject bizEntity = BusinessDataServiceHelper
                    .loadSingleFromCache(bizEntityDyn.get("id"), "bos_entityobject");
            // modeltype chooses how the form opens: bill and base-data models open as a bos_list
            // over that entity, reports and dynamic forms open directly, and any other type opens
            // nothing.
            String modeltype = bizEntity.getString("modeltype");
            // The row's org, business org and book type ids and a date value go to the target form
            // as custom params so it can prefilter.
            Map<String, Object> customParam = new HashMap<>(8);
            customParam.put("fcc_org", model.getValue(FCCField.id_("eorg"), currentRow));
            customParam.put("fcc_bizOrg", model.getValue(FCCField.id_("ebizorg"), currentRow));
            customParam.put("fcc_bizBookType", model.getValue(FCCField.id_("bizbooktype"), currentRow));
            // fcc_date comes from the month field for month checks and from the date field for day
            // checks; with any other method no fcc_date key is set.
            if (MONTH_CHECK.equals(model.getValue(CHECK_METHOD))) {
                customParam.put("fcc_date", model.getValue(MONTH_SEARCH));
            } else if (DAY_CHECK.equals(model.getValue(CHECK_METHOD))) {
                customParam.put("fcc_date", model.getValue(DATE_SEARCH));
            }
            if ("BillFormModel".equals(modeltype)) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setBillFormId(bizEntity.getString("number"));
                parameter.setFormId("bos_list");
                parameter.setCustomParams(customParam);
                this.getView().showForm(parameter);
            } else if ("ReportFormModel".equals(modeltype)) {
                ReportShowParameter parameter = new ReportShowParameter();
                parameter.setFormId(bizEntity.getString("number"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParams(customParam);
                this.getView().showForm(parameter);
            } else if ("DynamicFormModel".equals(modeltype)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId(bizEntity.getString("number"));
                parameter.setCustomParams(customParam);
                this.getView().showForm(parameter);
            } else if ("BaseFormModel".equals(modeltype)) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setBillFormId(bizEntity.getString("number"));
                parameter.setFormId("bos_list");
                parameter.setCustomParams(customParam);
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if (StringUtils.equals(key, CHECKOUT_EXPLAIN_CALLBACK)) {
            Map<String, Object> returnMap = (Map<String, Object>) evt.getReturnData();
            // A null or empty return map leaves the row and the stored record unchanged.
            if (returnMap == null || returnMap.isEmpty()) {
                return;
            }
            String clickRowStr = this.getPageCache().get("clickRow");
            // Without a cached row index the update target is unknown, so nothing is written.
            if (StringUtils.isEmpty(clickRowStr)) {
                return;
            }
            int clickRow = Integer.parseInt(clickRowStr);

            // 附件处理
            DynamicObjectCollection headerAttaColl = (DynamicObjectCollection) this.getModel().getValue(ATTACHMENT,
                    clickRow);
            // The row's attachment collection is cleared and rebuilt from the dialog's panel, so
            // it ends up holding only what the dialog returned; when tempAttaPanel is absent the
            // row ends with no attachments.
            headerAttaColl.clear();
            Object tempAttaObj = returnMap.get("tempAttaPanel");
            if (null != tempAttaObj) {
                String tempAttaStr = tempAttaObj.toString();
                // tempAttaPanel is a JSON object whose attachmentpanelap list holds panel file
                // maps; each is converted to attachment-field form and saved under this form id
                // and page id.
                Map<String, Object> attaPanelMap = (Map<String, Object>) SerializationUtils.fromJsonString(tempAttaStr, Map.class);
                List<Map<String, Object>> attaPanelFileList = (List<Map<String, Object>>) attaPanelMap.get("attachmentpanelap");
                List<Map<String, Object>> attaFieldFileList = new ArrayList<>(10);
                for (Map<String, Object> attaPanelFile : attaPanelFileList) {
                    attaFieldFileList.add(transAttaPanel2AttaField(attaPanelFile, ATTACHMENT));
                }
                List<DynamicObject> attaList = AttachmentFieldServiceHelper.saveAttachments(
                        this.getView().getFormShowParameter().getFormId(), this.getView().getPageId(), attaFieldFileList);
                for (DynamicObject tempAtta : attaList) {
                    // Each saved attachment is wrapped in a new collection row that references it
                    // through fbasedataId, matching the shape read back later.
                    DynamicObject tempAttaFieldObj = new DynamicObject(headerAttaColl.getDynamicObjectType());
                    tempAttaFieldObj.set("fbasedataId", tempAtta);
                    headerAttaColl.add(tempAttaFieldObj);
                }
            }

            // 结账说明保存到结账流程明细
            String explain = (String) returnMap.get("explain");
            // eid identifies the task entry inside the flow detail record whose id is in
            // checkoutflowid; both come from the clicked row.
            Long entryId = (Long) this.getModel().getValue("eid", clickRow);
            Long checkOutId = (Long) this.getModel().getValue(CHECKOUTFLOW_ID, clickRow);
            QFilter qFilter = new QFilter("id", "=", checkOutId);
            // Only the fields from getFields are loaded, and the save below writes back this
            // partially loaded record.
            DynamicObject checkOutDt = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_flow_detail",
                    String.join(",", getFields()), new QFilter[]{qFilter});
            if (checkOutDt != null) {
                DynamicObjectCollection checkOutDetails = checkOutDt.getDynamicObjectCollection("taskentry");
                for (DynamicObject checkOutDetail : checkOutDetails) {
                    // The first task entry whose id equals the row's eid gets the new explanation
                    // and attachments; if none matches, the record is saved unchanged.
                    if (checkOutDetail.getLong("id") == entryId) {
                        checkOutDetail.set(EXPLAIN, explain);
                        checkOutDetail.set(ATTACHMENT, headerAttaColl);
                        break;
                    }
                }
                checkOutDt.set("taskentry", checkOutDetails);
                try {
                    // If the save throws, an error is shown and the method returns before the
                    // explanation is written to the grid row.
                    SaveServiceHelper.save(new DynamicObject[]{checkOutDt});
                } catch (Exception e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("结账说明信息保存失败，请重新上传。", 
                    		"WorkbenchTplShowFormPlugin_1",
		                    "fi-fcc-formplugin", new Object[0]));
                    return;
                }
            }

            // The entry id and this page id are passed as a JSON string with the keys PkId and
            // PageId.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("PkId", entryId);
            paramMap.put("PageId", this.getView().getPageId());
            String paramStr = SerializationUtils.toJsonString(paramMap);
            AttachmentFieldServiceHelper.saveTempAttachments(paramStr);

            List<Object> attaIdList = new ArrayList<>();
            for (DynamicObject attaObj : headerAttaColl) {
                attaIdList.add(attaObj.getDynamicObject("fbasedataId").getPkValue());
            }
            // The grid cell is set from the ids of the rebuilt collection and then refreshed; the
            // explanation is written and refreshed the same way.
            this.getModel().setValue(ATTACHMENT, attaIdList.toArray(new Object[0]), clickRow);
            this.getView().updateView(ATTACHMENT, clickRow);
            // 结账说明
            this.getModel().setValue(EXPLAIN, explain, clickRow);
            this.getView().updateView(EXPLAIN, clickRow);
        }
    }

    private Map<String, Object> transAttaPanel2AttaField(Map<String, Object> attaPanelMap, String attaFieldKey) {
        // The map is copied so the panel map is not changed; entityNum is set to this form's id
        // and attKey to the target field key.
        Map<String, Object> attaFieldMap = new HashMap<>(attaPanelMap);
        attaFieldMap.put("entityNum", this.getView().getFormShowParameter().getFormId());
        attaFieldMap.put("attKey", attaFieldKey);
        return attaFieldMap;
    }

    private void showExplainForm(int clickRow, String pageId){
        // Opens fcc_checkout_explain as a modal dialog with the row's current explanation, the ids
        // of its existing attachments (only when there are any), the row index and the parent page
        // id; closing it calls closedCallBack with CHECKOUT_EXPLAIN_CALLBACK.
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_checkout_explain");

        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        formShowParam.setCloseCallBack(new CloseCallBack(this, CHECKOUT_EXPLAIN_CALLBACK));

        Map<String, Object> paramMap = new HashMap<>(2);
        String explainStr = (String) this.getModel().getValue(EXPLAIN, clickRow);
        DynamicObjectCollection attachments = (DynamicObjectCollection) this.getModel().getValue(ATTACHMENT, clickRow);
        if (attachments != null && !attachments.isEmpty()) {
            List<Object> attaIdList = attachments.stream()
                    .map(attachment -> attachment.getDynamicObject("fbasedataId").getPkValue()).collect(Collectors.toList());
            paramMap.put("attachmentIds", attaIdList);
        }
        paramMap.put("clickRow", clickRow);
        paramMap.put("explainStr", explainStr);
        paramMap.put("parentPageId", pageId);
        formShowParam.setCustomParams(paramMap);
        this.getView().showForm(formShowParam);
    }

    // 前置任务
    private void showPretaskForm(int clickRow){
        // Opens fcc_pretasks as a modal dialog with the row's task status, flow detail id, parent
        // id, its pre-task ids and the pre-task ids of all completed rows.
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_pretasks");

        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        formShowParam.setCloseCallBack(new CloseCallBack(this, PRETASKS_CALLBACK));

        Long checkOutId = (Long) this.getModel().getValue(CHECKOUTFLOW_ID, clickRow);
        Long pId = (Long) this.getModel().getValue("epid", clickRow);
        Long id = (Long) this.getModel().getValue("eid", clickRow);
        String taskStatus = (String) this.getModel().getValue(TASKSTATUS, clickRow);

        // 获得所有任务的前置任务，缓存格式为【任务ID：前置任务ID集合】
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。", 
                    "WorkbenchTplShowFormPlugin_2",
                    "fi-fcc-formplugin", new Object[0])));
            return;
        }
        Map<String, List<Long>> taskToPretasks = (Map<String, List<Long>>) SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);
        List<Long> pretaskIds = new ArrayList<>(10);
        // JSON keys are strings, so the lookup uses String.valueOf(id); a task with no key sends
        // an empty list.
        if (taskToPretasks.containsKey(String.valueOf(id))) {
            pretaskIds = taskToPretasks.get(String.valueOf(id));
        }
        // 获得已完成任务的前置任务
        List<Long> donePreTasks = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        // donePreTasks joins the pre-task lists of every DONE row and keeps duplicates; for
        // example done rows with pre-tasks [1,2] and [2] give [1,2,2].
        List<DynamicObject> doneTasks = entryEntity.stream().filter(entry -> entry.getString("taskstatus").equals(TaskStatusEnum.DONE.getType())).collect(Collectors.toList());
        if (doneTasks.size() > 0){
            for (DynamicObject doneTask :doneTasks){
                List<Long> preTask = taskToPretasks.get(doneTask.getString("eid"));
                if (preTask != null) {
                    donePreTasks.addAll(preTask);
                }
            }
        }
        String formName = this.getModel().getDataEntityType().getName();

        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("clickRow", clickRow);
        paramMap.put("taskStatus", taskStatus);
        paramMap.put("checkOutId", checkOutId);
        paramMap.put("pId", pId);
        paramMap.put("taskIdSet", pretaskIds);
        paramMap.put("donePreTasks", donePreTasks);
        // The name of the form's entity type is passed along with the other row values.
        paramMap.put("formName", formName);
        formShowParam.setCustomParams(paramMap);
        this.getView().showForm(formShowParam);
    }

    //查看任务执行日志
    private void showProgramLogForm(int clickRow) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_execute_task_log");

        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParam.setCloseCallBack(new CloseCallBack(this, PROGRAM_LOG_CALLBACK));

        // The latest log is found in two queries: first the plan id of the flow detail in
        // checkoutflowid, then the log keys for that plan and this entry, sorted by id descending
        // and limited to one, so the highest id wins.
        Long entryId = (Long) this.getModel().getValue("eid", clickRow);
        Long checkOutId = (Long) this.getModel().getValue(CHECKOUTFLOW_ID, clickRow);

        List<Object> pks = new ArrayList<>();
        DynamicObject plan = QueryServiceHelper.queryOne("fcc_checkout_flow_detail", "plan.id", new QFilter[]{new QFilter("id", "=", checkOutId)});
        if (plan != null) {
            long planId = plan.getLong("plan.id");
            QFilter qFilter = new QFilter("checkoutplan.id", "=", planId).and(new QFilter("checkflowdetail", "=", entryId));
            pks = QueryServiceHelper.queryPrimaryKeys("fcc_execute_task_log", qFilter.toArray(), "id desc", 1);
        }
        // If the flow detail is missing or has no log, a KDBizException carries the message and
        // nothing opens.
        if (CollectionUtils.isEmpty(pks)) {
            throw new KDBizException(ResManager.loadKDString("没有执行日志。", 
            		"WorkbenchTplShowFormPlugin_3",
            		"fi-fcc-formplugin", new Object[0]));
        }
        Object pk = pks.get(0);
        // The log opens read-only in a new tab; it is then fully loaded so showBillList can open
        // further tabs for its bills.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("fcc_execute_task_log");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setPkId(pk);
        billShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(billShowParameter);
        DynamicObject taskLog = BusinessDataServiceHelper.loadSingle(pk, "fcc_execute_task_log");
        showBillList(taskLog);
    }

    /**
     * 显示执行日志对应的单据列表
     *
     * @param taskLog 任务执行日志
     */
    private void showBillList(DynamicObject taskLog) {
        String taskStatus = taskLog.getString("taskstatus");
        // A log with PASS status opens no bill lists.
        if (FccExecuteStatusEnum.PASS.getType().equals(taskStatus)) {
            return;
        }
        // Each log entry row names a target: formid_tag is either a URL or a form id, ids_tag is a
        // JSON array of bill ids, customparam_tag is filter text, and tenantid with accountid mark
        // a bill from another tenant.
        DynamicObjectCollection entryEntity = taskLog.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject logEntry : entryEntity) {
                String formId = logEntry.getString("formid_tag");
                String ids = logEntry.getString("ids_tag");
                String customParam = logEntry.getString("customparam_tag");
                boolean tooManyIds = logEntry.getBoolean("toomanyids");
                String tenantId = logEntry.getString("tenantid");
                String accountId = logEntry.getString("accountid");
                // A toomanyids flag on any row ends the whole loop, so later rows open nothing,
                // while tabs already opened for earlier rows stay.
                if (tooManyIds) {
                    // 单据数量过多，不展示单据列表
                    return;
                }
                if (kd.bos.util.StringUtils.isNotEmpty(formId)) {
                    // A form id that starts with "http" is opened as a URL and no list is built
                    // for it.
                    if (formId.startsWith("http")) {
                        // 打开外部链接
                        this.getView().openUrl(formId);
                    } else {
                        List<Long> billIdList;
                        // Explicit ids take priority over the filter text; a row with neither, or
                        // one whose ids resolve to an empty list, is skipped.
                        if (kd.bos.util.StringUtils.isNotEmpty(ids)) {
                            billIdList = JSON.parseArray(ids, Long.class);
                        } else if (kd.bos.util.StringUtils.isNotEmpty(customParam)) {
                            // 根据查询条件，查询要显示的billid
                            QFilter[] billFilters = FccStringUtils.parseQFilters(customParam);
                            // A limit of -1 with no ordering returns every matching key, and each
                            // key is cast to Long.
                            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(formId, billFilters, null, -1);
                            billIdList = pks.stream().map(pk -> (Long) pk).collect(Collectors.toList());
                        } else {
                            continue;
                        }
                        if (CollectionUtils.isEmpty(billIdList)) {
                            continue;
                        }
                        ListShowParameter billListShowParameter;
                        // When both tenant and account are set, the system parameter can make a
                        // non-empty tenant URL open instead; otherwise a CtsyListShowParameter for
                        // that tenant opens as a bos_list with its inline style cleared.
                        if (kd.bos.util.StringUtils.isNotEmpty(tenantId) && kd.bos.util.StringUtils.isNotEmpty(accountId)) {
                            // 孪生查询
                            if (SysParamConfigHelper.openCtsyBillListUseUrl()) {
                                String tenantUrl = FccTwTenantHelper.getTenantUrl(tenantId, accountId, formId, new HashSet<>(billIdList));
                                if (kd.bos.util.StringUtils.isNotEmpty(tenantUrl)) {
                                    this.getView().openUrl(tenantUrl);
                                    continue;
                                }
                            }

                            billListShowParameter = new CtsyListShowParameter(tenantId, accountId, formId);
                            billListShowParameter.setLookUp(false);
                            billListShowParameter.setFormId("bos_list");
                            billListShowParameter.getOpenStyle().setInlineStyleCss(null);
                        } else {
                            billListShowParameter = new ListShowParameter();
                        }
                        billListShowParameter.setBillFormId(formId);
                        billListShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // The list opens in a new tab with the filter panel and quick filter
                        // hidden, so only the linked bills below are shown.
                        billListShowParameter.setShowFilter(false);
                        billListShowParameter.setShowQuickFilter(false);
                        // For gl_voucher the org and booktype custom params are set to empty
                        // strings.
                        if ("gl_voucher".equals(formId)) {
                            billListShowParameter.getCustomParams().put("org", "");
                            billListShowParameter.getCustomParams().put("booktype", "");
                        }
                        // Every bill id is added to the link-query collection, which limits the
                        // list to exactly these bills.
                        LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
                        for (Object billId : billIdList) {
                            linkQueryPkIds.addLinkQueryPkId(billId);
                        }
                        billListShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
                        this.getView().showForm(billListShowParameter);
                    }
                }
            }
        }
    }

    private void packageData(PackageDataEvent event) {
        // Rows missing either property are left as they are; for tasktype "2" the status link is
        // removed only while the status is not started or doing, and other task types never show
        // it, e.g. a type "2" DONE row keeps its link.
        if (event.getRowData().containsProperty(TASKSTATUS) && event.getRowData().containsProperty("tasktype")) {
            String taskstatus = event.getRowData().getString(TASKSTATUS);
            String tasktype = event.getRowData().getString("tasktype");
            if (PROGRAM_TASK.equals(tasktype)) {
                if (taskstatus.equals(TaskStatusEnum.NOT_START.getType()) || taskstatus.equals(TaskStatusEnum.DOING.getType())) {
                    event.getNoLinkKey().add(TASKSTATUS);
                }
            }
            else {
                event.getNoLinkKey().add(TASKSTATUS);
            }
        }
    }

    /**
     * Builds a new list on each call naming the flow detail fields to load, including the
     * explanation and attachment entry fields, so the save in closedCallBack writes them back.
     */
    public static List<String> getFields(){
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("org");
        fields.add("plan");
        fields.add("taskentry.id");
        fields.add("taskentry.pid");
        fields.add("taskentry.tasknumber");
        fields.add("taskentry.eorg");
        fields.add("taskentry.type");
        fields.add("taskentry.bizbooktype");
        fields.add("taskentry.executor");
        fields.add("taskentry.starttime");
        fields.add("taskentry.endtime");
        fields.add("taskentry.startdaytime");
        fields.add("taskentry.enddaytime");
        fields.add("taskentry.pretasks");
        fields.add("taskentry.taskstatus");
        fields.add("taskentry.isdelay");
        fields.add("taskentry.truestarttime");
        fields.add("taskentry.trueendtime");
        fields.add("taskentry.ebizorg");
        fields.add("taskentry." + EXPLAIN);
        fields.add("taskentry." + ATTACHMENT);
        return fields;
    }
}
