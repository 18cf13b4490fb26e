/*
 * Turns one day's punches into clock points with UtilServiceImpl.getClockInPointCmd, then passes
 * those points and a set of attendance items to
 * UpdateAttendanceResultWrapper.recordAbnormalClockIn. Schedules, leave segments, punches and
 * items are all plain maps built by the helpers. The same schedule list must go to both calls,
 * because getClockInPointCmd inserts leave segments into it. Outputs are reduced to short strings
 * by describe and describeAbnormal, and each test compares those strings.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.wrapper;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.google.common.collect.Lists;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Clock points of a day (UtilServiceImpl.getClockInPointCmd) and the late, early, absent and missed-punch items
 * the wrapper derives from them (UpdateAttendanceResultWrapper.recordAbnormalClockIn), as the analysis runs them.
 * Shift: 08:00-12:00 work, 12:00-13:00 rest, 13:00-17:00 work; punches allowed 60 minutes early/late.
 */
public class AbnormalClockInTest {

    private static final String DATE = "2024-03-04";

    /**
     * The service instance comes from ServiceUtil.getService; the wrapper is created directly with
     * new in recordAbnormal.
     */
    private final UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    @Test
    public void punchesGoToTheNearestPointsOfTheirSegment() {
        // The punches are given out of order; each still lands on its segment's nearest boundary.
        List<ClockPointDTO> points = points(schedule(), Lists.newArrayList(), "16:40", "08:05", "12:01");
        // a single afternoon punch belongs to the nearer end; the start is then missing
        assertEquals("START 08:00 AFTER 08:05, END 12:00 AFTER 12:01, START 13:00 EMPTY, END 17:00 BEFORE 16:40", describe(points));
        // seconds do not make a punch late
        assertEquals("START 08:00 BEFORE 08:00", describe(points(schedule(), Lists.newArrayList(), "08:00:59")).substring(0, 24));
    }

    @Test
    public void leaveReplacesCoveredPointsByItsOwnBoundaries() {
        List<Map<String, Object>> schedule = schedule();
        Map<String, Object> morningLeave = leave("09:30", "10:30", "0");
        Map<String, Object> afternoonLeave = leave("13:00", "17:00", "0");
        // The morning leave splits the morning segment, so 09:28 and 10:35 attach to the leave's
        // boundaries. The afternoon leave covers the whole afternoon segment, so it yields no
        // points.
        List<ClockPointDTO> points = points(schedule, Lists.newArrayList(morningLeave, afternoonLeave), "07:52", "09:28", "10:35", "12:01");
        assertEquals("START 08:00 BEFORE 07:52, END 09:30 BEFORE 09:28 leave, START 10:30 AFTER 10:35 leave, END 12:00 AFTER 12:01", describe(points));
        // the caller's schedule now holds the leave segments, the shift's first segment stays first
        assertEquals(5, schedule.size());
        assertEquals("08:00", schedule.get(0).get("dtkssj"));
        // assertSame shows the caller's own leave map is inserted at index 1, not a copy.
        assertSame(morningLeave, schedule.get(1));
    }

    @Test
    public void lateAndEarlyMinutesChooseTheItemByItsRange() {
        // With an empty wdkzkg, item 13 does not convert missed punches.
        List<Map<String, Object>> items = items("");
        // 5 minutes late, 20 early, 45 late (beyond the late item's 30: absent), no punch at 17:00
        assertEquals("11 LATE 5, 12 LEAVE_EARLY 20, 13 LATE 45, 14 MISSE_CARD null", abnormal(items, "08:05", "11:40", "13:45"));
        // without an absence item the system absenteeism item takes the 45 minutes
        items.removeIf(e -> "13".equals(e.get("key")));
        assertEquals("11 LATE 5, 12 LEAVE_EARLY 20, -2 LATE 45, 14 MISSE_CARD null", abnormal(items, "08:05", "11:40", "13:45"));
    }

    @Test
    public void missedPunchBecomesAbsenceOnlyWhenTheAbsenceItemSaysSo() {
        // The three punches sit exactly on the bounds, so only the missing 17:00 point is
        // reported, under item 14 with no minutes.
        assertEquals("14 MISSE_CARD null", abnormal(items(""), "08:00", "12:00", "13:00"));
        // the absence item converts missed punches: the whole afternoon segment (240 minutes) is absent
        assertEquals("13 MISSE_CARD 240", abnormal(items("1"), "08:00", "12:00", "13:00"));
    }

    @Test
    public void leaveReturnWithinItsIgnoredMinutesIsNotLate() {
        List<Map<String, Object>> schedule = schedule();
        // The leave allows 10 minutes of late return. The other punches fall on the shift bounds,
        // so only the leave boundaries can be abnormal.
        List<ClockPointDTO> points = points(schedule, Lists.newArrayList(leave("09:30", "10:30", "10")), "08:00", "09:28", "10:35", "12:00", "13:00", "17:00");
        // back 5 minutes late (ignored, 10 allowed), left 2 minutes early (nothing ignored)
        assertEquals("12 LEAVE_EARLY 2", describeAbnormal(recordAbnormal(schedule, points, items(""))));
    }

