/*
 * Maps each accounting unit to the string code stored in the database; code from the database is
 * compared against getKey() with equals.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 核算单位（uf_jcl_kq_kqxm.hsdw、假期额度 eddw）
 */
public enum AccountingUnitEnum {
    /** 天 */
    DAY("0"),
    /** 小时 */
    HOUR("1"),
    /** 分钟 */
    MINUTES("2"),
    /** 次 */
    ONCE("3");

    private final String key;

    AccountingUnitEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
