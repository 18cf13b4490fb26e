/*
 * Checkbox states, where key and value are the same stored string, so either getter can be
 * compared with the database value.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 复选框（勾选字段）取值，key 与 value 均为库中存放的值
 */
public enum CheckBoxEnum {
    /** 勾选 */
    CHECKED("1", "1"),
    /** 未勾选 */
    UNCHECKED("0", "0");

    private final String key;
    private final String value;

    CheckBoxEnum(String key, String value) {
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
