/*
 * At archive time, sets the data status of attendance result records to "0" for the people and
 * dates in the first detail table. Each row gives one item that pairs its jbry (or the main-table
 * jbry) with its gsrq. The whole list goes to CommonUtil.updateAttendanceResultInfoStatus in one
 * call.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.CommonUtil;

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
 * 加班归档将考勤统计结果的数据状态更新为0
 */
public class OvertimePlanArchivingAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(OvertimePlanArchivingAction.class);
    @Override
    public String execute(RequestInfo requestInfo) {

        //请求ID
        String requestid = requestInfo.getRequestid();
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 明细表信息
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);

        // 主表人员，明细未指定人员时使用
        String jbry = mainTableData.get("jbry");
        try {

            // The list gets exactly one item per row. Repeated person and date pairs are kept, and
            // an empty table still triggers the update with an empty list.
            List<Map<String, String>> empDateList = new ArrayList<>();
            List<String> dateList= new ArrayList<>();
            for (Map<String,String> data : detailTableData){
                Map<String,String> empDateItem = new HashMap<>();
                // The main-table jbry is used when the row's jbry is missing or empty.
                empDateItem.put("empId","".equals(Util.null2String(data.get("jbry")))?jbry:data.get("jbry"));
                // The date is taken from gsrq, not from the ksrq field that the approve action
                // checks. A row without gsrq gives a null cqDate.
                empDateItem.put("cqDate",data.get("gsrq"));
                empDateList.add(empDateItem);
            }

            //更新考勤统计结果
            String sjztUpdateResult  = CommonUtil.updateAttendanceResultInfoStatus(empDateList,"0");

            // The update returns an empty string on success. Any other text is logged as its
            // error, shown on the request, and causes "0" to be returned.
            if (!"".equals(sjztUpdateResult)){
                log.error("更新出勤结果中的数据状态失败:"+sjztUpdateResult);
                requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
                requestInfo.getRequestManager().setMessagecontent("更新出勤结果中的数据状态失败:"+sjztUpdateResult);
                return "0";
            }
        } catch (Exception e) {
            // Any exception while building items or updating is logged and returns "0" with no
            // message on the request.
            log.error("OvertimePlanArchivingAction error : [{}]", e);
            return "0";
        }
        return "1";
    }
}
