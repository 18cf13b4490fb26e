package com.api.jucailinkq.attendance.workflow;

import com.engine.jucailinkq.attendance.workflow.web.AllowanceApi;

import javax.ws.rs.Path;

/**
 * Publishes the inherited allowance endpoints under this path; it adds no handlers of its own.
 */
@Path("/attendance/allowance")
public class AllowanceActionApi extends AllowanceApi {

}
