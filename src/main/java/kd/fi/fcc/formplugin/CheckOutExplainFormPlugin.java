/*
 * Shows a check-out explanation dialog opened from a parent page, where the user edits an
 * explanation text and attachments and then hands both back. Before binding, it fills the
 * explanation from the explainStr custom parameter and, when attachment parameters are passed,
 * copies the files from the parent's attachment field at the clicked row into this form's panel.
 * On the OK button it first moves this page's new attachment records to the parent page id, then
 * returns the attachments, the explanation and any cached temp-attachment string to the parent and
 * closes.
 */
package kd.fi.fcc.formplugin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckOutExplainFormPlugin extends AbstractFormPlugin {
    private static final String EXPLAIN = "checkout_explain";
    private static final String ATTACHMENT = "attachmentpanelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取说明数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("explainStr")) {
            String explainStr = (String) customParams.get("explainStr");
            this.getModel().setValue(EXPLAIN, explainStr);
        }
        // 获取附件数据
        if (customParams.containsKey("attachmentIds")) {
            // Only the presence of attachmentIds is tested; its value is never read. The clickRow
            // parameter must then also be present as an int, because it selects the parent entry
            // row whose attachment field is copied.
            int clickRow = (int) customParams.get("clickRow");
            // 获取父页面 附件集合
            IFormView parentView = this.getView().getParentView();
            // Each element of the parent's collection carries the attachment data object under
            // fbasedataid, which buildAttachmentDataFromEdit reads.
            DynamicObjectCollection headerAttaColl = (DynamicObjectCollection) parentView.getModel().getValue("attachment", clickRow);
            List<Map<String, Object>> attachmentData = buildAttachmentDataFromEdit(headerAttaColl);
            AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT);
            // 将已有附件填充过来
            attachmentPanel.upload(attachmentData);
            this.getView().updateView("kdec_" + ATTACHMENT);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "btnok")) {
            Map<String, Object> returnMap = new HashMap<>();
            //获取附件
            DynamicObjectCollection headerAttaColl = (DynamicObjectCollection) this.getModel().getValue("attachmentfield");
            // The records are reassigned to the parent page only when this form holds at least one
            // attachment, but a null or empty collection is still put into the result under
            // attach.
            if (headerAttaColl != null && headerAttaColl.size() > 0) {
                // 更新附件的父页面id
                updateAttachments();
            }
            returnMap.put("attach", headerAttaColl);
            //获取填写的说明
            String explain = (String) this.getModel().getValue(EXPLAIN);
            returnMap.put("explain", explain);
            //获取附件缓存id
            IPageCache cache = this.getView().getPageCache();
            // The key is TampAttCache followed by this page id; the entry is added only when the
            // cached string is non-empty, so the parent may receive a map without tempAttaPanel.
            String attaStr = cache.get("TampAttCache" + this.getView().getPageId());
            if (StringUtils.isNotEmpty(attaStr)) {
                returnMap.put("tempAttaPanel", attaStr);
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * 从附件编辑的单据体数据构造附件面板数据
     *
     * @param sourceAttachCol 附件编辑的单据体数据
     * @return 附件面板数据
     */
    private List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection sourceAttachCol) {
        List<Map<String, Object>> attachDataList = new ArrayList<>();
        // Each source row becomes one panel entry, in order. The file at the stored url is read
        // from the attachment file service and saved again into the temporary file cache with a
        // lifetime argument of 7200. The panel then gets the temporary URL instead of the original
        // one.
        sourceAttachCol.forEach(attach -> {
            DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
            Map<String, Object> attachMap = new HashMap<>();
            attachMap.put("description", attachObj.getString("description"));
            attachMap.put("type", attachObj.getString("type"));

            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachObj.getString("url"));
            String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), new BufferedInputStream(inputStream), 7200);
            attachMap.put("url", saveUrl);

            // Every entry gets a fresh uid from getUid, and lastModified is the current time
            // rather than the file's own timestamp.
            attachMap.put("uid", getUid());
            attachMap.put("name", attachObj.getString("name"));
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", this.getView().getEntityId());
            attachMap.put("lastModified", new Date().getTime());
            attachMap.put("status", "success");
            attachMap.put("client", null);
            attachDataList.add(attachMap);
        });

        return attachDataList;
    }

    /**
     * Builds an upload id such as rc-upload- followed by 32 hex digits: the UUID string has 36
     * characters, and removing its four hyphens leaves 32. The StringBuffer itself is what goes
     * into the map.
     */
    private StringBuffer getUid() {
        StringBuffer uid = new StringBuffer("rc-upload");
        uid.append("-");
        uid.append(UUID.randomUUID().toString().replace("-", ""));
        return uid;
    }


    /**
     * 修改附件信息
     */
    private void updateAttachments() {
        // Loads the bd_attachment rows whose tempfile is 0, whose pageid is this page and whose
        // status is B. It rewrites their pageid to the parentPageId custom parameter, stamps
        // modifytime with now and saves them in one call. With no matching rows, an empty array is
        // saved.
        FormShowParameter param = this.getView().getFormShowParameter();
        String parentPageId = (String) param.getCustomParam("parentPageId");

        QFilter tempFileFilter = new QFilter("tempfile", QCP.equals, "0");
        QFilter pageFilter = new QFilter("pageid", QCP.equals, this.getView().getPageId());
        QFilter statusFilter = new QFilter("status", QCP.equals, "B");
        String selectProperties = "id, name, tempfile, pageid, size, status, modifytime";
        QFilter[] filters = new QFilter[]{
                tempFileFilter, pageFilter, statusFilter
        };
        Map<Object, DynamicObject> attaMap = BusinessDataServiceHelper.loadFromCache("bd_attachment",
                selectProperties, filters);
        List<DynamicObject> attas = new ArrayList<>(attaMap.size());
        for (Map.Entry<Object, DynamicObject> entry : attaMap.entrySet()) {
            DynamicObject attachDt = entry.getValue();
            attachDt.set("pageid", parentPageId);
            attachDt.set("modifytime", new Date());
            attas.add(attachDt);
        }
        SaveServiceHelper.save(attas.toArray(new DynamicObject[0]));
    }
}
