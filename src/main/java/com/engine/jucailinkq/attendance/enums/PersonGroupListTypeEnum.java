/*
 * Kinds of person-group detail rows: people added directly or picked by a filter condition.
 */
package com.engine.jucailinkq.attendance.enums;

/**
 * 人员组明细类型（uf_ryqz.list_type）
 */
public enum PersonGroupListTypeEnum {
    /** 直接添加 */
    PERSON("0"),
    /** 过滤条件 */
    CONDITION("1");

    private final String key;

    PersonGroupListTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
