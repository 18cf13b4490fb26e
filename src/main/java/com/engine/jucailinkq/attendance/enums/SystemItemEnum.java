package com.engine.jucailinkq.attendance.enums;

/**
 * 系统考勤项目，key 为预置在 uf_jcl_kq_kqxm 中的项目 id
 */
public enum SystemItemEnum {
    /** 漏卡 */
    MISSING_CLOCK_IN("-1"),
    /** 旷工 */
    MISSING_ABSENTEEISM("-2"),
    /** 无排班 */
    NO_SCHEDULING("-3");

    private final String key;

    SystemItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
