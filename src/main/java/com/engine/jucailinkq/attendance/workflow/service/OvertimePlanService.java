/*
 * Declares the service that builds overtime plan detail rows from form data.
 */
package com.engine.jucailinkq.attendance.workflow.service;

import java.util.Map;

public interface OvertimePlanService {
    Map<String, Object> generateOvertimePlanDetails(Map<String, Object> params);

}
