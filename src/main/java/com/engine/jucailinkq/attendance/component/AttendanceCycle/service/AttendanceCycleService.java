package com.engine.jucailinkq.attendance.component.AttendanceCycle.service;

import java.util.Map;

/**
 * 考勤周期Service
 */
public interface AttendanceCycleService {

    //验证提交日期是否在可填写范围并给出提示
    Map<String, Object> getKqCycleCheckoutInfoCmd(Map<String, Object> params);
}
