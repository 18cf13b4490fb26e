package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 *【请假】处理相关接口
 *
 */
public interface AskForLeaveService {

    /**
     * 请假--按时长
     *
     * @param param
     * @return
     */
    Map<String, Object> askForLeaveByTime(Map<String, Object> param);

    /**
     * 请假--按天
     *
     * @param param
     * @return
     */
    Map<String, Object> askForLeaveByDurationTime(Map<String, Object> param);

    /**
     * 请假--按半天
     *
     * @param param
     * @return
     */
    Map<String, Object> askForLeaveByHalfDay(Map<String, Object> param);

    /**
     * 获取请假申请单的单据详情
     *
     * @param param
     * @return
     */
    Map<String, Object> getAskForLeave(Map<String, Object> param);
}
