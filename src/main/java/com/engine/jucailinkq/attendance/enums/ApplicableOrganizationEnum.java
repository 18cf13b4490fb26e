package com.engine.jucailinkq.attendance.enums;

/**
 * 适用组织对象类型（uf_jcl_syzz.dxlx）
 */
public enum ApplicableOrganizationEnum {
    /** 人员 */
    PERSONNEL("0", "人员"),
    /** 人员组 */
    PERSONNEL_GROUP("1", "人员组"),
    /** 部门 */
    DEPARTMENT("2", "部门"),
    /** 分部 */
    SUBCOMPANY("3", "分部");

    private final String key;
    private final String value;

    ApplicableOrganizationEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
