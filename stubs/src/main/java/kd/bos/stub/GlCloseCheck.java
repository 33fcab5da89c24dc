/*
 * Stand-in for another application of the host, the general ledger, as far as the close tasks
 * call it: its close check ("close") of an org's vouchers (gl_voucher) in a period. With no voucher
 * the answer is a warning; with vouchers not yet posted (status other than C) a failure naming
 * them; otherwise a pass. Answers are maps: status (c pass, d failure, e warning), message, and
 * for a failure the bill form and ids.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class GlCloseCheck {
    private GlCloseCheck() {
    }

    public static Map<String, Object> invoke(String method, Map<String, Object> task) {
        if (!"close".equals(method)) {
            throw new IllegalArgumentException("no method GlService." + method);
        }
        List<Object> unposted = new ArrayList<>();
        int vouchers = 0;
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,status", new QFilter[]{
                new QFilter("org", "=", task.get("eorgid")), new QFilter("period", "=", task.get("periodname"))})) {
            vouchers++;
            if (!"C".equals(voucher.getString("status"))) {
                unposted.add(voucher.get("id"));
            }
        }
        Map<String, Object> answer = new HashMap<>(4);
        if (vouchers == 0) {
            answer.put("status", "e");
            answer.put("message", "no vouchers in the period");
        } else if (!unposted.isEmpty()) {
            answer.put("status", "d");
            answer.put("message", unposted.size() + " vouchers not posted");
            answer.put("formid", "gl_voucher");
            answer.put("ids", unposted);
        } else {
            answer.put("status", "c");
            answer.put("message", vouchers + " vouchers posted");
        }
        return answer;
    }
}
