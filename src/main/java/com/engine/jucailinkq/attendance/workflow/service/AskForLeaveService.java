package com.engine.jucailinkq.attendance.workflow.service;

import java.util.Map;

/**
 * Leave form services: the item charged, the revocable leave rows, the calendar rest days and the
 * generated per-day leave rows.
 */
public interface AskForLeaveService {
    /**
     * 获取已使用的休假项目
     */
    Map<String, Object> getUesdHolidayItem(Map<String, Object> params);

    /**
     * 获取可撤销的请假记录
     */
    Map<String, Object> getAskForLeaveRecordList(Map<String, Object> params);

    /**
     * 获取人员日历中日期区间内的日期及日期类型
     */
    Map<String, Object> getRestDayInterval(Map<String, Object> params);

    /**
     * 生成请假明细
     */
    Map<String, Object> generateLeaveInfoList(Map<String, Object> params);
}
