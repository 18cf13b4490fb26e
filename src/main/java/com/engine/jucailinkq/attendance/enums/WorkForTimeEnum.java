/*
 * Time ranges an attendance item applies to, keyed by the stored zysd code; the overtime entries
 * separate planned, early, delayed and in-shift overtime.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 考勤项目作用时段（uf_jcl_kq_kqxm.zysd）
 */
public enum WorkForTimeEnum {
    /** 全天时间 */
    ALL_TIME("0"),
    /** 工作时间 */
    WORK_TIME("1"),
    /** 非工作时间 */
    NON_WORK_TIME("2"),
    /** 计划加班 */
    PLAN_WORK_OVERTIME("3"),
    /** 早到加班 */
    EARLY_WORK_OVERTIME("4"),
    /** 延时加班 */
    DELAY_WORK_OVERTIME("5"),
    /** 班内加班 */
    IN_CLASS_WORK_OVERTIME("6");

    private final String key;

    WorkForTimeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
