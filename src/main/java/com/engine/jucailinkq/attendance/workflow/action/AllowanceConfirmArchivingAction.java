/*
 * Archiving step for an allowance confirmation request. It writes each detail row's zt and sm back
 * into uf_jcl_kq_cqjt. For rows whose status actually changed, it resets the attendance result of
 * the user in xjr on that row's date to status "0". Rows are read from every detail table and keep
 * only the zt, jtid, sm and rq cells. The method returns "1" on success, or "0" with a message
 * when the reset reports an error or anything throws.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DbTools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.Cell;
import weaver.soa.workflow.request.DetailTable;
import weaver.soa.workflow.request.RequestInfo;
import weaver.soa.workflow.request.Row;

/**
 * 津贴确认申请流程，流程归档action
 */
public class AllowanceConfirmArchivingAction implements Action {
    private static final Logger log = LoggerFactory.getLogger(AllowanceConfirmArchivingAction.class);

    public String execute(RequestInfo requestInfo) {
        log.debug("AllowanceConfirmArchivingAction,do action on request:" + requestInfo.getRequestid());
        String requestid = requestInfo.getRequestid();
        try {
            //主表数据
            HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
            String qrr = mainTableData.get("xjr"); //提报人
            List<String> jtIdList = new ArrayList<>();
            //从流程请求信息中取出明细信息
            DetailTable[] detailTable = requestInfo.getDetailTableInfo().getDetailTable();
            log.debug("AllowanceConfirmArchivingAction detailTable : [{}], length : {}", Arrays.toString(detailTable), detailTable.length);
            List<Map<String, String>> updateList = new ArrayList<>();    //存放需要更新的明细数据
            //循环取出明细表中的数据，组装成map放到list中
            if (detailTable.length > 0) {
                for (DetailTable dt : detailTable) {
                    Row[] rows = dt.getRow();
                    // Every row becomes a map even if it has none of the four cells; such rows are
                    // skipped later because their jtid is blank.
                    for (Row r : rows) {
                        Cell[] cells = r.getCell();
                        Map<String, String> itemMap = new HashMap<>();
                        for (Cell c : cells) {
                            String name = Util.null2String(c.getName());
                            log.debug("AllowanceConfirmArchivingAction key : {}, value : {}", c.getName(), c.getValue());
                            if("zt".equals(name)) {
                                itemMap.put("zt", Util.null2String(c.getValue()));
                            }
                            if("jtid".equals(name)) {
                                itemMap.put("jtid", Util.null2String(c.getValue()));
                                // 只取数字id拼接到sql中
                                if (StringUtils.isNumeric(Util.null2String(c.getValue()))) {
                                    jtIdList.add(Util.null2String(c.getValue()));
                                }
                            }
                            if ("sm".equals(name)) {
                                itemMap.put("sm", Util.null2String(c.getValue()));
                            }
                            if ("rq".equals(name)) {
                                itemMap.put("rq", Util.null2String(c.getValue()));
                            }
                        }
                        log.debug("AllowanceConfirmAction itemMap : [{}]", itemMap);
                        updateList.add(itemMap);
                    }
                }
            }
            log.debug("AllowanceConfirmArchivingAction updateList : [{}]", updateList);
            //查询出勤津贴表单中数据
            String jtSql = "select id, zt from uf_jcl_kq_cqjt where id in (" + String.join(",", jtIdList) + ")";
            List<Map<String, Object>> jtDataList = DbTools.getSqlToList(jtSql);
            Map<String, String> jtStatusMap = jtDataList.stream().collect(Collectors.toMap(e->Util.null2String(e.get("id")), e->Util.null2String(e.get("zt"))));
            // 人员及与之对应的日期
            List<Map<String, String>> empDateList = new ArrayList<>();
            if (updateList.size() <= 0) {
                return "1";
            }
            //如果流程发送过来的状态与出勤津贴表单不一致
            updateList.forEach(f->{
                if (StringUtils.isNotBlank(f.get("jtid"))) {
                    String sql = "update uf_jcl_kq_cqjt set zt=?,bz=? where id = ?";
                    log.debug("AllowanceConfirmArchivingAction sql : [{}]", sql);
                    // The update runs for every row with a jtid, whether or not its zt changed; sm
                    // is stored in the bz column.
                    DbTools.update(sql, Util.null2String(f.get("zt")), Util.null2String(f.get("sm")), f.get("jtid"));
                    log.debug("AllowanceConfirmArchivingAction zt : {}, bz : {}, jtid : {}",Util.null2String(f.get("zt")), Util.null2String(f.get("sm")), f.get("jtid"));
                    // For example, stored zt "0" and row zt "1" with rq "2024-01-03" add {empId:
                    // the xjr user, cqDate: "2024-01-03"}. Every entry uses the same empId.
                    if (!jtStatusMap.getOrDefault(f.get("jtid"), "").equals(Util.null2String(f.get("zt")))) {
                        Map<String, String> empDateItem = new HashMap<>();
                        empDateItem.put("empId", qrr);
                        empDateItem.put("cqDate", Util.null2String(f.get("rq")));
                        empDateList.add(empDateItem);
                    }
                }
            });
            // 该人员及对应的时间，重算考勤结果：未处理状态
            String sjztUpdateResult = CommonUtil.updateAttendanceResultInfoStatus(empDateList, "0");
            if ("".equals(sjztUpdateResult)) {
                return "1";
            }
            log.error("更新出勤结果中的数据状态失败:"+sjztUpdateResult);
            // The message id wraps the request id between fixed markers, and the reset error is
            // shown to the user.
            requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
            requestInfo.getRequestManager().setMessagecontent("更新出勤结果中的数据状态失败:"+sjztUpdateResult);
            return "0";
        } catch (Exception e) {
            log.debug("流程数据报错:AllowanceConfirmArchivingAction:");
            StringWriter errorsWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(errorsWriter));
            log.debug(errorsWriter.toString());
            requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
            requestInfo.getRequestManager().setMessagecontent("【津贴确认归档action】报错，请联系管理员！");
            return "0";
        }
    }
}
