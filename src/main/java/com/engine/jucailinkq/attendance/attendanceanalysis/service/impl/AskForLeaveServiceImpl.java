/*
 * Decides which abnormal clock-in records a leave request cancels out, in three modes: by the
 * leave's time window, by half day, and by a leave length in hours. Each mode reads its inputs
 * from a parameter map and returns a map with the records still abnormal under
 * "abnormalClockInList" and the cancelled ones under "offsetAskForLeaveAnomaly"; the time and
 * half-day modes remove the cancelled records from the caller's own list. The half-day mode also
 * returns an itemduration converted by Utils.getItemduration. It uses getHaveAbnormalScheduleMap
 * to group records by schedule entry and rank the entries by abnormal minutes, and it ends with
 * getAbnormalClockInList, which sorts what is left and passes on "record" marks. getAskForLeave
 * only hands its map to GetAskForLeaveCmd.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.GetAskForLeaveCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.AskForLeaveService;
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
 * Holds no fields of its own; the only state it uses is the commandExecutor inherited from
 * Service, so each call works only on the maps it is given.
 */
public class AskForLeaveServiceImpl extends Service implements AskForLeaveService {

    /**
     * For each record in a usable segment, compares the working minutes of its class window, with
     * rest removed, against the minutes that window overlaps the leave window kssj–jssj. Full
     * coverage cancels the record. Partial coverage keeps it but rewrites itemduration and
     * betweenMinutes to the uncovered rest. For example, a 60-minute window with 45 minutes of
     * overlap keeps the record with betweenMinutes 15, converted from minutes by the record's own
     * hsl and hsdw against edsc of the first schedule entry.
     */
    @Override
    public Map<String, Object> askForLeaveByTime(Map<String, Object> param) {
        // abnormalClockInList and scheduleResult are used without null checks, and scheduleResult
        // needs at least one entry, because edsc is read from index 0.
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        String kssj = Util.null2String(param.get("kssj"));
        String jssj = Util.null2String(param.get("jssj"));
        String zysd = Util.null2String(param.get("zysd"));
        String analysisDate = Util.null2String(param.get("analysisDate"));
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) param.get("scheduleResult");
        List<Map<String, Object>> offsetAskForLeaveAnomaly = Lists.newArrayList();
        //循环异常打卡记录，判断是否被请假单抵消
        for (int i = 0; i < abnormalClockInList.size(); i++) {
            String bdlx = Util.null2String(abnormalClockInList.get(i).get("bdlx"));
            String classStartTime = Util.null2String(abnormalClockInList.get(i).get("classStartTime"));
            String classEndTime = Util.null2String(abnormalClockInList.get(i).get("classEndTime"));
            // zysd is matched by substring, so it may hold several keys. A record is used only
            // when zysd contains the work-for key that Utils.getWorkFor gives for its bdlx, or the
            // ALL_TIME key.
            if (!zysd.contains(Utils.getWorkFor(bdlx)) && !zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())) {
                continue;
            }
            // A record without both class times can't be measured, so it stays in the list
            // unchanged.
            if ("".equals(classStartTime) || "".equals(classEndTime)) {
                continue;
            }
            // The leave window is passed to getIntersectionTime as a map with the keys kssj and
            // jssj.
            Map<String, Object> leaveMap = Maps.newHashMap();
            leaveMap.put("kssj", kssj);
            leaveMap.put("jssj", jssj);
            //计算两段时间的累计时长
            int betweenTime = Utils.removeRestTime(classStartTime, classEndTime, scheduleResult, analysisDate);
            //计算两段时间的重叠时长
            int intersectionTime = Utils.getIntersectionTime(classStartTime, classEndTime, leaveMap, scheduleResult, analysisDate);
            // Equal values mean the leave covers every working minute of the record's window; any
            // shortfall keeps the record with only the uncovered minutes.
            if (betweenTime == intersectionTime) {
                offsetAskForLeaveAnomaly.add(abnormalClockInList.get(i));
            } else {
                String hsdw = Util.null2String(abnormalClockInList.get(i).get("hsdw"));
                // hsl must parse as a number, since Double.valueOf throws NumberFormatException on
                // an empty string.
                double hsl = Double.valueOf(Util.null2String(abnormalClockInList.get(i).get("hsl")));
                double itemduration = Utils.getItemduration(hsl, hsdw, betweenTime - intersectionTime, AccountingUnitEnum.MINUTES, Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
                abnormalClockInList.get(i).put("itemduration", itemduration);
                abnormalClockInList.get(i).put("betweenMinutes", betweenTime - intersectionTime);
            }
        }
        // Removal waits until after the loop so the indexes stay valid while iterating. removeAll
        // compares by map equality, so a record map with identical contents is removed as well.
        abnormalClockInList.removeAll(offsetAskForLeaveAnomaly);
        Map<String, Object> map = Maps.newHashMap();
        map.put("abnormalClockInList", abnormalClockInList);
        map.put("offsetAskForLeaveAnomaly", offsetAskForLeaveAnomaly);
        return map;
    }

    /**
     * Cancels half a day of abnormal records and works out the leave's itemduration, using the
     * half-day rule btgz of the first schedule entry. BY_CLASS_SET picks whole schedule entries by
     * their edts, and FIXED_DURATION splits the day at fgsjd. Any other btgz cancels nothing and
     * converts an itemduration of 0.
     */
    @Override
    public Map<String, Object> askForLeaveByHalfDay(Map<String, Object> param) {

        Map<String, Object> resultMap = Maps.newHashMap();

        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) param.get("scheduleResult");
        String zysd = Util.null2String(param.get("zysd"));
        String analysisDate = Util.null2String(param.get("analysisDate"));
        // btgz, edsc and fgsjd are read only from scheduleResult.get(0), so an empty
        // scheduleResult throws here.
        String btgz = Util.null2String(scheduleResult.get(0).get("btgz"));
        double edsc = Double.valueOf(scheduleResult.get(0).get("edsc").toString());
        Map<String, Object> askForLeaveItem = (Map<String, Object>) param.get("askForLeaveItem");
        double hsl = Double.valueOf(Util.null2String(askForLeaveItem.get("hsl")));
        String hsdw = Util.null2String(askForLeaveItem.get("hsdw"));

        List<Map<String, Object>> offsetAskForLeaveAnomaly = Lists.newArrayList();
        //获取到所有可用的班次分段
        List<String> classSegmens = Lists.newArrayList();
        // Each comma-separated zysd key becomes a class segment type via
        // Utils.getClassSegmenByWorkFor.
        for (String str : zysd.split(",")) {
            classSegmens.add(Utils.getClassSegmenByWorkFor(str));
        }
        //获取班次分段符合的异常打卡记录
        List<Map<String, Object>> abnormalList = Lists.newArrayList();

        for (Map<String, Object> abnormalClock : abnormalClockInList) {
            // This uses List.contains, so a record's bdlx must equal one of the returned segment
            // values exactly to be considered.
            if (classSegmens.contains(abnormalClock.get("bdlx"))) {
                abnormalList.add(abnormalClock);
            }
        }

        double itemduration = 0.0;
        //按班次设置
        if (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey())) {
            Map<String, Object> haveAbnormalScheduleMap = getHaveAbnormalScheduleMap(scheduleResult, abnormalList, analysisDate);
            List<Map<String, Object>> haveAbnormalScheduleList = (List<Map<String, Object>>) haveAbnormalScheduleMap.get("haveAbnormalScheduleList");
            Map<Map<String, Object>, List<Map<String, Object>>> haveAbnormalscheduleMapGroup = (Map<Map<String, Object>, List<Map<String, Object>>>) haveAbnormalScheduleMap.get("haveAbnormalscheduleMapGroup");
            //半天折合为0.5天
            double remainingDays = 0.5;
            // With no schedule entry holding abnormal records, the full half day is still charged.
            // For example, edsc 8 gives 4.0 hours or 240 minutes; the DAY unit gives 0.5 and ONCE
            // gives 1.
            if (haveAbnormalScheduleList == null || haveAbnormalScheduleList.size() == 0) {
                if (hsdw.equals(AccountingUnitEnum.HOUR.getKey())) {
                    itemduration = edsc * 0.5;
                } else if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
                    itemduration = 0.5;
                } else if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
                    itemduration = edsc * 30;
                } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
                    itemduration = 1;
                }

            } else {
                // The list is sorted by totalAbnormalMinute from low to high, so walking it
                // backwards takes the entries with the most abnormal minutes first. Each entry's
                // edts is subtracted from the 0.5 left, and the entry is cancelled only while the
                // result is still at or above zero. For example, edts 0.25, 0.25 and 0.25 cancel
                // the two largest entries; the third takes remainingDays to -0.25, and since every
                // edts here is positive, no later entry fits.
                for (int i = haveAbnormalScheduleList.size() - 1; i >= 0; i--) {
                    double edts = Double.valueOf(haveAbnormalScheduleList.get(i).get("edts").toString());
                    //天数不足跳过
                    remainingDays = Utils.subtract(remainingDays, edts);
                    if (remainingDays >= 0) {
                        offsetAskForLeaveAnomaly.addAll(haveAbnormalscheduleMapGroup.get(haveAbnormalScheduleList.get(i)));
                        if (hsdw.equals(AccountingUnitEnum.HOUR.getKey())) {
                            // HOUR adds each cancelled entry's edxss and MINUTES adds its edfzs,
                            // while DAY and ONCE are set to 0.5 and 1 however many entries are
                            // cancelled.
                            itemduration += Double.valueOf(haveAbnormalScheduleList.get(i).get("edxss").toString());
                        } else if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
                            itemduration = 0.5;
                        } else if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
                            itemduration += Double.valueOf(haveAbnormalScheduleList.get(i).get("edfzs").toString());
                        } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
                            itemduration = 1;
                        }
                    }
                }
            }
        } else if (btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey())) {
            //固定时段
            String fgsjd = Util.null2String(scheduleResult.get(0).get("fgsjd"));
            //获取前半天的异常记录
            fgsjd = analysisDate + " " + fgsjd;
            // The lambdas below need an effectively final copy, because fgsjd was reassigned
            // above.
            final String finalFgsjd = fgsjd;
            // A record with pointTime at or before the split goes to the first half, and one
            // strictly after goes to the second, so each record falls in exactly one half.
            List<Map<String, Object>> beforeAbnormalList = abnormalList.stream().filter(e -> DateUtil.getTime(e.get("pointTime").toString()).compareTo(DateUtil.getTime(finalFgsjd)) <= 0).collect(Collectors.toList());
            //合并前半天的异常记录
            Utils.mergeOneScheduleAbnormal(scheduleResult, beforeAbnormalList, analysisDate);
            //获取后半天的异常记录
            List<Map<String, Object>> afterAbnormalList = abnormalList.stream().filter(e -> DateUtil.getTime(e.get("pointTime").toString()).compareTo(DateUtil.getTime(finalFgsjd)) > 0).collect(Collectors.toList());
            //合并后半天的异常记录
            Utils.mergeOneScheduleAbnormal(scheduleResult, afterAbnormalList, analysisDate);
            // ifBefore records which half was cancelled. For HOUR and MINUTES it decides which
            // schedule entries are counted below.
            boolean ifBefore = false;
            //比较前半天跟后半天异常记录的数量，进行冲销
            if (beforeAbnormalList.size() > afterAbnormalList.size()) {
                // The half with more abnormal records is cancelled; for example, 3 before and 1
                // after cancels the first half.
                offsetAskForLeaveAnomaly.addAll(beforeAbnormalList);
                ifBefore = true;
            } else if (beforeAbnormalList.size() < afterAbnormalList.size()) {
                offsetAskForLeaveAnomaly.addAll(afterAbnormalList);
            } else {
                //前后半天异常记录数量相同
                //获取前半天有异常记录的班次
                Map<String, Object> beforeHaveAbnormalScheduleMap = getHaveAbnormalScheduleMap(scheduleResult, beforeAbnormalList, analysisDate);
                // On equal counts, each half's abnormal minutes are totalled over its schedule
                // entries. A missed card counts as that entry's whole edxss*60.
                List<Map<String, Object>> beforehaveAbnormalScheduleList = (List<Map<String, Object>>) beforeHaveAbnormalScheduleMap.get("haveAbnormalScheduleList");
                double beforeTotalAbnormalMinute = beforehaveAbnormalScheduleList.stream().mapToDouble(e -> Double.valueOf(e.get("totalAbnormalMinute").toString())).sum();
                //获取后半天有异常记录的班次
                Map<String, Object> afterHaveAbnormalScheduleMap = getHaveAbnormalScheduleMap(scheduleResult, afterAbnormalList, analysisDate);
                List<Map<String, Object>> afterhaveAbnormalScheduleList = (List<Map<String, Object>>) afterHaveAbnormalScheduleMap.get("haveAbnormalScheduleList");
                double afterTotalAbnormalMinute = afterhaveAbnormalScheduleList.stream().mapToDouble(e -> Double.valueOf(e.get("totalAbnormalMinute").toString())).sum();
                // The first test comes down to equality, so equal totals and a larger first-half
                // total both cancel the first half; only a larger second-half total cancels the
                // second.
                if (!(beforeTotalAbnormalMinute > afterTotalAbnormalMinute) && beforeTotalAbnormalMinute == afterTotalAbnormalMinute) {
                    //前后半天异常时间相同，把异常打卡记录放入到第一批数据当中
                    offsetAskForLeaveAnomaly.addAll(beforeAbnormalList);
                    ifBefore = true;
                } else if (beforeTotalAbnormalMinute > afterTotalAbnormalMinute) {
                    //前半天异常时间更长，把异常打卡记录放入到第一批数据当中
                    offsetAskForLeaveAnomaly.addAll(beforeAbnormalList);
                    ifBefore = true;
                } else if (beforeTotalAbnormalMinute < afterTotalAbnormalMinute) {
                    //后半天异常时间更长，把异常打卡记录放入到第二批数据当中
                    offsetAskForLeaveAnomaly.addAll(afterAbnormalList);
                }
            }
            // DAY and ONCE ignore which half was chosen and give 0.5 and 1. Other units sum edfzs
            // for MINUTES, or edxss for any other hsdw including HOUR, over the schedule entries
            // of the chosen half.
            if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
                itemduration = 0.5;
            } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
                itemduration = 1;
            } else {
                String keyName = "";
                if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
                    keyName = "edfzs";
                } else {
                    keyName = "edxss";
                }
                if (ifBefore) {
                    // Schedules starting at or before fgsjd in a usable segment; the last one is
                    // treated as the one crossing fgsjd and counted only from its start to fgsjd
                    // (to its end when fgsjd lies in the break after it), e.g. a schedule starting
                    // at 13:00 with fgsjd 14:00 adds 60 minutes or 1.0 hour, so scheduleResult is
                    // expected in time order.
                    List<Map<String, Object>> beforeScheduleList = scheduleResult.stream().filter(e -> DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).compareTo(DateUtil.getTime(finalFgsjd)) <= 0 && classSegmens.contains(e.get("bdlx"))).collect(Collectors.toList());
                    for (int i = 0; i < beforeScheduleList.size(); i++) {
                        if (i == beforeScheduleList.size() - 1) {
                            String end = Utils.dateGreaterThan(fgsjd, Utils.getjssjTime(beforeScheduleList.get(i), analysisDate)) ? Utils.getjssjTime(beforeScheduleList.get(i), analysisDate) : fgsjd;
                            if (keyName.equals("edfzs")) {
                                itemduration += DateUtil.getBetWeenMinutes(Utils.getkssjTime(beforeScheduleList.get(i), analysisDate), end);
                            } else if (keyName.equals("edxss")) {
                                // The clipped minutes are divided by 60 to give hours, so 90
                                // minutes adds 1.5.
                                itemduration += Utils.divide(DateUtil.getBetWeenMinutes(Utils.getkssjTime(beforeScheduleList.get(i), analysisDate), end), 60.0);
                            }
                        } else {
                            itemduration += Double.valueOf(beforeScheduleList.get(i).get(keyName).toString());
                        }
                    }
                } else {
                    // Schedules ending at or after fgsjd; the first is counted only from fgsjd (from
                    // its start when fgsjd lies in the break before it) to its end, and the rest
                    // add their full edfzs or edxss.
                    List<Map<String, Object>> afterScheduleList = scheduleResult.stream().filter(e -> DateUtil.getTime(Utils.getjssjTime(e, analysisDate)).compareTo(DateUtil.getTime(finalFgsjd)) >= 0 && classSegmens.contains(e.get("bdlx"))).collect(Collectors.toList());
                    for (int i = 0; i < afterScheduleList.size(); i++) {
                        if (i == 0) {
                            String start = Utils.dateGreaterThan(Utils.getkssjTime(afterScheduleList.get(i), analysisDate), fgsjd) ? Utils.getkssjTime(afterScheduleList.get(i), analysisDate) : fgsjd;
                            if (keyName.equals("edfzs")) {
                                // For example, an entry from 12:00 to 18:00 with fgsjd 14:00 adds
                                // 240 minutes, or 4.0 hours.
                                itemduration += DateUtil.getBetWeenMinutes(start, Utils.getjssjTime(afterScheduleList.get(i), analysisDate));
                            } else if (keyName.equals("edxss")) {
                                itemduration += Utils.divide(DateUtil.getBetWeenMinutes(start, Utils.getjssjTime(afterScheduleList.get(i), analysisDate)), 60.0);
                            }
                        } else {
                            itemduration += Double.valueOf(afterScheduleList.get(i).get(keyName).toString());
                        }
                    }
                }

            }


        }
        //处理请假时长的换算
        AccountingUnitEnum itemdurationType = null;
        // hsdw is mapped to its AccountingUnitEnum so getItemduration knows which unit
        // itemduration is already in; an unknown hsdw leaves the type null.
        if (hsdw.equals(AccountingUnitEnum.HOUR.getKey())) {
            itemdurationType = AccountingUnitEnum.HOUR;
        } else if (hsdw.equals(AccountingUnitEnum.DAY.getKey())) {
            itemdurationType = AccountingUnitEnum.DAY;
        } else if (hsdw.equals(AccountingUnitEnum.MINUTES.getKey())) {
            itemdurationType = AccountingUnitEnum.MINUTES;
        } else if (hsdw.equals(AccountingUnitEnum.ONCE.getKey())) {
            itemdurationType = AccountingUnitEnum.ONCE;
        }
        // Converts the half-day amount with hsl, measured against edsc of the first schedule
        // entry.
        itemduration = Utils.getItemduration(hsl, hsdw, itemduration, itemdurationType, Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
        // Cancelled records are removed from the caller's list first. The remainder is then
        // re-sorted into a new list, so the returned abnormalClockInList is a different object
        // from the one in param.
        abnormalClockInList.removeAll(offsetAskForLeaveAnomaly);
        //重新处理剩余异常打卡记录的mark
        abnormalClockInList = getAbnormalClockInList(abnormalClockInList, offsetAskForLeaveAnomaly);
        resultMap.put("offsetAskForLeaveAnomaly", offsetAskForLeaveAnomaly);
        resultMap.put("abnormalClockInList", abnormalClockInList);
        resultMap.put("itemduration", itemduration);
        return resultMap;
    }

    /**
     * Cancels records by the leave length qjsc, taken as hours and rounded up to whole minutes.
     * Records without betweenMinutes are set aside and added back unchanged at the end. The
     * filters build new lists, so the caller's list is not changed.
     */
    @Override
    public Map<String, Object> askForLeaveByDurationTime(Map<String, Object> param) {
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        //过滤掉没有时长的数据，即忘打卡
        List<Map<String, Object>> forgetClockList = abnormalClockInList.stream().filter(e -> e.get("betweenMinutes") == null).collect(Collectors.toList());
        abnormalClockInList = abnormalClockInList.stream().filter(e -> e.get("betweenMinutes") != null).collect(Collectors.toList());
        // Sorted by betweenMinutes from low to high, which must be an integer string; both loops
        // below walk from the end, longest first.
        abnormalClockInList = abnormalClockInList.stream().sorted(Comparator.comparing(e -> Integer.valueOf(e.get("betweenMinutes").toString()))).collect(Collectors.toList());

        List<Map<String, Object>> offsetAskForLeaveAnomaly = Lists.newArrayList();

        // For example, 1.01 hours is 60.6 minutes and rounds up to 61. A missing qjsc means 0, so
        // only records of zero minutes can be cancelled.
        int qjsc = param.get("qjsc") == null ? 0 : Double.valueOf(Math.ceil(Double.valueOf(param.get("qjsc").toString()) * 60)).intValue();
        String tybcndbjlhbjs = Util.null2String(param.get("tybcndbjlhbjs"));
        String zysd = Util.null2String(param.get("zysd"));

        // Unless tybcndbjlhbjs equals the CHECKED key, at most one record is cancelled: the
        // longest record in a usable segment that fits within qjsc. For example, qjsc 60 with
        // records of 30, 50 and 90 minutes cancels the 50.
        if (!CheckBoxEnum.CHECKED.getKey().equals(tybcndbjlhbjs)) {
            //按照异常打卡时长最长的进行冲销
            for (int i = abnormalClockInList.size() - 1; i >= 0; i--) {
                int time = Integer.valueOf(abnormalClockInList.get(i).get("betweenMinutes").toString());
                String bdlx = Util.null2String(abnormalClockInList.get(i).get("bdlx"));
                if (qjsc >= time && (zysd.contains(Utils.getWorkFor(bdlx)) || zysd.contains(WorkForTimeEnum.ALL_TIME.getKey()))) {
                    offsetAskForLeaveAnomaly.add(abnormalClockInList.get(i));
                    // Removing at i is followed at once by break, so the shifted indexes are never
                    // read.
                    abnormalClockInList.remove(i);
                    break;
                }
            }
        } else {
            //顺序冲销
            for (int i = abnormalClockInList.size() - 1; i >= 0; i--) {
                int time = Integer.valueOf(abnormalClockInList.get(i).get("betweenMinutes").toString());
                String bdlx = Util.null2String(abnormalClockInList.get(i).get("bdlx"));
                if (qjsc >= time && (zysd.contains(Utils.getWorkFor(bdlx)) || zysd.contains(WorkForTimeEnum.ALL_TIME.getKey()))) {
                    // In this branch each fitting record uses up part of qjsc. For example, qjsc
                    // 60 with 30, 50 and 90 cancels the 50 and leaves 10, which is too little for
                    // the 30.
                    qjsc -= time;
                    offsetAskForLeaveAnomaly.add(abnormalClockInList.get(i));
                }
            }
            // Removal waits until after the loop, because removing inside it would shift the
            // indexes still to be read.
            abnormalClockInList.removeAll(offsetAskForLeaveAnomaly);
        }
        // Records without a duration end up after the sorted remainder in the returned list.
        abnormalClockInList.addAll(forgetClockList);
        Map<String, Object> map = Maps.newHashMap();
        map.put("abnormalClockInList", abnormalClockInList);
        map.put("offsetAskForLeaveAnomaly", offsetAskForLeaveAnomaly);
        return map;

    }

    /**
     * Does no work of its own; the whole lookup runs in GetAskForLeaveCmd through the inherited
     * commandExecutor.
     */
    @Override
    public Map<String, Object> getAskForLeave(Map<String, Object> param) {
        return commandExecutor.execute(new GetAskForLeaveCmd(param));
    }

    /**
     * 获取有异常打卡的班次及各班次对应的异常打卡记录
     *
     * @param scheduleResult
     * @param abnormalClockInList
     * @param analysisDate
     * @return
     */
    public Map<String, Object> getHaveAbnormalScheduleMap(List<Map<String, Object>> scheduleResult, List<Map<String, Object>> abnormalClockInList, String analysisDate) {
        // Keys are the schedule entry maps themselves, and HashMap hashes them by content. An
        // entry changed after being used as a key can no longer be found.
        Map<Map<String, Object>, List<Map<String, Object>>> scheduleMapGroup = Maps.newHashMap();
        List<Map<String, Object>> haveAbnormalScheduleList = Lists.newArrayList();
        for (Map<String, Object> scheduleMap : scheduleResult) {
            //当前排班班次没有设置排班工时或者为0的班次不参与冲销
            if (scheduleMap.get("edts") == null || Double.valueOf(scheduleMap.get("edts").toString()) == 0) {
                continue;
            }
            // Only entries that have at least one matching record are kept in either result.
            List<Map<String, Object>> list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalClockInList, analysisDate);
            if (list.size() > 0) {
                double totalTime = 0;
                for (Map<String, Object> abnormal : list) {
                    AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) abnormal.get("itemType");
                    // A missed card makes the entry's total its full edxss*60, whatever other
                    // records it has, so edxss 4 gives 240. Otherwise betweenMinutes are summed,
                    // and missing ones count as 0.
                    if (itemType == AttendanceItemTypeEnum.MISSE_CARD) {
                        totalTime = Double.valueOf(scheduleMap.get("edxss").toString()) * 60;
                        break;
                    } else {
                        //有时长的异常打卡
                        int betweenMinutes = Integer.valueOf(Util.null2String(abnormal.get("betweenMinutes") == null ? "0" : abnormal.get("betweenMinutes")));
                        totalTime += betweenMinutes;
                    }

                }
                // totalAbnormalMinute is written into the caller's schedule map before that map
                // becomes a key below, so its hash already includes the value. Each call
                // overwrites the value left by the previous one.
                scheduleMap.put("totalAbnormalMinute", totalTime);
                haveAbnormalScheduleList.add(scheduleMap);
                scheduleMapGroup.put(scheduleMap, list);
            }
        }
        // Sorted from low to high, so callers that walk from the end see the largest totals first.
        // Entries with equal totals keep their scheduleResult order, because sorting an ordered
        // stream is stable.
        haveAbnormalScheduleList = haveAbnormalScheduleList.stream().sorted(Comparator.comparing(e -> Double.valueOf(e.get("totalAbnormalMinute").toString()))).collect(Collectors.toList());
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("haveAbnormalScheduleList", haveAbnormalScheduleList);
        resultMap.put("haveAbnormalscheduleMapGroup", scheduleMapGroup);
        return resultMap;
    }


    /**
     * 对没有被请假冲销的异常打卡按打卡时间排序并处理mark
     *
     * @param abnormalClockInList
     * @param offsetAskForLeaveAnomaly
     * @return
     */
    public List<Map<String, Object>> getAbnormalClockInList(List<Map<String, Object>> abnormalClockInList, List<Map<String, Object>> offsetAskForLeaveAnomaly) {
        //按照打卡时间进行排序，目的为入参排班信息永远按照打卡时间顺序进行mark处理
        abnormalClockInList = abnormalClockInList.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.get("pointTime").toString()).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        //被冲销的异常打卡若已mark，则把同类型且在同一班段内未mark的异常打卡mark为true
        for (Map<String, Object> offsetAbnormal : offsetAskForLeaveAnomaly) {
            // Every cancelled and remaining record needs a Boolean "record" value, because it is
            // unboxed here and below. Each marked record that was cancelled hands its mark to at
            // most one unmarked remaining record of the same itemType whose pointTime lies within
            // its classStartTime–classEndTime. The search starts from the end, so the latest such
            // record gets the mark.
            if ((Boolean) offsetAbnormal.get("record")) {
                AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) offsetAbnormal.get("itemType");
                String classStartTime = Util.null2String(offsetAbnormal.get("classStartTime"));
                String classEndTime = Util.null2String(offsetAbnormal.get("classEndTime"));
                if (abnormalClockInList.size() > 0) {
                    for (int i = abnormalClockInList.size() - 1; i >= 0; i--) {
                        if (!(Boolean) abnormalClockInList.get(i).get("record") && abnormalClockInList.get(i).get("itemType") == itemType && DateUtil.getTime(classStartTime).compareTo(DateUtil.getTime(abnormalClockInList.get(i).get("pointTime").toString())) <= 0 && DateUtil.getTime(classEndTime).compareTo(DateUtil.getTime(abnormalClockInList.get(i).get("pointTime").toString())) >= 0) {
                            abnormalClockInList.get(i).put("record", true);
                            break;
                        }
                    }
                }

            }
        }
        // The returned list is the copy sorted by pointTime; the marks are set on the record maps
        // it shares with the caller.
        return abnormalClockInList;
    }
}
