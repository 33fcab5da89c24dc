/*
 * Field names of the close template, with the common ones of FCCField.
 */
package kd.fi.fcc.common.constant;

/**
 * 结账模板 fcc_checkout_template 的字段名常量
 */
public class CheckoutTemplateEntity extends FCCField {
}
