/*
 * Validates a business trip request by checking attendance periods for the dates in its first
 * detail table. Rows are grouped by their ccr, and rows with a blank ccr fall back to the ccr on
 * the main table. For each person, the make-up clock-in service looks up the periods covering the
 * ksrq dates. The request is blocked when the person has no period at all, a date has no period,
 * or a period is closed. The first failing group returns "0" and ends the loop; "1" means every
 * group passed.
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
 * 出差流程明细校验：按出差人检查明细日期对应的考勤周期是否存在或已关账
 */
public class EvctionCheckAction implements Action {
    private static final Logger log = LoggerFactory.getLogger(EvctionCheckAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    public String execute(RequestInfo requestInfo) {
        String requestid = requestInfo.getRequestid();
        //主表数据
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        //明细表数据
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
        String ccr = mainTableData.get("ccr");  //出差人
        try{
        // null2String puts rows with a missing ccr and rows with an empty ccr under the same ""
        // key, which the loop maps to the main-table ccr.
        Map<String, List<Map<String, String>>> detailGroupMap = detailTableData.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("ccr"))));
        for (Map.Entry<String, List<Map<String, String>>> tableEntry : detailGroupMap.entrySet()) {
            List<Map<String, String>> detailGroupByUserList = tableEntry.getValue();
            Map<String, Object> params = Maps.newHashMap();
            if ("".equals(tableEntry.getKey())) {
                params.put("userId", ccr);                  // 出差人
            } else {
                params.put("userId", tableEntry.getKey());                  // 出差人
            }
            params.put("submitDate", DateUtil.getCurrentDate());  //提交日期
            // ksrq names the key in each row that holds the date to check.
            params.put("submitStr", "ksrq");            // 提交参数名称
            params.put("submitDataList", detailGroupByUserList);                   // 提交数据
            if (detailGroupByUserList != null && detailGroupByUserList.size() != 0) {
                Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
                List<Map<String, Object>> closeList = (List<Map<String, Object>>)dataMap.get("closeList");
                List<String> nocycleList = (List)dataMap.get("nocycleList");
                List<Map<String, Object>> dateList = (List)dataMap.get("dataList");
                boolean status = (boolean)dataMap.get("status");
                // A person with no attendance period stops the whole request, even if other groups
                // would pass.
                if (!status) {
                    log.error("该人员没有考勤周期");
                    requestInfo.getRequestManager().setMessageid("11111"+requestid+"22222");
                    requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
                    return "0";
                }
                // Missing and closed periods are combined into one message, for example
                // "2024-01-03未找对…；2024-01-05对应的…已关账".
                if (closeList.size() > 0 || nocycleList.size() >0 ) {
                    String message = "";
                    if (nocycleList.size() >0) {
                        message += String.join(",", nocycleList)+"未找对对应的考勤周期；";
                    }
                    if (closeList.size() > 0) {
                        List<String> list = closeList.stream().map(e -> e.get("rq").toString()).collect(Collectors.toList());
                        message += String.join(",", list)+"对应的考勤周期的考勤周期已关账";
                    }
                    requestInfo.getRequestManager().setMessageid("11111"+requestid+"22222");
                    requestInfo.getRequestManager().setMessagecontent(message);
                    return "0";
                }
            } else {
                log.error("明细表没有数据！");
                requestInfo.getRequestManager().setMessageid("11111"+requestid+"22222");
                requestInfo.getRequestManager().setMessagecontent("明细表没有数据！");
                return "0";
            }
        }
        }catch (Exception e){
            // Here an exception returns "0" without setting a message on the request manager,
            // unlike the other failure paths.
            log.error("EvctionCheckAction error : [{}]", e);
            return "0";
        }
        return "1";
    }
}
