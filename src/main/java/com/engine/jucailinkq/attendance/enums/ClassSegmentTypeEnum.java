/*
 * Class segment types by stored bdlx code, covering work, rest and dining periods, overtime kinds,
 * leave and business trips; the codes run from "0" to "9" and are held as strings, so they are
 * compared with equals, not numerically.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 班段类型（uf_jcl_kq_bcxx_dt1.bdlx）
 */
public enum ClassSegmentTypeEnum {
    /** 工作时段 */
    WORK_TIME("0"),
    /** 休息和就餐时段 */
    REST_AND_DINE("1"),
    /** 休息时段 */
    REST_PERIOD("2"),
    /** 就餐时段 */
    DINING_PERIOD("3"),
    /** 加班计划 */
    OVERTIME_PLAN("4"),
    /** 早到加班 */
    EARLY_OVERTIME("5"),
    /** 延时加班 */
    EXTENDED_OVERTIME("6"),
    /** 班内加班 */
    OVERTIME_IN_CLASS("7"),
    /** 请假 */
    ASK_FOR_LEAVE("8"),
    /** 出差 */
    EVECTION("9");

    private final String key;

    ClassSegmentTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
