package com.api.jucailinkq.attendance.component.persongroup;

import com.engine.jucailinkq.attendance.component.persongroup.web.PersonGroupController;

import javax.ws.rs.Path;

/**
 * Publishes the inherited person-group endpoints under this path; it adds no handlers of its own.
 */
@Path("/attendance/persongroup")
public class PersonGroupActionApi extends PersonGroupController {

}
