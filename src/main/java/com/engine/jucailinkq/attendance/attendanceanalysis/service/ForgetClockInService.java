package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 *【忘打卡】处理相关接口
 *
 */
public interface ForgetClockInService {

    /**
     * 全天数据
     *
     * @param params
     * @return
     */
    List<Map<String, Object>> forgetClockInAllDays(Map<String, Object> params);

    /**
     * 忘打卡处理
     *
     * @param params 班段信息、打卡点、考勤项目等
     * @return 异常列表
     */
    List<Map<String, Object>> forgetClockIn(Map<String, Object> params);

    /**
     * 忘打卡转旷工
     *
     * @param params 打卡异常列表、排班结果、考勤项目信息
     * @return 异常列表
     */
    List<Map<String, Object>> forgetConvertAbsenteeism(Map<String, Object> params);
}
