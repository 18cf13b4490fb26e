/*
 * Calendar date types by stored rqlx code, such as workday, rest day or holiday.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 日期类型（uf_jcl_kq_rlxx.rqlx）
 */
public enum DateTypeEnum {
    /** 工作日 */
    WORK_DAY("0"),
    /** 公休日 */
    PUBLIC_RESTDAY("1"),
    /** 节假日 */
    HOLIDAY("2"),
    /** 调休日 */
    EXCHANGE_LEAVEDAY("3"),
    /** 调班日 */
    CHANGECLASS("4");

    private final String key;

    DateTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
