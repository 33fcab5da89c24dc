/*
 * Turns a list refresh that follows a "saveclose" return into a background save job.
 * beforeDoOperation cancels that refresh, packs values read from the page cache into a realtime
 * schedule job, and opens the job's progress form with a close callback. When that form closes
 * with data, closedCallBack runs the refresh again. Any cache key that is missing becomes a null
 * job parameter.
 */
package kd.fi.fcc.formplugin.view;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 结账组织视图
 *
 */
public class CheckoutViewList extends AbstractListPlugin{

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		// 操作标识
		String operateKey = source.getOperateKey();
		if ("refresh".equals(operateKey)) {
			String data = (String) getView().getReturnData();
			// Only a refresh whose view return data is "saveclose" (case-insensitive) is turned
			// into a job; every other refresh runs normally.
			if( "saveclose".equalsIgnoreCase(data)) {
				args.setCancel(true);
				// Return data is cleared so that the refresh closedCallBack invokes later runs
				// normally instead of dispatching another job.
				this.getView().setReturnData(null);
				JobInfo jobInfo = new JobInfo();
				jobInfo.setAppId("fcc");
				jobInfo.setJobType(JobType.REALTIME);
	            String jobName = ResManager.loadKDString("结账组织视图保存", "CheckoutViewList_1", "fi-fcc-formplugin");
	            jobInfo.setName(jobName);
	            // A new random id per dispatch keeps each save a separate job instance.
	            jobInfo.setId(UUID.randomUUID().toString());
	            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
	            jobInfo.setTaskClassname("kd.fi.fcc.business.task.SaveCheckoutViewTask");//任务执行类
	            jobInfo.setRunByLang(Lang.get());

	            Map<String, Object> params = new HashMap<>();
	            params.put("viewschemanumber", this.getPageCache().get("viewschemanumber"));
	            params.put("accountingsys_id", this.getPageCache().get("accountingsys_id"));
	            params.put("rootnode",this.getPageCache().get("rootnode"));
	            params.put("savenode",this.getPageCache().get("savenode"));
	            params.put("deletenode",this.getPageCache().get("deletenode"));
	            params.put("model", this.getPageCache().get("modeldata"));
	            jobInfo.setParams(params);

	            // The "savecloseback" action id is what closedCallBack matches when the progress
	            // form closes.
	            CloseCallBack closeCallBack = new CloseCallBack(this, "savecloseback");
	            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
	            String formCaption = ResManager.loadKDString("结账组织视图保存", "CheckoutViewList_1", "fi-fcc-formplugin");
	            jobFormInfo.setCaption(formCaption);//监控页面的标题
	            jobFormInfo.setCloseCallBack(closeCallBack);
	            jobFormInfo.setCanBackground(true);//设置后台隐藏按钮
	            // With stopping disabled, the save can only run to the end or be hidden to the
	            // background.
	            jobFormInfo.setCanStop(false);//设置取消按钮

	            // 发布服务到schedule平台中，形成任务实例
	            JobForm.dispatch(jobFormInfo, getView());
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		if ("savecloseback".equals(actionId)) {
			// A null return from the progress form leaves the list as it is; any non-null value
			// triggers the refresh.
			if (returnData == null) {
				return;
			}
			this.getView().invokeOperation("refresh");
		}
	}

}
