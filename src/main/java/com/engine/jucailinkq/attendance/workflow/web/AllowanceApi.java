/*
 * Exposes two HTTP endpoints for allowance records. Each resolves the calling user from the
 * request and hands the request parameters to an AllowanceService obtained through ServiceUtil.
 * The POST endpoint returns the service's result map, serialized by fastjson, as plain text. The
 * GET endpoint first parses the mainTableData parameter from JSON text into a map, then runs the
 * service through ResponseResult and turns any exception into an error response.
 */
package com.engine.jucailinkq.attendance.workflow.web;

import com.alibaba.fastjson.JSONObject;
import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.workflow.service.AllowanceService;
import com.engine.jucailinkq.attendance.workflow.service.impl.AllowanceServiceImpl;
import com.engine.jucailinkq.common.util.ApiReturnTools;
import com.engine.jucailinkq.common.util.ResponseResult;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class AllowanceApi {
    private static final Logger log = LoggerFactory.getLogger(AllowanceApi.class);

    /**
     * The service is looked up on every call with the user of that request, so no service instance
     * is kept in a field.
     */
    private AllowanceService getAllowanceService(User user) {
        return ServiceUtil.getService(AllowanceServiceImpl.class, user);
    }

    /**
     * 补贴明细表新增数据
     */
    @POST
    @Path("/addAllowanceRecords")
    @Produces(MediaType.TEXT_PLAIN)
    public String addAllowanceRecords(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> apidatas = new HashMap<>();
        User user = HrmUserVarify.getUser(request, response);
        // The service receives the whole parameter map, and its result goes back unchanged as JSON
        // text; unlike the GET endpoint, nothing here catches exceptions.
        apidatas = getAllowanceService(user).addAllowanceRecords(ParamUtil.request2Map(request));
        return JSONObject.toJSONString(apidatas);
    }

    /**
     * 根据异动明细获取补贴记录
     */
    @GET
    @Path("/getAllowanceRecordList")
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllowanceRecordList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            User user = HrmUserVarify.getUser(request, response);
            Map<String, Object> param = ParamUtil.request2Map(request);
            // A missing mainTableData becomes an empty string, for which Gson returns null, so the
            // service may see a null map under that key.
            String mainTableDataStr = Util.null2String(param.get("mainTableData"));
            Gson gson = new Gson();
            Map<String, Object> mainTableData = gson.fromJson(mainTableDataStr, Map.class);
            // The parsed map replaces the raw JSON string under the same key, so the service reads
            // a map rather than text.
            param.put("mainTableData", mainTableData);
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(getAllowanceService(user)::getAllowanceRecordList, param);
        } catch (Exception e) {
            log.error("execute fail,catch error: [{}]", e);
            // Any failure, including malformed mainTableData JSON, becomes an error response with
            // code "500" instead of an exception reaching the container.
            return ApiReturnTools.error("500", "getAllowanceRecordList error");
        }

    }

}
