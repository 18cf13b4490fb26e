/*
 * Attendance item types, each paired with the xmlx string code stored for an item and compared as
 * a string.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 考勤项目类型（uf_jcl_kq_kqxm.xmlx）
 */
public enum AttendanceItemTypeEnum {
    /** 迟到 */
    LATE("0"),
    /** 早退 */
    LEAVE_EARLY("1"),
    /** 旷工 */
    ABSENTEEISM("2"),
    /** 漏卡 */
    MISSE_CARD("3"),
    /** 加班 */
    WORK_OVERTIME("4");

    private final String key;

    AttendanceItemTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
