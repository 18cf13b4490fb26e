/*
 * Validates a request's detail rows, using bdkrq as the date field, against attendance cycles
 * before the request moves on. Rows are grouped by bdkr. Rows without bdkr are checked under the
 * main-table bdkry. Each group goes with the current date to
 * AttendanceCycleService.getKqCycleCheckoutInfoCmd. The first group whose result fails sets a
 * message on the request manager and returns "0". The method has no catch, so exceptions from
 * grouping, the service or the casts leave execute uncaught.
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

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * 补卡流程校验
 */
public class MakeUpClockApproveAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(MakeUpClockApproveAction.class);

    /**
     * The service is obtained once per action instance through ServiceUtil and is reused by each
     * execute call.
     */
    private AttendanceCycleService attendanceCycleService = ServiceUtil.getService(AttendanceCycleServiceImpl.class);

    @Override
    public String execute(RequestInfo requestInfo) {
        //请求ID
        String requestid = requestInfo.getRequestid();
        log.debug("**********MakeUpClockApproveAction import data start**********");
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 明细表信息
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
        // The raw detail rows are logged at info level before any check, which helps when a
        // rejection needs tracing.
        log.info("detailTableData : [{}]", detailTableData);

        // 主表人员，明细未指定人员时使用
        String userId = mainTableData.get("bdkry");

        // 获取每个明细数据对应的员工工号，并按工号分组
        Map<String, List<Map<String, String>>> detailGroupMap = detailTableData.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("bdkr"))));

        // 按员工分类校验工作流明细
        for (Map.Entry<String, List<Map<String, String>>> tableEntry : detailGroupMap.entrySet()) {
            // Example: rows whose bdkr is U1, absent and U1 form a U1 group of two rows and an
            // empty-key group of one row, because null2String maps absent to the empty string. The
            // HashMap decides the order in which the groups are checked.
            List<Map<String, String>> detailGroupByUserList = tableEntry.getValue();
            Map<String, Object> params = Maps.newHashMap();
            // Only the exact empty string falls back to bdkry. A whitespace-only bdkr is sent as
            // the userId unchanged.
            if ("".equals(tableEntry.getKey())) {
                params.put("userId", userId);
            } else {
                params.put("userId", tableEntry.getKey());
            }
            // 当前日期
            params.put("submitDate", DateUtil.getCurrentDate());
            // 日期字段
            params.put("submitStr", "bdkrq");
            // 流程集合
            params.put("submitDataList", detailGroupByUserList);

            //判断明细表数据是否存在
            if (detailGroupByUserList == null || detailGroupByUserList.size() == 0) {
                log.error("明细表没有数据！");
                // The message id wraps the request id between two fixed digit strings. Each
                // failure branch below repeats this pattern.
                requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                requestInfo.getRequestManager().setMessagecontent("明细表没有数据！");
                return "0";
            } else {

                // 取数据
                Map<String, Object> dataMap = attendanceCycleService.getKqCycleCheckoutInfoCmd(params);
                // The casts expect the service map to hold checkoutList and nocycleList as lists
                // and status as a Boolean. A missing status throws on unboxing.
                List<Map<String, Object>> checkoutList = (List<Map<String, Object>>) dataMap.get("checkoutList");
                List<String> nocycleList = (List<String>) dataMap.get("nocycleList");
                List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("dataList");
                // A false status is reported first, with a fixed message, so the lists are only
                // read once a cycle exists.
                boolean status = (boolean) dataMap.get("status");

                //判断是否存在考勤周期
                if (!status) {
                    log.error("该人员没有考勤周期");
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
                    return "0";
                } else {
                    // 校验结果
                    if (checkoutList.size() > 0 || nocycleList.size() > 0) {
                        String message = "";
                        if (nocycleList.size() > 0) {
                            message += String.join(",", nocycleList) + "未找对对应的考勤周期；";
                        }
                        if (checkoutList.size() > 0) {
                            // Every checkout entry must carry rq. A null rq throws out of execute.
                            List<String> list = checkoutList.stream().map(e -> e.get("rq").toString()).collect(Collectors.toList());
                            message += String.join(",", list) + "对应的考勤周期的考勤周期已结账";
                        }
                        requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                        requestInfo.getRequestManager().setMessagecontent(message);
                        return "0";
                    }
                }
            }
        }

        log.debug("**********MakeUpClockApproveAction import data  end**********");
        // "1" means every group passed, or that the detail table had no rows and so formed no
        // groups.
        return "1";

    }
}
