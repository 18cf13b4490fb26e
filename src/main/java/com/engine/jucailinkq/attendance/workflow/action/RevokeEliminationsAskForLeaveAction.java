/*
 * Carries out an approved leave revocation. execute reads every detail row and keeps those with cx
 * equal to "1". Each kept row that names a source row in cxlyid marks that leave record as revoked
 * and stamps it with the request id. It then calls updateHoliday to move time from used back to
 * unused on each leave balance the record drew from. Finally, one call resets the attendance
 * result status to "0" for the revoker on every date covered by the kept rows.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.workflow.service.MakeUpClockInService;
import com.engine.jucailinkq.attendance.workflow.service.impl.MakeUpClockInServiceImpl;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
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
 * 更改请假撤销状态action
 */
public class RevokeEliminationsAskForLeaveAction implements Action {

    private static final Logger log = LoggerFactory.getLogger(RevokeEliminationsAskForLeaveAction.class);

    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    /**
     * For each detail row with cx equal to "1": marks the source leave row as revoked, gives each
     * balance back the time the row used from it, and resets the attendance result status for
     * every date in its range. Any exception returns "0" with a generic message.
     */
    @Override
    public String execute(RequestInfo requestInfo) {
        log.debug("RevokeEliminationsAskForLeaveAction,do action on request:" + requestInfo.getRequestid());
        String requestid = requestInfo.getRequestid();
        try {
            //主表数据
            HashMap<String, String> mainTableData = CommonUtil.getMainTableInfo(requestInfo);
            //请假类型
            String qjlx = mainTableData.get("qjlx");
            //撤销人
            String xjr = mainTableData.get("xjr");

            // This row's hsdw is handed to updateHoliday. If no row is found, the toString call
            // below throws and the catch handles it.
            String queryItemsql = "select hsdw,hsl from uf_jcl_kq_kqxm  where id=?";
            // qjlx from the main table is the id of the leave item.
            Map<String, Object> holidayItem = DbTools.getSqlToMap(queryItemsql, qjlx);

            //明细表
            DetailTable[] detailTable = requestInfo.getDetailTableInfo().getDetailTable();
            log.debug("RevokeLeaveAction detailTable : [{}], length : {}", Arrays.toString(detailTable), detailTable.length);
            //需要修改的
            List<Map<String, String>> updateList = new ArrayList<>();
            // 更改考勤结果状态
            List<Map<String, String>> empDateList = new ArrayList<>();
            // Reassigned for each marked row, so it only holds the latest row's dates; empDateList
            // is what collects dates across all rows.
            List<String> dateList = new ArrayList<>();
            if (detailTable.length > 0) {
                // Every detail table of the request is scanned, and rows from all of them go into
                // the same lists.
                for (DetailTable dt : detailTable) {
                    //将矩阵的每一行转化成一个row对象并且放入到一个row数组中
                    Row[] rows = dt.getRow();
                    //循环获取每一行的信息
                    for (Row row : rows) {
                        Cell[] cells = row.getCell();
                        // Only the five columns below are copied; others are ignored, and a column
                        // absent from the row stays null here rather than empty.
                        Map<String, String> itemMap = new HashMap<>();
                        for (Cell cell : cells) {
                            String name = Util.null2String(cell.getName());//该列字段名
                            log.debug("RevokeLeaveAction key : {}, value : {}", cell.getName(), cell.getValue());
                            //撤销说明
                            if ("cxsm".equals(name)) {
                                itemMap.put("cxsm", Util.null2String(cell.getValue()));
                            }
                            //撤销的明细表id
                            if ("cxlyid".equals(name)) {
                                itemMap.put("cxlyid", Util.null2String(cell.getValue()));
                            }
                            //是否撤销
                            if ("cx".equals(name)) {
                                itemMap.put("cx", Util.null2String(cell.getValue()));
                            }
                            //开始日期
                            if ("ksrq".equals(name)) {
                                itemMap.put("ksrq", Util.null2String(cell.getValue()));
                            }
                            //结束日期
                            if ("jsrq".equals(name)) {
                                itemMap.put("jsrq", Util.null2String(cell.getValue()));
                            }
                        }
                        log.debug("RevokeEliminationsAskForLeaveAction itemMap : [{}]", itemMap);
                        // null2String makes a missing cx compare as empty, so only an explicit "1"
                        // selects the row.
                        if (Util.null2String(itemMap.get("cx")).equals("1")) {
                            updateList.add(itemMap);
                            // An empty jsrq makes the range run from ksrq to ksrq, so a row with
                            // only a start date yields just that one date.
                            dateList = DateUtil.getDatesBetween(itemMap.get("ksrq"), "".equals(Util.null2String(itemMap.get("jsrq"))) ? itemMap.get("ksrq") : itemMap.get("jsrq"));
                            for (String date : dateList) {
                                Map<String, String> empDateItem = new HashMap<>();
                                // Every date is recorded for the main-table revoker xjr, not for a
                                // per-row person.
                                empDateItem.put("empId", xjr);
                                empDateItem.put("cqDate", date);
                                empDateList.add(empDateItem);
                            }
                        }
                    }
                }
            }
            log.debug("RevokeLeaveAction updateList : [{}]", updateList);
            // With no marked rows there is nothing to change, so success is returned before any
            // database update.
            if (updateList.size() <= 0) {
                return Action.SUCCESS;
            }
            updateList.forEach(item -> {
                // Rows without a source id skip the record and balance updates, but their dates
                // are already in empDateList and are still reset below.
                if (StringUtils.isNotBlank(item.get("cxlyid"))) {
                    String sql = "update uf_jcl_kq_qjjl_dt1 set cxly=0,cxqj=1,cxsm=?,cxid=? where id = ?";
                    log.debug("RevokeEliminationsAskForLeaveAction sql : [{}]", sql);
                    // The leave record is updated before its balances are restored; updateHoliday
                    // finds the record by the same cxlyid.
                    DbTools.update(sql, Util.null2String(item.get("cxsm")), requestid, item.get("cxlyid"));
                    log.debug("RevokeEliminationsAskForLeaveAction cxsm : {}, requestid : {}, cxlyid : {}", Util.null2String(item.get("cxsm")), requestid, item.get("cxlyid"));
                    updateHoliday(item.get("cxlyid"), holidayItem.get("hsdw").toString());
                }
            });

            // An empty result means success; any other text is the error, logged and shown to the
            // user. This one call runs after every record and balance update has been made.
            String sjztUpdateResult = CommonUtil.updateAttendanceResultInfoStatus(empDateList, "0");
            if ("".equals(sjztUpdateResult)) {
                return Action.SUCCESS;
            } else {
                log.error("更新出勤结果中的数据状态失败:" + sjztUpdateResult);
                requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
                requestInfo.getRequestManager().setMessagecontent("更新出勤结果中的数据状态失败:" + sjztUpdateResult);
                return "0";
            }
        } catch (Exception e) {
            log.debug("流程数据报错:RevokeLeaveAction:");
            //具体错误
            StringWriter errorsWriter = new StringWriter();
            // The full stack trace goes only to the debug log; the user gets a fixed message.
            e.printStackTrace(new PrintWriter(errorsWriter));
            log.debug(errorsWriter.toString());
            requestInfo.getRequestManager().setMessageid("11111" + requestInfo.getRequestid() + "22222");
            requestInfo.getRequestManager().setMessagecontent("【更改请假撤销状态action】报错，请联系管理员！");
            return "0";
        }
    }


