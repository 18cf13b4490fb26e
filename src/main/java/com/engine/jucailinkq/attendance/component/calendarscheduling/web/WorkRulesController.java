/*
 * Exposes calendar-scheduling operations as REST endpoints that return JSON strings. Each handler
 * resolves the current user from the request through HrmUserVarify and builds a WorkRulesService
 * bound to that user. It then runs one service method through ResponseResult, which turns the
 * returned map into the response string. /list passes the resourceIds query parameter alone. The
 * other endpoints pass all request parameters as a map.
 */
package com.engine.jucailinkq.attendance.component.calendarscheduling.web;

import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.component.calendarscheduling.service.WorkRulesService;
import com.engine.jucailinkq.attendance.component.calendarscheduling.service.impl.WorkRulesServiceImpl;
import com.engine.jucailinkq.common.util.ResponseResult;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class WorkRulesController {

    /**
     * Builds the work-rules service bound to the current request's user.
     */
    private WorkRulesService getWorkRulesService(User user) {
        // A new service is obtained on every call, so each request's service carries that
        // request's user.
        return ServiceUtil.getService(WorkRulesServiceImpl.class, user);
    }

    @GET
    @Path("/list")
    @Produces(MediaType.APPLICATION_JSON)
    public String getWorkRulesList(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("resourceIds") String resourceIds) {
        // The same user is given to ResponseResult and to the service, so both act for one caller.
        User user = HrmUserVarify.getUser(request, response);
        // resourceIds reaches the service as the raw query string, or null when the parameter is
        // absent.
        return new ResponseResult<String, Map<String, Object>>(user).run(getWorkRulesService(user)::getWorkRulesList, resourceIds);
    }

    /**
     *  根据部门ID获取人员，班次，日期
     */
    @GET
    @Path("/queryDepartSchedule")
    @Produces(MediaType.APPLICATION_JSON)
    public String getDepartSchedule(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        User user = HrmUserVarify.getUser(request, response);
        // The department, schedule and date filters come from the request parameters gathered into
        // one map.
        Map<String,Object> paramMap = ParamUtil.request2Map(request);
        return new ResponseResult<Map<String, Object>, Map<String, Object>>(user).run(getWorkRulesService(user)::getDepartSchedule, paramMap);
    }

    @POST
    @Path("/saveCalendarWork")
    @Produces(MediaType.APPLICATION_JSON)
    public String saveCalendarWork(@Context HttpServletRequest request, @Context HttpServletResponse response){
        User user = HrmUserVarify.getUser(request, response);
        Map<String,Object> paramMap = ParamUtil.request2Map(request);
        // The save goes through the same ResponseResult wrapper as the queries, so it returns the
        // same JSON string form.
        return new ResponseResult<Map<String, Object>, Map<String, Object>>(user).run(getWorkRulesService(user)::saveCalendarWork, paramMap);
    }

    @POST
    @Path("/queryDefaultCalendar")
    @Produces(MediaType.APPLICATION_JSON)
    public String queryDefaultCalendar(@Context HttpServletRequest request, @Context HttpServletResponse response){
        User user = HrmUserVarify.getUser(request, response);
        Map<String,Object> paramMap = ParamUtil.request2Map(request);
        // Like saveCalendarWork, this uses POST but reads its input from the request parameter map
        // rather than a typed body.
        return new ResponseResult<Map<String, Object>, Map<String, Object>>(user).run(getWorkRulesService(user)::queryDefaultCalendar, paramMap);

    }
}
