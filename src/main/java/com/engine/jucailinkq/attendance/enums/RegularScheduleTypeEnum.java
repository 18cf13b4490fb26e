package com.engine.jucailinkq.attendance.enums;

/**
 * 排班途径（uf_pbjg.pbtj）
 */
public enum RegularScheduleTypeEnum {
    /** 日历排班 */
    CALENDAR("0", "日历排班");

    private final String key;
    private final String value;

    RegularScheduleTypeEnum(String key, String value) {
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
