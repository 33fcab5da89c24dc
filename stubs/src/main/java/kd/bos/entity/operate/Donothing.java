/*
 * Stand-in for the host platform's "do nothing" operation: an operation that only runs the
 * plugins' operation events.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
