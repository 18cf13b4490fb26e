package com.engine.jucailinkq.attendance.workflow.service;

import java.util.Map;

/**
 * 考勤周期关账校验Service
 */
public interface MakeUpClockInService {

    //根据人员及提交日期校验考勤周期：没有周期的日期、周期已关账的日期
    Map<String, Object> getKqCycleTimeIntervalCmd(Map<String, Object> params);
}
