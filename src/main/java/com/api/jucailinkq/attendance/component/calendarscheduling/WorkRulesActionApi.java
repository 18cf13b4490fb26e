package com.api.jucailinkq.attendance.component.calendarscheduling;

import com.engine.jucailinkq.attendance.component.calendarscheduling.web.WorkRulesController;

import javax.ws.rs.Path;

/**
 * Publishes the inherited work-rules (排班) endpoints under this path; it adds no handlers of its own.
 */
@Path("/attendance/workrules")
public class WorkRulesActionApi extends WorkRulesController {

}
