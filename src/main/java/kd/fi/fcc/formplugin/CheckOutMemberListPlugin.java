/*
 * Configures the fcc_checkout_user list so that it shows and filters only suitable accounting
 * orgs. Every list query is limited to enabled leaf orgs of org structure view 10, and default
 * ordering is turned off. Users without view permission over all orgs get org combo options and F7
 * choices limited to the leaf orgs among their permitted ones. Users with full permission keep the
 * configured combo options, and their F7 is limited to enabled leaf orgs of view 10. Both helpers
 * read bos_org_structure in the default view of tree type 10.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fcc.common.enums.OrgPermissionEnum;

/**
 * 核算成员 列表插件
 */
public class CheckOutMemberListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(CheckOutMemberListPlugin.class);
    private static final String ENTITY = "fcc_checkout_user";       //核算成员实体标识类
    private static final String ORG_ID = "org.id";                  //组织

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn column = iterator.next();
            // Every common filter column is cast to CommonFilterColumn, including those that are
            // not for org.id.
            CommonFilterColumn commFilter = ((CommonFilterColumn) column);
            String columnName = column.getFieldName();
            //组织的下拉框
            if (ORG_ID.equals(columnName)) {
                // 查询所有的核算组织--显示有权限的
                Long userId = RequestContext.get().getCurrUserId();
                //1. 判断用户有所有的用户组织权限还是部分权限
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", "fcc", "fcc_checkout_user", OrgPermissionEnum.VIEW.getValue());
                // The permission lookup above passes the user, view type 10, app fcc, entity
                // fcc_checkout_user and the view permission; hasAllOrgPerm tells whether every org
                // is allowed.
                boolean isAllPermission = allPermOrgs.hasAllOrgPerm();
                if (!isAllPermission) {
                    //2. 获取具备权限的组织列表
                    List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
                    //3. 过滤出组织列表的最底层的叶子节点
                    List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);
                    //4. 根据组织ID，查询到名称，然后设置到对应的option或者下拉框中
                    List<ComboItem> leafOrgCombos = getLeafOrgCombos(leafOrgs);
                    // Options are replaced only under partial permission; with full permission the
                    // column keeps its configured items.
                    commFilter.setComboItems(leafOrgCombos);
                }
                // The default value is cleared in both cases, so the org filter starts empty.
                column.setDefaultValue("");
            }
        }
    }

    // 当组织F7字段过滤
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 查询所有的核算组织--显示有权限的
        Long userId = RequestContext.get().getCurrUserId();
        //1. 判断用户有所有的用户组织权限还是部分权限
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", "fcc", "fcc_checkout_user", OrgPermissionEnum.VIEW.getValue());
        // The permission lookup runs again on every F7 open, and the partial-permission choices
        // come from the same getLeafOrgs result that feeds the combo options. Filters are added
        // only when the field is org.id.
        boolean isAllPermission = allPermOrgs.hasAllOrgPerm();
        if (!isAllPermission) {
            //2. 获取具备权限的组织列表
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            //3. 过滤出组织列表的最底层的叶子节点
            List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);
            String fieldName = args.getFieldName();
            if (ORG_ID.equals(fieldName)) {
                args.addCustomQFilter(new QFilter("id", QCP.in, leafOrgs));
            }
        }else {
            String fieldName = args.getFieldName();
            if (ORG_ID.equals(fieldName)) {
                // For full permission, any org that is a leaf in structure view 10 and is enabled
                // can be chosen.
                QFilter qFilter1 = new QFilter("structure.view.id", QCP.equals, 10L);
                qFilter1.and(new QFilter("structure.isleaf", QCP.equals, true)).and(new QFilter("enable", QCP.equals, "1"));
               args.addCustomQFilter(qFilter1);
            }
        }
        // The superclass handling runs after the custom filters are added.
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The org restriction below passes a null filter, so the set holds every enabled leaf org
        // of view 10. A record whose org is not such a leaf never appears in the list, whatever
        // the user filters.
        super.setFilter(e);
        // 按组织视图过滤出启用的叶子组织
        e.getQFilters().add(new QFilter(ORG_ID, QCP.in, getOrgInfoByViewId(10L, null)));

        // not set default order by
        final ListView listView = (ListView) this.getView();
        IListModel model = listView.getListModel();
        model.setDefaultOrder(false);
    }

    /**
     * 根据OrgViewType获取组织信息
     *
     * @param viewId  组织视图类型
     * @param qFilter 组织前端过滤
     * @return 组织structure
     */
    private Set<Long> getOrgInfoByViewId(Long viewId, QFilter qFilter) {
        // With a null filter, it reads the enabled leaf structures in the given view and collects
        // their org ids; the set keeps each org once even if it appears in several rows.
        if (null == qFilter) {
            QFilter qFilter1 = new QFilter("view", QCP.equals, viewId);
            qFilter1.and(new QFilter("isleaf", QCP.equals, true)).and(new QFilter("org.enable", QCP.equals, "1"));
            try (DataSet orgDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bos_org_structure", "org,isleaf,org.enable", new QFilter[] {qFilter1}, null)) {

                Set<Long> orgs = new HashSet<>(32);
                for (Row r : orgDs) {
                    orgs.add(r.getLong("org"));
                }
                return orgs;
            }
        } else {
            Set<Long> subOrgIds = new HashSet<>(16);

            // Otherwise the filter value must be a List of Long org ids. For each id, all its
            // sub-org ids in view 10 are added, and an empty list gives an empty set.
            List<Long> orgIds = (List<Long>) qFilter.getValue();
            if (CollectionUtils.isNotEmpty(orgIds)) {
                for (Long orgId : orgIds) {
                    List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "10", false);
                    if (CollectionUtils.isNotEmpty(orgs)) {
                        subOrgIds.addAll(orgs);
                    }
                }
            }
            return subOrgIds;
        }
    }

    /**
     * 由组织列表，查询到最底层的叶子组织节点, 根据ID排序返回
     *
     * @return 返回机构列表
     */
    private static List<Long> getLeafOrgs(List<Long> orgIds) {
        // 组织是根据类型来区分的, 这里选择的是行政组织
        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", QCP.equals, Boolean.TRUE);
        // Only structure rows of the given orgs are read, so orgs absent from the default view of
        // tree type 10 are dropped.
        QFilter idFilter = new QFilter("org", QCP.in, orgIds);
        QFilter[] filters = new QFilter[] {treeTypeFilter, defaultViewFilter, idFilter};
        log.info("开始查询叶子组织");
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,isleaf", filters);
        log.info("结束查询叶子组织");

        List<Long> leafOrgs = new ArrayList<>();
        Iterator iterator = orgs.iterator();
        while (iterator.hasNext()) {
            DynamicObject s = (DynamicObject) iterator.next();
            Boolean isLeaf = s.getBoolean("isleaf");
            // Example: for permitted orgs [9, 3, 5] where 5 is not a leaf, the result is [3, 9]
            // after the ascending sort below.
            if (isLeaf) {
                leafOrgs.add(s.getLong("org.id"));
            }
        }
        // 这里排序返回
        leafOrgs.sort((v1, v2) -> v1.compareTo(v2));
        log.info("跟踪返回的叶子组织是什么:" + leafOrgs);
        return leafOrgs;
    }

    /**
     * 由组织ID列表查询组织名称, 构造下拉选项
     *
     * @return 返回组织下拉选项
     */
    private List<ComboItem> getLeafOrgCombos(List<Long> orgIds) {
        // 组织是根据类型来区分的, 这里选择的是行政组织
        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", QCP.equals, Boolean.TRUE);
        // There is no isleaf filter here; the caller passes ids already reduced by getLeafOrgs, so
        // the options are those leaves.
        QFilter idFilter = new QFilter("org", QCP.in, orgIds);
        QFilter[] filters = new QFilter[] {treeTypeFilter, defaultViewFilter, idFilter};
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);

        List<ComboItem> leafOrgCombos = new ArrayList<>(10);
        // The LinkedHashMap keeps the query order and collapses a repeated org id into one option,
        // with the last name read winning.
        Map<String, String> orgIdAndNameMap = new LinkedHashMap<String, String>();

        Iterator orgIterator = orgs.iterator();
        while (orgIterator.hasNext()) {
            DynamicObject s = (DynamicObject) orgIterator.next();
            // The id is stored as its decimal string, so org 3 named A becomes a ComboItem with
            // the value "3" and the caption A.
            orgIdAndNameMap.put(Long.valueOf(s.getLong("org.id")).toString(), s.getString("org.name"));
        }

        // 将组织NAME和ID放入到下拉选项中
        Iterator entryIterator = orgIdAndNameMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> m = (Map.Entry<String, String>) entryIterator.next();
            ComboItem c = new ComboItem();
            c.setValue(m.getKey());
            c.setCaption(new LocaleString(m.getValue()));
            leafOrgCombos.add(c);
        }

        return leafOrgCombos;
    }

}
