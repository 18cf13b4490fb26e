/*
 * Builds leave-request detail rows for an attendance workflow and assigns each row's hours to a
 * leave item and to balance records. generateLeaveInfoList is the main path: it reads the
 * main-table fields and records what the form's existing detail rows already use
 * (dealDetailTableData). It then expands the requested range into per-person rows
 * (createSimpleLeaveDetailList or createSimpleLeaveDetailListWithNoDaily), runs kqCycleCheck,
 * gathers usable balance records (collectUsableHolidayBalance) and charges hours against them
 * (matchHolidayBalance, then dealLeaveDetailWithJqyeInfo). These steps share the edited-usage
 * maps, the leaveDurationMap carrier, the balance record maps and an errorMessage list, all passed
 * by reference. getUesdHolidayItem separately decides which single item a set of detail rows falls
 * under when a priority item is configured; day-unit quotas are converted at 8 hours per day.
 */
package com.engine.jucailinkq.attendance.workflow.service.impl;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.component.persongroup.service.SchedulingResultsService;
import com.engine.jucailinkq.attendance.component.persongroup.service.impl.SchedulingResultsServiceImpl;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.attendance.enums.DateTypeEnum;
import com.engine.jucailinkq.attendance.workflow.cmd.GetAskForLeaveRecordListCmd;
import com.engine.jucailinkq.attendance.workflow.cmd.GetRestDayIntervalCmd;
import com.engine.jucailinkq.attendance.workflow.enums.AskAndEvctionWayEnum;
import com.engine.jucailinkq.attendance.workflow.service.AskForLeaveService;
import com.engine.jucailinkq.attendance.workflow.service.MakeUpClockInService;
import com.engine.jucailinkq.common.exception.AttendanceRunTimeException;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * Extends the platform Service base, which supplies the commandExecutor and user used by the
 * command-backed methods; they are not declared here. The other methods query tables directly
 * through DbTools.
 */
public class AskForLeaveServiceImpl extends Service implements AskForLeaveService {

    private static final Logger log = LoggerFactory.getLogger(AskForLeaveServiceImpl.class);

    /**
     * Obtained once per instance through ServiceUtil; getScheduleInfoWithEmpId calls it once per
     * person to read schedule rows.
     */
    private SchedulingResultsService schedulingResultsService = ServiceUtil.getService(SchedulingResultsServiceImpl.class);
    /**
     * Used only by kqCycleCheck, which asks it which submitted dates lack an attendance cycle or
     * fall in a closed one.
     */
    private MakeUpClockInService makeUpClockInService = ServiceUtil.getService(MakeUpClockInServiceImpl.class);

