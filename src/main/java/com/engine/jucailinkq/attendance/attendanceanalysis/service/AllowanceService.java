package com.engine.jucailinkq.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 *【补助补贴】处理相关接口
 *
 */
public interface AllowanceService {

    /**
     * 补助补贴处理
     *
     * @param param
     * @return
     */
    Map<String, Object> allowanceHandle(Map<String, Object> param);

    /**
     * 按补贴延迟分钟数移除迟到异常
     *
     * @param param
     * @return
     */
    Map<String, Object> removeAbnormal(Map<String, Object> param);
}
