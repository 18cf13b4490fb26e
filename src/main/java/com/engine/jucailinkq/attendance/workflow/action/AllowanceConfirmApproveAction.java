/*
 * Approval step for an allowance confirmation request. It checks whether any detail row changes
 * the status of its allowance record and, if so, whether those rows' dates still fall in an
 * attendance period that is not yet closed. Each row's zt from the first detail table is compared
 * with the zt stored in uf_jcl_kq_cqjt, and only changed rows go to the attendance cycle service.
 * The method returns "1" to let the request continue, or "0" with a message on the request manager
 * to stop it; any exception also yields "0".
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.service.AttendanceCycleService;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.service.impl.AttendanceCycleServiceImpl;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.Maps;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

/**
 * 津贴确认申请流程，流程审批action
 */
public class AllowanceConfirmApproveAction  implements Action {
    private static final Logger log = LoggerFactory.getLogger(AllowanceConfirmApproveAction.class);

    /**
     * The service is fetched once per action instance and reused by every execute call.
     */
    private AttendanceCycleService attendanceCycleService = ServiceUtil.getService(AttendanceCycleServiceImpl.class);
    public String execute(RequestInfo requestInfo) {
        log.info("AllowanceConfirmApproveAction,do action on request:" + requestInfo.getRequestid());
        String requestid = requestInfo.getRequestid();
        try {
            //主表数据
            HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
            // The user in xjr is checked against attendance periods for every row, whoever a row
            // belongs to.
            String qrr = mainTableData.get("xjr"); //确认人
            List<String> jtIdList = new ArrayList<>();
            List<String> ztUpdateList = new ArrayList<>();
            //明细表数据
            List<Map<String, String>> detailTableData = CommonUtil.getDetailTableInfo(requestInfo, 0);
            log.info("detailTableData:"+detailTableData);
            // 只取数字id拼接到sql中
            jtIdList = detailTableData.stream().map(e -> Util.null2String(e.get("jtid"))).filter(StringUtils::isNumeric).collect(Collectors.toList());
            //查询出勤津贴表单中数据
            if (jtIdList.size() >0) {
                String jtSql = "select id, zt from uf_jcl_kq_cqjt where id in (" + String.join(",", jtIdList) + ")";
                List<Map<String, Object>> jtDataList = DbTools.getSqlToList(jtSql);
                // toMap throws on a repeated id, and the catch below turns that into a "0" result.
                Map<String, String> jtStatusMap = jtDataList.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("id")), e -> Util.null2String(e.get("zt"))));
                //如果流程发送过来的状态与出勤津贴表单不一致
                detailTableData.forEach(f -> {
                    // A row counts as changed when its jtid is set and its zt differs from the
                    // stored one. A jtid missing from the table is compared with "", so it counts
                    // as changed unless its own zt is also empty.
                    if (StringUtils.isNotBlank(f.get("jtid")) && !jtStatusMap.getOrDefault(f.get("jtid"), "").equals(Util.null2String(f.get("zt")))) {
                        ztUpdateList.add(f.get("jtid"));
                    }
                });
            }
            log.info("ztUpdateList_size:"+ztUpdateList.size());
            // When no status changed, the request is approved without any attendance period check.
            if (ztUpdateList.size() <= 0) {
                return "1";
            }
            Map<String, Object> params = Maps.newHashMap();
            params.put("userId", qrr);                  // 确认人
            params.put("submitDate", DateUtil.getCurrentDate());  //提交日期
            // submitStr tells the service which key in each submitted row holds the date, here rq.
            params.put("submitStr", "rq");            // 提交参数名称
            // Only the changed rows are checked; rows that repeat a jtid are all kept.
            detailTableData = detailTableData.stream().filter(e->ztUpdateList.contains(e.get("jtid"))).collect(Collectors.toList());
            params.put("submitDataList", detailTableData);                   // 提交数据
            // 根据人员 时间段从考勤周期表中查找还未结账的人员和对应的时间段
            log.info("params:"+params);
            Map<String, Object> dataMap = attendanceCycleService.getKqCycleCheckoutInfoCmd(params);
            log.info("dataMap:"+dataMap);
            List<Map<String, Object>> checkoutList = (List<Map<String, Object>>)dataMap.get("checkoutList");
            List<String> nocycleList = (List)dataMap.get("nocycleList");
            // status false means the person has no attendance period at all, or the periods could
            // not be read. That rejects the step before the per-date lists are used.
            boolean status = (boolean)dataMap.get("status");
            if (!status) {
                log.error("该人员没有考勤周期");
                // The message id wraps the request id between two fixed markers, and every failure
                // path below uses the same pattern.
                requestInfo.getRequestManager().setMessageid("11111"+requestid+"22222");
                requestInfo.getRequestManager().setMessagecontent("该人员没有考勤周期！");
                return "0";
            }
            // Both problems can be reported together. For example, one date with no period and one
            // in a closed period give "2024-01-03未找对…；2024-01-05对应的…已结账".
            if (checkoutList.size() > 0 || nocycleList.size() >0 ) {
                String message = "";
                if (nocycleList.size() >0) {
                    message += String.join(",", nocycleList)+"未找对对应的考勤周期；";
                }
                if (checkoutList.size() > 0) {
                    List<String> list = checkoutList.stream().map(e -> e.get("rq").toString()).collect(Collectors.toList());
                    message += String.join(",", list)+"对应的考勤周期的考勤周期已结账";
                }
                requestInfo.getRequestManager().setMessageid("11111"+requestid+"22222");
                requestInfo.getRequestManager().setMessagecontent(message);
                log.info(message);
                return "0";
            }
        } catch (Exception e) {
            // Failures are logged only at debug level, so the stack trace is hidden when debug
            // logging is off.
            log.debug("流程数据报错:AllowanceConfirmApproveAction:");
            StringWriter errorsWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(errorsWriter));
            log.debug(errorsWriter.toString());
            requestInfo.getRequestManager().setMessageid("11111"+requestInfo.getRequestid()+"22222");
            requestInfo.getRequestManager().setMessagecontent("【津贴确认批准action】报错，请联系管理员！");
            return "0";
        }
        return "1";
    }
}
