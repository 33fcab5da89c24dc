/*
 * Drives a two-list assignment dialog: a template list filtered by the checkout type passed in the
 * show parameter, and an organization list whose rows are narrowed by permissions and by the
 * clicked template's control strategy. setOrgFilter stores the allowed org ids in both the page
 * cache and the shared app cache under "orgs", and the org list's filter listener reads them back
 * on each query. Before an operation runs, the chosen org ids from the "f7" page cache entry and
 * the first selected template are passed to it as option variables. A successful assign returns
 * "success" to the parent.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.constant.CheckoutTemplateEntity;
import kd.fi.fcc.common.enums.CtrlStrategy;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

public class TemplateAssignFormPlugin extends AbstractFormPlugin {

  private static final Log log = LogFactory.getLog("kd.fi.fcc.formplugin.TemplateAssignFormPlugin");

  /**
   * Starts from all leaf orgs of view 0 and, unless the user holds the NEW permission on every
   * org, keeps only the permitted ones; e.g. leaves [1,2,3] with permitted [2,3,9] give [2,3].
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10",
        "fcc", "fcc_template_assign", OrgPermissionEnum.NEW.getValue());
    List<Long> orgIds = CheckOutViewUtil.getAllLeaveOrgs(CheckOutViewUtil.getView(0L));
    if (! permOrgs.hasAllOrgPerm()) {
      orgIds.retainAll(permOrgs.getHasPermOrgs());
    }
    // Both lists get their filters here; setOrgFilter also caches the ids that the org list's
    // filter listener reuses.
    setOrgFilter(orgIds);
    setTemplateFilter();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Three listeners are added: a row click on the template list re-narrows the org range, and
    // each list gets a filter hook applied on every query.
    BillList billList = this.getView().getControl("templatelist");
    //给方案list添加单击事件监听器
    billList.addListRowClickListener(new ListRowClickListener() {
      /**
       * 根据选中模板的创建组织及控制策略收窄可分配的组织范围：
       * 1.全局共享：不按创建组织收窄
       * 2.范围共享：限于创建组织的下级组织
       * 3.分配：限于模板已分配的组织，未查到则清空
       * 最后再按查看权限过滤组织
       */
      @SuppressWarnings("unchecked")
      public void listRowClick(ListRowClickEvent evt) {
        // With no current row the full leaf-org list is passed on as is, skipping both the
        // strategy and the VIEW permission narrowing.
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        List<Long> orgIds = CheckOutViewUtil.getAllLeaveOrgs(CheckOutViewUtil.getView(0L));
        log.info("TemplateAssignFormPlugin.orgIds:" + orgIds.toString());
        if (row != null) {
          Long id = (Long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
          // Only createorg and ctrlstrategy are loaded, since nothing else of the template is
          // read.
          DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "fcc_checkout_template", "createorg,ctrlstrategy");
          String ctrlStrategy = template.getString("ctrlstrategy");
          // The control view of the template entity supplies the tree id for the subordinate
          // lookup and the tree type for the permission check below.
          DynamicObject view = BaseDataServiceHelper.getCtrlview("fcc_checkout_template");
          long createOrgId = template.getLong(CheckoutTemplateEntity.id_("createorg"));
          if (!CtrlStrategy.global_share.getValue().equals(ctrlStrategy)) {
            if (CtrlStrategy.scope_share.getValue().equals(ctrlStrategy)) {
              List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(view.getLong("id"),
                  Collections.singletonList(createOrgId), true);
              if (subordinateOrgs != null) {
                log.info("TemplateAssignFormPlugin.subordinateOrgs:" + subordinateOrgs.toString());
              } else {
                log.info("TemplateAssignFormPlugin.subordinateOrgs:" + "null");
              }
              // Example: leaves [1,2,3] with subordinates [2,3,5] leave [2,3].
              orgIds.retainAll(subordinateOrgs != null ? subordinateOrgs : Collections.emptyList());
            } else if (CtrlStrategy.frzz_assign.getValue().equals(ctrlStrategy)) {
              List<Long> ids = new ArrayList<>(1);
              ids.add(id);
              // Queries the orgs the template is assigned to, as seen from its creator org; the
              // response maps each queried id to its org list.
              AssignQueryResponse queryResponse = BaseDataServiceHelper.assignQueryByData(ids, "fcc_checkout_template", createOrgId, "fcc");
              List<Long> assignedOrgIds = null;
              if (queryResponse.isSuccess() && queryResponse.getData() != null) {
                assignedOrgIds = queryResponse.getData().get(id);
              }
              // A failed query, missing data or no entry for this id leaves assignedOrgIds null, so
              // no org can be chosen.
              if (assignedOrgIds != null) {
                orgIds.retainAll(assignedOrgIds);
              } else {
                orgIds.clear();
              }
            }
          }
          // Unlike the startup check, this uses the VIEW permission, the control view's tree type
          // and the current request user.
          HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
              view.getString("treetype"), "44W6RTUA4SKG", "fcc_checkout_template", OrgPermissionEnum.VIEW.getValue());
          if (!permOrg.hasAllOrgPerm()) {
            orgIds.retainAll(permOrg.getHasPermOrgs());
            if (permOrg.getHasPermOrgs() != null) {
              log.info("TemplateAssignFormPlugin.getHasPermOrgs:" + permOrg.getHasPermOrgs().toString());
            }
          }
        }
        log.info("TemplateAssignFormPlugin.orgIdsFinal:" + orgIds.toString());
        // The org filter and both caches are overwritten on every click, so the range always
        // follows the last clicked row.
        setOrgFilter(orgIds);
      }
    });
    //方案过滤
    billList.addSetFilterListener(new SetFilterListener() {
      public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> filters = setFilterEvent.getQFilters();
        // Appended to the list's own filters so every reload keeps only enabled, type-matched
        // templates.
        filters.addAll(getTemplateFilters());
      }
    });

    BillList orgList = this.getControl("orglist");
    orgList.addSetFilterListener(new SetFilterListener() {
      @Override
      public void setFilter(SetFilterEvent setFilterEvent) {
        // The id range comes from the page cache, so the list shows only the orgs last set by
        // setOrgFilter.
        setFilterEvent.getQFilters().add(new QFilter("id", "in", getCacheOrgs()));
        IAppCache appCache = AppCache.get("fi_fcc_template");
        List<String> f7ValueList = appCache.get("template", List.class);
        // Reselection runs only when the app cache "template" entry is non-empty; its entries are
        // strings matched against org ids.
        if (null != f7ValueList && f7ValueList.size() != 0) {//判断有没有选定模板
          List<Long> orgIds = appCache.get("orgs", List.class);
          List<Long> currentOrgIds = new ArrayList<>(orgIds.size());
          ListSelectedRowCollection currentListAllRowCollection = orgList.getCurrentListAllRowCollection();
          for (ListSelectedRow row : currentListAllRowCollection) {
            Long orgId = (Long) row.getPrimaryKeyValue();
            currentOrgIds.add(orgId);
          }
          // The two-way containsAll is a set comparison, so [2,3] against [3,2] counts as equal
          // and returns early; since "orgs" is updated below, reselection happens once per change
          // of the loaded rows.
          if (orgIds.containsAll(currentOrgIds) && currentOrgIds.containsAll(orgIds)) {
            return;
          }
          appCache.put("orgs", currentOrgIds);
          // Collects row keys of loaded orgs whose id, as a string, appears in the "template"
          // list.
          Set<Integer> selectRows = new HashSet<>(currentListAllRowCollection.size());//已选行
          for (ListSelectedRow row : currentListAllRowCollection) {
            String orgIdStr = row.getPrimaryKeyValue().toString();
            if (f7ValueList.contains(orgIdStr)) {
              selectRows.add(row.getRowKey());
            }
          }
          if (selectRows.size() > 0) {
            int[] selectRowArray = new int[selectRows.size()];
            int i = 0;
            for (Integer row : selectRows) {
              selectRowArray[i++] = row;
            }
            // The isClick flag is set to false immediately before selectRows, ahead of the
            // selection made here.
            appCache.put("isClick", false);
            orgList.selectRows(selectRowArray);
          }
        }
      }
    });

  }

  /**
   * 设置组织列表的过滤条件，并缓存组织范围
   *
   * @param orgIds 可选组织
   */
  private void setOrgFilter(List<Long> orgIds) {
    BillList orgList = this.getControl("orglist");
    FilterParameter param = orgList.getQueryFilterParameter();
    List<QFilter> filter = new ArrayList<>(1);
    // The query filters are replaced, not appended, so each call sets the whole org range.
    filter.add(new QFilter("id", "in", orgIds));
    param.setQFilters(filter);
    // The range is stored twice: as JSON in the page cache for getCacheOrgs, and as a list in the
    // app cache "orgs" entry that the filter listener compares against the loaded rows.
    this.getView().getPageCache().put("orgs", SerializationUtils.toJsonString(orgIds));
    IAppCache appCache = AppCache.get("fi_fcc_template");
    appCache.put("orgs", orgIds);
    // The refresh runs the filter listener, which reads the values cached just above, so caching
    // must come first.
    orgList.refresh();
  }

  /**
   * Returns the ids saved by setOrgFilter, or an empty list when nothing is cached yet.
   */
  private List<Long> getCacheOrgs() {
    String orgsCache = this.getView().getPageCache().get("orgs");
    List<Long> orgList = new ArrayList<>(0);
    if (!StringUtils.isEmpty(orgsCache)) {
      orgList = SerializationUtils.fromJsonString(orgsCache, List.class);
    }
    return orgList;
  }

  private void setTemplateFilter() {
    BillList templateList = this.getControl("templatelist");
    FilterParameter param = templateList.getQueryFilterParameter();
    // Sets the filters directly at startup; later reloads get the same filters through the
    // listener added in registerListener.
    param.setQFilters(getTemplateFilters());
    templateList.refresh();
  }

  private List<QFilter> getTemplateFilters() {
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    // The "method" show parameter picks the checkout types: "M" admits M and Y templates, any
    // other value such as "Y" admits only that type, and only enabled templates pass.
    String method = showParameter.getCustomParam("method");
    List<QFilter> filter = new ArrayList<>(1);
    if ("M".equals(method)) {
      filter.add(new QFilter("checkouttype", "in", new String[]{"M", "Y"}));
    } else {
      filter.add(new QFilter("checkouttype", "=", method));
    }
    filter.add(new QFilter("enable", "=", "1"));
    return filter;
  }

  /**
   * Runs for every operation: org ids are read from the "f7" page cache entry as strings and
   * parsed to Long, and the operation is cancelled with a tip if no org or no template is chosen.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    List<String> f7ValueList = new ArrayList<>(10);
    String f7Str = this.getView().getPageCache().get("f7");
    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(f7Str)) {
      f7ValueList = SerializationUtils.fromJsonString(f7Str, List.class);
    }
    List<Long> orgIds = new ArrayList<>(f7ValueList.size());
    for (String orgIdStr : f7ValueList) {
      orgIds.add(Long.valueOf(orgIdStr));
    }

    if (CollectionUtils.isEmpty(orgIds)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择组织后再分配。",
          "TemplateAssignFormPlugin_0", "fi-fcc-formplugin"));
      args.setCancel(true);
      return;
    }
    BillList templateList = this.getControl("templatelist");
    ListSelectedRowCollection templateSelectList = templateList.getSelectedRows();
    if (CollectionUtils.isEmpty(templateSelectList)) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再分配。",
          "TemplateAssignFormPlugin_1", "fi-fcc-formplugin"));
      args.setCancel(true);
      return;
    }
    // Only the first selected template row is used, even when several are selected.
    Long templateId = Long.valueOf(templateSelectList.get(0).toString());
    FormOperate formOp = (FormOperate) args.getSource();
    OperateOption op = formOp.getOption();
    // The template id, the org ids as a JSON array and the "plan" show parameter reach the
    // operation as option variables.
    op.setVariableValue("template", templateId.toString());
    op.setVariableValue("org", SerializationUtils.toJsonString(orgIds));
    op.setVariableValue("plan", this.getView().getFormShowParameter().getCustomParam("plan").toString());
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String key = afterDoOperationEventArgs.getOperateKey();
    // Only a successful "assign" returns "success" to the parent; other operations and failures
    // leave the view open.
    if ("assign".equals(key)) {
      OperationResult result = afterDoOperationEventArgs.getOperationResult();
      if (result.isSuccess()) {
        this.getView().returnDataToParent("success");
      }
    }
  }
}
