package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 *【班次】处理相关接口
 *
 */
public interface ShiftService {

    /**
     * 打卡匹配班次：从候选班次中选出与当天打卡最吻合的班次
     *
     * @param userId           人员id
     * @param schedulingResult 排班结果(候选班次hxbz)
     * @param clockInData      人员打卡数据
     * @param clockInTimeMap   已解析日期的上下班时间
     * @return bcrq(排班日期)、bcData(班段)、clockInTimeData(打卡点位)
     */
    Map<String, Object> punchMatchShift(String userId, Map<String, Object> schedulingResult, List<Map<String, Object>> clockInData, Map<String, List<Map<String, Object>>> clockInTimeMap);
}
