/*
 * Computes a day's actual attendance hours as the scheduled hours edsc, taken from the first
 * schedule row, minus deductions. execute walks each work-time segment and turns its checked
 * abnormal clock-in records into deducted minutes, or into the segment's whole hours for a missed
 * card. It then asks removeAskForLeave and removeEvection for the minutes covered by leave and
 * business trips. Those two methods share one shape: a pass over records without a clock time,
 * then a pass over deduplicated timed records measured against each work segment. All minutes are
 * summed, turned into hours and subtracted, and the result is floored at zero.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.attendance.enums.HalfDayRuleREnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 计算出勤时长
 */
public class ComputeAttendanceDurationCmd extends AbstractCommonCommand<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(ComputeAttendanceDurationCmd.class);

    /**
     * execute reads all of its inputs from this map by key, so the caller must fill the keys read
     * there.
     */
    public ComputeAttendanceDurationCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        // Supplies no business log context for this command.
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> resultMap = Maps.newHashMap();
        // Each scheduleResult row is a schedule segment of the analysed day, and the first row
        // also carries day-level values such as edsc and btgz, so the list must not be empty.
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");
        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");
        // Both offset maps are keyed by the leave or trip record map itself and give the abnormal
        // records linked to that record.
        Map<Map<String, Object>, List<Map<String, Object>>> askForLeaveToOffsetAbnomaly = (Map<Map<String, Object>, List<Map<String, Object>>>) params.get("askForLeaveToOffsetAbnomaly");
        Map<Map<String, Object>, List<Map<String, Object>>> evectionToOffsetAbnomaly = (Map<Map<String, Object>, List<Map<String, Object>>>) params.get("evectionToOffsetAbnomaly");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems"); // 所有考勤项

        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
        // edsc is the day's scheduled hours. When it is zero the method returns the raw Double at
        // once, while the normal path stores a two-decimal String, so readers of
        // attendanceDuration must accept both types.
        double edsc = Double.valueOf(scheduleResult.get(0).get("edsc").toString());
        if (0.0 == edsc) {
            resultMap.put("attendanceDuration", edsc);
            return resultMap;
        }
        // misscardHour accumulates hours and abnormalMinute accumulates minutes; the two are
        // merged only in the final subtraction.
        double misscardHour = 0;
        double abnormalMinute = 0;
        // 只保留工作时段、请假、出差类型的异常
        abnormalClockInList = abnormalClockInList.stream().filter(e -> e.get("bdlx").equals(ClassSegmentTypeEnum.WORK_TIME.getKey())
                || e.get("bdlx").equals(ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey())
                || e.get("bdlx").equals(ClassSegmentTypeEnum.EVECTION.getKey())).collect(Collectors.toList());
        // Only work-time segments produce abnormal deductions, and each segment's total is
        // computed on its own before being added to abnormalMinute.
        for (Map<String, Object> scheduleMap : scheduleResult) {
            if (ClassSegmentTypeEnum.WORK_TIME.getKey().equals(scheduleMap.get("bdlx"))) {
                // edfzs is the segment length in minutes and caps any single abnormal's deduction.
                int edfzs = Integer.valueOf(scheduleMap.get("edfzs").toString());
                // Picks the abnormal records that Utils.getAbnormalListBySchedule assigns to this
                // segment.
                List<Map<String, Object>> list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalClockInList, analysisDate);

                // 计算排班后，该条考勤异常扣除时长=单条排班扣除的考勤异常时长
                double totalTime = 0;
                for (Map<String, Object> abnormal : list) {
                    AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) abnormal.get("itemType");
                    String kczgsc = Util.null2String(abnormal.get("kczgsc"));
                    // Only abnormals whose kczgsc flag is checked reduce attendance time; all
                    // others are skipped.
                    if (!CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                        continue;
                    }

                    // A checked missed-card abnormal deducts the segment's full edxss hours
                    // instead. totalTime is reset so minutes already counted for earlier abnormals
                    // in this segment are dropped, and later abnormals are not examined.
                    if (itemType == AttendanceItemTypeEnum.MISSE_CARD) {
                        misscardHour += Double.valueOf(scheduleMap.get("edxss").toString());
                        totalTime = 0;
                        break;
                    }

                    // 考勤时长
                    int betweenMinutes = Integer.valueOf(Util.null2String(abnormal.get("betweenMinutes") == null ? "0" : abnormal.get("betweenMinutes")));
                    // 考勤时长大于单条排班分钟数
                    if (betweenMinutes > edfzs) {
                        // Example: with edfzs 240, a 300-minute abnormal counts as 240 minutes
                        // before the item rules apply.
                        betweenMinutes = edfzs;
                    }
                    // 考勤项
                    String item = Util.null2String(abnormal.get("item"));
                    // The item config is matched by key; if no item matches, the abnormal deducts
                    // nothing.
                    List<Map<String, Object>> abnormalItemList = attendanceItems.stream().filter(e -> e.get("key").equals(item)).collect(Collectors.toList());
                    if (abnormalItemList.size() > 0) {
                        // qbkcsc acts as a minimum deduction and cckcbc as the unit for the
                        // remainder; both must be integer strings, otherwise Integer.valueOf
                        // throws.
                        int qbkcsc = Integer.valueOf(Util.null2String(abnormalItemList.get(0).get("qbkcsc")));
                        int cckcbc = Integer.valueOf(Util.null2String(abnormalItemList.get(0).get("cckcbc")));
                        // Example: with qbkcsc 30, a 10-minute abnormal deducts 30. A 47-minute
                        // one passes its 17 extra minutes to Utils.getItemduration with cckcbc,
                        // and that result, truncated to int, is added back to 30.
                        if (betweenMinutes <= qbkcsc) {
                            betweenMinutes = qbkcsc;
                        } else {
                            int deductionDuration = betweenMinutes - qbkcsc;
                            betweenMinutes = Double.valueOf(Utils.getItemduration(cckcbc, AccountingUnitEnum.MINUTES.getKey(), deductionDuration, AccountingUnitEnum.MINUTES, Double.valueOf(scheduleResult.get(0).get("edsc").toString()))).intValue() + qbkcsc;
                        }
                        totalTime += betweenMinutes;
                    }
                }

                // 每条排班异常扣除时长相加
                abnormalMinute += totalTime;
            }
        }

        // 扣除请假时间
        double askForLeaveTime = removeAskForLeave(analysisDate, scheduleResult, askForLeaveList, askForLeaveItems, abnormalClockInList, askForLeaveToOffsetAbnomaly);
        // 扣除出差时间
        double evectionTime = removeEvection(analysisDate, scheduleResult, evectionList, evectionItems,abnormalClockInList, evectionToOffsetAbnomaly);

        log.info("misscardHour : {},abnormalMinute : {}, : {},evectionTime:{}", misscardHour, abnormalMinute, askForLeaveTime,evectionTime);
        // Total minutes are converted to hours rounded to two decimals before subtracting.
        // Example: edsc 8, abnormalMinute 30, leave 60, trip 0 and no missed card give 90 / 60 =
        // 1.50 and a duration of 6.50.
        double deductTime = Double.valueOf(String.format("%.2f", (abnormalMinute + askForLeaveTime + evectionTime) / 60));
        edsc = edsc - misscardHour - deductTime;
        // The summed deductions are not bounded by edsc, so the result is floored at zero.
        if (edsc < 0) {
            edsc = 0d;
        }
        resultMap.put("attendanceDuration", String.format("%.2f", edsc));
        return resultMap;
    }

    /**
     * 扣除请假
     */
    public double removeAskForLeave(String analysisDate, List<Map<String, Object>> scheduleResult,
                                    List<Map<String, Object>> askForLeaveList,
                                    Map<String, Map<String, Object>> askForLeaveItems,
                                    List<Map<String, Object>> abnormalClockInList,
                                    Map<Map<String, Object>, List<Map<String, Object>>> askForLeaveToOffsetAbnomaly) {
        // employTime is in minutes, matching execute, which divides the combined sum by 60.
        double employTime = 0;
        // edsc and btgz, the half-day rule, are read from the first schedule row only.
        double edsc = Double.valueOf(scheduleResult.get(0).get("edsc").toString());
        String btgz = Util.null2String(scheduleResult.get(0).get("btgz"));

        // 必须有开始时间结束时间，并且相同时间不相加
        Map<String, List<Map<String, Object>>> askForLeaveGroupMap = askForLeaveList.stream()
                .filter(e -> !"".equals(Util.null2String(e.get("kssj"))) && !"".equals(Util.null2String(e.get("jssj"))))
                .collect(Collectors.groupingBy(e -> Util.null2String(e.get("ksrq")) + Util.null2String(e.get("kssj")) + "&" + Util.null2String(e.get("jsrq")) + Util.null2String(e.get("jssj"))));
        // groupingBy never yields an empty group, so each distinct start-and-end date-time
        // contributes exactly one record, and identical timed leaves count once in the second
        // pass.
        List<Map<String, Object>> filterAskForLeaveList = Lists.newArrayList();
        askForLeaveGroupMap.entrySet().forEach(e -> {
            if (e.getValue().size() > 1) {
                filterAskForLeaveList.add(e.getValue().get(0));
            } else if (e.getValue().size() == 1) {
                filterAskForLeaveList.addAll(e.getValue());
            }
        });


        // The first pass uses the full list, not the deduplicated one, but acts only on records
        // missing kssj or jssj whose zysd includes work time or equals all time.
        for (int i = 0; i < askForLeaveList.size(); i++) {
            String qjsc = Util.null2String(askForLeaveList.get(i).get("qjsc"));// 请假时长
            // askForLeaveItems must contain every record's jqlx, otherwise askForLeaveItem is null
            // and reading zysd throws.
            Map<String, Object> askForLeaveItem = askForLeaveItems.get(askForLeaveList.get(i).get("jqlx"));// 请假类型
            String btj = Util.null2String(askForLeaveList.get(i).get("btj"));// 半天假
            String zysd = Util.null2String(askForLeaveItem.get("zysd"));// 作用时段：全天时间/工作时间/非工作时间
            // The lookup uses the record map itself as key; a missing entry leaves offsetAbnomaly
            // null, which the code below treats as having no offsets.
            List<Map<String, Object>> offsetAbnomaly = askForLeaveToOffsetAbnomaly.get(askForLeaveList.get(i));

            if ((zysd.contains(WorkForTimeEnum.WORK_TIME.getKey()) || WorkForTimeEnum.ALL_TIME.getKey().equals(zysd))
                    && ("".equals(Util.null2String(askForLeaveList.get(i).get("kssj"))) || "".equals(Util.null2String(askForLeaveList.get(i).get("jssj"))))) {
                // Half-day leave under the by-class or fixed-duration rule deducts the edfzs
                // minutes of segments matched to its offset abnormals. With no offsets or no
                // matched segment it deducts half the day, edsc * 30 minutes, so edsc 8 gives 240.
                if (CheckBoxEnum.CHECKED.getKey().equals(btj) && (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey()) || btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey()))) {
                    if (offsetAbnomaly != null && offsetAbnomaly.size() > 0) {
                        Set<Map<String, Object>> schedules = Utils.getScheduleByAbnormalList(scheduleResult, offsetAbnomaly, analysisDate);
                        if (schedules.size() > 0) {
                            employTime += schedules.stream().mapToDouble(e -> Double.valueOf(e.get("edfzs").toString())).sum();
                        } else {
                            employTime += edsc * 30;
                        }
                    } else {
                        employTime += edsc * 30;
                    }
                } else {
                    // Other cases deduct the recorded qjsc hours as minutes, and an empty qjsc
                    // deducts nothing.
                    if (!"".equals(qjsc)) {
                        if (offsetAbnomaly != null && offsetAbnomaly.size() > 0) {
                            List<Map<String, Object>> list = offsetAbnomaly.stream().filter(e -> ClassSegmentTypeEnum.WORK_TIME.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
                            // With offsets, only the work-time share is deducted, then rounded.
                            // Example: qjsc 4 with 3 offsets, 2 of them work-time, gives round(2/3
                            // * 240) = 160 minutes.
                            employTime += Math.round((list.size() / Double.valueOf(offsetAbnomaly.size())) * Double.valueOf(qjsc) * 60);
                        } else {
                            employTime += Double.valueOf(qjsc) * 60;
                        }
                    }

                }
            }
        }

        // The second pass handles timed leave once per distinct interval. It adds what
        // Utils.getStartAndEndTime returns for each work-time segment's bounds on analysisDate.
        for (int i = 0; i < filterAskForLeaveList.size(); i++) {
            Map<String, Object> askForLeaveItem = askForLeaveItems.get(filterAskForLeaveList.get(i).get("jqlx"));
            String zysd = Util.null2String(askForLeaveItem.get("zysd"));
            // 作用时段为全天时间或工作时间
            if (zysd.contains(WorkForTimeEnum.WORK_TIME.getKey()) || WorkForTimeEnum.ALL_TIME.getKey().equals(zysd)) {
                for (Map<String, Object> scheduleMap : scheduleResult) {
                    if (ClassSegmentTypeEnum.WORK_TIME.getKey().equals(scheduleMap.get("bdlx"))) {
                        String dtkssj = Utils.getkssjTime(scheduleMap, analysisDate);
                        String dtjssj = Utils.getjssjTime(scheduleMap, analysisDate);
                        // Segments holding any missed-card abnormal are skipped whatever their
                        // kczgsc flag, since execute may already deduct their full hours.
                        List<Map<String, Object>> list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalClockInList, analysisDate).stream().filter(e -> e.get("itemType") == AttendanceItemTypeEnum.MISSE_CARD).collect(Collectors.toList());
                        if (list.size() == 0) {
                            employTime += Utils.getStartAndEndTime(dtkssj, dtjssj, filterAskForLeaveList.get(i));
                        }
                    }
                }
            }
        }
        return employTime;
    }

    /**
     * 扣除出差
     */
    public double removeEvection(String analysisDate, List<Map<String, Object>> scheduleResult,
                                 List<Map<String, Object>> evectionList,
                                 Map<String, Map<String, Object>> evectionItems,
                                 List<Map<String, Object>> abnormalClockInList,
                                 Map<Map<String, Object>, List<Map<String, Object>>> evectionToOffsetAbnomaly) {
        // Follows removeAskForLeave with trip fields: ccsc for hours, cclx for the type and btcc
        // for the half-day flag. The result is likewise in minutes.
        double employTime = 0d;
        double edsc = Double.valueOf(scheduleResult.get(0).get("edsc").toString());
        String btgz = Util.null2String(scheduleResult.get(0).get("btgz"));// 半天规则

        // 必须有开始时间结束时间，并且相同时间不相加
        Map<String, List<Map<String, Object>>> evectionGroupMap = evectionList.stream()
                .filter(e -> !"".equals(Util.null2String(e.get("kssj"))) && !"".equals(Util.null2String(e.get("jssj"))))
                .collect(Collectors.groupingBy(e -> Util.null2String(e.get("ksrq")) + Util.null2String(e.get("kssj")) + "&" + Util.null2String(e.get("jsrq")) + Util.null2String(e.get("jssj"))));
        // Timed trips with identical start and end date-time are kept once for the second pass.
        List<Map<String, Object>> filterEvectionList = Lists.newArrayList();
        evectionGroupMap.entrySet().forEach(e -> {
            if (e.getValue().size() > 1) {
                filterEvectionList.add(e.getValue().get(0));
            } else if (e.getValue().size() == 1) {
                filterEvectionList.addAll(e.getValue());
            }
        });

        for (int i = 0; i < evectionList.size(); i++) {
            String ccsc = Util.null2String(evectionList.get(i).get("ccsc"));// 出差时长
            int ccscMinute = "".equals(ccsc) ? 0 : Double.valueOf(Math.ceil(Double.valueOf(ccsc) * 60)).intValue();
            // evectionItems must contain every record's cclx, otherwise evectionItem is null and
            // reading zysd throws.
            Map<String, Object> evectionItem = evectionItems.get(evectionList.get(i).get("cclx"));// 出差类型
            String btcc = Util.null2String(evectionList.get(i).get("btcc"));// 半天出差
            String zysd = Util.null2String(evectionItem.get("zysd"));// 作用时段：全天时间/工作时间/非工作时间
            List<Map<String, Object>> offsetAbnomaly = evectionToOffsetAbnomaly.get(evectionList.get(i));

            // The first pass acts only on trips with a work or all-time scope that lack a start or
            // end clock time.
            if ((zysd.contains(WorkForTimeEnum.WORK_TIME.getKey()) || WorkForTimeEnum.ALL_TIME.getKey().equals(zysd))
                    && ("".equals(Util.null2String(evectionList.get(i).get("kssj"))) || "".equals(Util.null2String(evectionList.get(i).get("jssj"))))) {
                // Half-day trips under the by-class or fixed-duration rule deduct the minutes of
                // matched segments, falling back to half of edsc in minutes.
                if (CheckBoxEnum.CHECKED.getKey().equals(btcc) && (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey()) || btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey()))) {
                    if (offsetAbnomaly != null && offsetAbnomaly.size() > 0) {
                        Set<Map<String, Object>> schedules = Utils.getScheduleByAbnormalList(scheduleResult, offsetAbnomaly, analysisDate);
                        if (schedules.size() > 0) {
                            employTime += schedules.stream().mapToDouble(e -> Double.valueOf(e.get("edfzs").toString())).sum();
                        } else {
                            employTime += edsc * 30;
                        }
                    } else {
                        employTime += edsc * 30;
                    }
                } else {
                    if (!"".equals(ccsc)) {
                        if (offsetAbnomaly != null && offsetAbnomaly.size() > 0) {
                            List<Map<String, Object>> list = offsetAbnomaly.stream().filter(e -> ClassSegmentTypeEnum.WORK_TIME.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
                            // Example: ccsc 2 with 4 offsets, 1 of them work-time, gives
                            // round(0.25 * 120) = 30 minutes.
                            employTime += Math.round((list.size() / Double.valueOf(offsetAbnomaly.size())) * Double.valueOf(ccsc) * 60);
                        } else {
                            employTime += Double.valueOf(ccsc) * 60;
                        }
                    }
                }
            }
        }
        // The second pass runs over deduplicated timed trips and sums Utils.getStartAndEndTime for
        // each work-time segment that has no missed-card abnormal.
        for (int ms = 0; ms < filterEvectionList.size(); ms++) {
            Map<String, Object> evectionItem = evectionItems.get(filterEvectionList.get(ms).get("cclx"));// 出差类型
            String zysd = Util.null2String(evectionItem.get("zysd"));// 作用时段：全天时间/工作时间/非工作时间
            // 作用时段为全天时间或工作时间
            if (zysd.contains(WorkForTimeEnum.WORK_TIME.getKey()) || WorkForTimeEnum.ALL_TIME.getKey().equals(zysd)) {
                for (Map<String, Object> scheduleMap : scheduleResult) {
                    // Segment bounds are computed for every row but used only for work-time
                    // segments.
                    String dtkssj = Utils.getkssjTime(scheduleMap, analysisDate);
                    String dtjssj = Utils.getjssjTime(scheduleMap, analysisDate);
                    if (ClassSegmentTypeEnum.WORK_TIME.getKey().equals(scheduleMap.get("bdlx"))) {
                        List<Map<String, Object>> list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalClockInList, analysisDate).stream().filter(e -> e.get("itemType") == AttendanceItemTypeEnum.MISSE_CARD).collect(Collectors.toList());

                        if (list.size() == 0) {
                            employTime += Utils.getStartAndEndTime(dtkssj, dtjssj, filterEvectionList.get(ms));
                        }
                    }
                }
            }
        }
        return employTime;
    }

}
