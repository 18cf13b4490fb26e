/*
 * Reads an employee's active allowance rows for one day and turns them into tolerated late
 * minutes. It can also rewrite that day's lateness exceptions using those minutes. allowanceHandle
 * produces a map whose "delayMinute" total (absent when any allowance type sets "ifnotWork") has
 * the same key that removeAbnormal reads back from its parameters. removeAbnormal edits the
 * caller's abnormalClockInList in place: it shifts the earliest recorded late segment's start by
 * the tolerated minutes and re-derives the late item through BeLateItemCmd, then
 * AbsenteeismItemCmd, then a missing-absenteeism fallback.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.AbsenteeismItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.BeLateItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.AllowanceService;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.SystemItemEnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 补助补贴实现类
 *
 */
public class AllowanceServiceImpl extends Service implements AllowanceService {

    /**
     * 补助补贴处理
     *
     * @param param
     * @return
     */
    @Override
    public Map<String, Object> allowanceHandle(Map<String, Object> param) {
        // Only rows with zt=1 for this employee (yg) and date (rq) are read; jtlx is the
        // attendance-item id of the allowance type and sc its duration, summed per type below.
        String userId = Util.null2String(param.get("userId"));
        String analysisDate = Util.null2String(param.get("analysisDate"));
        Map<String, Object> resultMap = Maps.newHashMap();
        String sql = "select jtlx,sc,zt from uf_jcl_kq_cqjt where zt=1 and yg=? and rq=?";
        List<Map<String, Object>> allowanceList = DbTools.getSqlToList(sql, userId, analysisDate);
        // No active allowance yields an empty map, so the caller sees neither "ifnotWork" nor
        // "delayMinute".
        if (allowanceList.size() == 0) {
            return resultMap;
        }
        //补助补贴类型集合
        Set<String> allowances = allowanceList.stream().map(e -> e.get("jtlx").toString()).collect(Collectors.toSet());
        //根据补助补贴类型分组
        Map<String, List<Map<String, Object>>> allowanceGroupByList = allowanceList.stream().collect(Collectors.groupingBy(e -> e.get("jtlx").toString()));


        // The collected jtlx values are concatenated straight into the IN list to load each
        // allowance type's item definition, grouped by id for lookup per type.
        sql = "select * from uf_jcl_kq_kqxm where id in (" + String.join(",", allowances) + ")";
        List<Map<String, Object>> itemList = DbTools.getSqlToList(sql);
        Map<String, List<Map<String, Object>>> itemGroupbyList = itemList.stream().collect(Collectors.groupingBy(e -> e.get("id").toString()));

        allowanceGroupByList.entrySet().forEach(e -> {
            String jtlx = e.getKey();
            List<Map<String, Object>> list = e.getValue();
            // Each allowance type uses the first item row with its id; csjthdclfs picks the
            // handling, with "1" forbidding lateness and "2" granting a scaled tolerance.
            Map<String, Object> item = itemGroupbyList.get(jtlx).get(0);
            String csjthdclfs = Util.null2String(item.get("csjthdclfs"));
            String tcscws = Util.null2String(item.get("tcscws"));
            String hsdw = Util.null2String(item.get("hsdw"));

            if ("1".equals(csjthdclfs)) { //禁止迟到
                resultMap.put("ifnotWork", "true");
            } else if ("2".equals(csjthdclfs)) { //配置迟到时长
                //计算总时长
                double scsum = list.stream().mapToDouble(f -> Double.valueOf(f.get("sc").toString())).sum();

                //获取单位分钟
                scsum = Utils.converTimeToMinute(scsum, hsdw);
                //计算容差时长
                double multiple = Double.valueOf(tcscws);
                // The per-type tolerance is the summed sc converted to minutes by the item's hsdw,
                // times tcscws; for example 90 minutes with tcscws 2 stores 180 under the jtlx
                // key.
                resultMap.put(jtlx, Utils.multiply(scsum, multiple));
            }
        });
        // The sum runs only when no type forbade lateness, so at this point every entry is a
        // per-type minute value. For example, two types storing 180 and 30 give delayMinute 210.0.
        if (resultMap.get("ifnotWork") == null) {
            double delayMinute = 0;
            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                delayMinute += Double.valueOf(String.valueOf(entry.getValue()));
            }
            resultMap.put("delayMinute", delayMinute);
        }
        return resultMap;
    }


    /**
     * Applies the tolerated minutes to lateness and returns null; the result lives only in the
     * mutated abnormalClockInList.
     */
    @Override
    public Map<String, Object> removeAbnormal(Map<String, Object> param) {
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) param.get("scheduleResult");
        String analysisDate = Util.null2String(param.get("analysisDate"));
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) param.get("attendanceItems");
        // The value is parsed as a double and truncated, so 210.9 becomes 210 minutes.
        int delayMinute = Double.valueOf(Util.null2String(param.get("delayMinute"))).intValue();

        // Only LATE entries flagged record=true qualify for shifting; unrecorded late entries are
        // still removed below if they share the chosen segment's start.
        List<Map<String, Object>> lateList = abnormalClockInList.stream().filter(e -> AttendanceItemTypeEnum.LATE.equals(e.get("itemType")) && (boolean) e.get("record"))
                .collect(Collectors.toList());
        if (delayMinute > 0 && lateList.size() > 0) {
            // Sorting by classStartTime at offset +8 makes the earliest late segment the only one
            // adjusted; later late segments stay untouched.
            lateList = lateList.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.get("classStartTime").toString()).toInstant(ZoneOffset.of("+8")).toEpochMilli()))
                    .collect(Collectors.toList());
            Map<String, Object> lateMap = lateList.get(0);
            String classStartTime = Util.null2String(lateMap.get("classStartTime"));
            String classEndTime = Util.null2String(lateMap.get("classEndTime"));
            //删除该班段已有的迟到异常项
            abnormalClockInList.removeIf(abnormalClockIn -> abnormalClockIn.get("itemType").equals(AttendanceItemTypeEnum.LATE) && abnormalClockIn.get("classStartTime").equals(lateMap.get("classStartTime")));
            //计算新的上班时间
            String newClassStartTime = DateUtil.AfterMinutes(classStartTime, delayMinute);
            // When the shifted start reaches or passes the segment end, the late entries removed
            // above are not replaced, so that segment's lateness disappears entirely.
            if (DateUtil.getTime(newClassStartTime).compareTo(DateUtil.getTime(classEndTime)) < 0) { //上班时间能小于下班时间
                //计算界限时间除去休息时间后的分钟数
                int between = Utils.removeRestTime(newClassStartTime, classEndTime, scheduleResult, analysisDate);
                //迟到处理
                Map<String, Object> lateParams = Maps.newHashMap();
                lateParams.put("attendanceItems", attendanceItems);
                lateParams.put("time", between);
                lateParams.put("rqlx", scheduleResult.get(0).get("rqlx"));
                lateParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new BeLateItemCmd(lateParams));
                List<Map<String, Object>> workTimeBeLateItems = (List<Map<String, Object>>) result.get("attendanceItems");
                //如果没有换算成功，则走旷工换算
                if (workTimeBeLateItems.size() == 0) {
                    // Absenteeism conversion receives the same parameters, including the minute
                    // count, as the late conversion.
                    workTimeBeLateItems = (List<Map<String, Object>>) commandExecutor.execute(new AbsenteeismItemCmd(lateParams)).get("attendanceItems");
                }
                if (workTimeBeLateItems.size() == 0) {
                    // As a last resort, the missing-absenteeism item from attendanceItems is used,
                    // and its own map is changed. It gets deduction enabled with minimum 1 and
                    // step 1, so callers sharing attendanceItems also see these values.
                    workTimeBeLateItems = attendanceItems.stream().filter(e -> SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
                    workTimeBeLateItems.get(0).put("kczgsc", CheckBoxEnum.CHECKED.getKey());
                    workTimeBeLateItems.get(0).put("qbkcsc", "1");
                    workTimeBeLateItems.get(0).put("cckcbc", "1");
                }
                if (workTimeBeLateItems.size() > 0) {
                    Map<String, Object> saveWorkTimeBeLateParam = Maps.newHashMap();
                    double hsl = Double.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("hsl")));
                    String hsdw = Util.null2String(workTimeBeLateItems.get(0).get("hsdw"));
                    String kczgsc = Util.null2String(workTimeBeLateItems.get(0).get("kczgsc"));
                    if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                        int qbkcsc = Integer.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("qbkcsc")));
                        int cckcbc = Integer.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("cckcbc")));
                        // With deduction enabled, anything up to qbkcsc is raised to qbkcsc (0
                        // becomes 1 with qbkcsc 1). Longer durations round the excess in
                        // cckcbc-minute steps via getItemduration, then add qbkcsc back.
                        if (between <= qbkcsc) {
                            between = qbkcsc;
                        } else {
                            int deductionDuration = between - qbkcsc;
                            between = (Double.valueOf(Utils.getItemduration(cckcbc, AccountingUnitEnum.MINUTES.getKey(), deductionDuration,
                                    AccountingUnitEnum.MINUTES, Double.valueOf(scheduleResult.get(0).get("edsc").toString())))).intValue() + qbkcsc;
                        }
                    }
                    // The item duration converts the adjusted minutes to the item's unit and rate,
                    // with the schedule's edsc as the daily length.
                    double itemduration = Utils.getItemduration(hsl, hsdw, between, AccountingUnitEnum.MINUTES, Double.valueOf(scheduleResult.get(0).get("edsc").toString())); //计算在该排班中所占的比例,考勤项每天时长 / 每天工作时长

                    saveWorkTimeBeLateParam.put("item", workTimeBeLateItems.get(0).get("key"));
                    saveWorkTimeBeLateParam.put("itemduration", itemduration);
                    saveWorkTimeBeLateParam.put("betweenMinutes", between);
                    saveWorkTimeBeLateParam.put("itemType", AttendanceItemTypeEnum.LATE);
                    saveWorkTimeBeLateParam.put("hsdw", hsdw);
                    saveWorkTimeBeLateParam.put("hsl", hsl);
                    saveWorkTimeBeLateParam.put("kczgsc", kczgsc);
                    saveWorkTimeBeLateParam.put("classStartTime", classStartTime);
                    saveWorkTimeBeLateParam.put("classEndTime", classEndTime);
                    saveWorkTimeBeLateParam.put("pointTime", lateMap.get("pointTime"));
                    saveWorkTimeBeLateParam.put("bdlx", lateMap.get("bdlx"));
                    saveWorkTimeBeLateParam.put("record", lateMap.get("record"));
                    // The rebuilt entry keeps the original segment bounds, point time, segment
                    // type and record flag, so later steps treat it like the LATE entry it
                    // replaced.
                    abnormalClockInList.add(saveWorkTimeBeLateParam);
                }
            }
        }
        // Callers must read the mutated abnormalClockInList rather than this return value.
        return null;
    }
}
