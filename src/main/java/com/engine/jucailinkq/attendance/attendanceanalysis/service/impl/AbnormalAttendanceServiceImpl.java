/*
 * Works out at most one late-arrival or early-departure abnormality for a single clock point.
 * beLate and leaveEarly both call abnormal, and its flag decides whether the punch time ends or
 * starts the measured interval. abnormal measures the raw minutes, applies ignore minutes from
 * getIgnoreMinutes for leave or trip points, and removes rest time. It then asks BeLateItemCmd or
 * LeaveEarlyItemCmd for an item; outside overtime segments it falls back to AbsenteeismItemCmd and
 * then to the system missing-absenteeism item. The chosen item's deduction settings and rate turn
 * the minutes into the duration placed in the returned map.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.AbsenteeismItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.BeLateItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.LeaveEarlyItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.AbnormalAttendanceService;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.attendance.enums.SystemItemEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import weaver.general.Util;

/**
 * 异常服务层：迟到、早退
 * 迟到的异常区间为[上班时间, 打卡时间]，早退为[打卡时间, 下班时间]；
 * 项目依次取迟到(早退)项目、旷工项目、系统旷工项目（加班班段只取迟到、早退项目，其余由加班时长计算处理）
 */
@Slf4j
public class AbnormalAttendanceServiceImpl extends Service implements AbnormalAttendanceService {

    @Override
    public List<Map<String, Object>> beLate(Map<String, Object> params) {
        // The late interval runs from class time to punch time, so a punch after class time gives
        // positive minutes.
        return abnormal(params, true);
    }

    @Override
    public List<Map<String, Object>> leaveEarly(Map<String, Object> params) {
        // The early-leave interval runs from punch time to class time, so a punch before class
        // time gives positive minutes.
        return abnormal(params, false);
    }

    /**
     * Returns an empty list when the deviation is not positive, when ignore minutes cover it, or
     * when no item is found; otherwise it returns a list with one map. classInfo, clcokInTimeData,
     * point and a non-empty scheduleResult are read without null checks.
     */
    private List<Map<String, Object>> abnormal(Map<String, Object> params, boolean late) {
        Map<String, Object> classInfo = (Map<String, Object>) params.get("classInfo");
        Map<String, Object> clcokInTimeData = (Map<String, Object>) params.get("clcokInTimeData");
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        ClockPointDTO point = (ClockPointDTO) params.get("point");
        List<Map<String, Object>> resultList = Lists.newArrayList();

        // 打卡时间精确到分钟
        String signtime = Util.null2String(clcokInTimeData.get("signtime"));
        // Seconds are cut off, so a signtime of 08:07:45 counts as 08:07; a signtime of five
        // characters or fewer is used as it is.
        String punchTime = clcokInTimeData.get("signdate") + " " + (signtime.length() > 5 ? signtime.substring(0, 5) : signtime);
        String classTime = point.getClassTime();
        String classStartTime = late ? classTime : punchTime;
        String classEndTime = late ? punchTime : classTime;
        int deviation = DateUtil.getBetWeenMinutes(classStartTime, classEndTime);
        // Example: a class time of 08:00 and a punch at 08:07 give 7 for a late check; a punch at
        // 07:55 gives a non-positive value and no abnormality.
        if (deviation <= 0) {
            return resultList;
        }

        String bdlx = Util.null2String(classInfo.get("bdlx"));
        // For a leave or trip point, bdlx is replaced by the bdlx of the first segment that is
        // neither rest nor leave/trip and strictly contains the class time, or by the WORK_TIME
        // key if none does; this bdlx also sets workfor below.
        if (Utils.ifAskforOrEvctionClassSegment(Util.null2String(point.getClassSegmentType()))) {
            // 请假、出差的离岗/返岗点：按所在的工作班段判断作用时段，并先走忽略规则
            bdlx = scheduleResult.stream()
                    .filter(e -> !Utils.ifRestClassSegment(Util.null2String(e.get("bdlx"))) && !Utils.ifAskforOrEvctionClassSegment(Util.null2String(e.get("bdlx")))
                            && DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).compareTo(DateUtil.getTime(classTime)) < 0
                            && DateUtil.getTime(Utils.getjssjTime(e, analysisDate)).compareTo(DateUtil.getTime(classTime)) > 0)
                    .map(e -> Util.null2String(e.get("bdlx"))).findFirst().orElse(ClassSegmentTypeEnum.WORK_TIME.getKey());
            // The ignore check uses the raw deviation, before rest time is removed. For example,
            // 10 ignore minutes and a return 7 minutes late yield nothing.
            if (deviation <= getIgnoreMinutes(params, classInfo, point, bdlx, late)) {
                return resultList;
            }
        }
        // between counts minutes with scheduled rest time removed; between, not deviation, drives
        // item matching and the duration.
        int between = Utils.removeRestTime(classStartTime, classEndTime, scheduleResult, analysisDate);
        String rqlx = Util.null2String(classInfo.get("rqlx"));
        // A blank rqlx on classInfo falls back to the first schedule row.
        if ("".equals(rqlx)) {
            rqlx = Util.null2String(scheduleResult.get(0).get("rqlx"));
        }

