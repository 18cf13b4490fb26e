package com.engine.jucailinkq.attendance.enums;

/**
 * 班段类型（uf_jcl_kq_bcxx_dt1.bdlx）
 */
public enum ClassSegmentTypeEnum {
    /** 工作时段 */
    WORK_TIME("0", "工作时段"),
    /** 休息和就餐时段 */
    REST_AND_DINE("1", "休息和就餐时段"),
    /** 休息时段 */
    REST_PERIOD("2", "休息时段"),
    /** 就餐时段 */
    DINING_PERIOD("3", "就餐时段"),
    /** 加班计划 */
    OVERTIME_PLAN("4", "加班计划"),
    /** 早到加班 */
    EARLY_OVERTIME("5", "早到加班"),
    /** 延时加班 */
    EXTENDED_OVERTIME("6", "延时加班"),
    /** 班内加班 */
    OVERTIME_IN_CLASS("7", "班内加班"),
    /** 请假 */
    ASK_FOR_LEAVE("8", "请假"),
    /** 出差 */
    EVECTION("9", "出差");

    private final String key;
    private final String value;

    ClassSegmentTypeEnum(String key, String value) {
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
