/*
 * Exposes four GET endpoints that return JSON text for the leave form. Each endpoint resolves the
 * logged-in user, gets the AskForLeaveService implementation for that user and turns the request
 * into a parameter map with getParam. It hands both to ResponseResult.run, which applies the
 * service method and serializes its result or its error. The surrounding catch only sees failures
 * outside run, such as a user lookup or a JSON parsing error.
 */
package com.engine.jucailinkq.attendance.workflow.web;

import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.workflow.service.AskForLeaveService;
import com.engine.jucailinkq.attendance.workflow.service.impl.AskForLeaveServiceImpl;
import com.engine.jucailinkq.common.util.ApiReturnTools;
import com.engine.jucailinkq.common.util.ResponseResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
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

/**
 * REST endpoints for the leave form. mainTableData and detailTableData arrive as JSON strings and
 * are parsed into a map and a list of maps with String values, as the service reads them.
 */
public class AskForLeaveApi {
    private static final Logger log = LoggerFactory.getLogger(AskForLeaveApi.class);

    /**
     * Obtained again on every call through ServiceUtil, bound to the user of that request.
     */
    private AskForLeaveService getAskForLeaveService(User user) {
        return ServiceUtil.getService(AskForLeaveServiceImpl.class, user);
    }

    /**
     * 请假-获取已使用的休假项目
     */
    @GET
    @Path("/getUesdHolidayItem")
    @Produces(MediaType.TEXT_PLAIN)
    public String getUesdHolidayItem(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            User user = HrmUserVarify.getUser(request, response);
            // The service lookup and getParam are evaluated before run starts, so a failure in
            // either reaches the catch below rather than ResponseResult's handlers.
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(getAskForLeaveService(user)::getUesdHolidayItem, getParam(request));
        } catch (Exception e) {
            log.error("getUesdHolidayItem status fail,catch error: [{}]", e);
            // Failures here return status false with code 200 and the fixed message 查询失败, while
            // ResponseResult reports its own failures with code 500.
            return ApiReturnTools.error("200", "查询失败");
        }
    }

    /**
     * 请假撤销-获取可撤销的请假记录
     */
    @GET
    @Path("/getAskForLeaveRecordList")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAskForLeaveRecordList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            User user = HrmUserVarify.getUser(request, response);
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(getAskForLeaveService(user)::getAskForLeaveRecordList, getParam(request));
        } catch (Exception e) {
            log.error("getAskForLeaveRecordList status fail,catch error: [{}]", e);
            return ApiReturnTools.error("200", "查询失败");
        }
    }

    /**
     * 请假-获取日期区间内的日历日期类型
     */
    @GET
    @Path("/getRestDayInterval")
    @Produces(MediaType.TEXT_PLAIN)
    public String getRestDayInterval(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            User user = HrmUserVarify.getUser(request, response);
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(getAskForLeaveService(user)::getRestDayInterval, getParam(request));
        } catch (Exception e) {
            log.error("getRestDayInterval status fail,catch error: [{}]", e);
            return ApiReturnTools.error("200", "查询失败");
        }
    }

    /**
     * 请假-生成请假明细
     */
    @GET
    @Path("/generateLeaveInfoList")
    @Produces(MediaType.TEXT_PLAIN)
    public String generateLeaveInfoList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            User user = HrmUserVarify.getUser(request, response);
            return new ResponseResult<Map<String, Object>, Map<String, Object>>(user)
                    .run(getAskForLeaveService(user)::generateLeaveInfoList, getParam(request));
        } catch (Exception e) {
            log.error("generateLeaveInfoList status fail,catch error: [{}]", e);
            return ApiReturnTools.error("200", "查询失败");
        }
    }

    private Map<String, Object> getParam(HttpServletRequest request) {
        Map<String, Object> param = ParamUtil.request2Map(request);
        Gson gson = new Gson();
        String mainTableDataStr = Util.null2String(param.get("mainTableData"));
        // A key that is absent from the request or sent empty keeps its original value in the map.
        if (!"".equals(mainTableDataStr)) {
            // With String as the value type, Gson keeps a JSON number as its text (12 stays "12"),
            // but a nested object or array value makes fromJson throw.
            Map<String, String> mainTableData = gson.fromJson(mainTableDataStr, new TypeToken<Map<String, String>>() {}.getType());
            // The parsed map replaces the raw JSON string under the same key.
            param.put("mainTableData", mainTableData);
        }
        String detailTableDataStr = Util.null2String(param.get("detailTableData"));
        if (!"".equals(detailTableDataStr)) {
            // Each array element becomes one detail row map, with the same String typing.
            List<Map<String, String>> detailTableData = gson.fromJson(detailTableDataStr, new TypeToken<List<Map<String, String>>>() {}.getType());
            param.put("detailTableData", detailTableData);
        }
        return param;
    }
}
