package com.engine.jucailinkq.attendance.enums;

/**
 * 人员组明细类型（uf_ryqz.list_type）
 */
public enum PersonGroupListTypeEnum {
    /** 直接添加 */
    PERSON("0", "直接添加"),
    /** 过滤条件 */
    CONDITION("1", "过滤条件");

    private final String key;
    private final String value;

    PersonGroupListTypeEnum(String key, String value) {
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
