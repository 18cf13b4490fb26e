/*
 * Offsets abnormal clock-in records against an evection entry in three ways: by overlap with the
 * entry's time window, by a budget of entry hours, or by half-day rules. Each public method reads
 * its inputs from a parameter map and returns a map whose "abnormalClockInList" holds what is left
 * and whose "offsetEvectionAnomaly" holds what was offset. The half-day method also returns a
 * converted "itemduration". The record maps are shared with the caller and changed in place:
 * evectionByTime writes "betweenMinutes" and "itemduration", and the half-day path sets "record"
 * flags. evectionByTime and evectionByHalfDay also remove offset records from the caller's own
 * list.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.GetEvectionCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.EvectionService;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.HalfDayRuleREnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * @description 出差异常处理实现类
 **/
public class EvectionServiceImpl extends Service implements EvectionService {
    
    /**
     * Walks each abnormal record whose segment type is allowed by zysd, or whenever zysd holds the
     * all-time key, and that has both segment times. It compares the segment's working minutes
     * with its overlap with the kssj/jssj window. Records that are fully covered are offset.
     * Records that are only partly covered keep the uncovered minutes for a later duration-based
     * pass. Records that fail the type or time checks are left unchanged and get no
     * betweenMinutes.
     */
    @Override
    public Map<String, Object> evectionByTime(Map<String, Object> param) {
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        String kssj = Util.null2String(param.get("kssj"));
        String jssj = Util.null2String(param.get("jssj"));
        String zysd = Util.null2String(param.get("zysd"));
        String analysisDate = Util.null2String(param.get("analysisDate"));
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) param.get("scheduleResult");
        
        List<Map<String, Object>> offsetEvectionAnomaly = Lists.newArrayList(); //抵消出差异常
        for (int i = 0; i < abnormalClockInList.size(); i++) {
            String bdlx = Util.null2String(abnormalClockInList.get(i).get("bdlx")); //班段类型
            String classStartTime = Util.null2String(abnormalClockInList.get(i).get("classStartTime")); //班段开始时间
            String classEndTime = Util.null2String(abnormalClockInList.get(i).get("classEndTime")); //班段结束时间
            // 先匹配是否包含班段类型，再判断是否有存值
            if (zysd.contains(Utils.getWorkFor(bdlx)) || (zysd.contains(WorkForTimeEnum.ALL_TIME.getKey()))) {
                if (!"".equals(classStartTime) && !"".equals(classEndTime)) {
                    // Only the entry window is put here, so getIntersectionTime measures overlap
                    // against kssj/jssj and nothing else.
                    Map<String, Object> evectionMap = Maps.newHashMap();
                    evectionMap.put("kssj", kssj);
                    evectionMap.put("jssj", jssj);
                    //计算出打卡时间内的时长，需要去除休息时间
                    int betweenTime = Utils.removeRestTime(classStartTime, classEndTime, scheduleResult, analysisDate);
                    //计算&返回 打卡时间段 与 设置时间段 的 交集
                    int intersectionTime = Utils.getIntersectionTime(classStartTime, classEndTime, evectionMap, scheduleResult, analysisDate);
                    //出差时间 与 班段交集时间相等，则对应的异常抵消
                    if (betweenTime == intersectionTime) {
                        // Equal minutes mean the whole segment, with breaks removed, lies inside
                        // the window. For example, a 09:00-12:00 segment and an 08:00-18:00 entry
                        // give 180 == 180.
                        offsetEvectionAnomaly.add(abnormalClockInList.get(i));
                    } else {
                        String hsdw = Util.null2String(abnormalClockInList.get(i).get("hsdw")); //换算单位
                        // hsl must hold numeric text, otherwise Double.valueOf throws
                        // NumberFormatException and the whole call fails.
                        double hsl = Double.valueOf(Util.null2String(abnormalClockInList.get(i).get("hsl"))); //换算率 这里以对应考勤项目设置的换算率与单位为准
                        //按剩余未抵消的分钟数（计算时长-交集时长）换算项目时长
                        double itemduration = Utils.getItemduration(hsl, hsdw, betweenTime - intersectionTime, AccountingUnitEnum.MINUTES, Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
                        // Written onto the caller's record. A 180-minute segment with 120 minutes
                        // of overlap stores betweenMinutes 60, which evectionByDurationTime later
                        // reads.
                        abnormalClockInList.get(i).put("itemduration", itemduration);
                        abnormalClockInList.get(i).put("betweenMinutes", betweenTime - intersectionTime);
                    }
                }
            }
        }
        
        // removeAll compares maps by content, so any remaining record equal in content to an
        // offset one is dropped as well. This changes the list passed in by the caller.
        abnormalClockInList.removeAll(offsetEvectionAnomaly);
        
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("abnormalClockInList", abnormalClockInList);
        resultMap.put("offsetEvectionAnomaly", offsetEvectionAnomaly);
        return resultMap;
    }
    