    /***
     * @Description 获取已使用的休假项目，只有开启【同时按照假期的优先顺序来获取使用的假期项目】时，才会有数据
     * @param params
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    @Override
    public Map<String, Object> getUesdHolidayItem(Map<String, Object> params) {
        // The result carries the item to charge (jqlx id, hsdw, hsl, mc) plus a jcbyxsyqjb flag
        // that is checked only when the priority item was chosen; an empty map comes back when
        // there are no detail rows.
        Map<String, Object> resultMap = Maps.newHashMap();
        Map<String, String> mainTableData = (Map<String, String>) params.get("mainTableData");
        List<Map<String, String>> detailTableData = (List<Map<String, String>>) params.get("detailTableData");
        // The empty check comes before mainTableData is read, so an empty detail table returns
        // without touching the main table or the database.
        if (detailTableData == null || detailTableData.size() == 0) {
            return Maps.newHashMap();
        }

        // 按照开始日期排序
        detailTableData = detailTableData.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.get("ksrq")).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        // After the sort by ksrq (epoch millis at UTC+8), index 0 holds the earliest start date,
        // and the balance query below uses only that date to decide which records are in effect.
        String firstStartDate = detailTableData.get(0).get("ksrq");

        String qjry = mainTableData.get("qjry");
        String jqlx = mainTableData.get("jqlx");

        // 获取假期项目信息
        String sql = "select id,mc,hsdw,hsl,jcbyxsyqjb,yxsydjb,qzsyyxjb from uf_jcl_kq_kqxm where id=?";
        // One row of the item table; the code below reads its columns without a null check.
        Map<String, Object> holidayItem = DbTools.getSqlToMap(sql, jqlx);
        // Priority matching needs both qzsyyxjb and jcbyxsyqjb checked; if either is not, the
        // requested item is returned with the flag unchecked and no balance is read.
        if (!CheckBoxEnum.CHECKED.getKey().equals(holidayItem.get("qzsyyxjb")) || !CheckBoxEnum.CHECKED.getKey().equals(holidayItem.get("jcbyxsyqjb"))) {
            // 没有开启【同时按照假期的优先顺序来获取使用的假期项目】时
            resultMap.put("jqlx", jqlx);
            resultMap.put("hsdw", holidayItem.get("hsdw"));
            resultMap.put("hsl", holidayItem.get("hsl"));
            resultMap.put("mc", holidayItem.get("mc"));
            resultMap.put("jcbyxsyqjb", CheckBoxEnum.UNCHECKED.getKey());
            return resultMap;
        }

        // 获取优先使用的假期项目信息
        Map<String, Object> holidayPriorityItem = DbTools.getSqlToMap(sql, holidayItem.get("yxsydjb"));

        // 获取优先使用的假期项目的假期余额
        sql = "select id,jqid,sxrq,ktsc,yxsc,wxsc,yqsxrq,ztsc from uf_jcl_kq_jqye where ygid=? and jqid=? and sxrq<=? and yqsxrq>=? order by sxrq";
        // Priority-item balance records of this person that are in effect on firstStartDate (sxrq
        // on or before it, yqsxrq on or after it), ordered by sxrq.
        List<Map<String, Object>> holidayBalanceList = DbTools.getSqlToList(sql, qjry, holidayPriorityItem.get("id"), firstStartDate, firstStartDate);
        // Keys are item ids as strings and each value is the list of detail rows assigned to that
        // item; at most two keys can appear, one per item.
        Map<String, Object> useItemMap = Maps.newHashMap(); // key是假期项目，value是该假期项目下使用的数据
        // Each row goes whole to one item: to the priority item when any record still valid on its
        // start date has unused hours, otherwise to the requested item.
        for (Map<String, String> detail : detailTableData) {
            String ksrq = detail.get("ksrq");

            // 过滤出延期失效日期不早于本条明细开始日期的假期余额
            List<Map<String, Object>> list = holidayBalanceList.stream().filter(e -> DateUtil.getTime(e.get("yqsxrq").toString()).compareTo(DateUtil.getTime(ksrq)) >= 0).collect(Collectors.toList());

            log.debug("ksrq : [{}], list : [{}]", ksrq, list);

            // Sums wxsc over the records whose yqsxrq is on or after this row's ksrq; e.g. records
            // with 0 and 2.5 give 2.5 and the row goes to the priority item, while all zeros or an
            // empty filtered list give 0.
            double totalUnearnedLeave = list.stream().mapToDouble(e -> Double.valueOf(e.get("wxsc").toString())).sum(); // 获取未休时长总和
            if (totalUnearnedLeave == 0) {
                // 未休时长总和为0时，该明细归入本假期项目
                List<Map<String, String>> details = (List<Map<String, String>>) useItemMap.get(holidayItem.get("id"));
                // The list is created the first time an item receives a row.
                if (details == null) details = Lists.newArrayList();
                details.add(detail);
                useItemMap.put(holidayItem.get("id").toString(), details);
                continue;
            }
            // Reached only when some unused hours remain, so the row is filed under the priority
            // item even if those hours are fewer than the row needs.
            List<Map<String, String>> details = (List<Map<String, String>>) useItemMap.get(holidayPriorityItem.get("id"));
            if (details == null) details = Lists.newArrayList();
            details.add(detail);
            useItemMap.put(holidayPriorityItem.get("id").toString(), details);
        }
        // Two keys mean the rows were split between the items; e.g. days 1–3 still covered by
        // priority balances and day 4 not gives two keys and this exception.
        if (useItemMap.size() > 1) {
            throw new AttendanceRunTimeException("优先使用的" + holidayPriorityItem.get("mc") + "余额不足");
        } else if (useItemMap.get(holidayPriorityItem.get("id")) != null) {
            resultMap.put("jqlx", holidayPriorityItem.get("id"));
            resultMap.put("hsdw", holidayPriorityItem.get("hsdw"));
            resultMap.put("hsl", holidayPriorityItem.get("hsl"));
            resultMap.put("mc", holidayPriorityItem.get("mc"));
            resultMap.put("jcbyxsyqjb", CheckBoxEnum.CHECKED.getKey());
        } else if (useItemMap.get(holidayItem.get("id")) != null) {
            resultMap.put("jqlx", jqlx);
            resultMap.put("hsdw", holidayItem.get("hsdw"));
            resultMap.put("hsl", holidayItem.get("hsl"));
            resultMap.put("mc", holidayItem.get("mc"));
            resultMap.put("jcbyxsyqjb", CheckBoxEnum.UNCHECKED.getKey());
        }

        return resultMap;
    }

    @Override
    public Map<String, Object> getAskForLeaveRecordList(Map<String, Object> params) {
        // Delegates to GetAskForLeaveRecordListCmd through the inherited commandExecutor, passing
        // the current user.
        return commandExecutor.execute(new GetAskForLeaveRecordListCmd(params, user));
    }

    @Override
    public Map<String, Object> getRestDayInterval(Map<String, Object> params) {
        Map<String, Object> resultMap = Maps.newHashMap();
        // Util.null2String turns a missing itemId into an empty string, so the query still runs.
        String itemId = Util.null2String(params.get("itemId"));
        String sql = "select zdycrqqjndxxb from uf_jcl_kq_kqxm where id=?";
        List<Map<String, Object>> itemList = DbTools.getSqlToList(sql, itemId);
        // get(0) is read directly, so an itemId with no matching row throws here instead of
        // returning an empty map.
        String zdycrqqjndxxb = Util.null2String(itemList.get(0).get("zdycrqqjndxxb"));
        // 如果没有开启，直接返回空的map
        if (CheckBoxEnum.UNCHECKED.getKey().equals(zdycrqqjndxxb)) return resultMap;

        // GetRestDayIntervalCmd runs for any value other than the unchecked key, including empty;
        // getRestDayWithEmpId reads its "data" list of rows with rq and rqlx.
        return commandExecutor.execute(new GetRestDayIntervalCmd(params, user));
    }

    @Override
    public Map<String, Object> generateLeaveInfoList(Map<String, Object> params) {
        // On success: status true and data holding the matched rows. On failure: status false,
        // data null, and errorInfo holding either the list of messages or a single exception
        // message.
        Map<String, Object> resultMap = new HashMap<>();
        // Any exception while building (parsing, queries, duplicate keys in toMap) is caught below
        // and returned as a status false result instead of being thrown.
        try {
            // 返回的错误信息
            List<String> errorMessage = new ArrayList<>();
            // 主表数据
            Map<String, String> mainTableData = (Map<String, String>) params.get("mainTableData");
            // Logs the raw main-table map so the inputs of a failed build can be traced.
            log.info("mainTableData : {}",mainTableData);
            // 明细表数据
            List<Map<String, String>> detailTableData = (List<Map<String, String>>) params.get("detailTableData");
            // 需要校验额度的假期项目
            List<String> checkAmountJqIdList = CommonUtil.getJqInfoWithAmount();
            // 请假开始日期
            String startDate = Util.null2String(mainTableData.get("ksrq"));
            // 请假结束日期
            String endDate = Util.null2String(mainTableData.get("jsrq"));
            // 日内起始时间
            String startTime = Util.null2String(mainTableData.get("kssj"));
            // 日内截止时间
            String endTime = Util.null2String(mainTableData.get("jssj"));
            // 请假方式
            String leaveMode = Util.null2String(mainTableData.get("cxjqj"));
            // 假期类型
            String leaveType = Util.null2String(mainTableData.get("jqlx"));
            // 假期时长
            String leaveDuration = Util.null2String(mainTableData.get("qjsc"));
            // 每天重复时段请假标记
            String dailyRepeat = Util.null2String(mainTableData.get("mtcfsdjq"));
            // 请假日期区间
            List<String> leaveDateList = DateUtil.getDatesBetween(startDate, endDate);
            // 详细请假列表中每条明细已使用假期余额方案
            Map<String, Double> editedUseJqed = new HashMap<>();
            // 详细请假列表中每条明细已使用的假期类别
            Map<String, Double> editedUseJqlxWithEmp = new HashMap<>();
            // 详细请假列表中不可再使用的假期余额方案
            List<String> unableUseJqyeIdList = new ArrayList<>();
            // 详细请假明细的信息
            Map<String, String> editedLeaveInfo = new HashMap<>();

            // 处理明细表信息，主要是为了处理假期余额
            editedLeaveInfo = dealDetailTableData(detailTableData, leaveDateList, editedUseJqlxWithEmp, editedUseJqed, unableUseJqyeIdList, editedLeaveInfo);

            // 请假人ID
            String qjr = Util.null2String(mainTableData.get("qjr"));

            // 请假人姓名信息
            Map<String, String> empIdToName = new HashMap<>();
            // 需要请假的员工
            List<String> leaveEmpIdList = new ArrayList<>();

            // qjr may hold several comma-separated ids, each becoming a person to generate rows
            // for; when qjr is empty no rows are built and the result is status true with an empty
            // data list.
            if (!"".equals(qjr)) {
                leaveEmpIdList = Arrays.asList(qjr.split(","));
                // 查询请假人信息
                String placeholders = leaveEmpIdList.stream().map(id -> "?").collect(Collectors.joining(","));
                // One placeholder per id keeps the IN list bound as parameters; e.g. "12,34" gives
                // "in (?,?)" with both ids as arguments.
                String sql = "select id, lastname from hrmresource where id in (" + placeholders + ")";
                List<Map<String, Object>> data = DbTools.getSqlToList(sql, leaveEmpIdList.toArray());
                // Names are keyed by id string and used only in error messages; an id with no row
                // puts the text null in its messages.
                empIdToName = data.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("id")), e -> Util.null2String(e.get("lastname"))));
            }

            // 获取假期项目信息
            String sql = "select id,mc,hsdw,hsl,jcbyxsyqjb,yxsydjb,qzsyyxjb,zdycbcndfgzsd,zdycrqqjndxxb,yxyz,zdyzsl,zysd from uf_jcl_kq_kqxm where id=?";
            // Same item table as in getUesdHolidayItem with extra columns; the sql string is
            // reused unchanged below to load the priority item.
            Map<String, Object> holidayItem = DbTools.getSqlToMap(sql, leaveType);

            // The requested item's name, written into qjlxName of rows charged to it.
            String checkItemName = Util.null2String(holidayItem.get("mc"));
            // 本假期项目排除非工作时间段
            boolean removeNonWorkTimeRange = CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(holidayItem.get("zdycbcndfgzsd")));
            // 本假期项目排除非工作日
            boolean removeNonWorkDayRange = CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(holidayItem.get("zdycrqqjndxxb")));

            // zysd is a comma-separated list of keys, each converted by
            // Utils.getClassSegmenByWorkFor into the segment-type code stored in bdlx.
            String zysd = Util.null2String(holidayItem.get("zysd"));

            // Only shift detail rows whose bdlx is in this list are passed to Utils.removeTime; an
            // empty zysd leaves it empty, so no shift segment is passed at all.
            List<String> countBdlxList = new ArrayList<>(); // 计算时间使用到的班段类型
            List<String> zysdList = new ArrayList<>(); // 作用时段
            if (!"".equals(zysd)) {
                zysdList = Arrays.asList(zysd.split(","));
                for (String zysdKey : zysdList) countBdlxList.add(Utils.getClassSegmenByWorkFor(zysdKey));
                // These additions sit inside the zysd branch, so an empty zysd keeps the list
                // empty whatever zdycbcndfgzsd says.
                if (!removeNonWorkTimeRange) {
                    // 如果没有勾选【排除非工作时间段】，那么休息及就餐时段都是要计算进去的
                    countBdlxList.add(ClassSegmentTypeEnum.REST_AND_DINE.getKey());
                    countBdlxList.add(ClassSegmentTypeEnum.REST_PERIOD.getKey());
                    countBdlxList.add(ClassSegmentTypeEnum.DINING_PERIOD.getKey());
                }
            }

            // 是否按照假期优先顺序获取假期
            boolean useFirstItemSign = CheckBoxEnum.CHECKED.getKey().equals(holidayItem.get("qzsyyxjb")) && CheckBoxEnum.CHECKED.getKey().equals(holidayItem.get("jcbyxsyqjb"));
            // 优先使用的假期项目信息
            Map<String, Object> holidayPriorityItem = useFirstItemSign ? DbTools.getSqlToMap(sql, holidayItem.get("yxsydjb")) : null;
            // 本假期排除的非工作日信息集合
            Map<String, List<String>> restDayInfo = removeNonWorkDayRange ? getRestDayWithEmpId(leaveEmpIdList, leaveType, startDate, endDate) : new HashMap<>();
            // 班次信息
            Map<String, List<Map<String, Object>>> scheduleInfoMap = (removeNonWorkDayRange || removeNonWorkTimeRange || leaveMode.equals(AskAndEvctionWayEnum.TIME_INTERVAL.getKey())) ? getScheduleInfoWithEmpId(leaveEmpIdList, DateUtil.beforeDay(startDate, 1), DateUtil.AfterDay(endDate, 1)) : new HashMap<>();
            // 生成用于平铺的假期详情
            List<Map<String, String>> simpleLeaveDetailList = new ArrayList<>();
            // Interval mode without the daily repeat flag "1" builds one row per person spanning
            // the whole range; interval mode with the flag, and the hour, full-day and half-day
            // modes, go day by day. Schedules are loaded one day wider on each side because both
            // builders also measure the neighbouring days' shifts.
            if (leaveMode.equals(AskAndEvctionWayEnum.TIME_INTERVAL.getKey()) && !"1".equals(dailyRepeat)) {
                // 按照时间段的计算方式
                simpleLeaveDetailList = createSimpleLeaveDetailListWithNoDaily(leaveEmpIdList, leaveDateList, removeNonWorkDayRange, scheduleInfoMap, restDayInfo, startDate, endDate, startTime, endTime, countBdlxList);
            } else {
                // A leaveMode other than the four modes handled there produces no rows, so the
                // result is status true with empty data.
                simpleLeaveDetailList = createSimpleLeaveDetailList(leaveEmpIdList, leaveDateList, removeNonWorkDayRange, scheduleInfoMap, restDayInfo, leaveMode, startTime, endTime, leaveDuration, countBdlxList);
            }
            // 完整的请假详情（包括假期信息）
            List<Map<String, String>> completeLeaveDetailList = new ArrayList<>();

            // 处理假期数据
            // 分组
            Map<String, List<Map<String, String>>> leaveDetailGroupByEmp = simpleLeaveDetailList.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("qjr"))));

            // Groups come from a HashMap, so persons are visited in no fixed order; errors from
            // every person accumulate in errorMessage and any one of them makes the final status
            // false.
            for (Map.Entry<String, List<Map<String, String>>> entry : leaveDetailGroupByEmp.entrySet()) {
                // 考勤周期检测
                boolean kqCycleAllow = kqCycleCheck(entry.getKey(), entry.getValue(), errorMessage, empIdToName.get(entry.getKey()));
                // A person who fails the cycle check contributes no rows, but the loop goes on so
                // every person's errors are collected.
                if (!kqCycleAllow) continue;

                // 可用来计算的本假期项目额度方案信息
                List<Map<String, Object>> canUseCheckJqyeInfo = collectUsableHolidayBalance(unableUseJqyeIdList, editedUseJqed, holidayItem, startDate, entry.getKey());

                // 匹配假期
                List<Map<String, String>> detailListItem;
                // With priority matching on, a second balance list for the priority item is
                // gathered; otherwise the priority id, name and list are passed as null, which
                // matchHolidayBalance treats as having no priority item.
                if (useFirstItemSign) {
                    // 按照假期优先顺序计算请假时长
                    String firstItemName = Util.null2String(holidayPriorityItem.get("mc"));
                    // 可用来优先使用的假期项目额度方案信息
                    List<Map<String, Object>> canUseFirstJqyeInfo = collectUsableHolidayBalance(unableUseJqyeIdList, editedUseJqed, holidayPriorityItem, startDate, entry.getKey());
                    // Both balance lists are built from the same editedUseJqed and
                    // unableUseJqyeIdList, so hours already drawn by existing detail rows are
                    // taken off both items.
                    detailListItem = matchHolidayBalance(editedLeaveInfo, checkAmountJqIdList, errorMessage, entry.getKey(), empIdToName.get(entry.getKey()), canUseCheckJqyeInfo, canUseFirstJqyeInfo, editedUseJqed, editedUseJqlxWithEmp, entry.getValue(), leaveType, holidayPriorityItem.get("id").toString(), checkItemName, firstItemName);
                } else {
                    //按单次的计算顺序计算请假时长
                    detailListItem = matchHolidayBalance(editedLeaveInfo, checkAmountJqIdList, errorMessage, entry.getKey(), empIdToName.get(entry.getKey()), canUseCheckJqyeInfo, null, editedUseJqed, editedUseJqlxWithEmp, entry.getValue(), leaveType, null, checkItemName, null);
                }
                // matchHolidayBalance returns an empty list whenever anything fails for the
                // person, so no partial set of rows reaches the output.
                if (detailListItem.size() > 0) {
                    completeLeaveDetailList.addAll(detailListItem);
                }
            }

            // Rows are returned only if no person produced a message; otherwise every matched row
            // is dropped and only the messages are returned.
            if (errorMessage.size() == 0) {
                resultMap.put("status", true);
                resultMap.put("data", completeLeaveDetailList);
            } else {
                resultMap.put("status", false);
                resultMap.put("errorInfo", errorMessage);
                resultMap.put("data", null);
            }
        } catch (Exception e) {
            // Only the exception message is logged and returned; an exception without a message
            // leaves errorInfo null.
            log.info(e.getMessage());
            resultMap.put("status", false);
            resultMap.put("errorInfo", e.getMessage());
            resultMap.put("data", null);
        }

        return resultMap;
    }

    /**
     * Reads the rows already on the form and fills the passed-in collections: hours per item and
     * person for rows whose ksrq is in the requested range, hours per balance record id, and
     * record ids that earlier rows used up. Returns a map from qjr_qjlx_ksrq to qjsc, or the
     * passed-in map unchanged when there are no rows.
     */
    private Map<String, String> dealDetailTableData(List<Map<String, String>> detailTableData, List<String> leaveDateList, Map<String, Double> editedUseJqlxWithEmp, Map<String, Double> editedUseJqed, List<String> unableUseJqyeIdList, Map<String, String> editedLeaveInfo) {
        if (detailTableData != null && detailTableData.size() > 0) {
            for (Map<String, String> detailItem : detailTableData) {
                // 编辑中的请假详情中已经使用的假期时长记录
                if (leaveDateList.contains(Util.null2String(detailItem.get("ksrq")))) {
                    // A blank qjsc counts as 0; e.g. two rows for item 5 and person 7 with qjsc 4
                    // and 2.5 merge under "5_7" to 6.5.
                    double detailSc = "".equals(Util.null2String(detailItem.get("qjsc"))) ? 0.0 : Double.parseDouble(Util.null2String(detailItem.get("qjsc")));
                    String qjlx = Util.null2String(detailItem.get("qjlx"));
                    String empId = Util.null2String(detailItem.get("qjr"));
                    editedUseJqlxWithEmp.merge(qjlx + "_" + empId, detailSc, Double::sum);
                }

                // 编辑中的请假详情中已经使用的假期余额方案的时长信息
                String jqye = Util.null2String(detailItem.get("jqye"));
                // Rows with no jqye drew on no balance record and add nothing further.
                if ("".equals(jqye)) continue;

                // jqye holds comma-separated "id_hours" entries; e.g. "11_8.0,12_3.0" adds 8 to
                // record 11 and 3 to record 12, and marks 11 unusable, because only the last
                // record a row used can still have hours left.
                if (jqye.contains(",")) { // 包含多个编辑后的余额方案
                    List<String> jqyeIds = Arrays.asList(jqye.split(","));
                    for (int i = 0; i < jqyeIds.size(); i++) {
                        String jqyeIdStr = jqyeIds.get(i);
                        String[] jqyeInfo = jqyeIdStr.split("_");
                        String jqyeId = jqyeInfo[0];
                        // A malformed entry makes parseDouble or the index throw, which
                        // generateLeaveInfoList turns into a status false result.
                        double qjsc = Double.parseDouble(jqyeInfo[1]);
                        editedUseJqed.merge(jqyeId, qjsc, Double::sum);
                        if (i < jqyeIds.size() - 1) {
                            // 除最后一个方案外，其余方案不再参与计算
                            unableUseJqyeIdList.add(jqyeId);
                        }
                    }
                } else {
                    // A single record is not marked unusable, because it may still have hours
                    // beyond what this row took.
                    String[] jqyeInfo = jqye.split("_");
                    String jqyeId = jqyeInfo[0];
                    double qjsc = Double.parseDouble(jqyeInfo[1]);
                    editedUseJqed.merge(jqyeId, qjsc, Double::sum);
                }
            }

            // toMap throws on duplicate keys, so two rows with the same person, item and start
            // date make the whole build fail with that exception's message.
            editedLeaveInfo = detailTableData.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("qjr")) + "_" + Util.null2String(e.get("qjlx")) + "_" + Util.null2String(e.get("ksrq")), e -> Util.null2String(e.get("qjsc"))));
        }
        return editedLeaveInfo;
    }

    /**
     * Builds rows day by day for each person according to leaveMode, leaving out rest dates in the
     * hour, full-day and half-day modes; in interval mode a day is kept only if the counted shift
     * and overtime minutes are above zero.
     */
    private List<Map<String, String>> createSimpleLeaveDetailList(List<String> leaveEmpIdList, List<String> leaveDateList, boolean removeNonWorkDayRange, Map<String, List<Map<String, Object>>> scheduleInfoMap, Map<String, List<String>> restDayInfo, String leaveMode, String startTime, String endTime, String leaveDuration, List<String> countBdlxList) {
        List<Map<String, String>> simpleLeaveDetailList = new ArrayList<>();

        for (String leaveEmpId : leaveEmpIdList) {
            List<Map<String, Object>> scheduleInfoList = scheduleInfoMap.getOrDefault(leaveEmpId, new ArrayList<>());
            // Maps each bcrq to its bcxx; the shift id used below is the text before the first "-"
            // in bcxx. toMap throws if the schedule repeats a date.
            Map<String, String> dateToBcxxMap = scheduleInfoList.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("bcrq")), e -> Util.null2String(e.get("bcxx"))));
            List<String> restDateList = new ArrayList<>();
            // Calendar rest days count only on dates the schedule does not cover, and scheduled
            // dates count as rest only when sfxx is checked; e.g. a calendar rest Saturday that
            // has a scheduled working shift is treated as a work day.
            if (removeNonWorkDayRange) {
                // 从排班信息中获取休息日信息
                List<String> restDateListFromSchedule = scheduleInfoList.stream().filter(f -> Util.null2String(f.get("sfxx")).equals(CheckBoxEnum.CHECKED.getKey())).map(e -> Util.null2String(e.get("bcrq"))).collect(Collectors.toList());
                // 从排班信息中获取所有日期信息
                List<String> allDateListFromSchedule = scheduleInfoList.stream().map(e -> Util.null2String(e.get("bcrq"))).collect(Collectors.toList());
                // 获取排班中不存在的日期列表
                List<String> nonSetDateListFromSchedule = leaveDateList.stream().filter(f -> !allDateListFromSchedule.contains(f)).collect(Collectors.toList());
                // 从日历中获取对应休息日列表
                restDateList = restDayInfo.get(leaveEmpId);
                // 过滤，仅排班中不存在的日期进行保留
                restDateList = restDateList.stream().filter(nonSetDateListFromSchedule::contains).collect(Collectors.toList());
                // 补充排班中的休息日
                restDateList.addAll(restDateListFromSchedule);
            }
            // Each date is handled on its own, so a multi-day request in these modes gives one row
            // per kept date.
            for (String leaveDate : leaveDateList) {
                if (leaveMode.equals(AskAndEvctionWayEnum.TIME_INTERVAL.getKey())) {
                    // 每日时间段请假，每天生成一条明细
                    Map<String, String> simpleLeaveDetailItem = new HashMap<>();
                    simpleLeaveDetailItem.put("qjr", leaveEmpId);
                    simpleLeaveDetailItem.put("ksrq", leaveDate);
                    simpleLeaveDetailItem.put("jsrq", leaveDate);
                    simpleLeaveDetailItem.put("kssj", startTime);
                    simpleLeaveDetailItem.put("jssj", endTime);

                    // A rest date or a date with no schedule row gives an empty id ("".split gives
                    // [""]), and that day's shift is skipped.
                    String currentDayBcId = restDateList.contains(leaveDate) ? "" : Util.null2String(dateToBcxxMap.get(leaveDate)).split("-")[0];

                    // The previous and next day's shifts are also measured against the same
                    // interval, each with its own date as the last argument, and their minutes are
                    // added.
                    String yesterday = DateUtil.beforeDay(leaveDate, 1);
                    String yesterdayBcId = restDateList.contains(yesterday) ? "" : Util.null2String(dateToBcxxMap.get(yesterday)).split("-")[0];

                    String nextDay = DateUtil.AfterDay(leaveDate, 1);
                    String nextDayBcId = restDateList.contains(nextDay) ? "" : Util.null2String(dateToBcxxMap.get(nextDay)).split("-")[0];

                    String sql = "";
                    String endDate = leaveDate;

                    int scMinutes = 0;

                    // Times are compared as strings, so both must use the same zero-padded form;
                    // e.g. 22:00 to 06:00 moves jsrq to the next day, and equal times also do,
                    // giving a 24-hour span.
                    if (startTime.compareTo(endTime) >= 0) {
                        // 截止时间小于开始时间，那么结束日期要放到明天
                        endDate = nextDay;
                        simpleLeaveDetailItem.put("jsrq", nextDay);
                    }

                    // Assigning instead of adding is equivalent here because scMinutes is still 0.
                    if (!"".equals(yesterdayBcId)) {
                        sql = "select id, bdlx, gsrq, kssj as dtkssj, jssj as dtjssj from uf_jcl_kq_bcxx_dt1 where mainid  = " + yesterdayBcId;
                        List<Map<String, Object>> bcDetailData = DbTools.getSqlToList(sql);
                        // Segments whose bdlx is not in countBdlxList are dropped before
                        // measuring, so only the counted types add minutes.
                        bcDetailData = bcDetailData.stream().filter(e -> countBdlxList.contains(Util.null2String(e.get("bdlx")))).collect(Collectors.toList());
                        scMinutes = Utils.removeTime(leaveDate + " " + startTime, endDate + " " + endTime, bcDetailData, yesterday);
                    }
                    if (!"".equals(currentDayBcId)) {
                        sql = "select id, bdlx, gsrq, kssj as dtkssj, jssj as dtjssj from uf_jcl_kq_bcxx_dt1 where mainid  = " + currentDayBcId;
                        List<Map<String, Object>> bcDetailData = DbTools.getSqlToList(sql);
                        bcDetailData = bcDetailData.stream().filter(e -> countBdlxList.contains(Util.null2String(e.get("bdlx")))).collect(Collectors.toList());
                        scMinutes += Utils.removeTime(leaveDate + " " + startTime, endDate + " " + endTime, bcDetailData, leaveDate);
                    }
                    if (!"".equals(nextDayBcId)) {
                        sql = "select id, bdlx, gsrq, kssj as dtkssj, jssj as dtjssj from uf_jcl_kq_bcxx_dt1 where mainid  = " + nextDayBcId;
                        List<Map<String, Object>> bcDetailData = DbTools.getSqlToList(sql);
                        bcDetailData = bcDetailData.stream().filter(e -> countBdlxList.contains(Util.null2String(e.get("bdlx")))).collect(Collectors.toList());
                        scMinutes += Utils.removeTime(leaveDate + " " + startTime, endDate + " " + endTime, bcDetailData, nextDay);
                    }

                    // When zysd includes the overtime-plan type, minutes of overtime plans with
                    // jlzt 1 and jbcx 0 or null, dated from the day before leaveDate to the day
                    // after endDate, are added too.
                    if (countBdlxList.contains(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey())) {
                        sql = "select b.jbry,b.ksrq,b.kssj,b.jblx,b.jsrq,b.jssj,b.jbsc,b.gsrq from uf_jcl_kq_jbjh a left join uf_jcl_kq_jbjh_dt1 b on a.id=b.mainid where b.jbry =? and b.ksrq>=? and b.jsrq<=? and (b.jbcx=0 or b.jbcx is null) and a.jlzt=1";
                        // 加班计划相关排除
                        List<Map<String, Object>> overtimePlanList = DbTools.getSqlToList(sql, leaveEmpId, DateUtil.beforeDay(leaveDate, 1), DateUtil.AfterDay(endDate, 1));
                        int scMinutesInOvertimePlan = Utils.removeTimeWithOvertimePlan(leaveDate + " " + startTime, endDate + " " + endTime, overtimePlanList);
                        scMinutes += scMinutesInOvertimePlan;
                    }
                    // Minutes become hours with two decimals; e.g. 450 minutes gives "7.50".
                    simpleLeaveDetailItem.put("qjsc", String.format("%.2f", scMinutes / 60.0));

                    // Days that count zero minutes, such as rest days or days without shifts,
                    // produce no row.
                    if (scMinutes > 0) {
                        simpleLeaveDetailList.add(simpleLeaveDetailItem);
                    }
                } else if (leaveMode.equals(AskAndEvctionWayEnum.HOUR.getKey())) {
                    // Each non-rest date gets the fixed leaveDuration as qjsc; with the rest-day
                    // setting off, restDateList is empty and every date gets a row.
                    if (!restDateList.contains(leaveDate)) {
                        Map<String, String> simpleLeaveDetailItem = new HashMap<>();
                        simpleLeaveDetailItem.put("qjr", leaveEmpId);
                        simpleLeaveDetailItem.put("ksrq", leaveDate);
                        simpleLeaveDetailItem.put("jsrq", leaveDate);
                        simpleLeaveDetailItem.put("qjsc", leaveDuration);
                        simpleLeaveDetailList.add(simpleLeaveDetailItem);
                    }
                } else if (leaveMode.equals(AskAndEvctionWayEnum.ALLDAY.getKey())) {
                    // Full-day rows carry the qtj flag and no qjsc; matchHolidayBalance counts
                    // them as 8 hours.
                    if (!restDateList.contains(leaveDate)) {
                        Map<String, String> simpleLeaveDetailItem = new HashMap<>();
                        simpleLeaveDetailItem.put("qjr", leaveEmpId);
                        simpleLeaveDetailItem.put("ksrq", leaveDate);
                        simpleLeaveDetailItem.put("jsrq", leaveDate);
                        simpleLeaveDetailItem.put("qtj", CheckBoxEnum.CHECKED.getKey());
                        simpleLeaveDetailList.add(simpleLeaveDetailItem);
                    }
                } else if (leaveMode.equals(AskAndEvctionWayEnum.HALFDAY.getKey())) {
                    // Half-day rows carry the btj flag and no qjsc; matchHolidayBalance counts
                    // them as 4 hours.
                    if (!restDateList.contains(leaveDate)) {
                        Map<String, String> simpleLeaveDetailItem = new HashMap<>();
                        simpleLeaveDetailItem.put("qjr", leaveEmpId);
                        simpleLeaveDetailItem.put("ksrq", leaveDate);
                        simpleLeaveDetailItem.put("jsrq", leaveDate);
                        simpleLeaveDetailItem.put("btj", CheckBoxEnum.CHECKED.getKey());
                        simpleLeaveDetailList.add(simpleLeaveDetailItem);
                    }
                }
            }
        }
        return simpleLeaveDetailList;
    }

    /**
     * Builds at most one row per person covering startDate startTime through endDate endTime;
     * every date's shift, including the day before and after the range, is measured against that
     * single span and the minutes are summed.
     */
    private List<Map<String, String>> createSimpleLeaveDetailListWithNoDaily(List<String> leaveEmpIdList, List<String> leaveDateList, boolean removeNonWorkDayRange, Map<String, List<Map<String, Object>>> scheduleInfoMap, Map<String, List<String>> restDayInfo, String startDate, String endDate, String startTime, String endTime, List<String> countBdlxList) {
        List<Map<String, String>> simpleLeaveDetailList = new ArrayList<>();

        // These locals are shared across the person loop; scMinutes is reset for each person.
        String sql = "";
        String targetDateBcId = "";
        int scMinutes = 0;

        // Inserts the day before and after the range into the caller's list, so the edge days'
        // shifts are measured and also count in the rest-day filtering below.
        leaveDateList.add(0, DateUtil.beforeDay(startDate, 1));
        leaveDateList.add(DateUtil.AfterDay(endDate, 1));

        for (String leaveEmpId : leaveEmpIdList) {
            // Needed because scMinutes is declared outside the loop; without it one person's
            // minutes would carry into the next.
            scMinutes = 0;
            List<Map<String, Object>> scheduleInfoList = scheduleInfoMap.getOrDefault(leaveEmpId, new ArrayList<>());
            Map<String, String> dateToBcxxMap = scheduleInfoList.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("bcrq")), e -> Util.null2String(e.get("bcxx"))));
            List<String> restDateList = new ArrayList<>();
            if (removeNonWorkDayRange) {
                // 从排班信息中获取休息日信息
                List<String> restDateListFromSchedule = scheduleInfoList.stream().filter(f -> Util.null2String(f.get("sfxx")).equals(CheckBoxEnum.CHECKED.getKey())).map(e -> Util.null2String(e.get("bcrq"))).collect(Collectors.toList());
                // 从排班信息中获取所有日期信息
                List<String> allDateListFromSchedule = scheduleInfoList.stream().map(e -> Util.null2String(e.get("bcrq"))).collect(Collectors.toList());
                // 获取排班中不存在的日期列表
                List<String> nonSetDateListFromSchedule = leaveDateList.stream().filter(f -> !allDateListFromSchedule.contains(f)).collect(Collectors.toList());
                // 从日历中获取对应休息日列表
                restDateList = restDayInfo.get(leaveEmpId);
                // 过滤，仅排班中不存在的日期进行保留
                restDateList = restDateList.stream().filter(nonSetDateListFromSchedule::contains).collect(Collectors.toList());
                // 补充排班中的休息日
                restDateList.addAll(restDateListFromSchedule);
            }

            // The row uses the range's own start and end dates rather than per-day dates.
            Map<String, String> simpleLeaveDetailItem = new HashMap<>();
            simpleLeaveDetailItem.put("qjr", leaveEmpId);
            simpleLeaveDetailItem.put("ksrq", startDate);
            simpleLeaveDetailItem.put("jsrq", endDate);
            simpleLeaveDetailItem.put("kssj", startTime);
            simpleLeaveDetailItem.put("jssj", endTime);
            for (String date : leaveDateList) {
                // Rest dates and unscheduled dates give an empty id and are skipped.
                targetDateBcId = restDateList.contains(date) ? "" : Util.null2String(dateToBcxxMap.get(date)).split("-")[0];
                if (!"".equals(targetDateBcId)) {
                    sql = "select id, bdlx, gsrq, kssj as dtkssj, jssj as dtjssj from uf_jcl_kq_bcxx_dt1 where mainid  = " + targetDateBcId;
                    List<Map<String, Object>> bcDetailData = DbTools.getSqlToList(sql);
                    bcDetailData = bcDetailData.stream().filter(e -> countBdlxList.contains(Util.null2String(e.get("bdlx")))).collect(Collectors.toList());
                    // Each shift is measured against the whole span, so e.g. three 8-hour working
                    // days inside a three-day span add about 1440 minutes.
                    scMinutes += Utils.removeTime(startDate + " " + startTime, endDate + " " + endTime, bcDetailData, date);
                }
            }
            // Overtime plans over the widened window are added the same way as in the day-by-day
            // builder, once for the whole span.
            if (countBdlxList.contains(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey())) {
                sql = "select b.jbry,b.ksrq,b.kssj,b.jblx,b.jsrq,b.jssj,b.jbsc,b.gsrq from uf_jcl_kq_jbjh a left join uf_jcl_kq_jbjh_dt1 b on a.id=b.mainid where b.jbry =? and b.ksrq>=? and b.jsrq<=? and (b.jbcx=0 or b.jbcx is null) and a.jlzt=1";
                // 加班计划相关排除
                List<Map<String, Object>> overtimePlanList = DbTools.getSqlToList(sql, leaveEmpId, DateUtil.beforeDay(startDate, 1), DateUtil.AfterDay(endDate, 1));
                int scMinutesInOvertimePlan = Utils.removeTimeWithOvertimePlan(startDate + " " + startTime, endDate + " " + endTime, overtimePlanList);
                scMinutes += scMinutesInOvertimePlan;
            }
            // One row per person, with qjsc being the hours across all days, e.g. 1440 minutes
            // gives "24.00".
            simpleLeaveDetailItem.put("qjsc", String.format("%.2f", scMinutes / 60.0));

            // A person whose span counts zero minutes gets no row.
            if (scMinutes > 0) {
                simpleLeaveDetailList.add(simpleLeaveDetailItem);
            }
        }
        return simpleLeaveDetailList;
    }

    /**
     * Returns true only when every row's ksrq has an open attendance cycle; otherwise adds one
     * message for the person and returns false. The service gets the rows, "ksrq" as the field to
     * read dates from, and today's date as the submit date.
     */
    private boolean kqCycleCheck(String qjry, List<Map<String, String>> detailTableData, List<String> errorMessage, String empName) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", qjry);
        params.put("submitDate", DateUtil.getCurrentDate());
        params.put("submitStr", "ksrq");
        params.put("submitDataList", detailTableData);
        // Rows come from the grouping in generateLeaveInfoList, so each person normally has at
        // least one; the check still guards the service call.
        if (detailTableData == null || detailTableData.size() == 0) {
            errorMessage.add(empName + "没有请假明细数据！");
            return false;
        }
        // The returned map is expected to hold closeList, nocycleList and a boolean status.
        Map<String, Object> dataMap = makeUpClockInService.getKqCycleTimeIntervalCmd(params);
        List<Map<String, Object>> closeList = (List<Map<String, Object>>) dataMap.get("closeList");
        List<String> nocycleList = (List<String>) dataMap.get("nocycleList");
        // A false status means the person has no attendance cycle at all, reported on its own
        // without date details.
        boolean status = (boolean) dataMap.get("status");
        if (!status) {
            errorMessage.add(empName + "没有考勤周期！");
            return false;
        }
        // Both problems can appear in one message; e.g.
        // name：2024-01-05未找对对应的考勤周期；2024-01-06对应的考勤周期的考勤周期已关账.
        if (closeList.size() > 0 || nocycleList.size() > 0) {
            String message = empName + "：";
            if (nocycleList.size() > 0) {
                message += String.join(",", nocycleList) + "未找对对应的考勤周期；";
            }
            if (closeList.size() > 0) {
                // Closed entries are reduced to their rq value for the message.
                List<String> list = closeList.stream().map(e -> e.get("rq").toString()).collect(Collectors.toList());
                message += String.join(",", list) + "对应的考勤周期的考勤周期已关账";
            }
            errorMessage.add(message);
            return false;
        }
        return true;
    }

    /**
     * @param editedLeaveInfo           已编辑的请假详情中的请假时长信息
     * @param checkAmountJqIdList       需要校验额度的假期项目id集合
     * @param errorMessage              错误信息
     * @param empId                     请假人id
     * @param empName                   请假人姓名
     * @param canUseCheckJqyeInfo       本假期可用来计算的额度方案信息，已经做了处理
     * @param canUseFirstJqyeInfo       优先使用的假期排除后的额度方案信息，已经做了处理
     * @param editedUseJqed             已编辑的请假详情中已使用的假期余额方案时长
     * @param editedUseJqlxWithEmp      已编辑的已使用的假期类别
     * @param leaveDetailList           拆分明细里面的平铺的请假详情
     * @param checkItemId               本次计算的假期id
     * @param firstItemId               本假期被优先的假期项目
     * @param checkItemName             本假期名称
     * @param firstItemName             本被优先的假期项目名称
     * @return result                   匹配后的完整的请假详情
     */
    private List<Map<String, String>> matchHolidayBalance(Map<String, String> editedLeaveInfo, List<String> checkAmountJqIdList, List<String> errorMessage, String empId, String empName, List<Map<String, Object>> canUseCheckJqyeInfo, List<Map<String, Object>> canUseFirstJqyeInfo, Map<String, Double> editedUseJqed, Map<String, Double> editedUseJqlxWithEmp, List<Map<String, String>> leaveDetailList, String checkItemId, String firstItemId, String checkItemName, String firstItemName) {
        // 已经填充好假期信息的请假详情明细
        List<Map<String, String>> result = new ArrayList<>();
        // 计算时长是否成功
        boolean matchResultSign = true;
        // 本次请假的总时长
        double totalLeaveDuration = 0.0;
        // A first pass totals the person's whole request so the minimum-use check compares against
        // all of it, not one day; full day counts 8, half day 4, otherwise qjsc, e.g. three full
        // days plus a 2.5-hour day give 26.5.
        for (Map<String, String> detailData : leaveDetailList) {
            String qtj = Util.null2String(detailData.get("qtj"));
            String btj = Util.null2String(detailData.get("btj"));
            double leaveDuration;
            if (qtj.equals(CheckBoxEnum.CHECKED.getKey())) {
                leaveDuration = 8.0;
            } else if (btj.equals(CheckBoxEnum.CHECKED.getKey())) {
                leaveDuration = 4.0;
            } else {
                leaveDuration = Double.parseDouble(Util.null2String(detailData.get("qjsc")));
            }
            totalLeaveDuration += leaveDuration;
        }
        // Counts only existing rows whose ksrq lies in the requested range, since
        // dealDetailTableData fills this map only for those.
        Double checkItemEditedUseSc = editedUseJqlxWithEmp.getOrDefault(checkItemId + "_" + empId, 0.0);
        // With no priority item firstItemId is null and the key becomes "null_" plus the id.
        Double firstItemEditedUseSc = editedUseJqlxWithEmp.getOrDefault(firstItemId + "_" + empId, 0.0);
        // Any existing row of either item starting inside the range blocks the whole request for
        // this person with one message and an empty result.
        if (Utils.add(checkItemEditedUseSc, firstItemEditedUseSc) > 0) {
            String message = empName + "在该请假类型的本次请假日期范围内，已存在开始日期相同的请假明细，请重新选择日期范围！";
            errorMessage.add(message);
            return result;
        }

        // A two-slot carrier read and written by dealLeaveDetailWithJqyeInfo: totalLeaveDuration
        // is the hours of the whole request still unmatched, and leaveDuration is the hours of the
        // current row still unmatched.
        Map<String, Double> leaveDurationMap = new HashMap<>();
        leaveDurationMap.put("totalLeaveDuration", totalLeaveDuration); // 本次请假假期总时长，用来计算“假期余额最小使用时长”
        // Once the priority item fails to cover a row, later rows skip it and go straight to the
        // requested item.
        boolean firstItemHaveDuration = true; // 被优先的假期项目余额不足后，不再使用被优先的假期项目
        // checkAmountJqIdList lists the items whose balance must be checked; an item missing from
        // it is charged without reading any balance.
        boolean firstItemNonCheck = (firstItemId != null && !checkAmountJqIdList.contains(firstItemId)); // 被优先的假期项目是否无需校验额度
        boolean checkItemNonCheck = !checkAmountJqIdList.contains(checkItemId); // 本假期项目是否无需校验额度

        // The second pass assigns hours row by row, consuming the shared balance record maps in
        // order.
        for (Map<String, String> detailData : leaveDetailList) {
            String ksrq = Util.null2String(detailData.get("ksrq"));
            String qtj = Util.null2String(detailData.get("qtj"));
            String btj = Util.null2String(detailData.get("btj"));
            // The person's name goes on every row, including copies split off below.
            detailData.put("qjrName", empName);

            double leaveDuration;
            if (qtj.equals(CheckBoxEnum.CHECKED.getKey())) {
                leaveDuration = 8.0;
            } else if (btj.equals(CheckBoxEnum.CHECKED.getKey())) {
                leaveDuration = 4.0;
            } else {
                leaveDuration = Double.parseDouble(Util.null2String(detailData.get("qjsc")));
            }
            log.info("leaveDuration : [{}]", leaveDuration);

            double firstItemEditedDetailSc = editedLeaveInfo.get(empId + "_" + firstItemId + "_" + ksrq) == null ? 0 : Double.parseDouble(editedLeaveInfo.get(empId + "_" + firstItemId + "_" + ksrq)); // 被优先的假期项目在本次开始日期已编辑的时长
            // True when the form already has a priority-item row for this person on this date.
            boolean firstItemEditedDetail = editedLeaveInfo.get(empId + "_" + firstItemId + "_" + ksrq) != null;

            double checkItemEditedDetailSc = editedLeaveInfo.get(empId + "_" + checkItemId + "_" + ksrq) == null ? 0 : Double.parseDouble(editedLeaveInfo.get(empId + "_" + checkItemId + "_" + ksrq)); // 本次计算的假期项目在本次开始日期已编辑的时长
            // The date also counts as already edited for the requested item when the priority
            // item's existing hours there cover the whole new duration.
            boolean checkItemEditedDetail = editedLeaveInfo.get(empId + "_" + checkItemId + "_" + ksrq) != null || (firstItemEditedDetail && firstItemEditedDetailSc - leaveDuration >= 0);

            // 本次请假时长减去已经编辑了本次的开始日期的时长
            leaveDuration = Utils.subtract(leaveDuration, firstItemEditedDetailSc);
            // E.g. 8 new hours minus 3 existing priority hours minus 0 existing requested-item
            // hours leaves 5 to match.
            leaveDuration = Utils.subtract(leaveDuration, checkItemEditedDetailSc);

            // Rows fully covered by existing rows are left out of the result.
            if (leaveDuration <= 0) continue;

            // An unchecked priority item takes the whole remaining duration with no balance record
            // and no jqye.
            if (firstItemNonCheck && !firstItemEditedDetail) {
                // 如果被优先的假期项目无需校验额度，且没有编辑本次开始日期的请假详情，那么本次的全部时长都算被优先的假期项目的时长
                detailData.put("qjlx", firstItemId);
                detailData.put("qjlxName", firstItemName);
                detailData.put("qjsc", String.valueOf(leaveDuration));
                result.add(detailData);
            } else if (firstItemId == null && checkItemNonCheck && !checkItemEditedDetail) {
                detailData.put("qjlx", checkItemId);
                detailData.put("qjlxName", checkItemName);
                detailData.put("qjsc", String.valueOf(leaveDuration));
                result.add(detailData);
            } else {
                leaveDurationMap.put("leaveDuration", leaveDuration); // 除去已编辑的时长后的本次请假时长
                // Priority balances are tried only if some were collected, the priority item has
                // not already run short, and no existing priority row sits on this date.
                if (canUseFirstJqyeInfo != null && canUseFirstJqyeInfo.size() > 0 && firstItemHaveDuration && !firstItemEditedDetail) {
                    // On a full match the called method has already added detailData to result.
                    dealLeaveDetailWithJqyeInfo(detailData, canUseFirstJqyeInfo, editedUseJqed, leaveDurationMap, ksrq, firstItemId, firstItemName, result);

                    // 本次时长已全部由被优先的假期项目匹配
                    if (leaveDurationMap.get("leaveDuration") == 0) {
                        // When several records were drawn, qjsc is set to the row's whole
                        // duration; e.g. 3 + 5 hours from two records gives 8.
                        if (Util.null2String(detailData.get("jqye")).contains(",")) {
                            detailData.put("qjsc", String.valueOf(leaveDuration));
                        }
                        // Fully covered by the priority item, so the requested item is not touched
                        // for this row.
                        continue;
                    } else {
                        // 被优先的假期项目余额不足，剩余时长由本假期计算
                        firstItemHaveDuration = false;
                        if (Util.null2String(detailData.get("jqye")).contains(",")) {
                            // With several records drawn, qjsc becomes the hours the priority item
                            // actually covered; e.g. a 5-hour row with 2 left over gives 3.
                            detailData.put("qjsc", String.valueOf(leaveDuration - leaveDurationMap.get("leaveDuration")));
                        }
                    }
                }
                // When the priority pass assigned part of the row, a copy with those values goes
                // into result and the fields are cleared so the same map can carry the rest; e.g.
                // an 8-hour day splits into a 3-hour priority row and a 5-hour requested-item row
                // with the same ksrq.
                if (!"".equals(Util.null2String(detailData.get("qjlx")))) {
                    result.add(new HashMap<>(detailData));
                    detailData.remove("qjlx");
                    detailData.remove("qjlxName");
                    detailData.remove("qjsc");
                    detailData.remove("jqye");
                }

                // An unchecked requested item takes whatever remains, with no balance record.
                if (checkItemNonCheck && !checkItemEditedDetail) {
                    // 本假期项目无需校验额度，剩余时长全部计入本假期项目
                    detailData.put("qjlx", checkItemId);
                    detailData.put("qjlxName", checkItemName);
                    // 本假期项目时长为本次请假时长，被优先的假期项目已经被使用的假期时长需要被排除
                    detailData.put("qjsc", String.valueOf(leaveDurationMap.get("leaveDuration")));
                    // Lowers the whole-request total so later minimum-use checks see only what is
                    // still unmatched.
                    leaveDurationMap.put("totalLeaveDuration", Utils.subtract(leaveDurationMap.get("totalLeaveDuration"), leaveDurationMap.get("leaveDuration")));
                    result.add(detailData);
                } else {
                    // 处理本假期项目
                    boolean checkItemDealSign = true; // 本假期项目是否计算成功
                    // 本假期项目在该日期没有已编辑的明细时，按假期余额匹配
                    if (!checkItemEditedDetail) {
                        // Returns false when no record is valid on ksrq or the minimum-use check
                        // fails.
                        checkItemDealSign = dealLeaveDetailWithJqyeInfo(detailData, canUseCheckJqyeInfo, editedUseJqed, leaveDurationMap, ksrq, checkItemId, checkItemName, result);
                    }
                    // Hours left over fail this person, but the loop goes on so messages for other
                    // dates are collected too; the message says whether an existing row, no usable
                    // record, or too little balance was the cause.
                    if (leaveDurationMap.get("leaveDuration") > 0) {
                        String message = empName;
                        if (checkItemEditedDetail) {
                            message += "_" + ksrq + "已存在一笔该请假类型的请假明细！";
                        } else if (!checkItemDealSign) {
                            message += "_" + ksrq + "不存在可使用的假期余额，请检查假期余额使用次数和最小使用时长设置！";
                        } else {
                            message += "_" + ksrq + "假期余额不足！";
                        }
                        errorMessage.add(message);
                        matchResultSign = false;
                    }
                }
            }
        }
        // All or nothing per person: any failure returns an empty list even though matched rows
        // and balance changes were built.
        return matchResultSign ? result : new ArrayList<>();
    }

    /**
     * @param detailData         单条请假详情数据
     * @param canUseJqyeInfo     可用的假期余额方案信息
     * @param editedUseJqed      已编辑的请假详情中已使用的假期余额方案时长
     * @param leaveDurationMap   本次请假假期总时长及本条明细待匹配时长
     * @param ksrq               本条请假详情的开始时间
     * @param itemId             假期id
     * @param itemName           假期名称
     * @param result             已经计算列表
     * @return boolean           匹配成功与否
     */
    private boolean dealLeaveDetailWithJqyeInfo(Map<String, String> detailData, List<Map<String, Object>> canUseJqyeInfo, Map<String, Double> editedUseJqed, Map<String, Double> leaveDurationMap, String ksrq, String itemId, String itemName, List<Map<String, String>> result) {
        // Reads the carrier set by matchHolidayBalance; both values are in hours.
        double totalLeaveDuration = leaveDurationMap.get("totalLeaveDuration");
        double leaveDuration = leaveDurationMap.get("leaveDuration");
        // 根据本条明细的开始时间过滤满足条件的时间余额
        List<Map<String, Object>> holidayBalancefilterList = new ArrayList<>();
        // Keeps records whose yqsxrq is on or after ksrq, in the order collectUsableHolidayBalance
        // gave, so the earliest-expiring records are drawn first.
        for (Map<String, Object> map : canUseJqyeInfo) {
            if (DateUtil.getTime(map.get("yqsxrq").toString()).compareTo(DateUtil.getTime(ksrq)) >= 0) {
                holidayBalancefilterList.add(map);
            }
        }
        // No record is valid on this date; the caller reports that no usable balance exists.
        if (holidayBalancefilterList.size() == 0) {
            return false;
        }
        // Takes eddw from the first record; collectUsableHolidayBalance writes the same item-wide
        // eddw into every record of one list.
        String eddw = Util.null2String(holidayBalancefilterList.get(0).get("eddw"));
        // E.g. a day-unit record with wxsc 1.5 gives 12 hours.
        int multipleNum = eddw.equals(AccountingUnitEnum.DAY.getKey()) ? 8 : 1; // 假期额度单位为按天的时候，每天的可用时长为8小时，考虑换算单位为小时的假期
        for (Map<String, Object> holidayBalance : holidayBalancefilterList) {
            // 该余额方案已被编辑的明细使用过，或本假期项目已匹配过时，不再校验最小使用时长；否则本次请假总时长需达到最小使用时长
            boolean minLeaveDurationSign = (editedUseJqed.get(holidayBalance.get("id").toString()) != null || result.stream().anyMatch(map -> itemId.equals(map.get("qjlx"))));
            if (!minLeaveDurationSign) {
                String minLeaveDuration = Util.null2String(holidayBalance.get("minLeaveDuration"));
                // minLeaveDuration is stored in quota units and multiplied back to hours; e.g. a
                // 1-day minimum needs a total of 8 hours, so a 6-hour request returns false
                // without updating leaveDurationMap.
                minLeaveDurationSign = ("".equals(minLeaveDuration) || totalLeaveDuration >= (Double.parseDouble(minLeaveDuration) * multipleNum));
            }
            if (!minLeaveDurationSign) {
                return false;
            }
            // A blank wxsc counts as no hours left.
            double wxsc = "".equals(Util.null2String(holidayBalance.get("wxsc"))) ? 0.0 : Double.parseDouble(holidayBalance.get("wxsc").toString());
            wxsc = multipleNum * wxsc;

            // Records with nothing left are skipped, and once leaveDuration reaches 0 the
            // remaining records are left untouched.
            if (leaveDuration > 0 && wxsc > 0) {
                detailData.put("qjlx", itemId);
                detailData.put("qjlxName", itemName);
                String jqyeId = Util.null2String(detailData.get("jqye"));
                String matchedQjsc = Util.null2String(detailData.get("qjsc"));
                // The row needs more than this record holds, so the record is emptied; e.g. 10
                // hours needed from an 8-hour record gives qjsc 8, jqye "id_8.0" and 2 hours
                // carried to the next record.
                if (leaveDuration > wxsc) {
                    detailData.put("qjsc", String.valueOf(wxsc));
                    leaveDuration = Utils.subtract(leaveDuration, wxsc);
                    totalLeaveDuration = Utils.subtract(totalLeaveDuration, wxsc);
                    if ("".equals(jqyeId)) {
                        detailData.put("jqye", holidayBalance.get("id").toString() + "_" + wxsc);
                    } else {
                        detailData.put("jqye", jqyeId + "," + holidayBalance.get("id").toString() + "_" + wxsc);
                        // When an earlier record already supplied hours, qjsc becomes the running
                        // sum of both draws.
                        detailData.put("qjsc", String.valueOf(Utils.add(wxsc, Double.parseDouble(matchedQjsc))));
                    }
                    wxsc = 0.0;
                } else {
                    // The record covers what is left; e.g. 2 hours from a day-unit record holding
                    // 12 hours leaves 10 hours.
                    detailData.put("qjsc", String.valueOf(leaveDuration));
                    wxsc = Utils.subtract(wxsc, leaveDuration);
                    // Converts the remainder back to the record's unit; in the example 10 hours
                    // becomes 1.25 days.
                    wxsc = Utils.divide(wxsc, multipleNum);
                    totalLeaveDuration = Utils.subtract(totalLeaveDuration, leaveDuration);
                    if ("".equals(jqyeId)) {
                        detailData.put("jqye", holidayBalance.get("id").toString() + "_" + leaveDuration);
                    } else {
                        detailData.put("jqye", jqyeId + "," + holidayBalance.get("id").toString() + "_" + leaveDuration);
                        detailData.put("qjsc", String.valueOf(Utils.add(leaveDuration, Double.parseDouble(matchedQjsc))));
                    }
                    leaveDuration = 0.0;
                    // Only a full match adds the row to result; a partial draw leaves it to the
                    // caller.
                    result.add(detailData);
                }
                // Writing back into the record map lets later rows of the same person see the
                // reduced wxsc, since the same list is passed for every row.
                holidayBalance.put("wxsc", wxsc);
            }
        }
        // Writes the unmatched hours back for the caller, which checks leaveDuration to see
        // whether the row was fully covered.
        leaveDurationMap.put("totalLeaveDuration", totalLeaveDuration);
        leaveDurationMap.put("leaveDuration", leaveDuration);
        // True even when hours remain; only no valid record or a failed minimum check returns
        // false.
        return true;
    }

    /**
     * Returns the item's balance records for this person in effect on startDate that are not used
     * up, under the use-count limit and meeting the minimum; each record gets wxsc,
     * minLeaveDuration and eddw rewritten in quota units.
     */
    private List<Map<String, Object>> collectUsableHolidayBalance(List<String> unableUseJqyeIdList, Map<String, Double> editedUseJqed, Map<String, Object> holidayItem, String startDate, String leaveEmpId) {
        String itemId = Util.null2String(holidayItem.get("id"));
        // Ordered by yqsxrq, then creation date and time, so the earliest-expiring record comes
        // first.
        String sql = "select id,jqid,sxrq,ktsc,yxsc,wxsc,yqsxrq,ztsc from uf_jcl_kq_jqye where ygid=? and jqid=? and sxrq<=? and yqsxrq>=? order by yqsxrq, modedatacreatedate, modedatacreatetime";
        List<Map<String, Object>> holidayBalanceList = DbTools.getSqlToList(sql, leaveEmpId, itemId, startDate, startDate);
        // reduce keeps the last element, the record with the latest yqsxrq (latest created on
        // ties), or null when there are none.
        Map<String, Object> maxYqsxrqMap = holidayBalanceList.stream().reduce((m1, m2) -> m2).orElse(null);

        // The quota settings row whose jb is this item's id.
        String jqedSql = "select eddw, dczskxsc, edbxdcxw from uf_jcl_kq_jqed where jb = ?";
        Map<String, Object> jqedInfo = DbTools.getSqlToMap(jqedSql, itemId);
        String eddw = Util.null2String(jqedInfo.get("eddw")); // 额度单位
        int multiple = 1;
        // Day-unit quotas are converted at 8 hours per day; any other unit is taken as hours.
        if (eddw.equals(AccountingUnitEnum.DAY.getKey())) multiple = 8;
        String minDuration = Util.null2String(jqedInfo.get("dczskxsc")); // 最短使用时长
        Double minLeaveDuration = null;
        // A minimum applies only when both eddw and dczskxsc are set; e.g. 0.5 in day units gives
        // 4 hours.
        if (!"".equals(eddw) && !"".equals(minDuration)) {
            minLeaveDuration = Double.parseDouble(minDuration) * multiple;
        }

        // 检查单个假期使用次数限制
        String allowLeaveNumStr = Util.null2String(jqedInfo.get("edbxdcxw"));
        // The use-count limit is applied only when edbxdcxw is set and there are records to
        // filter.
        if (!"".equals(allowLeaveNumStr) && holidayBalanceList.size() > 0) {
            // Earlier leave records of this item and person with cxqj 0 at both levels and jlzt 0
            // or 1, paired with the jqye of their linked rows.
            sql = "select a.id,dt2.jqye from uf_jcl_kq_qjjl a left join uf_jcl_kq_qjjl_dt1 dt1 on dt1.mainid = a.id left join uf_jcl_kq_qjjl_dt2 dt2 on dt2.glmxid = dt1.glmxid where a.jqlx = ? and qjry = ? and a.cxqj = 0 and dt1.cxqj = 0 and a.jlzt in (0, 1) and dt1.glmxid is not null";
            List<Map<String, Object>> leaveList = DbTools.getSqlToList(sql, itemId, leaveEmpId);
            Map<String, Integer> jqyeUseNumInfo = new HashMap<>();

            List<String> leaveUseList = new ArrayList<>();
            for (Map<String, Object> leaveItem : leaveList) {
                String jqyeId = Util.null2String(leaveItem.get("jqye"));
                if (!"".equals(jqyeId)) {
                    // Each pair of leave record id and jqye counts once, so record 5 using jqye 9
                    // on three rows adds 1 to jqye 9.
                    String leaveInfo = leaveItem.get("id").toString() + "_" + jqyeId;
                    // Records the first pair on its own; the next branch handles the rest.
                    if (leaveUseList.size() == 0) {
                        leaveUseList.add(leaveInfo);
                        jqyeUseNumInfo.put(jqyeId, 1);
                    } else if (!leaveUseList.contains(leaveInfo)) {
                        leaveUseList.add(leaveInfo);
                        Integer useNum = jqyeUseNumInfo.get(jqyeId);
                        jqyeUseNumInfo.put(jqyeId, useNum == null ? 1 : ++useNum);
                    }
                }
            }
            // Keeps records used fewer times than the limit; e.g. a limit of 2 drops a record
            // already used twice.
            holidayBalanceList = holidayBalanceList.stream().filter(f -> {
                int beforeUseNum = jqyeUseNumInfo.get(f.get("id").toString()) == null ? 0 : jqyeUseNumInfo.get(f.get("id").toString());
                return Integer.parseInt(allowLeaveNumStr) > beforeUseNum;
            }).collect(Collectors.toList());
        }
        // A yxyz of "1" allows drawing ahead; zdyzsl is the extra amount in quota units.
        String allowAdvance = Util.null2String(holidayItem.get("yxyz"));
        String advanceSc = Util.null2String(holidayItem.get("zdyzsl"));

        //初步过滤掉不满足条件的假期余额数据
        List<Map<String, Object>> canUseHolidayBalanceList = new ArrayList<>();
        for (Map<String, Object> holidayBalance : holidayBalanceList) {
            String jqyeId = Util.null2String(holidayBalance.get("id"));
            // Records that existing rows fully drew on are dropped.
            if (!unableUseJqyeIdList.contains(jqyeId)) {
                // wxsc is worked in hours from here, e.g. 1.5 days becomes 12.
                double wxsc = Utils.convertDouble(holidayBalance.get("wxsc")) * multiple;
                // The advance is added only to the latest-expiring record.
                if ("1".equals(allowAdvance) && maxYqsxrqMap != null && Util.null2String(maxYqsxrqMap.get("id")).equals(jqyeId)) {
                    // 允许预支时，最后一个余额方案加上可预支的时长
                    wxsc += (Utils.convertDouble(advanceSc) * multiple);
                }
                // Subtracts the hours existing rows already drew from this record.
                double editedUseSc = Utils.convertDouble(editedUseJqed.get(jqyeId));
                double realWxsc = wxsc - editedUseSc;

                // The minimum is checked against wxsc before existing usage is taken off; e.g. a
                // 4-hour minimum, a 5-hour record and 2 edited hours pass with 3 hours real.
                if (minLeaveDuration != null && !(wxsc >= minLeaveDuration)) continue;
                // Records with nothing real left are dropped.
                if (!(realWxsc > 0)) continue;
                // Stored back in quota units; e.g. 12 real hours on a day-unit quota gives 1.5.
                holidayBalance.put("wxsc", Utils.divide(realWxsc, multiple));
                // Also stored in quota units; dealLeaveDetailWithJqyeInfo multiplies it back to
                // hours.
                holidayBalance.put("minLeaveDuration", minLeaveDuration == null ? null : Utils.divide(minLeaveDuration, multiple));
                holidayBalance.put("eddw", eddw);
                canUseHolidayBalanceList.add(holidayBalance);
            }
        }
        return canUseHolidayBalanceList;
    }

    /**
     * @param leaveEmpIdList 请假人ID列表
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @return 返回信息
     */
    private Map<String, List<Map<String, Object>>> getScheduleInfoWithEmpId(List<String> leaveEmpIdList, String startDate, String endDate) {
        // Runs one schedule query per person and keys each person's "data" list by id; callers
        // read bcrq, bcxx and sfxx from those rows.
        Map<String, List<Map<String, Object>>> scheduleInfo = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        // Fixed query settings: table uf_pbjg, pblx "0", first page of 999 rows and recurrence
        // "1"; a person with more rows than that only gets the first page.
        params.put("tableName", "uf_pbjg");
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("pblx", "0");
        params.put("current", "1");
        params.put("pageSize", "999");
        params.put("recurrence", "1");

        for (String empId : leaveEmpIdList) {
            // The same params map is reused, with pbdx replaced for each person.
            params.put("pbdx", empId);
            Map<String, Object> schedulingResultsMap = schedulingResultsService.queryDataTableActualUse(params);
            scheduleInfo.put(empId, (List<Map<String, Object>>) schedulingResultsMap.get("data"));
        }
        return scheduleInfo;
    }

    /**
     * @param leaveEmpIdList 请假人ID
     * @param leaveType      请假类型
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @return 返回按照请假人id区分的休息日信息
     */
    private Map<String, List<String>> getRestDayWithEmpId(List<String> leaveEmpIdList, String leaveType, String startDate, String endDate) {
        // Maps each person to the rest dates that getRestDayInterval returns for the leave item
        // and range.
        Map<String, List<String>> restDayInfoWithEmpId = new HashMap<>();
        // 获取休息日信息
        Map<String, Object> restDayParam = new HashMap<>();
        // Goes through this class's getRestDayInterval, which returns an empty map when the item's
        // zdycrqqjndxxb is unchecked, so every person then gets an empty list.
        restDayParam.put("itemId", leaveType);
        restDayParam.put("startDate", startDate);
        restDayParam.put("endDate", endDate);

        // Only these three date types count as rest days; other rqlx values are left out.
        List<String> dateTypeList = new ArrayList<>();
        dateTypeList.add(DateTypeEnum.HOLIDAY.getKey());
        dateTypeList.add(DateTypeEnum.PUBLIC_RESTDAY.getKey());
        dateTypeList.add(DateTypeEnum.EXCHANGE_LEAVEDAY.getKey());

        for (String empId : leaveEmpIdList) {
            List<String> restDateList = new ArrayList<>();
            // The same param map is reused, with userId replaced for each person.
            restDayParam.put("userId", empId);
            Map<String, Object> restDayInfo = getRestDayInterval(restDayParam);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) restDayInfo.get("data");
            if (dataList != null && dataList.size() > 0) {
                // Keeps the rq of each row whose rqlx is one of the rest types.
                restDateList = dataList.stream().filter(f -> dateTypeList.contains(Util.null2String(f.get("rqlx")))).map(e -> Util.null2String(e.get("rq"))).collect(Collectors.toList());
            }
            // Every person gets an entry, empty when there is no data, so callers looking up a
            // requested person always find a list.
            restDayInfoWithEmpId.put(empId, restDateList);
        }
        return restDayInfoWithEmpId;
    }
}
