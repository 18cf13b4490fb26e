/*
 * Publishes the overtime plan web endpoints inherited from OvertimePlanApi under the JAX-RS path
 * /attendance/overtimeplan, adding only a logger.
 */
package com.api.jucailinkq.attendance.workflow;

import com.engine.jucailinkq.attendance.workflow.web.OvertimePlanApi;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/overtimeplan")
public class OvertimePlanActionApi extends OvertimePlanApi {
    private static final Logger log = LoggerFactory.getLogger(OvertimePlanActionApi.class);

}
