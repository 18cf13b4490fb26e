/*
 * Exposes a JAX-RS POST endpoint that analyses attendance by passing the request parameters to
 * AttendanceAnalysisJob.analysisOneDay. The user from HrmUserVarify and the map from ParamUtil go
 * to ResponseResult.run, whose string is returned as plain text. Any exception is logged and
 * answered by ApiReturnTools.error with code "500".
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.web;

import com.engine.common.util.ParamUtil;
import com.engine.jucailinkq.attendance.attendanceanalysis.job.AttendanceAnalysisJob;
import com.engine.jucailinkq.common.util.ApiReturnTools;
import com.engine.jucailinkq.common.util.ResponseResult;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * 考勤解析接口：解析一个人员某一天的考勤
 */
public class AttendanceAnalysisApi {
    private static final Logger log = LoggerFactory.getLogger(AttendanceAnalysisApi.class);

    /**
     * 考勤解析(人员userId、日期analysisDate)
     */
    @POST
    @Path("/attendanceAnalysis")
    @Produces(MediaType.TEXT_PLAIN)
    public String attendanceAnalysis(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            User user = HrmUserVarify.getUser(request, response);
            Map<String, Object> param = ParamUtil.request2Map(request);
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(AttendanceAnalysisJob::analysisOneDay, param);
        } catch (Exception e) {
            // Failures in user lookup or parameter parsing are also caught here, so no exception
            // leaves the endpoint.
            log.error("attendanceAnalysis fail,catch error: [{}]", e);
            return ApiReturnTools.error("500", "解析失败");
        }
    }
}
