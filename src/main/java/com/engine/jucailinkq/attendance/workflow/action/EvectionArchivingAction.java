/*
 * At archive time, sets the data status of attendance result records to "0" for every person and
 * date covered by the first detail table. Each row is expanded from ksrq to jsrq into date items.
 * Each date is paired with the row's ccr, or with the main-table ccr when the row has none. The
 * whole list is then sent to CommonUtil.updateAttendanceResultInfoStatus in a single call.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * 出差申请归档将考勤统计结果的数据状态更新为0
 */
public class EvectionArchivingAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(EvectionArchivingAction.class);
    @Override
    public String execute(RequestInfo requestInfo) {

        //请求ID
        String requestid = requestInfo.getRequestid();
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 明细表信息
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        // 主表人员，明细未指定人员时使用
        String ccr = mainTableData.get("ccr");
        try {

            // The list holds one item per person and date across all rows. Overlapping rows add
            // the same person and date more than once, and the list is passed on as built. With no
            // detail rows, the update still runs, with an empty list.
            List<Map<String, String>> empDateList = new ArrayList<>();
            List<String> dateList  = new ArrayList<>();
            for (Map<String,String> data : detailTableData){
                // An empty or absent jsrq falls back to ksrq, so the range runs from ksrq to
                // itself. Example: ksrq d1 with no jsrq asks getDatesBetween for d1 to d1.
                dateList = DateUtil.getDatesBetween(data.get("ksrq"),"".equals(Util.null2String(data.get("jsrq")))?data.get("ksrq"):data.get("jsrq"));
                for (String date : dateList){
                    Map<String,String> empDateItem = new HashMap<>();
                    // The main-table ccr is used when the row's ccr is missing or empty.
                    empDateItem.put("empId","".equals(Util.null2String(data.get("ccr")))?ccr:data.get("ccr"));
                    empDateItem.put("cqDate",date);
                    empDateList.add(empDateItem);
                }
            }

            //更新考勤统计结果
            String sjztUpdateResult  = CommonUtil.updateAttendanceResultInfoStatus(empDateList,"0");

            // The update reports success as an empty string. Any other text is treated as its
            // error, which is logged and shown on the request before "0" is returned.
            if (!"".equals(sjztUpdateResult)){
                log.error("更新出勤结果中的数据状态失败:"+sjztUpdateResult);
                requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
                requestInfo.getRequestManager().setMessagecontent("更新出勤结果中的数据状态失败:"+sjztUpdateResult);
                return "0";
            }
        } catch (Exception e) {
            // Any exception while building the list or updating is logged and returns "0" with no
            // message on the request.
            log.error("EvectionArchivingAction error : [{}]", e);
            return "0";
        }
        return "1";
    }
}
