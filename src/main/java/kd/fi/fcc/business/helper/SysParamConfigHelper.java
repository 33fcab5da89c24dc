/*
 * Reads the close app's parameters of the current org: whether a twin tenant's bill list opens
 * through its address.
 */
package kd.fi.fcc.business.helper;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 结账应用参数
 */
public class SysParamConfigHelper {
    private static final String FCC_APP_ID = "44W6RTUA4SKG";

    /**
     * 孪生租户的单据列表是否以链接打开（应用参数 openctsybilllistuseurl，未设置时为否）
     */
    public static boolean openCtsyBillListUseUrl() {
        AppParam param = new AppParam(FCC_APP_ID, RequestContext.get().getOrgId());
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(param, "openctsybilllistuseurl"));
    }
}
