/*
 * Validates an overtime plan request before the workflow moves on. Detail rows are grouped by
 * their jbry value, and each group is checked by the attendance cycle service. The first group
 * that fails stops the request with a message. For each group the service returns status,
 * nocycleList, closeList and dataList; a false status, or any entry in either list, fails the
 * request. Returning "0" rejects the step, Action.SUCCESS lets it through, and any exception is
 * logged and returns "0" without a message.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.workflow.service.MakeUpClockInService;
import com.engine.jucailinkq.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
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
 * 任务/工作流：
 * 加班计划 校验自定义Action
 */
public class OvertimePlanCheckAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(OvertimePlanCheckAction.class);

    /**
     * Resolved once per action instance; its getKqCycleTimeIntervalCmd answer drives every check
     * in execute.
     */
    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);


    @Override
    public String execute(RequestInfo requestInfo) {
        String requestid = requestInfo.getRequestid();
        //主表数据
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        //明细表数据
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        //加班人员
        String jbry = mainTableData.get("jbry");

        //根据人员id分组
        try {
            // A null or missing jbry becomes the empty key, so all such rows form one group. An
            // empty detail table gives no groups, so the loop is skipped and the method returns
            // success.
            Map<String, List<Map<String, String>>> detailGroupMap = detailTableData.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("jbry"))));

            for (Map.Entry<String, List<Map<String, String>>> tableEntry : detailGroupMap.entrySet()) {
                List<Map<String, String>> detailGroupByUserList = tableEntry.getValue();

                Map<String, Object> params = Maps.newHashMap();
                // Rows without their own person fall back to the main-table jbry, so a plan for
                // one person can leave the detail column blank.
                if ("".equals(tableEntry.getKey())) {
                    //明细加班人员为空时取主表加班人员
                    params.put("userId", jbry);
                } else {
                    params.put("userId", tableEntry.getKey());
                }
                params.put("submitDate", DateUtil.getCurrentDate());
                // ksrq names the field in each row that the service reads as the date to check.
                params.put("submitStr", "ksrq");
                params.put("submitDataList", detailGroupByUserList);

                if (detailGroupByUserList == null || detailGroupByUserList.size() == 0) {
                    log.error("明细表没有数据！");
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent("明细表没有数据！");
                    return "0";
                }

                Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);

                // These casts assume the service fills every key; a missing status makes the
                // unboxing throw, which the catch turns into "0".
                List<Map<String, Object>> closeList = (List<Map<String, Object>>) dataMap.get("closeList");
                List<String> nocycleList = (List<String>) dataMap.get("nocycleList");
                List<Map<String, Object>> dateList = (List<Map<String, Object>>) dataMap.get("dataList");
                boolean status = (boolean) dataMap.get("status");

                //没有周期直接返回，直接退出
                if (!status) {
                    log.error("该人员没有考勤周期");
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
                    return "0";
                }
                // Both lists go into one message: for example, nocycleList [a, b] and one closed
                // date c give "a,b" with the no-cycle text, then "c" with the closed text.
                if (closeList.size() > 0 || nocycleList.size() > 0) {
                    String message = "";
                    if (nocycleList.size() > 0) {
                        message += String.join(",", nocycleList) + "未找对对应的考勤周期；";
                    }
                    if (closeList.size() > 0) {
                        // The rq of each closed entry is the date shown to the user; a null rq
                        // throws and ends in the catch.
                        List<String> list = closeList.stream().map(e -> e.get("rq").toString()).collect(Collectors.toList());
                        message += String.join(",", list) + "对应的考勤周期的考勤周期已关账";
                    }
                    requestInfo.getRequestManager().setMessageid("11111" + requestid + "22222");
                    requestInfo.getRequestManager().setMessagecontent(message);
                    return "0";
                }
            }
        } catch (Exception e) {
            log.error("OvertimePlanCheckAction error : [{}]", e);
            return "0";
        }


        return Action.SUCCESS;
    }
}
