package com.api.jucailinkq.attendance.attendanceanalysis;

import com.engine.jucailinkq.attendance.attendanceanalysis.web.AttendanceAnalysisApi;

import javax.ws.rs.Path;

/**
 * Publishes the inherited attendance-analysis endpoint under this path; it adds no handlers of its own.
 */
@Path("/attendance/attendanceanalysis")
public class AttendanceAnalysisActionApi extends AttendanceAnalysisApi {

}
