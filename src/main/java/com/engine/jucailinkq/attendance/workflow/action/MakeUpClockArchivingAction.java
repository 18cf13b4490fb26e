/*
 * At archive time, marks attendance result records with data status "0" for each date in the first
 * detail table. Each row becomes one person-and-date item, and the list goes to
 * CommonUtil.updateAttendanceResultInfoStatus in a single call. A non-empty reply fails the
 * request with that text. The method has no catch, so exceptions leave execute.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.CommonUtil;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * 补卡归档操作
 */
public class MakeUpClockArchivingAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(MakeUpClockArchivingAction.class);

    @Override
    public String execute(RequestInfo requestInfo) {
        log.debug("**********MakeUpClockArchivingAction import data start**********");
        // 主表信息
        HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
        // 明细表信息
        List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
        log.info("detailTableData : [{}]", detailTableData);
        // 主表人员
        String userId = mainTableData.get("bdkry");
        List<String> rqList = Lists.newArrayList();
        List<Map<String, String>> empDateList = new ArrayList<>();
        // One item per detail row, with no grouping, range expansion or duplicate removal. A row
        // without bdkr stands for the main-table bdkry, as in MakeUpClockApproveAction.
        for (Map<String, String> detailRow : detailTableData) {
            Map<String, String> empDateItem = new HashMap<>();
            // defaultIfBlank treats null, empty and whitespace-only bdkr alike, so all three go
            // under bdkry. The approve action's grouping falls back to bdkry only for null or
            // empty.
            empDateItem.put("empId", StringUtils.defaultIfBlank(detailRow.get("bdkr"), userId));
            // bdkrq is passed as given. A row without it produces an item whose cqDate is null.
            empDateItem.put("cqDate", detailRow.get("bdkrq"));
            empDateList.add(empDateItem);
        }
        //更新考勤统计结果
        String sjztUpdateResult = CommonUtil.updateAttendanceResultInfoStatus(empDateList, "0");

        // An empty string from the update means success. Any other text is logged and shown on the
        // request, and "0" is returned.
        if (!"".equals(sjztUpdateResult)) {
            log.error("更新出勤结果中的数据状态失败:" + sjztUpdateResult);
            requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
            requestInfo.getRequestManager().setMessagecontent("更新出勤结果中的数据状态失败:" + sjztUpdateResult);
            return "0";
        }


        // With no detail rows, the update still runs on an empty list and the method ends here
        // with "1".
        log.debug("**********MakeUpClockArchivingAction import data  end**********");
        return "1";
    }
}
