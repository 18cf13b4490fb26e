/*
 * Expands one form's employee list, date range and daily time window into one detail row per
 * employee per day. For each row it decides which schedule day the window belongs to. It first
 * loads each day's shift span, and the spans of the days before and after, through
 * getBcStartAndEndTime. It then checks which gap between those spans holds the window and picks
 * the nearer shift. A window that overlaps a shift adds an error message and produces no row. Any
 * error, or any exception, returns status false with null data. Otherwise it returns status true
 * with every row, each tagged with its assigned date and a matching attendance item.
 */
package com.engine.jucailinkq.attendance.workflow.service.impl;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.attendance.enums.DateTypeEnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.attendance.workflow.service.OvertimePlanService;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

public class OvertimePlanServiceImpl extends Service implements OvertimePlanService {

    private static final Logger log = LoggerFactory.getLogger(OvertimePlanServiceImpl.class);
    /**
     * Loads schedule rows for all employees in one call before the per-day loop.
     */
    private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    @Override
    public Map<String, Object> generateOvertimePlanDetails(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>();
        List<String> errorMessage = new ArrayList<>();


        try {
            // If mainTableData is missing, the next access throws a NullPointerException. The
            // catch below turns it into a false status.
            Map<String, String> mainTableData = (Map<String, String>) params.get("mainTableData");
            log.info("mainTableData : {}", mainTableData);

            String jbry = Util.null2String(mainTableData.get("jbry"));
            String startDate = Util.null2String(mainTableData.get("ksrq"));
            String endDate = Util.null2String(mainTableData.get("jsrq"));
            String startTime = Util.null2String(mainTableData.get("kssj"));
            String endTime = Util.null2String(mainTableData.get("jssj"));

            // An empty jbry gives no employees, so the result is status true with an empty data
            // list.
            List<String> empIdList = "".equals(jbry) ? new ArrayList<>() : Arrays.asList(jbry.split(","));

            // The schedule below is fetched one day beyond each end of this range, because every
            // day also looks at its neighbours' shifts.
            List<String> dateList = DateUtil.getDatesBetween(startDate, endDate);
            //当前人员所有排班数据
            Map<String, List<Map<String, Object>>> scheduleInfoMap = utilService.getScheduleInfoWithEmpId(empIdList, DateUtil.beforeDay(startDate, 1), DateUtil.AfterDay(endDate, 1));
            //加班计划返回数据
            List<Map<String, String>> overtimePlanDetailList = new ArrayList<>();

            // These segment types are the ones counted as occupied shift time when measuring a
            // day's shift span.
            List<String> workBdlxList = new ArrayList<>();
            workBdlxList.add(ClassSegmentTypeEnum.WORK_TIME.getKey());
            workBdlxList.add(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey());
            workBdlxList.add(ClassSegmentTypeEnum.EARLY_OVERTIME.getKey());
            workBdlxList.add(ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey());

            String sql = "";
            sql = "select id,mc, bddrqlx from uf_jcl_kq_kqxm where xmlx = ? and zysd = ?";
            // Candidate overtime attendance items, limited to the planned-overtime zysd key. They
            // are matched later against the assigned date's type.
            List<Map<String, Object>> jblxAttendanceList = DbTools.getSqlToList(sql, AttendanceItemTypeEnum.WORK_OVERTIME.getKey(), WorkForTimeEnum.PLAN_WORK_OVERTIME.getKey());

            Map<String, String> empIdToNameInfo = CommonUtil.empIdToNameInfo(empIdList);

            for (String empId : empIdList) {
                //当前人排班信息
                List<Map<String, Object>> scheduleInfoList = scheduleInfoMap.get(empId);

                //当前人日期和班次对应
                Map<String, String> dateToBcxxMap = scheduleInfoList == null ? new HashMap<>() : scheduleInfoList.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("bcrq")), e -> Util.null2String(e.get("bcxx"))));
                // Collectors.toMap throws on a repeated bcrq. The outer catch then turns the whole
                // request into a failure.
                Map<String, String> dateTypeInfoFromBc = scheduleInfoList == null ? new HashMap<>() : scheduleInfoList.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("bcrq")), e -> Util.null2String(e.get("rqlx"))));

                for (String date : dateList) {
                    // Starts equal to the row's own date and moves one day forward when the window
                    // crosses midnight.
                    String realEndDate = date;
                    Map<String, String> detailItem = new HashMap<>();
                    detailItem.put("jbry", empId);
                    detailItem.put("jbryName", Util.null2String(empIdToNameInfo.get(empId)));
                    detailItem.put("ksrq", date);
                    detailItem.put("kssj", startTime);
                    detailItem.put("jssj", endTime);
                    // jblx and jblxName stay null unless an attendance item matches below.
                    detailItem.put("jblx", null);
                    detailItem.put("jblxName", null);
                    // Times are compared as strings. For example, 22:00 to 06:00 ends on the next
                    // day. Equal times also roll over, which makes a 24-hour window.
                    if (startTime.compareTo(endTime) >= 0) {
                        realEndDate = DateUtil.AfterDay(date, 1);
                    }
                    detailItem.put("jsrq", realEndDate);
                    int overtimeMinutes = DateUtil.getBetWeenMinutes(date + " " + startTime, realEndDate + " " + endTime);

                    // Hours with two decimals. For example, 480 minutes becomes "8.00" and 90
                    // minutes becomes "1.50".
                    detailItem.put("jbsc", String.format("%.2f", overtimeMinutes / 60.0));

                    //beforeDay-currentDay  ,  currentDay-nextDay  ,  before-nextDay

                    //当天班次
                    String currentDayBcId = Util.null2String(dateToBcxxMap.get(date)).split("-")[0];
                    // The shift id is the bcxx text before the first '-'. An empty id makes the
                    // span "", which means no shift that day.
                    String currentDayStartToEnd = getBcStartAndEndTime(date, currentDayBcId, workBdlxList);
                    // Spans come back as "start,end" date-time strings, so index 0 is the start
                    // and index 1 is the end.
                    String currentDayStartTime = !"".equals(currentDayStartToEnd) ? currentDayStartToEnd.split(",")[0] : "";
                    String currentDayEndTime = !"".equals(currentDayStartToEnd) ? currentDayStartToEnd.split(",")[1] : "";

                    //前一天班次
                    String beforeDayBcId = Util.null2String(dateToBcxxMap.get(DateUtil.beforeDay(date, 1))).split("-")[0];
                    String beforeDayStartToEnd = getBcStartAndEndTime(DateUtil.beforeDay(date, 1), beforeDayBcId, workBdlxList);
                    String beforeDayStartTime = !"".equals(beforeDayStartToEnd) ? beforeDayStartToEnd.split(",")[0] : "";
                    String beforeDayEndTime = !"".equals(beforeDayStartToEnd) ? beforeDayStartToEnd.split(",")[1] : "";

                    //后一天班次
                    String nextDayBcId = Util.null2String(dateToBcxxMap.get(DateUtil.AfterDay(date, 1))).split("-")[0];
                    String nextDayStartToEnd = getBcStartAndEndTime(DateUtil.AfterDay(date, 1), nextDayBcId, workBdlxList);
                    String nextDayStartTime = !"".equals(nextDayStartToEnd) ? nextDayStartToEnd.split(",")[0] : "";
                    String nextDayEndTime = !"".equals(nextDayStartToEnd) ? nextDayStartToEnd.split(",")[1] : "";

                    // Each flag says that the window fits wholly inside one gap:
                    // previous-to-current, current-to-next, or previous-to-next when the day has
                    // no shift.
                    boolean beforeToCurrentDay = false;
                    boolean currentToNextDay = false;
                    boolean beforeToNextDay = false;
                    String belongDate = "";

                    // With a shift on the day, the window must end by the shift start or begin
                    // after the shift end. The neighbouring day must also not reach into it. If
                    // both flags stay false, the window overlaps a shift and falls to the error
                    // branch.
                    if (!"".equals(currentDayStartToEnd)) {
                        //前一天-当天 是否重叠
                        beforeToCurrentDay = ("".equals(beforeDayEndTime) || beforeDayEndTime.compareTo(date + " " + startTime) <= 0) && currentDayStartTime.compareTo(realEndDate + " " + endTime) >= 0;
                        //当天-后一天 是否重叠
                        currentToNextDay = ("".equals(nextDayStartTime) || nextDayStartTime.compareTo(realEndDate + " " + endTime) >= 0) && currentDayEndTime.compareTo(date + " " + startTime) <= 0;
                    } else {
                        //前一天-后一天 是否重叠
                        beforeToNextDay = ("".equals(beforeDayEndTime) || beforeDayEndTime.compareTo(date + " " + startTime) <= 0) && ("".equals(nextDayStartTime) || nextDayStartTime.compareTo(realEndDate + " " + endTime) >= 0);
                    }

                    // The gap sizes decide the assigned date. 9999 stands in for a missing
                    // neighbour shift, so the side that has a shift always counts as nearer.
                    if (beforeToCurrentDay) {
                        int beforeDayDiffMinutes = !"".equals(beforeDayEndTime) ? DateUtil.getBetWeenMinutes(beforeDayEndTime, date + " " + startTime) : 9999;
                        int currentDayDiffMinutes = DateUtil.getBetWeenMinutes(realEndDate + " " + endTime, currentDayStartTime);
                        // A strict comparison, so an equal gap assigns the row to the previous
                        // day.
                        belongDate = (currentDayDiffMinutes < beforeDayDiffMinutes) ? date : DateUtil.beforeDay(date, 1);
                    } else if (currentToNextDay) {
                        int nextDayDiffMinutes = !"".equals(nextDayStartTime) ? DateUtil.getBetWeenMinutes(realEndDate + " " + endTime, nextDayStartTime) : 9999;
                        int currentDayDiffMinutes = DateUtil.getBetWeenMinutes(currentDayEndTime, date + " " + startTime);
                        // A non-strict comparison, so an equal gap keeps the row on its own date.
                        belongDate = (currentDayDiffMinutes <= nextDayDiffMinutes) ? date : DateUtil.AfterDay(date, 1);
                    } else if (beforeToNextDay) {
                        int beforeDayDiffMinutes = !"".equals(beforeDayEndTime) ? DateUtil.getBetWeenMinutes(beforeDayEndTime, date + " " + startTime) : 9999;
                        int nextDayDiffMinutes = !"".equals(nextDayStartTime) ? DateUtil.getBetWeenMinutes(realEndDate + " " + endTime, nextDayStartTime) : 9999;
                        // If both neighbours are more than 120 minutes away, the row stays on its
                        // own date. For example, a previous shift ending at 02:00 and a window
                        // from 08:00 to 10:00 give a gap of 360. A next shift at 08:00 the
                        // following day gives a gap of 1320. The row stays on its date. Otherwise
                        // the nearer side wins, and a tie goes to the previous day.
                        if (beforeDayDiffMinutes > 120 && nextDayDiffMinutes > 120) {
                            belongDate = date;
                        } else {
                            belongDate = (beforeDayDiffMinutes <= nextDayDiffMinutes) ? DateUtil.beforeDay(date, 1) : DateUtil.AfterDay(date, 1);
                        }
                    } else {
                        // The row is dropped, but the loop goes on so every conflict is reported.
                        // Any message here makes the final result fail.
                        errorMessage.add(Util.null2String(empIdToNameInfo.get(empId)) + "在日期" + date + "的加班计划区间和班次班段出现时间重叠，不允许申请加班！");
                        continue;
                    }
                    //详情记录业务日期
                    String belongDateType = dateTypeInfoFromBc.getOrDefault(belongDate, "");
                    // The date type comes from the schedule row of the assigned date first, then
                    // from CommonUtil.getRqlx. If both are empty it falls back to the working-day
                    // key.
                    belongDateType = "".equals(belongDateType) ? CommonUtil.getRqlx(empId, belongDate) : belongDateType;
                    belongDateType = "".equals(belongDateType) ? DateTypeEnum.WORK_DAY.getKey() : belongDateType;

                    // Only items set up for this employee on the assigned date can be chosen.
                    List<Map<String, Object>> attendanceItemSetList = CommonUtil.getAttendanceItemsByEmpIdDate(empId, belongDate);
                    List<String> kqxmSetIds = attendanceItemSetList.stream().map(f -> f.get("keyid").toString()).collect(Collectors.toList());

                    for (Map<String, Object> attendanceItemInfo : jblxAttendanceList) {
                        // bddrqlx is matched by substring containment. If several items match, the
                        // last one in query order overwrites the earlier ones.
                        if (kqxmSetIds.contains(Util.null2String(attendanceItemInfo.get("id"))) && Util.null2String(attendanceItemInfo.get("bddrqlx")).contains(belongDateType)) {
                            detailItem.put("jblx", Util.null2String(attendanceItemInfo.get("id")));
                            detailItem.put("jblxName", Util.null2String(attendanceItemInfo.get("mc")));
                        }
                    }
                    // gsrq holds the assigned date, which may be the day before or after ksrq.
                    detailItem.put("gsrq", belongDate);

                    overtimePlanDetailList.add(detailItem);
                }
            }
            // Rows are returned only when no day conflicted. Otherwise the collected rows are
            // discarded.
            if (errorMessage.size() == 0) {
                resultMap.put("status", true);
                resultMap.put("data", overtimePlanDetailList);
            } else {
                resultMap.put("status", false);
                resultMap.put("errorInfo", errorMessage);
                resultMap.put("data", null);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            resultMap.put("status", false);
            // Here errorInfo is a single message string, while the conflict branch stores a list
            // of messages.
            resultMap.put("errorInfo", e.getMessage());
            resultMap.put("data", null);
        }
        return resultMap;
    }

   /**
    * Returns the given day's working span as "startDate startTime,endDate endTime". It returns ""
    * when bcId is empty or the shift has no segment of the listed types.
    */
   public String getBcStartAndEndTime(String date, String bcId, List<String> workBdlxList) {
        String startToEnd = "";
        if (!"".equals(bcId)) {
            // Descending order puts the latest segment first and the earliest segment last. The
            // start and end below rely on this order.
            String sql = "select id, bdlx, gsrq, kssj, jssj from uf_jcl_kq_bcxx_dt1 where mainid = ? order by gsrq desc, kssj desc";
            List<Map<String, Object>> bcDetailData = DbTools.getSqlToList(sql, bcId);

            // Segments of other types are ignored, so they never widen the span.
            bcDetailData = bcDetailData.stream().filter(e -> workBdlxList.contains(Util.null2String(e.get("bdlx")))).collect(Collectors.toList());
            if (bcDetailData.size() > 0) {
                //班段结束日期
                String endGsrqValue = Util.null2String(bcDetailData.get(0).get("gsrq"));
                //班段结束时间
                String lastJssj = Util.null2String(bcDetailData.get(0).get("jssj"));
                //班段开始时间
                String lastKssj = Util.null2String(bcDetailData.get(0).get("kssj"));
                // gsrq "2" places the segment on the next day and "0" on the previous day. Any
                // other value uses the given date.
                String bdEndDate = "2".equals(endGsrqValue) ? DateUtil.AfterDay(date, 1) : ("0".equals(endGsrqValue) ? DateUtil.beforeDay(date, 1) : date);
                //结束时间<开始时间，将最后一个班段结束日期在原始日期上+1
                bdEndDate = lastKssj.compareTo(lastJssj) >= 0 ? DateUtil.AfterDay(bdEndDate, 1) : bdEndDate;

                //班段开始日期
                String startGsrqValue = Util.null2String(bcDetailData.get(bcDetailData.size() - 1).get("gsrq"));
                //班段开始时间
                String firstKssj = Util.null2String(bcDetailData.get(bcDetailData.size() - 1).get("kssj"));
                // The earliest segment's start date uses the same gsrq rule but gets no midnight
                // adjustment.
                String bdStartDate = "2".equals(startGsrqValue) ? DateUtil.AfterDay(date, 1) : ("0".equals(startGsrqValue) ? DateUtil.beforeDay(date, 1) : date);
                // Both parts are date-time strings, so callers can compare them directly with the
                // window bounds.
                startToEnd = bdStartDate + " " + firstKssj + "," + bdEndDate + " " + lastJssj;
            }
        }
        return startToEnd;
    }
}
