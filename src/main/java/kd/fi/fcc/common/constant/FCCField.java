/*
 * Field names shared by the application's entities: the id property of a base data field.
 */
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
