/*
 * Object types that a setting can apply to, keyed by the dxlx code; GetDatatableRecurrenceCmd
 * ranks schedules across these four types.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 适用组织对象类型（uf_jcl_syzz.dxlx）
 */
public enum ApplicableOrganizationEnum {
    /** 人员 */
    PERSONNEL("0"),
    /** 人员组 */
    PERSONNEL_GROUP("1"),
    /** 部门 */
    DEPARTMENT("2"),
    /** 分部 */
    SUBCOMPANY("3");

    private final String key;

    ApplicableOrganizationEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
