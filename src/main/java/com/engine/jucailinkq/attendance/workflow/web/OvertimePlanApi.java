/*
 * Serves one GET endpoint that builds the employee details of an overtime plan. It resolves the
 * current user, turns the mainTableData request parameter from JSON text into a map, and passes
 * all parameters to an OvertimePlanService through ResponseResult, returning an error response
 * when anything throws.
 */
package com.engine.jucailinkq.attendance.workflow.web;

import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.workflow.service.OvertimePlanService;
import com.engine.jucailinkq.attendance.workflow.service.impl.OvertimePlanServiceImpl;
import com.engine.jucailinkq.common.util.ApiReturnTools;
import com.engine.jucailinkq.common.util.ResponseResult;
import com.google.gson.Gson;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class OvertimePlanApi {
    private static final Logger log = LoggerFactory.getLogger(OvertimePlanApi.class);

    /**
     * Looked up per call with the requesting user, so no service is held between requests.
     */
    private OvertimePlanService getOvertimePlanService(User user) {
        return ServiceUtil.getService(OvertimePlanServiceImpl.class, user);
    }

    /**
     * 加班计划-生成加班计划员工信息
     */
    @GET
    @Path("/generateOvertimePlanDetails")
    @Produces(MediaType.TEXT_PLAIN)
    public String generateOvertimePlanDetails(@Context HttpServletRequest request,
                                              @Context HttpServletResponse response) {

        try {
            Map<String, Object> param = ParamUtil.request2Map(request);
            User user = HrmUserVarify.getUser(request, response);
            String mainTableDataStr = Util.null2String(param.get("mainTableData"));
            Gson gson = new Gson();
            // Gson gives null for an empty string, so a request without mainTableData reaches the
            // service with null under that key; malformed JSON throws and ends in the catch below.
            Map<String, Object> mainTableData = gson.fromJson(mainTableDataStr, Map.class);
            param.put("mainTableData", mainTableData);
            // ResponseResult runs the service method with the prepared map and produces the text
            // returned to the client.
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(getOvertimePlanService(user)::generateOvertimePlanDetails, param);
        } catch (Exception e) {
            log.error("generateOvertimePlanDetails status fail,catch error: [{}]", e);
            // Failures are reported through ApiReturnTools with the code "200" and a fixed
            // message, so the client gets a response body rather than an exception.
            return ApiReturnTools.error("200", "查询失败");
        }

    }

}
