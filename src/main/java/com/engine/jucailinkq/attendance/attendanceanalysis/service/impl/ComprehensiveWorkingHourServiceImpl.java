/*
 * Works out one employee's attendance for one analysis day under a comprehensive working-hour
 * rule, whose settings arrive as the workHourItem map inside the request. excuteByWorkHour first
 * checks that the day's date type is allowed. It then has getClockInDataByRule filter, pair and
 * round the day's punches, sums the paired minutes with getDurationMinute and turns them into
 * capped attendance hours plus missing-punch, late and early-leave items. It lays out the in/out
 * slots with getRecordDataTime and hands everything to UtilService.recordItem. Punch maps are
 * edited in place, so the caller's clockInTimeCollect entries can see the rounded first punch.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.AbsenteeismItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.BeLateItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.LeaveEarlyItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ComprehensiveWorkingHourService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.SystemItemEnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * Holds no per-call state; the logger and utilService are its only fields, and each call works
 * only on the param map it is given.
 */
public class ComprehensiveWorkingHourServiceImpl extends Service implements ComprehensiveWorkingHourService {

    private static final Logger log = LoggerFactory.getLogger(ComprehensiveWorkingHourServiceImpl.class);
    /**
     * Used only at the end of excuteByWorkHour to persist the assembled record.
     */
    private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    @Override
    public Map<String, Object> excuteByWorkHour(Map<String, Object> param) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<Map<String, Object>> clockInTimeList = (List<Map<String, Object>>) param.get("clockInTimeCollect");
        String analysisDate = Util.null2String(param.get("analysisDate"));
        String userId = Util.null2String(param.get("userId"));

        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) param.get("attendanceItems");
        Map<String, Object> workHourItem = (Map<String, Object>) param.get("workHourItem");

        String rgzscbzhsyc = Util.null2String(workHourItem.get("rgzscbzhsyc"));
        String rzwdkbdsj = Util.null2String(workHourItem.get("rzwdkbdsj"));
        // Required daily hours; it is used as minutes (times 60) for the early-leave shortfall and
        // as the default cap on attendance hours.
        double rgzscyq = Double.valueOf(Util.null2String(workHourItem.get("rgzscyq")));
        int ljcqscdhsfzs = Integer.valueOf(Util.null2String(workHourItem.get("ljcqscdhsfzs")));
        String ccrgzscyqjrcqsc = Util.null2String(workHourItem.get("ccrgzscyqjrcqsc"));
        double rzcgzsc = Double.valueOf(Util.null2String(workHourItem.get("rzcgzsc")));
        //符合规则日期类型
        String hsgsdrqlx = Util.null2String(workHourItem.get("hsgsdrqlx"));
        //出勤异常状态
        String cqzt = "0";
        // The date type comes from the analysis date and the qyrl calendar setting. It must appear
        // in the comma-separated list hsgsdrqlx, or nothing is recorded.
        String rqlx = Utils.getDateType(analysisDate, Util.null2String(workHourItem.get("qyrl")));
        if (!CommonUtil.ifContainStr(hsgsdrqlx, rqlx, ",")) {
            log.debug("userId :[{}],analysisDate :[{}] 综合工时执行的日期不在设置的日期类型内", userId, analysisDate);
            resultMap.put("message", "综合工时执行的日期不在设置的日期类型内");
            resultMap.put("excute", false);
            return resultMap;
        }
        List<Map<String, Object>> recordDataList = Lists.newArrayList();

        // The raw punch list is replaced by the rule-processed one, so every later count and
        // duration refers to filtered, paired and rounded punches.
        clockInTimeList = this.getClockInDataByRule(param);
        // 当打卡数据经过 规则处理后为 0 或者1条时
        int betweenMinute = getDurationMinute(clockInTimeList);

        // 是否规定时长惩罚异常
        if ((betweenMinute == 0 || clockInTimeList.size() == 0 || clockInTimeList.size() ==1)
                && rgzscbzhsyc.equals(CheckBoxEnum.CHECKED.getKey())){
            // 漏签规则
            if (clockInTimeList.size() == 0 ){
                // With no punch at all, two missing-punch items are added, one for each missing
                // end of the day; these only apply when rgzscbzhsyc is checked.
                Map<String,Object> itemMap1 = Maps.newHashMap();
                itemMap1.put("item", SystemItemEnum.MISSING_CLOCK_IN.getKey());
                itemMap1.put("itemduration", "1");
                Map<String,Object> itemMap2 = Maps.newHashMap();
                itemMap2.put("item", SystemItemEnum.MISSING_CLOCK_IN.getKey());
                itemMap2.put("itemduration", "1");
                recordDataList.add(itemMap1);
                recordDataList.add(itemMap2);
                // 漏签的工作分钟不会累加
            }else {
                // Reached for a single punch, and also for two or more punches whose paired
                // duration adds up to zero minutes; either way one missing-punch item is added.
                Map<String,Object> itemMap = Maps.newHashMap();
                itemMap.put("item", SystemItemEnum.MISSING_CLOCK_IN.getKey());
                itemMap.put("itemduration", "1");
                recordDataList.add(itemMap);
            }
        }

        // Minutes are passed to Utils.getItemdurationDown with ljcqscdhsfzs as the step and
        // minutes as both units, then converted to hours. For example, 485 minutes becomes 8.08
        // hours after division by 60 at two places, HALF_UP.
        double adjustBetWeenMinute = Utils.getItemdurationDown (ljcqscdhsfzs, AccountingUnitEnum.MINUTES.getKey(), betweenMinute, AccountingUnitEnum.MINUTES);
        double adjustBetweenHour = new BigDecimal(adjustBetWeenMinute).divide(new BigDecimal(60),2, RoundingMode.HALF_UP ).doubleValue();
        log.debug("betweenMinute : [{}],adjustBetWeenMinute: [{}],betweenHour:[{}]",betweenMinute,adjustBetWeenMinute,adjustBetweenHour);


        if(clockInTimeList.size() > 1){
            // The first punch may already have been rounded up by dzsbksd in getClockInDataByRule,
            // so rounding can create or lengthen lateness.
            String reportTime = clockInTimeList.get(0).get("signdate") +" " + clockInTimeList.get(0).get("signtime");
            int lateDurationTime = 0;
            int earlyLeaveMinute = 0;

            Map<String,Object> abnormalParams = Maps.newHashMap();
            abnormalParams.put("attendanceItems",attendanceItems);
            abnormalParams.put("rqlx", rqlx);
            abnormalParams.put("workfor",WorkForTimeEnum.WORK_TIME.getKey());
            if (!"".equals(rzwdkbdsj)){
                // 最晚报到时间不为空,计算迟到
                String lastReportTime = Utils.installTime (analysisDate, rzwdkbdsj);
                if (Utils.dateGreaterThan (reportTime, lastReportTime)){
                    lateDurationTime = DateUtil.getBetWeenMinutes(lastReportTime,reportTime);
                }
            }
            // Lateness counts as time toward the required hours, so only the remaining shortfall
            // is early leave. With rgzscyq 8 (480 minutes), 450 worked minutes and 10 late minutes
            // give 460, so earlyLeaveMinute is 20.
            if (betweenMinute + lateDurationTime < rgzscyq * 60){
                earlyLeaveMinute = Double.valueOf (rgzscyq * 60 - (betweenMinute+ lateDurationTime)).intValue();
            }
            log.debug("lateDurationTime : [{}],earlyLeaveMinute:[{}]",lateDurationTime,earlyLeaveMinute);
                // 是否规则惩罚异常
            if (rgzscbzhsyc.equals(CheckBoxEnum.CHECKED.getKey())){
                // For each of lateness and early leave, the item is chosen by a fallback chain:
                // the specific late or early command, then the absenteeism command, then any
                // attendanceItems entry keyed as missing absenteeism. Only the first match is
                // used.
                Map<String, Object> result;
                List<Map<String,Object>> abnormalItems;
                if (lateDurationTime > 0){
                    // abnormalParams is shared by both branches; time is overwritten at the
                    // early-leave step, so the late command must run first with its own value.
                    abnormalParams.put("time",lateDurationTime);
                    // commandExecutor is inherited from Service and runs the item command, which
                    // returns its matches under attendanceItems.
                    result = commandExecutor.execute (new BeLateItemCmd (abnormalParams));
                    abnormalItems = (List<Map<String,Object>>)result.get("attendanceItems");
                    if (abnormalItems.size() == 0){
                        abnormalItems = (List<Map<String,Object>>)commandExecutor.execute (new AbsenteeismItemCmd (abnormalParams)).get("attendanceItems");
                    }
                    if (abnormalItems.size() == 0){
                        abnormalItems = attendanceItems.stream().filter (e -> SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect (Collectors.toList());
                    }
                    if (abnormalItems.size() > 0){
                        double hsl = Double.valueOf(Util.null2String(abnormalItems.get(0).get("hsl")));
                        String hsdw = Util.null2String(abnormalItems.get(0).get("hsdw"));
                        // The item's hsl and hsdw settings drive how the late minutes are
                        // converted to the item's duration, with rgzscyq also passed to
                        // Utils.getItemduration.
                        double itemduration = Utils.getItemduration (hsl, hsdw, lateDurationTime, AccountingUnitEnum.MINUTES, rgzscyq);
                        Map<String,Object> itemMap = Maps.newHashMap();
                        itemMap.put("item",abnormalItems.get(0).get("key"));
                        itemMap.put("itemduration",itemduration);
                        recordDataList.add(itemMap);
                    }
                }
                if (earlyLeaveMinute > 0){
                    // The early-leave minutes replace the late minutes in the shared
                    // abnormalParams before the leave-early lookup runs.
                    abnormalParams.put("time",earlyLeaveMinute);
                     result = commandExecutor.execute (new LeaveEarlyItemCmd (abnormalParams));
                     abnormalItems = (List<Map<String,Object>>)result.get("attendanceItems");
                    if (abnormalItems.size() == 0){
                        abnormalItems = (List<Map<String,Object>>)commandExecutor.execute (new AbsenteeismItemCmd (abnormalParams)).get("attendanceItems");
                    }
                    if (abnormalItems.size() == 0){
                        abnormalItems = attendanceItems.stream().filter (e -> SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect (Collectors.toList());
                    }
                    if (abnormalItems.size() > 0){
                        double hsl = Double.valueOf(Util.null2String(abnormalItems.get(0).get("hsl")));
                        String hsdw = Util.null2String(abnormalItems.get(0).get("hsdw"));
                        // Same conversion as for lateness, applied to the early-leave minutes.
                        double itemduration = Utils.getItemduration (hsl, hsdw, earlyLeaveMinute, AccountingUnitEnum.MINUTES, rgzscyq);
                        Map<String,Object> itemMap = Maps.newHashMap();
                        itemMap.put("item",abnormalItems.get(0).get("key"));
                        itemMap.put("itemduration",itemduration);
                        recordDataList.add(itemMap);
                    }
                }
            }
        }

        //超出日应出勤时长计算
        if (CheckBoxEnum.CHECKED.getKey().equals(ccrgzscyqjrcqsc)){
            //超出日规定时长按日封顶
            if (adjustBetweenHour > rzcgzsc){
                // When the over-required-hours option is checked, hours are capped at the daily
                // ceiling rzcgzsc instead of the required hours.
                adjustBetweenHour = rzcgzsc;
            }
        }else{
            //超出日规定时长按规定时长计算
            if (adjustBetweenHour > rgzscyq){
                // Otherwise hours are capped at the required hours; 9.5 worked hours with rgzscyq
                // 8 are recorded as 8.
                adjustBetweenHour = rgzscyq;
            }
        }
        if (recordDataList.size() > 0){
            // Any item, including missing-punch items, marks the day's attendance state as
            // abnormal.
            cqzt = "1";
        }
        Map<String,Object> recordParam = Maps.newHashMap();
        recordParam.put("userId", userId);
        recordParam.put("analysisDate", analysisDate);
        recordParam.put("recordData", recordDataList);

        recordParam.put("rqlx", rqlx);
        // No shift applies under this rule, so an empty class list is passed.
        recordParam.put("classInfo", Lists.newArrayList());
        // The slots are built from the rule-processed punches, not the raw ones.
        recordParam.put("recordDataTime", getRecordDataTime(clockInTimeList));
        //记录出勤时长
        recordParam.put("attendanceDuration", adjustBetweenHour);
        recordParam.put("formmodeIdMap", Utils.getFormmodeIdMap());
        recordParam.put("cqzt",cqzt);
        resultMap.put("recordParam", recordParam);
        resultMap.put("recordDataTime", recordParam.get("recordDataTime"));
        // The record is written before excute=true is set, so an exception here leaves no success
        // flag in the result.
        utilService.recordItem(recordParam);
        resultMap.put("excute", true);
        return resultMap;
    }

    /**
     * 根据规则获取修正打卡数据
     */
    public List<Map<String, Object>> getClockInDataByRule(Map<String, Object> param) {
        // The unfiltered punches are kept in param; the next-day lookups below read them again
        // from there.
        List<Map<String, Object>> clockInTimeList = (List<Map<String, Object>>) param.get("clockInTimeCollect");
        String analysisDate = Util.null2String(param.get("analysisDate"));
        Map<String, Object> workHourItem = (Map<String, Object>) param.get("workHourItem");
        // The start setting is given as HH:mm, so seconds are appended; the end time gets the same
        // treatment below.
        String zzdksbdkssj = Util.null2String(workHourItem.get("zzdksbdkssj"))+":00";
        String zwdkxbdkssj = Util.null2String(workHourItem.get("zwdkxbdkssj"));
        String rgzscjsgz = Util.null2String(workHourItem.get("rgzscjsgz"));
        String dzsbksd = Util.null2String(workHourItem.get("dzsbksd"));
        // A blank minimum interval between valid punches defaults to 1 minute.
        int yxdkzxjgfzs = Util.null2String(workHourItem.get("yxdkzxjgfzs")).equals("") ? 1 : Integer.valueOf(Util.null2String(workHourItem.get("yxdkzxjgfzs")));
        String dtlkycqdetdk = Util.null2String(workHourItem.get("dtlkycqdetdk"));
        String startTime = analysisDate+" "+zzdksbdkssj;
            // 处理跨天结束时间问题
            String endTime = analysisDate+" "+zwdkxbdkssj+":00";
            // Without a latest end, the window ends one minute before the next day's start; a
            // 06:00 start gives an end of 05:59 on the following day.
            if ("".equals(zwdkxbdkssj)){
                endTime = DateUtil.AfterDay(analysisDate, 1)+" "+zzdksbdkssj;
                endTime = DateUtil.beforeMinutes(endTime, 1);
            }
            // An end that is not after the start is taken as the next day: start 20:00 and end
            // 06:00 become 06:00 on the day after the analysis date.
            if (DateUtil.getTime(startTime).compareTo(DateUtil.getTime(endTime)) >= 0){
                endTime = DateUtil.AfterDay(analysisDate, 1)+" "+zwdkxbdkssj+":00";
            }
        // 筛选出在时间范围内的
        String finalEndTime = endTime;
        // Both window bounds are inclusive.
        clockInTimeList = clockInTimeList.stream().filter (e -> {
            String signdate = Util.null2String(e.get("signdate"));
            String signtime = Util.null2String(e.get("signtime"));
            String punchTime = signdate+" "+signtime;
            return DateUtil.getTime(startTime).compareTo(DateUtil.getTime(punchTime)) <= 0 && DateUtil.getTime(finalEndTime).compareTo(DateUtil.getTime(punchTime)) >= 0;
        }).collect (Collectors.toList());

        //  转化为时间戳进行排序
        clockInTimeList = clockInTimeList.stream().sorted (Comparator.comparing(e -> DateUtil.getTime(e.get ("signdate")+" "+ e.get("signtime")).toInstant (ZoneOffset.of ("+8")).toEpochMilli ())).collect (Collectors.toList());

        // 如果只有一条打卡数据
        if (clockInTimeList.size() ==1 && dtlkycqdetdk.equals(CheckBoxEnum.CHECKED.getKey())){
            // Looks for a partner for a lone punch in the day after the window, over the range
            // (finalEndTime, endTime plus one day], sorted ascending. The first punch that is at
            // least yxdkzxjgfzs minutes after the lone punch is appended.
            String nextEndTime = DateUtil.AfterDay(endTime.split(" ")[0], 1)+" "+endTime.split(" ")[1];
            List<Map<String,Object>> nextClockList = ((List<Map<String, Object>>) param.get("clockInTimeCollect")).stream().filter (e -> DateUtil.getTime (e.get ("signdate")+ " "+e.get ("signtime")).compareTo (DateUtil.getTime (nextEndTime)) <= 0 && DateUtil.getTime (e.get ("signdate")+ " "+e.get ("signtime")).compareTo (DateUtil.getTime (finalEndTime)) > 0).sorted (Comparator.comparing(e -> DateUtil.getTime(e.get ("signdate")+" "+ e.get("signtime")).toInstant (ZoneOffset.of ("+8")).toEpochMilli ())).collect (Collectors.toList());
            String lastSignTime = clockInTimeList.get (0).get("signdate")+ " "+ clockInTimeList.get (0).get("signtime");
            for (Map<String,Object> nextClock : nextClockList){
                String nextSign = nextClock.get("signdate")+ " "+nextClock.get("signtime");
                if (DateUtil.getBetWeenMinutes(lastSignTime,nextSign) >= yxdkzxjgfzs){
                    clockInTimeList.add(nextClock);
                    break;
                }
            }
        }
        // Zero or one punch is returned here unchanged, so such a list skips the pairing and the
        // first-punch rounding.
        if (clockInTimeList.size() == 0 || clockInTimeList.size() ==1 ){
            return clockInTimeList;
        }
        List<Map<String, Object>> newClockInTimeList = Lists.newArrayList();
        // 上班时长计算规则为：取最早打卡和最晚打卡 计算时长
        if ("0".equals(rgzscjsgz)){
            // Rule 0 keeps only the earliest and the latest punch as a single pair.
            newClockInTimeList.add (clockInTimeList.get (0));
            newClockInTimeList.add (clockInTimeList.get (clockInTimeList.size ()-1));
        }else if ("1".equals(rgzscjsgz)){
            // Rule 1 keeps all punches but drops near-duplicates. Any other rgzscjsgz value leaves
            // newClockInTimeList empty, and the method then returns an empty list.
            if (clockInTimeList.size() > 1){
                for (int i=0; i< clockInTimeList.size()-1; i++){
                    String time1 = clockInTimeList.get(i).get("signdate")+" "+clockInTimeList.get (i).get("signtime");
                    for (int j=i+1;j<clockInTimeList.size();j++){
                        String time2 = clockInTimeList.get(j).get("signdate")+" "+clockInTimeList.get (j).get("signtime");
                        // Later punches within yxdkzxjgfzs minutes of punch i are removed, and j
                        // is stepped back so the next element is not skipped. With an interval of
                        // 5, the punches 08:00, 08:03, 08:10 become 08:00, 08:10.
                        if (DateUtil.getBetWeenMinutes(time1,time2) < yxdkzxjgfzs){
                            clockInTimeList.remove(clockInTimeList.get (j));
                            j--;
                        }
                    }
                }
            }
            // The list is now the deduplicated list itself, not a copy.
            newClockInTimeList = clockInTimeList;
        }

        // 打卡数据为单数时，从结束时间后一天内的打卡中补足最后一次打卡
        if (newClockInTimeList.size() % 2 == 1 && dtlkycqdetdk.equals(CheckBoxEnum.CHECKED.getKey())){
            String nextEndTime = DateUtil.AfterDay(endTime.split(" ")[0], 1)+" "+endTime.split(" ")[1];
            // Same next-day window as for the lone punch; the candidate must be at least
            // yxdkzxjgfzs minutes after the current last punch.
            List<Map<String,Object>> nextClockList = ((List<Map<String, Object>>) param.get("clockInTimeCollect")).stream().filter (e -> DateUtil.getTime (e.get ("signdate")+ " "+e.get ("signtime")).compareTo (DateUtil.getTime (nextEndTime)) <= 0 && DateUtil.getTime (e.get ("signdate")+ " "+e.get ("signtime")).compareTo (DateUtil.getTime (finalEndTime)) > 0).sorted (Comparator.comparing(e -> DateUtil.getTime(e.get ("signdate")+" "+ e.get("signtime")).toInstant (ZoneOffset.of ("+8")).toEpochMilli ())).collect (Collectors.toList());
            String lastSignTime = newClockInTimeList.get (newClockInTimeList.size()-1).get("signdate")+ " "+ newClockInTimeList.get (newClockInTimeList.size()-1).get("signtime");
            for (Map<String,Object> nextClock : nextClockList){
                String nextSign = nextClock.get("signdate")+ " "+nextClock.get("signtime");
                if (DateUtil.getBetWeenMinutes(lastSignTime,nextSign) >= yxdkzxjgfzs){
                    newClockInTimeList.add(nextClock);
                    break;
                }
            }
            if (newClockInTimeList.size() % 2 == 1){
                // If no partner was found, the unpaired last punch is dropped so only whole pairs
                // remain.
                newClockInTimeList.remove (newClockInTimeList.size()-1);
            }
        }

        // 对最早打卡时刻按规则向上取整
        if (newClockInTimeList.size() > 0){
            // The first punch's signtime is overwritten in its map, which is the same object held
            // in the caller's clockInTimeCollect list.
            String time = newClockInTimeList.get (0).get("signdate") + " " + newClockInTimeList.get (0).get("signtime");
            int minute = DateUtil.getTime (time).getMinute ();
            int hour = DateUtil.getTime (time).getHour ();
            // Mode 1 rounds up to the whole hour: 08:00 stays and 08:10 becomes 09:00.
            if ("1".equals(dzsbksd)){
                if (minute > 0){
                    hour++;
                }
                String hourstr = DateUtil.getTimeStr(hour);
                newClockInTimeList.get (0).put ("signtime",hourstr+":00");
            }else if("2".equals(dzsbksd)){
                String minuteStr = "00";
                // 08:00 stays, 08:10 becomes 08:30 and 08:40 becomes 09:00.
                if (minute > 0 && minute <= 30){
                    minuteStr = "30";
                }else if(minute > 30){
                    minuteStr = "00";
                    hour++;
                }
                String hourstr = DateUtil.getTimeStr(hour);
                newClockInTimeList.get (0).put ("signtime",hourstr+":"+minuteStr);
            }else if ("3".equals(dzsbksd)){
                // Mode 3 rounds up to the quarter hour: 08:07 becomes 08:15, and 08:50 reaches 60
                // minutes and becomes 09:00.
                if (minute % 15 > 0){
                    minute = (minute / 15) * 15 + 15;
                    if (minute == 60){
                        minute = 0;
                        hour++;
                    }
                }
                String hourstr = DateUtil.getTimeStr(hour);
                String minutestr = DateUtil.getTimeStr(minute);
                newClockInTimeList.get (0).put ("signtime",hourstr+":"+minutestr);
            }
            if (newClockInTimeList.size() > 1){
                String firstSignDate = newClockInTimeList.get(0).get("signdate")+" "+newClockInTimeList.get(0).get("signtime");
                String twoSignDate = newClockInTimeList.get(1).get("signdate")+" "+newClockInTimeList.get(1).get("signtime");
                // If rounding pushes the first in-punch to or past its out-punch, that whole first
                // pair is dropped; for example, in 08:50 rounded to 09:00 against out 08:55.
                if (DateUtil.getTime(firstSignDate).compareTo(DateUtil.getTime(twoSignDate)) >= 0){
                    newClockInTimeList.remove(0);
                    newClockInTimeList.remove(0);
                }
            }
        }
        log.debug("newClockInTimeList : [{}]",newClockInTimeList);
        return newClockInTimeList;
    }

    /**
     * Treats the list as in/out pairs (0,1), (2,3) and so on, and sums the minutes of each pair.
     * Punches at 08:00, 12:00, 13:00 and 17:00 give 240 + 240 = 480.
     */
    public int getDurationMinute(List<Map<String, Object>> clockInTimeList) {
        if (clockInTimeList.size() == 0 ){
            return 0;
        }
        // An odd trailing punch has no partner and adds nothing.
        int pairCount = clockInTimeList.size() / 2;
        int betweenMinute = 0;
        for (int i = 0; i < pairCount; i++) {
            int index1 = i * 2;
            int index2 = index1 + 1;
            String time1 = clockInTimeList.get(index1).get("signdate")+" "+clockInTimeList.get (index1).get("signtime");
            String time2 = clockInTimeList.get(index2).get("signdate")+" "+clockInTimeList.get (index2).get("signtime");
            betweenMinute += DateUtil.getBetWeenMinutes(time1, time2);
        }
        log.debug("betweenMinute : [{}]",betweenMinute);
        return betweenMinute;
    }
    /**
     * Maps the punches to in-slots j1, j2 and so on and out-slots c1, c2 and so on, in pair order.
     */
    public Map<String, Object> getRecordDataTime(List<Map<String, Object>> clockInTimeList) {
        Map<String, Object> resultMap = Maps.newHashMap();
        // A lone punch is shown as the first in-slot; a trailing odd punch in a longer list gets
        // no slot.
        if (clockInTimeList.size() ==1 ) {
            resultMap.put("j1",clockInTimeList.get(0).get("signdate")+" "+clockInTimeList.get(0).get("signtime"));
        }
        int pairCount = clockInTimeList.size() / 2;
        for (int i = 0; i < pairCount; i++) {
            int index1 = i * 2;
            int index2 = index1 + 1;
            resultMap.put("j"+(i+1), clockInTimeList.get(index1).get("signdate")+" "+clockInTimeList.get (index1).get("signtime"));
            resultMap.put("c"+(i+1), clockInTimeList.get(index2).get("signdate")+" "+clockInTimeList.get (index2).get("signtime"));
        }
        // Slots 1 to 8 that have no punch get the literal string NULL; pairs past the eighth still
        // get keys but are not padded.
        for (int i=1; i<=8; i++){
            String jkey = "j"+i;
            String ckey = "c"+i;
            if (resultMap.get(jkey) == null){
                resultMap.put(jkey,"NULL");
            }
            if (resultMap.get(ckey) == null){
                resultMap.put(ckey,"NULL");
            }
        }
        log.debug("betweenMinute : [{}]",resultMap);
        return resultMap;
    }
}
