package com.engine.jucailinkq.attendance.enums;

/**
 * 半天规则（uf_jcl_kq_bcxx.btgz）
 */
public enum HalfDayRuleREnum {
    /** 按班次设置 */
    BY_CLASS_SET("0", "按班次设置"),
    /** 固定时间点分割 */
    FIXED_DURATION("1", "固定时间点分割"),
    /** 工作时长的一半 */
    HALF_TOTAL_DURATION("2", "工作时长的一半"),
    /** 额定时长的一半 */
    HALF_RATED_DURATION("3", "额定时长的一半");

    private final String key;
    private final String value;

    HalfDayRuleREnum(String key, String value) {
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
