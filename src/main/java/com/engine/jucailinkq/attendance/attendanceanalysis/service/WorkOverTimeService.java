package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 *【加班】处理相关接口
 *
 */
public interface WorkOverTimeService {

    /**
     * 记录加班：按加班班段计算加班时长(在异常、请假、出差处理之后)
     *
     * @param param
     * @return workOverTimeItemList(考勤项目时长)、overTimeResultList(加班结果)、overTimeHolidayList(加班转假期余额)
     */
    Map<String, Object> recordWorkOverTime(Map<String, Object> param);
}
