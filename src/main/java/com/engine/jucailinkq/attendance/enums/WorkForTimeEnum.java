package com.engine.jucailinkq.attendance.enums;

/**
 * 考勤项目作用时段（uf_jcl_kq_kqxm.zysd）
 */
public enum WorkForTimeEnum {
    /** 全天时间 */
    ALL_TIME("0", "全天时间"),
    /** 工作时间 */
    WORK_TIME("1", "工作时间"),
    /** 非工作时间 */
    NON_WORK_TIME("2", "非工作时间"),
    /** 计划加班 */
    PLAN_WORK_OVERTIME("3", "计划加班"),
    /** 早到加班 */
    EARLY_WORK_OVERTIME("4", "早到加班"),
    /** 延时加班 */
    DELAY_WORK_OVERTIME("5", "延时加班"),
    /** 班内加班 */
    IN_CLASS_WORK_OVERTIME("6", "班内加班");

    private final String key;
    private final String value;

    WorkForTimeEnum(String key, String value) {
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
