package com.engine.jucailinkq.attendance.enums;

/**
 * 打卡时间点：点位类型（上班/下班）与打卡时间类型（之前/之后/未打卡）
 */
public enum ClockPointEnum {
    /** 上班点 */
    START,
    /** 下班点 */
    END,
    /** 打卡在时间点之前 */
    BEFORE,
    /** 打卡在时间点之后 */
    AFTER,
    /** 未打卡 */
    EMPTY
}