        Map<String, Object> itemParams = Maps.newHashMap();
        itemParams.put("attendanceItems", attendanceItems);
        itemParams.put("time", between);
        itemParams.put("rqlx", rqlx);
        itemParams.put("workfor", Utils.getWorkFor(bdlx));
        Map<String, Object> result = commandExecutor.execute(late ? new BeLateItemCmd(itemParams) : new LeaveEarlyItemCmd(itemParams));
        List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("attendanceItems");
        boolean overtime = Utils.ifOverTimeClassSegment(bdlx);
        //如果没有换算成功，则走旷工换算
        if (items.size() == 0 && !overtime) {
            items = (List<Map<String, Object>>) commandExecutor.execute(new AbsenteeismItemCmd(itemParams)).get("attendanceItems");
        }
        if (items.size() == 0 && !overtime) {
            // The filtered list holds the maps from attendanceItems itself, so the puts below
            // change that shared item. With qbkcsc set to 1, a gap of 1 minute is charged as 1 by
            // the deduction step.
            items = attendanceItems.stream().filter(e -> SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
            if (items.size() > 0) {
                items.get(0).put("kczgsc", CheckBoxEnum.CHECKED.getKey());
                items.get(0).put("qbkcsc", "1");
                items.get(0).put("cckcbc", "1");
            }
        }
        if (items.size() == 0) {
            log.debug("no item for {} at [{}], between [{}]", late ? "beLate" : "leaveEarly", classTime, between);
            return resultList;
        }
        Map<String, Object> item = items.get(0);
        // The edsc of the first schedule row feeds every unit conversion below, so it must be
        // present and numeric.
        double edsc = Double.valueOf(scheduleResult.get(0).get("edsc").toString());
        double hsl = Double.valueOf(Util.null2String(item.get("hsl")));
        String hsdw = Util.null2String(item.get("hsdw"));
        String kczgsc = Util.null2String(item.get("kczgsc"));
        if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
            // 扣除时长：不足起步扣除时长按起步计，超出部分按超出扣除步长换算
            int qbkcsc = Integer.valueOf(Util.null2String(item.get("qbkcsc")));
            int cckcbc = Integer.valueOf(Util.null2String(item.get("cckcbc")));
            if (between <= qbkcsc) {
                between = qbkcsc;
            } else {
                between = (Double.valueOf(Utils.getItemduration(cckcbc, AccountingUnitEnum.MINUTES.getKey(), between - qbkcsc,
                        AccountingUnitEnum.MINUTES, edsc))).intValue() + qbkcsc;
            }
        }
        // Converts the possibly adjusted minutes into the item's unit hsdw at the rate hsl.
        double itemduration = Utils.getItemduration(hsl, hsdw, between, AccountingUnitEnum.MINUTES, edsc);

        // Next to the converted duration, the map keeps the minutes and the interval ends that
        // were used.
        Map<String, Object> abnormalMap = Maps.newHashMap();
        abnormalMap.put("item", item.get("key"));
        abnormalMap.put("itemduration", itemduration);
        abnormalMap.put("betweenMinutes", between);
        abnormalMap.put("itemType", late ? AttendanceItemTypeEnum.LATE : AttendanceItemTypeEnum.LEAVE_EARLY);
        abnormalMap.put("hsdw", hsdw);
        abnormalMap.put("hsl", hsl);
        abnormalMap.put("kczgsc", kczgsc);
        abnormalMap.put("classStartTime", classStartTime);
        abnormalMap.put("classEndTime", classEndTime);
        resultList.add(abnormalMap);
        return resultList;
    }

    /**
     * 请假、出差的忽略分钟数：返岗推后用thfghlfzs，离岗提前用tqlghlfzs；
     * 请假(出差)项目未设置时，取其对应作用时段的子项目的设置
     */
    private int getIgnoreMinutes(Map<String, Object> params, Map<String, Object> classInfo, ClockPointDTO point, String workBdlx, boolean late) {
        // Uses the value on classInfo first. Only when it is blank does it search the leave
        // records (askForLeaveList/askForLeaveItems) or the trip records
        // (evectionList/evectionItems).
        String key = late ? "thfghlfzs" : "tqlghlfzs";
        String value = Util.null2String(classInfo.get(key));
        if ("".equals(value)) {
            boolean askForLeave = ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(point.getClassSegmentType());
            List<Map<String, Object>> records = (List<Map<String, Object>>) params.get(askForLeave ? "askForLeaveList" : "evectionList");
            Map<String, Map<String, Object>> items = (Map<String, Map<String, Object>>) params.get(askForLeave ? "askForLeaveItems" : "evectionItems");
            for (Map<String, Object> record : records == null ? Lists.<Map<String, Object>>newArrayList() : records) {
                // A record matches when its end (late) or start (early) date-time string equals
                // the point's class time exactly and its type has an item. The first match wins,
                // and its son item for workBdlx supplies the value.
                String time = late ? record.get("jsrq") + " " + record.get("jssj") : record.get("ksrq") + " " + record.get("kssj");
                Map<String, Object> item = items == null ? null : items.get(Util.null2String(record.get(askForLeave ? "jqlx" : "cclx")));
                if (time.equals(point.getClassTime()) && item != null) {
                    Map<String, Object> sonItem = CommonUtil.assembleAskForOrEvectionItem(item, workBdlx);
                    value = sonItem == null ? "" : Util.null2String(sonItem.get(key));
                    break;
                }
            }
        }
        // A blank value gives 0; a decimal is truncated, e.g. "5.9" gives 5.
        return "".equals(value) ? 0 : Double.valueOf(value).intValue();
    }
}
