package com.engine.jucailinkq.attendance.workflow.enums;

/**
 * 请假/出差方式，key 为表单字段 cxjqj 的选项值
 */
public enum AskAndEvctionWayEnum {
    ALLDAY("0"),        // 全天
    HALFDAY("1"),       // 半天
    HOUR("2"),          // 按时长
    TIME_INTERVAL("3"); // 按时间段

    private final String key;

    AskAndEvctionWayEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
