package com.api.jucailinkq.attendance.workflow;

import com.engine.jucailinkq.attendance.workflow.web.AskForLeaveApi;

import javax.ws.rs.Path;

/**
 * Publishes the inherited leave-form endpoints under this path; it adds no handlers of its own.
 */
@Path("/attendance/askforleave")
public class AskForLeaveActionApi extends AskForLeaveApi {

}
