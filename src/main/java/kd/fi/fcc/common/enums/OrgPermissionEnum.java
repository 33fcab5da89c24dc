/*
 * The permission items that the plugins check on orgs: view and new.
 */
package kd.fi.fcc.common.enums;

/**
 * 组织权限项
 */
public enum OrgPermissionEnum {
    VIEW("47150e89000000ac"),
    NEW("new");

    private final String value;

    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
