/*
 * Declares the calendar-scheduling operations that WorkRulesController calls: listing work rules
 * by resource ids, a department schedule query, a weekly schedule save and a default calendar
 * query.
 */
package com.engine.jucailinkq.attendance.component.calendarscheduling.service;

import java.util.Map;

public interface WorkRulesService {
    Map<String, Object> getWorkRulesList(String resourceIds);

    /**
     * 排班
     */
    Map<String, Object> getDepartSchedule(Map<String,Object> params);


    /**
     * 新增按周排班
     * @param params
     * @return
     */
    Map<String,Object> saveCalendarWork(Map<String,Object> params);

    Map<String,Object> queryDefaultCalendar(Map<String,Object> params);
}
