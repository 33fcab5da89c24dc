/*
 * Stand-in for the host platform's modify operation: an operation of type "modify".
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class Modify extends FormOperate {
    public Modify(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