    private String abnormal(List<Map<String, Object>> items, String... punches) {
        // A fresh schedule for each call, since building the points can insert segments into it.
        List<Map<String, Object>> schedule = schedule();
        return describeAbnormal(recordAbnormal(schedule, points(schedule, Lists.newArrayList(), punches), items));
    }

    private List<Map<String, Object>> recordAbnormal(List<Map<String, Object>> schedule, List<ClockPointDTO> points, List<Map<String, Object>> items) {
        Map<String, Object> params = new HashMap<>();
        params.put("clcokInTimeData", points);
        params.put("attendanceItems", items);
        params.put("scheduleResult", schedule);
        params.put("analysisDate", DATE);
        params.put("userId", "1");
        // An empty leave list and leave-item map keep leave out of the result, so only the points
        // and items decide it.
        params.put("askForLeaveList", Lists.newArrayList());
        params.put("askForLeaveItems", new HashMap<>());
        return new UpdateAttendanceResultWrapper().recordAbnormalClockIn(params);
    }

    private List<ClockPointDTO> points(List<Map<String, Object>> schedule, List<Map<String, Object>> leaves, String... punches) {
        Map<String, Object> params = new HashMap<>();
        params.put("analysisDate", DATE);
        params.put("scheduleResult", schedule);
        params.put("askForLeaveAndEvctionSchedule", leaves);
        params.put("clockInTimeList", Lists.newArrayList(punches).stream()
                .map(e -> map("signdate", DATE, "signtime", e.length() == 5 ? e + ":00" : e)).collect(Collectors.toList()));
        return utilService.getClockInPointCmd(params);
    }

    private static List<Map<String, Object>> schedule() {
        // Working segments are bdlx "0" and the midday rest is bdlx "2"; the rest of each
        // segment's fields are identical.
        return Lists.newArrayList(segment("0", "08:00", "12:00"), segment("2", "12:00", "13:00"), segment("0", "13:00", "17:00"));
    }

    private static Map<String, Object> segment(String bdlx, String start, String end) {
        // Each segment allows 60 minutes of early and late punching. Times carry no date; rqlx and
        // gsrq are fixed at "0" and "1".
        return map("bdlx", bdlx, "dtkssj", start, "dtjssj", end, "gsrq", "1", "ksdk", "1", "jsdk", "1", "tqdkfzs", "60", "thdkfzs", "60",
                "edsc", "8", "edfzs", "240", "edxss", "4", "edts", "0.5", "rqlx", "0");
    }

    /** a timed leave segment as GetAskForLeaveCmd builds it: punch on leaving and on returning */
    private static Map<String, Object> leave(String start, String end, String ignoredLateReturn) {
        // Unlike shift segments, leave times carry the full date. thfghlfzs holds the minutes of
        // late return to ignore, while tqlghlfzs stays "0".
        return map("bdlx", "8", "dtkssj", DATE + " " + start, "dtjssj", DATE + " " + end, "ksdk", "1", "jsdk", "1",
                "tqdkfzs", "60", "thdkfzs", "60", "tqlghlfzs", "0", "thfghlfzs", ignoredLateReturn, "edsc", "8");
    }

    /** late up to 30 minutes, early up to 30, absent beyond 30 (wdkzkg: also for missed punches), missed card, system absenteeism */
    private static List<Map<String, Object>> items(String wdkzkg) {
        // Keys 11-14 follow the javadoc's order. zdfzs caps the late and early items at 30
        // minutes, zxfzs starts absence at 30, and -2 has only a unit and rate.
        return Lists.newArrayList(
                map("key", "11", "xmlx", "0", "zysd", "1", "zdfzs", "30", "hsdw", "2", "hsl", "1"),
                map("key", "12", "xmlx", "1", "zysd", "1", "zdfzs", "30", "hsdw", "2", "hsl", "1"),
                map("key", "13", "xmlx", "2", "zysd", "1", "zxfzs", "30", "hsdw", "2", "hsl", "1", "wdkzkg", wdkzkg),
                map("key", "14", "xmlx", "3", "zysd", "1", "hsdw", "3", "hsl", "1"),
                map("key", "-2", "hsdw", "2", "hsl", "1"));
    }

    private static String describe(List<ClockPointDTO> points) {
        // substring(11) drops the "yyyy-MM-dd " date part of the class time, and signtime is cut
        // to HH:mm. A point is tagged leave when its segment type is "8".
        return points.stream().map(e -> e.getPointType() + " " + e.getClassTime().substring(11) + " " + e.getTimeType()
                + (e.getClockTime() == null ? "" : " " + e.getClockTime().get("signtime").toString().substring(0, 5))
                + ("8".equals(e.getClassSegmentType()) ? " leave" : "")).collect(Collectors.joining(", "));
    }

    private static String describeAbnormal(List<Map<String, Object>> abnormal) {
        // betweenMinutes stays null for a plain missed punch, so that entry prints "null".
        return abnormal.stream().map(e -> e.get("item") + " " + e.get("itemType") + " " + e.get("betweenMinutes")).collect(Collectors.joining(", "));
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read as key/value pairs, and each key is cast to String.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
