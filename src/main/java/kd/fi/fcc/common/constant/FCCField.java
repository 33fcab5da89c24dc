package kd.fi.fcc.common.constant;

/**
 * 字段名常量
 */
public class FCCField {
    /**
     * 基础资料字段的 id 属性名，如 org 的 id 为 org_id
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