    /**
     * Spends the entry's hours on records that carry betweenMinutes, largest first. It offsets
     * either one record or, when tybcndbjlhbjs is checked, as many as the budget covers. Records
     * without betweenMinutes pass through unchanged.
     */
    @Override
    public Map<String, Object> evectionByDurationTime(Map<String, Object> param) {
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        /** 没有异常时长的记录不参与抵消 */
        List<Map<String, Object>> forgetClockList = abnormalClockInList.stream().filter(e -> e.get("betweenMinutes") == null).collect(Collectors.toList());
        // Works on new lists from here on, so removals below do not touch the caller's list. The
        // records themselves are still shared.
        abnormalClockInList = abnormalClockInList.stream().filter(e -> e.get("betweenMinutes") != null).collect(Collectors.toList());
        // The sort is ascending by minutes, so the loops below, which run from the end, meet the
        // largest anomaly first. Integer.valueOf needs integer text, so a value stored as "30.0"
        // would throw.
        abnormalClockInList = abnormalClockInList.stream().sorted(Comparator.comparing(e -> Integer.valueOf(e.get("betweenMinutes").toString()))).collect(Collectors.toList());
        
        // Hours become whole minutes rounded up, so 1.25 gives 75 and 0.01 gives 1. A missing ccsc
        // gives 0, which offsets nothing because the test needs ccsc > time.
        int ccsc = param.get("ccsc") == null ? 0 : Double.valueOf(Math.ceil((Double.valueOf(param.get("ccsc").toString()) * 60))).intValue();
        List<Map<String, Object>> offsetEvectionAnomaly = Lists.newArrayList(); //抵消的出差异常
        String zysd = Util.null2String(param.get("zysd"));
        String tybcndbjlhbjs = Util.null2String(param.get("tybcndbjlhbjs")); //勾选时可累计抵消多个异常
        
        // Single mode offsets only the largest eligible record. With minutes [20, 45, 90] and ccsc
        // 60, 90 fails the test and 45 is taken, then the loop stops.
        if (!CheckBoxEnum.CHECKED.getKey().equals(tybcndbjlhbjs)) {
            for (int i = abnormalClockInList.size() - 1; i >= 0; i--) {
                int time = Integer.valueOf(abnormalClockInList.get(i).get("betweenMinutes").toString());
                String bdlx = Util.null2String(abnormalClockInList.get(i).get("bdlx")); //班段类型
                // The comparison is strict, so a 60-minute anomaly is not offset by exactly 60
                // minutes of budget.
                if ((ccsc > time) && (zysd.contains(Utils.getWorkFor(bdlx)) || (zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())))) {
                    offsetEvectionAnomaly.add(abnormalClockInList.get(i));
                    abnormalClockInList.remove(i);
                    break;
                }
            }
        } else {
            // Cumulative mode is greedy from largest to smallest. With ccsc 100 and [20, 45, 90],
            // 90 is taken and leaves 10, so 45 and 20 both fail.
            for (int i = abnormalClockInList.size() - 1; i >= 0; i--) {
                int time = Integer.valueOf(abnormalClockInList.get(i).get("betweenMinutes").toString());
                String bdlx = Util.null2String(abnormalClockInList.get(i).get("bdlx")); //班段类型
                if ((ccsc > time) && (zysd.contains(Utils.getWorkFor(bdlx)) || (zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())))) {
                    ccsc -= time;
                    offsetEvectionAnomaly.add(abnormalClockInList.get(i));
                }
            }
            // Removal waits until the loop ends so the descending indices stay valid while it
            // runs.
            abnormalClockInList.removeAll(offsetEvectionAnomaly);
        }
        // Unmeasured records are appended, so the result lists measured records in ascending
        // minutes first and the unmeasured ones after them.
        abnormalClockInList.addAll(forgetClockList);
        
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("abnormalClockInList", abnormalClockInList);
        resultMap.put("offsetEvectionAnomaly", offsetEvectionAnomaly);
        return resultMap;
    }
    
    /**
     * Offsets up to half a day of anomalies in the segment types named by zysd. The first schedule
     * segment's btgz decides how: by the class setup, which takes whole segments, or by a fixed
     * split time, which takes one side of the day. The raw amount is then converted with the
     * evection item's rate and unit.
     */
    @Override
    public Map<String, Object> evectionByHalfDay(Map<String, Object> param) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) param.get("scheduleResult");
        String zysd = Util.null2String(param.get("zysd"));
        String analysisDate = Util.null2String(param.get("analysisDate"));
        
        //半天规则相关配置
        String btgz = Util.null2String(scheduleResult.get(0).get("btgz"));
        // edsc is used as the day's length in hours. With edsc 8, half a day is 4 hours or 240
        // minutes.
        double edsc = Double.valueOf(scheduleResult.get(0).get("edsc").toString());
        
        //出差项目对应换算率
        Map<String, Object> evectionItem = (Map<String, Object>) param.get("evectionItem");
        // hsl must parse as a number, otherwise the call throws before any offset happens.
        double hsl = Double.valueOf(Util.null2String(evectionItem.get("hsl")));
        String hsdw = Util.null2String(evectionItem.get("hsdw"));
        
        List<Map<String, Object>> offsetEvectionAnomaly = Lists.newArrayList(); //抵消的异常出差
        
        //将设置的 出差时段 按“班段类型”分置。因为异常单据里面有班段类型的字段,便于做设置工作时段与班段匹配操作
        List<String> classSegmens = Lists.newArrayList();
        // Each zysd entry is mapped to a segment type so it can be compared directly with a
        // record's bdlx. The all-time key gets no special case here.
        for (String workFor : zysd.split(",")) {
            classSegmens.add(Utils.getClassSegmenByWorkFor(workFor));
        }
        
        List<Map<String, Object>> abnormalList = Lists.newArrayList();
        for (Map<String, Object> abnormalClock : abnormalClockInList) {
            // Only records whose bdlx equals one of the mapped types can be offset. All others
            // stay in the remaining list.
            if (classSegmens.contains(abnormalClock.get("bdlx"))) {
                abnormalList.add(abnormalClock);
            }
        }
        double itemduration = 0; // 出差折算时长
        // Segments are taken from the largest total anomaly down while their edts fits in the
        // half-day allowance.
        if (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey())) { //按班制设置
            //按班段总异常时长从大到小处理
            Map<String, Object> haveAbnormalScheduleMap = getHaveAbnormalScheduleMap(scheduleResult, abnormalList, analysisDate);
            List<Map<String, Object>> haveAbnormalScheduleList = (List<Map<String, Object>>) haveAbnormalScheduleMap.get("haveAbnormalScheduleList");
            Map<Map<String, Object>, List<Map<String, Object>>> haveAbnormalscheduleMapGroup = (Map<Map<String, Object>, List<Map<String, Object>>>) haveAbnormalScheduleMap.get("haveAbnormalscheduleMapGroup");
            // This allowance is in days and is reduced by each visited segment's edts.
            double remainingDays = 0.5; //剩余可抵消天数
            // With no segment holding an anomaly, nothing is offset but a standard half day is
            // still credited, for example 4 hours with edsc 8.
            if (haveAbnormalScheduleList == null || haveAbnormalScheduleList.size() == 0) {
                if (hsdw.equals(AccountingUnitEnum.HOUR.getKey())) {
                    itemduration = edsc * 0.5;
                } else if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
                    itemduration = 0.5;
                } else if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
                    itemduration = edsc * 30;
                } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
                    itemduration = 1d;
                }
            } else {
                // The list is ascending, so this loop starts at the segment with the most anomaly
                // minutes.
                for (int i = haveAbnormalScheduleList.size() - 1; i >= 0; i--) {
                    double edts = Double.valueOf(haveAbnormalScheduleList.get(i).get("edts").toString());
                    // The subtraction happens before the test. With edts 0.25 and 0.25, both
                    // segments fit, leaving 0.25 and then 0. A first segment of edts 1 leaves -0.5
                    // and is skipped.
                    remainingDays = Utils.subtract(remainingDays, edts);
                    if (remainingDays >= 0) {
                        offsetEvectionAnomaly.addAll(haveAbnormalscheduleMapGroup.get(haveAbnormalScheduleList.get(i)));
                        if (hsdw.equals(AccountingUnitEnum.HOUR.getKey())) {
                            itemduration += Double.valueOf(haveAbnormalScheduleList.get(i).get("edxss").toString());
                        } else if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
                            // Day and once units give a flat value instead of a sum, so offsetting
                            // two segments still credits 0.5 day or 1 time.
                            itemduration = 0.5;
                        } else if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
                            itemduration += Double.valueOf(haveAbnormalScheduleList.get(i).get("edfzs").toString());
                        } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
                            itemduration = 1d;
                        }
                    }
                }
            }
        } else if (btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey())) {//固定时段
            // The split is a time of day, and it is joined to analysisDate so it can be compared
            // with full record times.
            String fgsjd = Util.null2String(scheduleResult.get(0).get("fgsjd")); //分隔时间点
            fgsjd = analysisDate + " " + fgsjd;
            String finalFgsjd = fgsjd;
            //筛选 分隔时间点之前的 和 之后的
            List<Map<String, Object>> beforeAbnormalList = abnormalList.stream().filter(e -> DateUtil.getTime(e.get("pointTime").toString()).compareTo(DateUtil.getTime(finalFgsjd)) <= 0).collect(Collectors.toList());
            // The two filters use <= and >, so a record exactly at the split counts on the before
            // side.
            List<Map<String, Object>> afterAbnormalList = abnormalList.stream().filter(e -> DateUtil.getTime(e.get("pointTime").toString()).compareTo(DateUtil.getTime(finalFgsjd)) > 0).collect(Collectors.toList());
            
            // Records which side was chosen, so the duration below is measured on that same side.
            boolean ifBefore = false;
            
            /**
             * 按异常的数量获取异常的对应时间段，如果一致的话，就按异常总时长取
             */
            if (beforeAbnormalList.size() > afterAbnormalList.size()) {
                // The side with more records wins, whatever their minutes.
                offsetEvectionAnomaly.addAll(beforeAbnormalList);
                ifBefore = true;
            } else if (beforeAbnormalList.size() < afterAbnormalList.size()) {
                offsetEvectionAnomaly.addAll(afterAbnormalList);
            } else {
                // On equal counts, including both sides empty, the sides are compared by total
                // anomaly minutes across their segments.
                Map<String, Object> beforeHaveAbnormalScheduleMap = getHaveAbnormalScheduleMap(scheduleResult, beforeAbnormalList, analysisDate);
                List<Map<String, Object>> beforehaveAbnormalScheduleList = (List<Map<String, Object>>) beforeHaveAbnormalScheduleMap.get("haveAbnormalScheduleList");
                double beforeTotalAbnormalMinute = beforehaveAbnormalScheduleList.stream().mapToDouble(e -> Double.valueOf(e.get("totalAbnormalMinute").toString())).sum();
                
                // The before total must be summed first, because this second call rewrites
                // totalAbnormalMinute on schedule maps shared with the first result.
                Map<String, Object> afterHaveAbnormalScheduleMap = getHaveAbnormalScheduleMap(scheduleResult, afterAbnormalList, analysisDate);
                List<Map<String, Object>> afterhaveAbnormalScheduleList = (List<Map<String, Object>>) afterHaveAbnormalScheduleMap.get("haveAbnormalScheduleList");
                double afterTotalAbnormalMinute = afterhaveAbnormalScheduleList.stream().mapToDouble(e -> Double.valueOf(e.get("totalAbnormalMinute").toString())).sum();
                
                // Equal totals go to the before side. For example, two empty sides give 0 == 0 and
                // choose before.
                if (beforeTotalAbnormalMinute > afterTotalAbnormalMinute || beforeTotalAbnormalMinute == afterTotalAbnormalMinute) {
                    offsetEvectionAnomaly.addAll(beforeAbnormalList);
                    ifBefore = true;
                } else if (beforeTotalAbnormalMinute < afterTotalAbnormalMinute) {
                    offsetEvectionAnomaly.addAll(afterAbnormalList);
                }
            }
            /**
             * 根据固定的时间点获取折算时长，按单位获取对应的时长数
             */
            if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
                // Day and once units ignore the schedule and credit a flat half day or one time.
                itemduration = 0.5;
            } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
                itemduration = 1d;
            } else {
                // Any unit other than minutes, day or once is measured in hours from edxss.
                String keyName = "";
                if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
                    keyName = "edfzs";
                } else {
                    keyName = "edxss";
                }
                
                if (ifBefore) {
                    // The last segment in list order is taken as the one nearest the split point,
                    // so scheduleResult is expected in start-time order. Earlier segments count in
                    // full, and the last counts only from its start to the split, or to its end
                    // when the split lies in the break after it. With 08:00-12:00 (4 h) and
                    // 13:00-17:00, split at 14:00, this gives 4 + 1 = 5 hours.
                    List<Map<String, Object>> beforeScheduleList = scheduleResult.stream().filter(e -> DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).compareTo(DateUtil.getTime(finalFgsjd)) <= 0 && classSegmens.contains(e.get("bdlx"))).collect(Collectors.toList());
                    
                    for (int i = 0; i < beforeScheduleList.size(); i++) {
                        if (i == beforeScheduleList.size() - 1) {
                            String end = Utils.dateGreaterThan(fgsjd, Utils.getjssjTime(beforeScheduleList.get(i), analysisDate)) ? Utils.getjssjTime(beforeScheduleList.get(i), analysisDate) : fgsjd;
                            if (keyName.equals("edfzs")) {
                                itemduration += DateUtil.getBetWeenMinutes(Utils.getkssjTime(beforeScheduleList.get(i), analysisDate), end);
                            } else if (keyName.equals("edxss")) {
                                itemduration += (Utils.divide(DateUtil.getBetWeenMinutes(Utils.getkssjTime(beforeScheduleList.get(i), analysisDate), end), 60d));
                            }
                        } else {
                            // Segments fully on the chosen side use their stored edfzs or edxss
                            // values rather than their clock span.
                            itemduration += Double.valueOf(beforeScheduleList.get(i).get(keyName).toString());
                        }
                    }
                } else {
                    // This mirrors the before side. The first segment ending at or after the split
                    // counts from the split, or from its start when the split lies in the break
                    // before it, to its end, and later segments count in full. With
                    // 13:00-17:00 split at 14:00 this gives 180 minutes or 3 hours.
                    List<Map<String, Object>> afterScheduleList = scheduleResult.stream().filter(e -> DateUtil.getTime(Utils.getjssjTime(e, analysisDate)).compareTo(DateUtil.getTime(finalFgsjd)) >= 0 && classSegmens.contains(e.get("bdlx"))).collect(Collectors.toList());
                    
                    for (int i = 0; i < afterScheduleList.size(); i++) {
                        if (i == 0) {
                            String start = Utils.dateGreaterThan(Utils.getkssjTime(afterScheduleList.get(i), analysisDate), fgsjd) ? Utils.getkssjTime(afterScheduleList.get(i), analysisDate) : fgsjd;
                            if (keyName.equals("edfzs")) {
                                itemduration += DateUtil.getBetWeenMinutes(start, Utils.getjssjTime(afterScheduleList.get(i), analysisDate));
                            } else if (keyName.equals("edxss")) {
                                itemduration += (Utils.divide(DateUtil.getBetWeenMinutes(start, Utils.getjssjTime(afterScheduleList.get(i), analysisDate)), 60d));
                            }
                        } else {
                            // Later segments are counted in full from their stored value, just as
                            // on the before side.
                            itemduration += Double.valueOf(afterScheduleList.get(i).get(keyName).toString());
                        }
                    }
                }
            }
        }
        // Stays null when hsdw matches none of the four units, and is then passed on as is.
        AccountingUnitEnum itemdurationType = null; //折算单位对应的枚举
        if (hsdw.equals(AccountingUnitEnum.HOUR.getKey())) {
            itemdurationType = AccountingUnitEnum.HOUR;
        } else if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
            itemdurationType = AccountingUnitEnum.DAY;
        } else if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
            itemdurationType = AccountingUnitEnum.MINUTES;
        } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
            itemdurationType = AccountingUnitEnum.ONCE;
        }
        // Converts the raw half-day amount, measured in the item's own unit, with the item's rate
        // and the first segment's edsc.
        itemduration = Utils.getItemduration(hsl, hsdw, itemduration, itemdurationType, Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
        // Offset records must be removed before the flag transfer, so getAbnormalClockInList can
        // only move a flag onto a record that still remains.
        abnormalClockInList.removeAll(offsetEvectionAnomaly);
        // Replaces the local list with a new, time-sorted one. The caller's list had its offset
        // records removed by the line above but is not re-sorted.
        abnormalClockInList = getAbnormalClockInList(abnormalClockInList, offsetEvectionAnomaly);
        resultMap.put("offsetEvectionAnomaly", offsetEvectionAnomaly);
        resultMap.put("abnormalClockInList", abnormalClockInList);
        resultMap.put("itemduration", itemduration);
        return resultMap;
    }
    
    @Override
    public Map<String, Object> getEvection(Map<String, Object> param) {
        // Delegates to GetEvectionCmd through the commandExecutor inherited from Service, and
        // returns its result as is.
        return commandExecutor.execute(new GetEvectionCmd(param));
    }
    
    /**
     * 获取存在异常的班段，根据总异常时间升序排列
     * @param scheduleResult 班段列表
     * @param abnormalClockInList 异常列表
     * @param analysisDate 分析日期
     * @return Map key-haveAbnormalScheduleList 存在异常的班段，根据总异常时间升序排列
     * key-haveAbnormalscheduleMapGroup 班段与其异常列表的对应关系
     */
    public Map<String, Object> getHaveAbnormalScheduleMap(List<Map<String, Object>> scheduleResult, List<Map<String, Object>> abnormalClockInList, String analysisDate) {
        /** 获取每个班段中的异常，班段有异常记录总异常时间 */
        Map<Map<String, Object>, List<Map<String, Object>>> scheduleMapGroup = Maps.newHashMap();
        List<Map<String, Object>> haveAbnormalScheduleList = Lists.newArrayList();
        for (Map<String, Object> scheduleMap : scheduleResult) {
            // Segments whose edts is missing or zero are never grouped, so their anomalies cannot
            // be offset through this map.
            if (scheduleMap.get("edts") != null && Double.valueOf(scheduleMap.get("edts").toString()) != 0) {
                List<Map<String, Object>> list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalClockInList, analysisDate);
                if (list.size() > 0) {
                    double totalTime = 0;
                    for (Map<String, Object> abnormal : list) {
                        AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) abnormal.get("itemType");
                        if (itemType == AttendanceItemTypeEnum.MISSE_CARD) {
                            // A missed-card record replaces any sum so far with the whole segment,
                            // so edxss 4 gives 240 minutes, and the loop stops.
                            totalTime = Double.valueOf(scheduleMap.get("edxss").toString()) * 60; //按小时转分钟
                            break;
                        }
                        // A record without betweenMinutes adds 0 to the segment total.
                        int betweenMinutes = Integer.valueOf(Util.null2String(abnormal.get("betweenMinutes") == null ? "0" : abnormal.get("betweenMinutes")));
                        totalTime += betweenMinutes;
                    }
                    // The total is stored on the shared schedule map itself. This must happen
                    // before the map becomes a HashMap key, because its hash depends on its
                    // content.
                    scheduleMap.put("totalAbnormalMinute", totalTime);
                    haveAbnormalScheduleList.add(scheduleMap);
                    // A schedule map must not change after it is inserted here, or lookups with it
                    // will miss. Two segments equal in content would also share one key.
                    scheduleMapGroup.put(scheduleMap, list);
                }
            }
        }
        
        /** 存在异常的班段按总异常时长升序排列 */
        haveAbnormalScheduleList = haveAbnormalScheduleList.stream().sorted(Comparator.comparing(e -> Double.valueOf(e.get("totalAbnormalMinute").toString()))).collect(Collectors.toList());
        Map<String, Object> resultMap = Maps.newHashMap();
        // The list is ascending by totalAbnormalMinute, and callers walk it from the end to go
        // largest first.
        resultMap.put("haveAbnormalScheduleList", haveAbnormalScheduleList);
        resultMap.put("haveAbnormalscheduleMapGroup", scheduleMapGroup);
        return resultMap;
    }
    
    /**
     * Returns the remaining records sorted by time. For each offset record flagged "record", it
     * moves that flag to one unflagged remaining record of the same item type that falls inside
     * the offset record's segment. Every record involved must hold a non-null Boolean "record", or
     * unboxing throws.
     */
    public List<Map<String, Object>> getAbnormalClockInList(List<Map<String, Object>> abnormalClockInList, List<Map<String, Object>> offsetEvectionAnomaly) {
        /** 异常记录按时间升序排列 */
        abnormalClockInList = abnormalClockInList.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.get("pointTime").toString()).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        for (Map<String, Object> offsetAbnormal : offsetEvectionAnomaly) {
            /** 被抵消的异常已记录时，在剩余异常中找到同类型、位于该班段时间内且未记录的一条，并将record置为true */
            if ((Boolean) offsetAbnormal.get("record")) {
                // The segment bounds come from the offset record and limit where its flag may
                // move.
                AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) offsetAbnormal.get("itemType");
                String classStartTime = Util.null2String(offsetAbnormal.get("classStartTime"));
                String classEndTime = Util.null2String(offsetAbnormal.get("classEndTime"));
                if (abnormalClockInList.size() > 0) {
                    // The search runs from the latest time backwards, so the latest matching
                    // record receives the flag.
                    for (int i = abnormalClockInList.size() - 1; i >= 0; i--) {
                        // Both bounds are inclusive, so a record exactly at the segment start or
                        // end qualifies. The item types are compared as enum constants.
                        if (!(Boolean) abnormalClockInList.get(i).get("record") &&
                                abnormalClockInList.get(i).get("itemType") == itemType &&
                                DateUtil.getTime(classStartTime).compareTo(DateUtil.getTime(abnormalClockInList.get(i).get("pointTime").toString())) <= 0 &&
                                DateUtil.getTime(classEndTime).compareTo(DateUtil.getTime(abnormalClockInList.get(i).get("pointTime").toString())) >= 0
                        ) {
                            abnormalClockInList.get(i).put("record", true);
                            // Each offset record passes its flag to at most one remaining record.
                            break;
                        }
                    }
                }
            }
        }
        // The list returned is the new sorted list, not the one passed in, although the record
        // maps inside it are the same objects.
        return abnormalClockInList;
    }
}
