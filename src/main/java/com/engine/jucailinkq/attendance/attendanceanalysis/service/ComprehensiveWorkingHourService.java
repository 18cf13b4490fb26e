package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 *【综合工时】处理相关接口
 *
 */
public interface ComprehensiveWorkingHourService {

    /**
     * 按综合工时分析并记录一天的考勤
     *
     * @param param
     * @return
     */
    Map<String, Object> excuteByWorkHour(Map<String, Object> param);
}
