/*
 * Builds the day's clock points from work segments and from leave or business-trip segments, then
 * gives each point at most one punch and a time type. execute merges the leave segments into the
 * schedule list it returns. It then creates Slots for the work-segment starts and ends that no
 * leave covers, and for leave edges lying inside a work segment. The Slots are sorted and grouped
 * into blocks, and the punches are split between blocks at midpoints. Each Slot wraps the
 * ClockPointDTO it fills through clockIn, so the returned clcokInPointList holds those same DTOs.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.getclockInpoint;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import weaver.general.Util;

/**
 * 获取打卡点：
 * 需要打卡的班段（休息班段除外）在开始时间生成上班点(START)，在结束时间生成下班点(END)；
 * 请假、出差时段内的上下班点不生成，请假、出差在工作班段内开始时生成离岗的下班点，在工作班段内结束时生成返岗的上班点
 * （离岗、返岗是否需要打卡取请假、出差班段的ksdk、jsdk）。
 * 打卡归属：上班点取提前打卡分钟数以后最早的打卡，下班点取推后打卡分钟数以内最晚的打卡；
 * 相邻的下班点与上班点之间以两点的中间时间分开，同一对上下班点之间只有一次打卡时归属较近的点。
 * 打卡时间类型按分钟比较：上班点不晚于上班时间为BEFORE，晚于为AFTER；下班点早于下班时间为BEFORE，否则为AFTER；无打卡为EMPTY。
 */
@Slf4j
public class GetClockInPointCmd extends AbstractCommonCommand<Map<String, Object>> {

    public GetClockInPointCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        String analysisDate = Util.null2String(params.get("analysisDate"));
        // scheduleResult has no null fallback, unlike the two lists below, so the caller must
        // supply it.
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        List<Map<String, Object>> clockInTimeList = params.get("clockInTimeList") == null ? Lists.newArrayList() : (List<Map<String, Object>>) params.get("clockInTimeList");
        List<Map<String, Object>> leaveSchedule = params.get("askForLeaveAndEvctionSchedule") == null ? Lists.newArrayList() : (List<Map<String, Object>>) params.get("askForLeaveAndEvctionSchedule");

        // 排班班段（去掉之前加入的请假、出差班段）；请假、出差班段放在第一个班段之后，第一个班段仍是排班班段
        List<Map<String, Object>> classSchedule = scheduleResult.stream().filter(e -> !Utils.ifAskforOrEvctionClassSegment(bdlx(e))).collect(Collectors.toList());
        // For example, classSchedule [S1, S2] with leaves [L1] gives [S1, L1, S2]. With no
        // schedule segments the list holds just the leaves.
        List<Map<String, Object>> newScheduleResult = Lists.newArrayList();
        if (classSchedule.size() > 0) {
            newScheduleResult.add(classSchedule.get(0));
        }
        newScheduleResult.addAll(leaveSchedule);
        if (classSchedule.size() > 1) {
            newScheduleResult.addAll(classSchedule.subList(1, classSchedule.size()));
        }
        // Rest segments stay in the returned schedule list but produce no clock points and are not
        // used by inside().
        List<Map<String, Object>> workSchedule = classSchedule.stream().filter(e -> !Utils.ifRestClassSegment(bdlx(e))).collect(Collectors.toList());

        List<Slot> slots = Lists.newArrayList();
        for (Map<String, Object> scheduleMap : workSchedule) {
            String kssj = Utils.getkssjTime(scheduleMap, analysisDate);
            String jssj = Utils.getjssjTime(scheduleMap, analysisDate);
            // A start point is hidden by a leave covering it as [kssj, jssj), e.g. leave
            // 09:00–12:00 hides a 09:00 start but not a 12:00 start.
            if (checked(scheduleMap.get("ksdk")) && !covered(leaveSchedule, null, kssj, true, analysisDate)) {
                slots.add(new Slot(kssj, ClockPointEnum.START, bdlx(scheduleMap), minutes(scheduleMap.get("tqdkfzs"))));
            }
            // An end point is hidden by a leave covering it as (kssj, jssj], so leave 09:00–12:00
            // hides a 12:00 end but leave 12:00–13:00 does not.
            if (checked(scheduleMap.get("jsdk")) && !covered(leaveSchedule, null, jssj, false, analysisDate)) {
                slots.add(new Slot(jssj, ClockPointEnum.END, bdlx(scheduleMap), minutes(scheduleMap.get("thdkfzs"))));
            }
        }
        // A leave edge becomes a point only when it lies strictly inside a work segment and no
        // other leave covers it. The segment itself is passed as self, so it cannot hide its own
        // edge.
        for (Map<String, Object> leaveMap : leaveSchedule) {
            String kssj = Utils.getkssjTime(leaveMap, analysisDate);
            String jssj = Utils.getjssjTime(leaveMap, analysisDate);
            // 离岗
            if (checked(leaveMap.get("ksdk")) && inside(workSchedule, kssj, analysisDate) && !covered(leaveSchedule, leaveMap, kssj, false, analysisDate)) {
                slots.add(new Slot(kssj, ClockPointEnum.END, bdlx(leaveMap), minutes(leaveMap.get("thdkfzs"))));
            }
            // 返岗
            if (checked(leaveMap.get("jsdk")) && inside(workSchedule, jssj, analysisDate) && !covered(leaveSchedule, leaveMap, jssj, true, analysisDate)) {
                slots.add(new Slot(jssj, ClockPointEnum.START, bdlx(leaveMap), minutes(leaveMap.get("tqdkfzs"))));
            }
        }
        // 按时间排序，同一时间下班点在前
        slots = slots.stream().sorted(Comparator.comparing((Slot e) -> e.time).thenComparing(e -> ClockPointEnum.START.equals(e.point.getPointType()) ? 1 : 0))
                .collect(Collectors.toList());

