package com.engine.jucailinkq.attendance.enums;

/**
 * 考勤项目类型（uf_jcl_kq_kqxm.xmlx）
 */
public enum AttendanceItemTypeEnum {
    /** 迟到 */
    LATE("0", "迟到"),
    /** 早退 */
    LEAVE_EARLY("1", "早退"),
    /** 旷工 */
    ABSENTEEISM("2", "旷工"),
    /** 漏卡 */
    MISSE_CARD("3", "漏卡"),
    /** 加班 */
    WORK_OVERTIME("4", "加班");

    private final String key;
    private final String value;

    AttendanceItemTypeEnum(String key, String value) {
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
