package com.engine.jucailinkq.attendance.enums;

/**
 * 核算单位（uf_jcl_kq_kqxm.hsdw、假期额度 eddw）
 */
public enum AccountingUnitEnum {
    /** 天 */
    DAY("0", "天"),
    /** 小时 */
    HOUR("1", "小时"),
    /** 分钟 */
    MINUTES("2", "分钟"),
    /** 次 */
    ONCE("3", "次");

    private final String key;
    private final String value;

    AccountingUnitEnum(String key, String value) {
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
