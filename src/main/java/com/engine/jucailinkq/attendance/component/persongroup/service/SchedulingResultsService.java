/*
 * Service contract for reading the scheduling results that actually apply to an object.
 */
package com.engine.jucailinkq.attendance.component.persongroup.service;

import java.util.Map;

public interface SchedulingResultsService {
    /**
     * 实际使用的排班结果：每个日期一行，放在 data 里（无排班时为空列表）。不修改 params。
     */
    Map<String, Object> queryDataTableActualUse(Map<String, Object> params);
}
