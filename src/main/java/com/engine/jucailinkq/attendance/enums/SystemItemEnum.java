package com.engine.jucailinkq.attendance.enums;

/**
 * 系统考勤项目，key 为预置在 uf_jcl_kq_kqxm 中的项目 id
 */
public enum SystemItemEnum {
    /** 漏卡 */
    MISSING_CLOCK_IN("-1", "漏卡"),
    /** 旷工 */
    MISSING_ABSENTEEISM("-2", "旷工"),
    /** 无排班 */
    NO_SCHEDULING("-3", "无排班");

    private final String key;
    private final String value;

    SystemItemEnum(String key, String value) {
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
