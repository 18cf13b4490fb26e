package com.engine.jucailinkq.attendance.enums;

/**
 * 班段归属日期（uf_jcl_kq_bcxx_dt1.gsrq）
 */
public enum ClassBelongToEnum {
    /** 前一日 */
    YESTERDAY("0", "前一日"),
    /** 当日 */
    NOWDAY("1", "当日"),
    /** 次日 */
    NEXTDAY("2", "次日");

    private final String key;
    private final String value;

    ClassBelongToEnum(String key, String value) {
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
