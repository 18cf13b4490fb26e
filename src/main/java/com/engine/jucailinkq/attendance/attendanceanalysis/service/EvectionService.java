package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 *【出差】处理相关接口
 *
 */
public interface EvectionService {

    /**
     * 出差--按时长
     *
     * @param param
     * @return
     */
    Map<String, Object> evectionByTime(Map<String, Object> param);

    /**
     * 出差--按天
     *
     * @param param
     * @return
     */
    Map<String, Object> evectionByDurationTime(Map<String, Object> param);

    /**
     * 出差--按半天
     *
     * @param param
     * @return
     */
    Map<String, Object> evectionByHalfDay(Map<String, Object> param);

    /**
     * 获取出差申请单的单据详情
     *
     * @param param
     * @return
     */
    Map<String, Object> getEvection(Map<String, Object> param);
}