        // Punches are sorted by signdate plus signtime, so findFirst gives the earliest match and
        // the reversed list gives the latest.
        List<Map<String, Object>> punches = clockInTimeList.stream()
                .sorted(Comparator.comparing(e -> punchTime(e)))
                .collect(Collectors.toList());
        // 上班点与其后的下班点成对，其余各自成组；组与组之间以中间时间分开
        List<List<Slot>> blocks = Lists.newArrayList();
        // A START directly followed by an END forms one two-slot block and skips past the END.
        // Anything else becomes a one-slot block, e.g. a leading END or two STARTs in a row. START
        // 09, END 12, START 13, END 18 gives two blocks.
        for (int i = 0; i < slots.size(); i++) {
            if (ClockPointEnum.START.equals(slots.get(i).point.getPointType()) && i + 1 < slots.size() && ClockPointEnum.END.equals(slots.get(i + 1).point.getPointType())) {
                blocks.add(Lists.newArrayList(slots.get(i), slots.get(i + 1)));
                i++;
            } else {
                blocks.add(Lists.newArrayList(slots.get(i)));
            }
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Slot> block = blocks.get(i);
            Slot first = block.get(0);
            Slot last = block.get(block.size() - 1);
            // The window opens just after the midpoint to the previous block and closes at the
            // midpoint to the next block, inclusive; outer ends stay open. For example, with END
            // 12:00 and START 13:00, a punch at exactly 12:30 belongs to the earlier block.
            LocalDateTime lower = i > 0 ? middle(blocks.get(i - 1).get(blocks.get(i - 1).size() - 1).time, first.time) : null;
            LocalDateTime upper = i < blocks.size() - 1 ? middle(last.time, blocks.get(i + 1).get(0).time) : null;
            List<Map<String, Object>> candidates = punches.stream()
                    .filter(e -> (lower == null || punchTime(e).isAfter(lower)) && (upper == null || !punchTime(e).isAfter(upper)))
                    .collect(Collectors.toList());
            Map<String, Object> startPunch = null;
            Map<String, Object> endPunch = null;
            if (ClockPointEnum.START.equals(first.point.getPointType())) {
                // The earliest candidate no earlier than time minus tolerance; with 09:00 and
                // tqdkfzs 60, a punch at 08:00 or later qualifies. Later punches such as 09:20
                // also qualify and are typed AFTER.
                startPunch = candidates.stream().filter(e -> !punchTime(e).isBefore(first.time.minusMinutes(first.tolerance))).findFirst().orElse(null);
            }
            if (ClockPointEnum.END.equals(last.point.getPointType())) {
                // The latest candidate no later than time plus tolerance, found by scanning the
                // candidates in reverse.
                endPunch = Lists.reverse(candidates).stream().filter(e -> !punchTime(e).isAfter(last.time.plusMinutes(last.tolerance))).findFirst().orElse(null);
            }
            // This holds when one punch is both the start match and the end match. For block
            // 09:00–18:00, a 10:00 punch stays on the start and a 17:00 punch goes to the end. On
            // equal distances the start keeps it.
            if (startPunch != null && startPunch == endPunch) {
                // 只有一次打卡，归属较近的打卡点
                Duration toStart = Duration.between(first.time, punchTime(startPunch)).abs();
                Duration toEnd = Duration.between(punchTime(endPunch), last.time).abs();
                if (toEnd.compareTo(toStart) < 0) {
                    startPunch = null;
                } else {
                    endPunch = null;
                }
            }
            // Every slot is a START or an END and sits in exactly one block, so each one passes
            // through clockIn. A point left without a punch is typed EMPTY.
            if (ClockPointEnum.START.equals(first.point.getPointType())) {
                first.clockIn(startPunch);
            }
            if (ClockPointEnum.END.equals(last.point.getPointType())) {
                last.clockIn(endPunch);
            }
        }
        List<ClockPointDTO> clcokInPointList = slots.stream().map(e -> e.point).collect(Collectors.toList());
        log.debug("clcokInPointList : [{}]", clcokInPointList);

