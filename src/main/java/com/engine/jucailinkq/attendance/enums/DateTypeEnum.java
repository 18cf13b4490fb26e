package com.engine.jucailinkq.attendance.enums;

/**
 * 日期类型（uf_jcl_kq_rlxx.rqlx）
 */
public enum DateTypeEnum {
    /** 工作日 */
    WORK_DAY("0", "工作日"),
    /** 公休日 */
    PUBLIC_RESTDAY("1", "公休日"),
    /** 节假日 */
    HOLIDAY("2", "节假日"),
    /** 调休日 */
    EXCHANGE_LEAVEDAY("3", "调休日"),
    /** 调班日 */
    CHANGECLASS("4", "调班日");

    private final String key;
    private final String value;

    DateTypeEnum(String key, String value) {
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
