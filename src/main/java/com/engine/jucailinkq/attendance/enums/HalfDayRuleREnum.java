/*
 * Rules for splitting a shift into halves, keyed by the stored btgz code.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 半天规则（uf_jcl_kq_bcxx.btgz）
 */
public enum HalfDayRuleREnum {
    /** 按班次设置 */
    BY_CLASS_SET("0"),
    /** 固定时间点分割 */
    FIXED_DURATION("1"),
    /** 工作时长的一半 */
    HALF_TOTAL_DURATION("2"),
    /** 额定时长的一半 */
    HALF_RATED_DURATION("3");

    private final String key;

    HalfDayRuleREnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