        Map<String, Object> resultMap = Maps.newHashMap();
        // The merged list built above is returned here, not the input scheduleResult.
        resultMap.put("scheduleResult", newScheduleResult);
        resultMap.put("askForLeaveAndEvctionScheduleList", leaveSchedule);
        resultMap.put("clcokInPointList", clcokInPointList);
        return resultMap;
    }

    private static String bdlx(Map<String, Object> scheduleMap) {
        return Util.null2String(scheduleMap.get("bdlx"));
    }

    private static boolean checked(Object value) {
        return CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(value));
    }

    /**
     * An empty tolerance means 0; decimals are cut toward zero, e.g. "30.9" gives 30.
     */
    private static int minutes(Object value) {
        String minutes = Util.null2String(value);
        return "".equals(minutes) ? 0 : Double.valueOf(minutes).intValue();
    }

    private static LocalDateTime punchTime(Map<String, Object> clockInTime) {
        return DateUtil.getTime(clockInTime.get("signdate") + " " + clockInTime.get("signtime"));
    }

    private static LocalDateTime middle(LocalDateTime before, LocalDateTime after) {
        // The halfway point is rounded down to whole seconds, e.g. 12:00:00 and 13:00:01 give
        // 12:30:00.
        return before.plusSeconds(Duration.between(before, after).getSeconds() / 2);
    }

    /**
     * 时间点是否在请假、出差时段内：上班点[开始, 结束)，下班点(开始, 结束]
     */
    private static boolean covered(List<Map<String, Object>> leaveSchedule, Map<String, Object> self, String time, boolean start, String analysisDate) {
        LocalDateTime t = DateUtil.getTime(time);
        for (Map<String, Object> leaveMap : leaveSchedule) {
            // Identity comparison skips only the segment being tested, not an equal copy of it.
            if (leaveMap == self) {
                continue;
            }
            LocalDateTime kssj = DateUtil.getTime(Utils.getkssjTime(leaveMap, analysisDate));
            LocalDateTime jssj = DateUtil.getTime(Utils.getjssjTime(leaveMap, analysisDate));
            if (start ? (!t.isBefore(kssj) && t.isBefore(jssj)) : (t.isAfter(kssj) && !t.isAfter(jssj))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 时间点是否在某个工作班段内部（不含班段的开始、结束时间）
     */
    private static boolean inside(List<Map<String, Object>> workSchedule, String time, String analysisDate) {
        LocalDateTime t = DateUtil.getTime(time);
        return workSchedule.stream().anyMatch(e -> t.isAfter(DateUtil.getTime(Utils.getkssjTime(e, analysisDate)))
                && t.isBefore(DateUtil.getTime(Utils.getjssjTime(e, analysisDate))));
    }

    /**
     * 打卡点及其允许的提前(上班)、推后(下班)打卡分钟数
     */
    private static class Slot {
        /**
         * point is the DTO placed in the result; every point built here has record set to true.
         */
        private final ClockPointDTO point;
        private final LocalDateTime time;
        private final int tolerance;

        Slot(String classTime, ClockPointEnum pointType, String classSegmentType, int tolerance) {
            this.point = ClockPointDTO.builder().classTime(classTime).pointType(pointType).classSegmentType(classSegmentType).record(true).build();
            this.time = DateUtil.getTime(classTime);
            this.tolerance = tolerance;
        }

        /**
         * The punch is truncated to the minute before comparing. At START 09:00, 09:00:59 is
         * BEFORE and 09:01 is AFTER. At END 18:00, 17:59:59 is BEFORE and 18:00:10 is AFTER.
         */
        void clockIn(Map<String, Object> clockInTime) {
            point.setClockTime(clockInTime);
            if (clockInTime == null) {
                point.setTimeType(ClockPointEnum.EMPTY);
                return;
            }
            LocalDateTime punch = punchTime(clockInTime).truncatedTo(ChronoUnit.MINUTES);
            if (ClockPointEnum.START.equals(point.getPointType())) {
                point.setTimeType(punch.isAfter(time) ? ClockPointEnum.AFTER : ClockPointEnum.BEFORE);
            } else {
                point.setTimeType(punch.isBefore(time) ? ClockPointEnum.BEFORE : ClockPointEnum.AFTER);
            }
        }
    }
}
