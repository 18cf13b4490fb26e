/*
 * Checks a business-trip revocation approval against the attendance cycles before the workflow
 * moves on. Detail rows with cx equal to "1" are sent to getKqCycleCheckoutInfoCmd with the
 * main-table xjr as the user and today's date. A false status, dates without a cycle, or dates in
 * a checked-out cycle reject the request with a message and "0". With no marked rows the service
 * is skipped and the request passes; exceptions propagate to the caller.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.service.AttendanceCycleService;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.service.impl.AttendanceCycleServiceImpl;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * 任务/工作流：考勤 出差撤销审批自定义Action
 */
public class RevokeEvctionApproveAction implements Action {
    private static final Logger log = LoggerFactory.getLogger(RevokeEvctionApproveAction.class);

    private AttendanceCycleService attendanceCycleService = ServiceUtil.getService(AttendanceCycleServiceImpl.class);


    @Override
    public String execute(RequestInfo requestInfo) {
        String requestid = requestInfo.getRequestid();
        //主表数据
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        //明细表数据
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
        //撤销人
        String xcr = mainTableData.get("xjr");

        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", xcr);
        params.put("submitDate", DateUtil.getCurrentDate());
        params.put("submitStr", "ksrq");
        // Only rows whose cx is exactly "1" are checked; a missing cx excludes the row.
        detailTableData = detailTableData.stream().filter(e -> "1".equals(e.get("cx"))).collect(Collectors.toList());
        params.put("submitDataList", detailTableData);
        //需要撤销的
        if (detailTableData.size() > 0) {
            Map<String, Object> dataMap = attendanceCycleService.getKqCycleCheckoutInfoCmd(params);

            List<Map<String, Object>> checkoutList = (List<Map<String, Object>>) dataMap.get("checkoutList");
            List<String> nocycleList = (List<String>) dataMap.get("nocycleList");
            // Unboxing assumes the service always sets status; a missing value throws out of
            // execute.
            boolean status = (boolean) dataMap.get("status");

            //没有周期直接返回，直接退出
            if (!status) {
                log.error("该人员没有考勤周期");
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
                return "0";
            }
            // One message lists both problems: dates without a cycle first, then the rq of each
            // checkout entry, joined by commas.
            if (checkoutList.size() > 0 || nocycleList.size() > 0) {
                String message = "";
                if (nocycleList.size() > 0) {
                    message += String.join(",", nocycleList) + "未找对对应的考勤周期；";
                }
                if (checkoutList.size() > 0) {
                    List<String> list = checkoutList.stream().map(e -> e.get("rq").toString()).collect(Collectors.toList());
                    message += String.join(",", list) + "对应的考勤周期的考勤周期已结账";
                }
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent(message);
                return "0";
            }
        }

        return Action.SUCCESS;
    }
}
