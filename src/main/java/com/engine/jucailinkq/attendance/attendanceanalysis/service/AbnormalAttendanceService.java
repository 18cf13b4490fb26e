package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 *【异常：迟到、早退】处理相关接口
 *
 */
public interface AbnormalAttendanceService {

    /**
     * 迟到
     *
     * @param params
     * @return 异常列表，为空时无异常
     */
    List<Map<String, Object>> beLate(Map<String, Object> params);

    /**
     * 早退
     *
     * @param params
     * @return 异常列表，为空时无异常
     */
    List<Map<String, Object>> leaveEarly(Map<String, Object> params);
}
