/*
 * Ways a schedule was produced, keyed by the stored pbtj code; only calendar scheduling is
 * defined.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 排班途径（uf_pbjg.pbtj）
 */
public enum RegularScheduleTypeEnum {
    /** 日历排班 */
    CALENDAR("0");

    private final String key;

    RegularScheduleTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
