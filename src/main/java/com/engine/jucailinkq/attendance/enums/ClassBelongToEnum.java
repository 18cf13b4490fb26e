/*
 * Which day a class segment belongs to, relative to the scheduled day, by stored gsrq code.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 班段归属日期（uf_jcl_kq_bcxx_dt1.gsrq）
 */
public enum ClassBelongToEnum {
    /** 前一日 */
    YESTERDAY("0"),
    /** 当日 */
    NOWDAY("1"),
    /** 次日 */
    NEXTDAY("2");

    private final String key;

    ClassBelongToEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
