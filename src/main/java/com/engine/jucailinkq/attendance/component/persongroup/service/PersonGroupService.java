/*
 * Service contract behind the person-group endpoints: reading HR condition fields and saving
 * applicable organizations.
 */
package com.engine.jucailinkq.attendance.component.persongroup.service;

import java.util.Map;

import weaver.hrm.User;

public interface PersonGroupService {
    /**
     * 从人力获取所选字段
     */
    Map<String, Object> getHrmCondition(Map<String, Object> params, User user);

    /**
     * 适用范围保存
     */
    Map<String, Object> saveApplicableOrganization(Map<String, Object> params);
}