    /**
     * 更新假期余额
     *
     * @param dt1Id
     */
    public void updateHoliday(String dt1Id, String hsdw) {
        // The join on mainid and glmxid returns only the usage rows linked to this leave record.
        // Because the where clause filters on b.id, rows with no matching record drop out.
        String sql = "select a.glmxid,a.jqye,sysc,b.qjsc,b.qtj,b.btj from uf_jcl_kq_qjjl_dt2 a left join uf_jcl_kq_qjjl_dt1 b on a.mainid=b.mainid and a.glmxid=b.glmxid  where b.id=?";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, dt1Id);
        log.debug("updateHoliday dataList :[{}]", dataList);
        // Grouping by jqye lets one update per balance carry the summed time. For example, rows of
        // 2 and 1.5 on the same balance give a single update that moves 3.5. A null jqye throws.
        Map<String, List<Map<String, Object>>> datagroupbyId = dataList.stream().collect(Collectors.groupingBy(e -> e.get("jqye").toString()));
        for (Map.Entry<String, List<Map<String, Object>>> entry : datagroupbyId.entrySet()) {
            //假期余额id
            String jqyeId = entry.getKey();
            //明细列表
            List<Map<String, Object>> list = entry.getValue();
            // Each balance gets back the time the row used from it: the sum of its sysc, kept in
            // the balance's own unit. A null sysc throws.
            double sysc = list.stream().mapToDouble(e -> Double.valueOf(e.get("sysc").toString())).sum();
            // yxsc falls and wxsc rises by the same amount, so their total on the balance is
            // unchanged.
            sql = "update uf_jcl_kq_jqye set yxsc=yxsc-" + sysc + ",wxsc=wxsc+" + sysc + " where id=?";
            log.debug("updateHoliday sql : [{}]", sql);
            DbTools.update(sql, jqyeId);
        }
    }

}
