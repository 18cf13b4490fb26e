/*
 * Declares the service that adds allowance records and returns allowance record lists.
 */
package com.engine.jucailinkq.attendance.workflow.service;

import java.util.Map;

public interface AllowanceService {
    Map<String, Object> addAllowanceRecords(Map<String, Object> params);
    //获取补贴记录列表
    Map<String, Object> getAllowanceRecordList(Map<String, Object> params);
}
