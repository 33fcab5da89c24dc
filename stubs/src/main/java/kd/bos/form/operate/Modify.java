/*
 * Stand-in for the host platform's modify operation: an operation of type "modify".
 */
package kd.bos.form.operate;

public class Modify extends FormOperate {
    public Modify(String operateKey) {
        super(operateKey);
    }
}
