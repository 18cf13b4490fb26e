/*
 * REST endpoints for person groups. Each request resolves the logged-in user, turns the request
 * parameters into a map and runs the matching PersonGroupService method through ResponseResult,
 * which produces the JSON string returned to the client.
 */
package com.engine.jucailinkq.attendance.component.persongroup.web;

import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.component.persongroup.service.PersonGroupService;
import com.engine.jucailinkq.attendance.component.persongroup.service.impl.PersonGroupServiceImpl;
import com.engine.jucailinkq.common.util.ResponseResult;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class PersonGroupController {

    /**
     * A service instance is created per request and bound to that request's user.
     */
    private PersonGroupService getPersonGroupService(User user) {
        return ServiceUtil.getService(PersonGroupServiceImpl.class, user);
    }

    /**
     * 从人力获取所选字段
     */
    @GET
    @Path("/getHrmCondition")
    @Produces(MediaType.APPLICATION_JSON)
    public String getHrmCondition(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        User user = HrmUserVarify.getUser(request, response);
        Map<String, Object> paramMap = ParamUtil.request2Map(request);
        PersonGroupService personGroupService = getPersonGroupService(user);
        // getHrmCondition also needs the user, so it is wrapped in a lambda; the save endpoint
        // below passes a method reference because its service method takes only the params.
        return new ResponseResult<Map<String, Object>, Map<String, Object>>(user).run(params -> personGroupService.getHrmCondition(params, user), paramMap);
    }

    /**
     * 适用范围保存
     */
    @POST
    @Path("/saveApplicableOrganization")
    @Produces(MediaType.APPLICATION_JSON)
    public String saveApplicableOrganization(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // The user is resolved before the service is built, so both the service and ResponseResult
        // see the same user.
        User user = HrmUserVarify.getUser(request, response);
        Map<String, Object> paramMap = ParamUtil.request2Map(request);
        return new ResponseResult<Map<String, Object>, Map<String, Object>>(user).run(getPersonGroupService(user)::saveApplicableOrganization, paramMap);
    }
}
