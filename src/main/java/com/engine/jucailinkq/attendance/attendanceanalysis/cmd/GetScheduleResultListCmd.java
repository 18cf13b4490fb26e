/*
 * Builds the list of shift segments that attendance is checked against for each day of one
 * employee's date range. Schedule rows that name a shift are expanded into that shift's segments,
 * loaded from the shift tables. Rows with no shift but a marker are matched to a shift from punch
 * data through ShiftService. Approved overtime plans are then slotted into each day's list by
 * start time. Shift segments pass through adjustWorkOverTimeClass, which may turn rest-day work
 * into overtime and widen punch windows; the returned map holds the per-date segment lists, the
 * schedule rows grouped by date and the punch-time data from matching.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.ServiceUtil;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.WorkOvertimeItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ShiftService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.ShiftServiceImpl;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassBelongToEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * A command run through the engine's command framework; all of its input comes from the params map
 * given to the constructor.
 */
public class GetScheduleResultListCmd extends AbstractCommonCommand<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(GetScheduleResultListCmd.class);

    /**
     * Supplies punchMatchShift, which is used only for schedule rows that carry no shift.
     */
    private ShiftService shiftService = ServiceUtil.getService(ShiftServiceImpl.class);

    /**
     * Keys read include attendanceItems, schedulingResultsMap (with a data list), pbdx,
     * clockInData, clockInTimeMap, startDate and endDate.
     */
    public GetScheduleResultListCmd(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Returning null means this command records no business log context.
     */
    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {

        // Overtime attendance items, passed on to WorkOvertimeItemCmd when segments are adjusted.
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");

        Map<String,Object> schedulingResultsMap = (Map<String, Object>) params.get("schedulingResultsMap");

        // Each row is one scheduled day keyed by bcrq. The dateMap built next uses
        // Collectors.toMap, so two rows with the same bcrq throw IllegalStateException. Rows with
        // an empty bcxx but a non-empty hxbz become candidates for punch matching, and every other
        // row without bcxx is left out of the list kept afterwards.
        List<Map<String,Object>> schedulingResultsList = (List<Map<String, Object>>) schedulingResultsMap.get("data");



        //日期类型
        Map<String,String> dateMap = schedulingResultsList.stream().collect(Collectors.toMap(row -> Util.null2String(row.get("bcrq")), row -> Util.null2String(row.get("rqlx"))));

        //筛选出需要根据上下班打卡进行匹配班次的数据
        List<Map<String,Object>> candidateSchedulingResultsList = schedulingResultsList.stream().filter(row -> !"".equals(Util.null2String(row.get("hxbz"))) && "".equals(Util.null2String(row.get("bcxx")))).collect(Collectors.toList());

        //筛选出 有班次信息的班次
        schedulingResultsList = schedulingResultsList.stream().filter(row -> !"".equals(Util.null2String(row.get("bcxx")))).collect(Collectors.toList());

        // The map returned to the caller.
        Map<String,Object> schedulMap = Maps.newHashMap();

        String glpb = "";

        for(Map<String,Object> schedulingResult : schedulingResultsList){
            glpb = Util.null2String(schedulingResult.get("pbgl"));
        }

        // Groups rows by shift id, the part of bcxx before the first hyphen, so "12-Name" and "12"
        // both fall under "12".
        Map<String, List<Map<String, Object>>> schedulingMap = schedulingResultsList.stream().collect(Collectors.groupingBy(row -> Util.null2String(row.get("bcxx")).split("-")[0]));

        //按日期分组排班结果
        Map<String, List<Map<String, Object>>> schedulingMapBydate = schedulingResultsList.stream().collect(Collectors.groupingBy(row -> Util.null2String(row.get("bcrq"))));

        schedulMap.put("schedulingMapBydate",schedulingMapBydate);

        // Maps each date to its ordered segment list; these lists are later changed in place when
        // overtime plans are inserted.
        Map<String, List<Map<String, Object>>> resultMap = Maps.newHashMap();

        // The left join keeps a shift even when it has no detail rows, giving one row with empty
        // segment columns. The ordering by gsrq and then kssj is what the plan insertion below
        // relies on.
        String sql="select a.xxbdkzdjb,a.sfxx,a.id bcxx,a.edsc,a.zgzsc,a.bcsdxx,a.sfdx,a.sfkt,b.bdlx,a.btgz,a.fgsjd,a.zddxfz,a.dxhs,b.kssj dtkssj,"+
                "b.jssj dtjssj,b.ksdk,b.jsdk,b.tqdkfzs,b.thdkfzs,b.edxss,b.edfzs,b.edts,b.sfdx dtsfdx,b.zddxfz dtzddxfz,b.dxhs dtdxhs,b.gsrq from uf_jcl_kq_bcxx a "+
                " left join uf_jcl_kq_bcxx_dt1 b on a.id=b.mainid where a.id in (";

        // Collects the non-empty shift ids as a comma-separated list; for example, ids 3 and 7
        // give "3,7," and the trailing comma is cut before the query.
        String bcxxIds = "";
        for (Map.Entry<String, List<Map<String, Object>>> entry : schedulingMap.entrySet()) {
            if(!entry.getKey().equals("")){
                bcxxIds = bcxxIds + entry.getKey() + ",";
            }
        }
        List<Map<String, Object>> dataList = Lists.newArrayList();
        // With no ids the query is skipped, and no shift-based segments are produced.
        if (!"".equals(bcxxIds)) {
            bcxxIds = bcxxIds.substring(0, bcxxIds.length() - 1);
            sql = sql + bcxxIds + ") order by b.gsrq,b.kssj";
            dataList = DbTools.getSqlToList(sql);

            // Keys are the shift ids as returned in the bcxx column; they have to equal the
            // prefixes used as keys of schedulingMap for the lookup below to find the schedule
            // rows.
            Map<String, List<Map<String, Object>>> dataMap = dataList.stream().collect(Collectors.groupingBy(row -> Util.null2String(row.get("bcxx"))));


            dataMap.entrySet().forEach(dataEntry -> {
                List<Map<String, Object>> schedulingList = schedulingMap.get(dataEntry.getKey());
                List<Map<String, Object>> bcxxs = dataEntry.getValue();
                // One shift may be scheduled on several days, so each day gets its own copies of
                // the segments.
                for (Map<String, Object> scheduling : schedulingList) {
                    String bcrq = Util.null2String(scheduling.get("bcrq"));
                    String rqlx = Util.null2String(scheduling.get("rqlx"));
                    String sfxx = Util.null2String(scheduling.get("sfxx"));
                    // Copies are needed because the same segment rows are shared across days and
                    // adjustWorkOverTimeClass writes into the map.
                    List<Map<String, Object>> classs = Lists.newArrayList();
                    for (Map<String, Object> classSegment : bcxxs) {
                        Map<String, Object> newMap = Maps.newHashMap();
                        newMap.putAll(classSegment);
                        // The day type and rest flag come from the schedule row, not the shift,
                        // and they decide rest-day conversion in adjustWorkOverTimeClass.
                        newMap.put("rqlx", rqlx);
                        newMap.put("sfxx", sfxx);
                        //处理加班班段
                        adjustWorkOverTimeClass(newMap, attendanceItems, commandContext);
                        classs.add(newMap);
                    }
                    resultMap.put(bcrq,classs);
                }
            });


        }

        // Punch-time data from shift matching, keyed by the matched date.
        Map<String, Object> clockInTimeDataMap = Maps.newHashMap();


        //对没有班次名称的信息调用打卡匹配班次功能
        for(Map<String, Object> candidateSchedulingResult : candidateSchedulingResultsList){

            // punchMatchShift returns the matched day in bcrq, its segments in bcData and the
            // punch data it used in clockInTimeData; pbdx must be present, or toString throws.
            Map<String, Object> shiftResult = shiftService.punchMatchShift(params.get("pbdx").toString(),candidateSchedulingResult, (List<Map<String, Object>>) params.get("clockInData"), (Map<String, List<Map<String, Object>>>) params.get("clockInTimeMap"));

            List<Map<String, Object>> bcData = (List<Map<String, Object>>)shiftResult.get("bcData");

            for(Map<String,Object> data : bcData){
                adjustWorkOverTimeClass(data, attendanceItems, commandContext);
            }

            // Replaces any list already stored for that date.
            resultMap.put(shiftResult.get("bcrq").toString(),bcData);

            clockInTimeDataMap.put(shiftResult.get("bcrq").toString(),shiftResult.get("clockInTimeData"));


        }

        // Loads the employee's active overtime plans (jbry equal to pbdx) whose belonging date
        // gsrq lies in the inclusive range startDate to endDate, skipping rows whose jbcx is set
        // to anything but 0 or null.
        sql = "select b.jbry,b.ksrq,b.kssj,b.jblx,b.jsrq,b.jssj,b.jbsc,b.gsrq from uf_jcl_kq_jbjh a left join uf_jcl_kq_jbjh_dt1 b on a.id=b.mainid where b.jbry =? and b.gsrq>=? and b.gsrq<=? and (b.jbcx=0 or b.jbcx is null) and a.jlzt=1";

        // Groups plans by belonging date so that each day's plans are merged with that day's
        // segments.
        Map<String, List<Map<String, Object>>> overtimePlanMap = DbTools.getSqlToList( sql, params.get("pbdx"), params.get("startDate"), params.get("endDate")).stream().collect(Collectors.groupingBy(row -> Util.null2String(row.get("gsrq"))));


        for (Map.Entry<String, List<Map<String, Object>>> e : overtimePlanMap.entrySet()) {
            // A date with plans but no shift still gets a list, so its plans stand alone on it.
            if (resultMap.get(e.getKey()) == null) {
                resultMap.put(e.getKey(), Lists.newArrayList());
            }
            // This is the same list object held in resultMap, so the inserts below update the
            // result directly and later plans of the day see the earlier ones.
            List<Map<String, Object>> resultList = resultMap.get(e.getKey());
            List<Map<String, Object>> schedulingDateList = schedulingMapBydate.get(e.getKey());

            // Every plan row of the belonging day is merged.
            for (Map<String, Object> overtimePlan : e.getValue()) {
            // Each plan becomes a pseudo segment shaped like a shift detail row.
            Map<String, Object> map = Maps.newHashMap();
            // A plan whose start and end dates differ is marked as crossing the day.
            if (!overtimePlan.get("ksrq").equals(overtimePlan.get("jsrq"))) {
                map.put("sfkt", "1");
            } else {
                map.put("sfkt", "0");
            }
            String querySql = "select a.id keyid,a.* from uf_jcl_kq_kqxm a where id=?";

            List<Map<String, Object>> overPlanattendanceItems = DbTools.getSqlToList(querySql, overtimePlan.get("jblx"));

            map.put("bcxx", resultList != null && resultList.size() != 0 && resultList.get(0) != null ? resultList.get(0).get("bcxx") : "");
            map.put("bcsdxx", resultList != null && resultList.size() != 0 && resultList.get(0) != null ? resultList.get(0).get("bcsdxx") : "");
            // Copying the first segment carries its shift fields onto the plan, and any key set
            // above that also exists there takes the segment's value. The keys written after this
            // line override the copy. With no segments, the rated duration is set to 0.
            if (resultList.size() > 0) {
                map.putAll(resultList.get(0));
            } else {
                map.put("edsc", "0");
            }
            // Plans carry no rated days, and punching at start and end is off unless the
            // attendance item below says otherwise.
            map.put("edts", "0");
            map.put("bdlx", ClassSegmentTypeEnum.OVERTIME_PLAN.getKey());
            map.put("dtkssj", overtimePlan.get("kssj"));
            map.put("dtjssj", overtimePlan.get("jssj"));
            map.put("ksdk", "0");
            map.put("jsdk", "0");
            if(schedulingDateList != null && schedulingDateList.size() > 0){
                map.put("sfxx", Util.null2String(schedulingDateList.get(0).get("sfxx")));
            }

            // Default tolerance of 60 minutes before the start and after the end, replaced by the
            // item's values when one is found.
            map.put("tqdkfzs", "60");
            map.put("thdkfzs", "60");
            map.put("rqlx", dateMap.get(e.getKey()));
            map.put("edxss", overtimePlan.get("jbsc"));
            // jbsc is in hours, so 1.5 gives an edfzs of 90.0; a null jbsc throws on toString.
            map.put("edfzs", Double.valueOf(overtimePlan.get("jbsc").toString()) * 60);
            map.put("jblx", overPlanattendanceItems);

            //计划到归属日类型
            if (DateUtil.getTime(overtimePlan.get("ksrq").toString()).compareTo(DateUtil.getTime(e.getKey())) < 0) {
                // Relates the plan's start date to its belonging date: a plan starting the day
                // before is YESTERDAY, one starting on it is NOWDAY, and one starting after it is
                // NEXTDAY.
                map.put("gsrq", ClassBelongToEnum.YESTERDAY.getKey());
            } else if (DateUtil.getTime(overtimePlan.get("ksrq").toString()).compareTo(DateUtil.getTime(e.getKey())) == 0) {
                map.put("gsrq", ClassBelongToEnum.NOWDAY.getKey());
            } else if (DateUtil.getTime(overtimePlan.get("ksrq").toString()).compareTo(DateUtil.getTime(e.getKey())) > 0) {
                map.put("gsrq", ClassBelongToEnum.NEXTDAY.getKey());
            }
            // When the plan's attendance item is found, its punch requirements and tolerance
            // minutes replace the defaults; jbwdhlfzs and jbzzhlfzs are set only in this case.
            if (overPlanattendanceItems.size() > 0) {
                map.put("ksdk", overPlanattendanceItems.get(0).get("ksjbbxydk"));
                map.put("jsdk", overPlanattendanceItems.get(0).get("jsjbbxydk"));
                map.put("tqdkfzs", overPlanattendanceItems.get(0).get("tqdkyxfzs"));
                map.put("thdkfzs", overPlanattendanceItems.get(0).get("thdkyxfzs"));
                map.put("jbwdhlfzs", overPlanattendanceItems.get(0).get("jbwdhlfzs"));
                map.put("jbzzhlfzs", overPlanattendanceItems.get(0).get("jbzzhlfzs"));
            }
            // Insertion assumes resultList is ordered by start time, which the order by
            // b.gsrq,b.kssj on the shift query gives. A plan starting before the first segment
            // goes to the front, one at or after the last's start goes to the end, and otherwise
            // it goes between segments j-1 and j.
            if(resultList.size()>0){
                // getkssjTime turns a segment's start into a full date-time relative to the
                // belonging date, so segments of the previous or next day compare correctly.
                String kssjbegin = Utils.getkssjTime(resultList.get(0), e.getKey());
                String kssjend = Utils.getkssjTime(resultList.get(resultList.size() - 1), e.getKey());

                // The plan start as a date and time, comparable to the segment start strings.
                String kssj = overtimePlan.get("ksrq") + " " + overtimePlan.get("kssj");

                if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(kssjbegin)) < 0) {
                    resultList.add(0, map);
                    continue;
                }else if(DateUtil.getTime(kssj).compareTo(DateUtil.getTime(kssjend)) >= 0){
                    resultList.add(map);
                    continue;
                }

                // With one segment, begin equals end, so one of the two branches above always
                // applies and this loop only runs for two or more segments.
                if (resultList.size() > 1) {
                    for (int j = 1; j < resultList.size(); j++) {
                        String segmentKssj = Utils.getkssjTime(resultList.get(j), e.getKey());
                        String previousSegmentKssj = Utils.getkssjTime(resultList.get(j - 1), e.getKey());

                        // Inserts before the first segment j whose start is at or after the plan
                        // start while segment j-1 starts at or before it. For example, with starts
                        // at 08:00, 13:00 and 18:00, a plan at 12:00 goes in at index 1.
                        if (DateUtil.getTime(segmentKssj).compareTo(DateUtil.getTime(kssj)) >= 0 && DateUtil.getTime(previousSegmentKssj).compareTo(DateUtil.getTime(kssj)) <= 0) {
                            resultList.add(j, map);
                            break;
                        }

                    }
                }
            }else{
                // A day with no segments simply gets the plan.
                resultList.add(map);
            }
            }


        }

        // resultMap now holds the shift segments, matched segments and plans for each date.
        schedulMap.put("schedulingResultsMap",resultMap);
        schedulMap.put("clockInTimeDataMap",clockInTimeDataMap);

        // Logs the full result at info level, including every segment map.
        log.info("SchedulingResults : [{}]",schedulMap);

        return schedulMap;
    }

    /**
     * Looks up calendar rows (year, date, lunar date, day type, weekday, calendar name) for year
     * nd. The employee id comes from the command's params, while nd and glpb come from the
     * argument.
     */
    public List<Map<String,Object>> getDate(Map<String,Object> param){

        String userId = params.get("pbdx").toString();

        String nd = Util.null2String(param.get("nd"));

        String glpb = Util.null2String(param.get("glpb"));

        // Used when glpb names a linked schedule: it returns the rows of the calendar that
        // schedule refers to.
        String sql = "select nd,rq,nlrq,rqlx,xq,rlmc from uf_jcl_kq_rlxx a left join uf_jcl_kq_glpb  b on a.rlmc=b.qyrl where b.id=? and a.nd=? ";

        List<Map<String,Object>> dataList = null;
        // Without glpb, the employee's subcompany is read from hrmresource and that subcompany's
        // default calendar list is used.
        if("".equals(glpb)){
            sql="select subcompanyid1 from hrmresource where id =?";
            Map<String,Object> departMentMap = DbTools.getSqlToMap(sql,userId);
            String subcompanyid1 = departMentMap.get("subcompanyid1").toString();


            dataList = Utils.getDefaultDateList(subcompanyid1,nd);

        }else{
            dataList = DbTools.getSqlToList(sql,glpb,nd);
        }

        return dataList;
    }

    /**
     * 调整班段信息
     * 休息日且勾选了对应控制项时，工作时段按加班计划处理；
     * 对加班类班段获取对应的加班考勤项目，并按项目放宽提前、延后打卡分钟数
     *
     * @param scheduleMap
     * @param attendanceItems
     * @param commandContext
     */
    public void adjustWorkOverTimeClass(Map<String, Object> scheduleMap, List<Map<String, Object>> attendanceItems, CommandContext commandContext) {

        // The overtime check below calls toString on bdlx directly, so scheduleMap needs a
        // non-null bdlx.
        String bdlx = Util.null2String(scheduleMap.get("bdlx")); // 获取班段类型

        String sfxx = Util.null2String(scheduleMap.get("sfxx")); // 是否休息

        String xxbdkzdjb = Util.null2String(scheduleMap.get("xxbdkzdjb")); // 休息日班段是否转为加班

        // A segment becomes an overtime plan only when it is a work-time segment on a rest day and
        // the shift's xxbdkzdjb checkbox is set. The original type is kept in beforeClassSegment
        // so that the branch below can tell it from a real plan.
        if (CheckBoxEnum.CHECKED.getKey().equals(sfxx) && CheckBoxEnum.CHECKED.getKey().equals(xxbdkzdjb) && bdlx.equals(ClassSegmentTypeEnum.WORK_TIME.getKey())) {
            scheduleMap.put("beforeClassSegment", bdlx);
            scheduleMap.put("bdlx", ClassSegmentTypeEnum.OVERTIME_PLAN.getKey());
            bdlx = ClassSegmentTypeEnum.OVERTIME_PLAN.getKey();
        }

        // Only segments that Utils classifies as overtime go further; plain work time without
        // conversion is left as it is.
        if (Utils.ifOverTimeClassSegment(scheduleMap.get("bdlx").toString())) {
            Map<String, Object> getWorkOverTimeParam = Maps.newHashMap();
            getWorkOverTimeParam.put("attendanceItems", attendanceItems);
            getWorkOverTimeParam.put("rqlx", scheduleMap.get("rqlx"));
            // workfor is derived from the local bdlx, which already holds the converted type.
            getWorkOverTimeParam.put("workfor", Utils.getWorkFor(bdlx)); // 根据班段类型获取加班类型
            List<Map<String, Object>> workTimeBeItems = Lists.newArrayList();

            // Four segment types fetch items the same way. A genuine overtime plan without
            // beforeClassSegment fetches none here, and only converted segments get jblx stored.
            if (ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)) {
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            } else if (ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)) {
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            } else if (ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx) && ClassSegmentTypeEnum.WORK_TIME.getKey().equals(scheduleMap.get("beforeClassSegment"))) {
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>) result.get("attendanceItems");

                scheduleMap.put("jblx", workTimeBeItems);
            } else if (ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx)) {
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            }
            // Punch windows can only widen: the larger of the segment's and the first item's
            // minutes wins. For example, a segment tqdkfzs of 30 with an item tqdkyxfzs of 45
            // gives 45, while an item value of 20 keeps 30. Empty values count as 0; any other
            // value must be a whole-number string for Integer.valueOf.
            if (workTimeBeItems.size() > 0) {
                int tqdkfzs = Integer.valueOf(Util.null2String(scheduleMap.get("tqdkfzs")).equals("") ? "0" : Util.null2String(scheduleMap.get("tqdkfzs")));
                int thdkfzs = Integer.valueOf(Util.null2String(scheduleMap.get("thdkfzs")).equals("") ? "0" : Util.null2String(scheduleMap.get("thdkfzs")));

                int tqdkyxfzs = Util.null2String(workTimeBeItems.get(0).get("tqdkyxfzs")).equals("") ? 0 : Integer.valueOf(Util.null2String(workTimeBeItems.get(0).get("tqdkyxfzs")));
                int thdkyxfzs = Util.null2String(workTimeBeItems.get(0).get("thdkyxfzs")).equals("") ? 0 : Integer.valueOf(Util.null2String(workTimeBeItems.get(0).get("thdkyxfzs")));

                if(tqdkyxfzs > tqdkfzs) {
                    scheduleMap.put("tqdkfzs",tqdkyxfzs);
                }
                if(thdkyxfzs > thdkfzs){
                    scheduleMap.put("thdkfzs",thdkyxfzs);
                }
            }

        }
    }

}
