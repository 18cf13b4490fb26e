/*
 * Static helpers for attendance analysis, with no shared state; several methods query the database
 * on each call. Segment times are built from a time of day plus a placement date, and
 * overlapMinutes turns any two time ranges into overlapping minutes. The duration, rest, leave and
 * proportion methods all build on it. Segment types map to working-time keys and back, and
 * durations convert between units with BigDecimal and round to a multiple of the accounting
 * quantity. Calendar lookups resolve a subcompany's default calendar before reading dates.
 */
package com.engine.jucailinkq.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.ApplicableOrganizationEnum;
import com.engine.jucailinkq.attendance.enums.ClassBelongToEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 考勤公共工具：班段时间、时长换算、日历、表单模块等
 * 班段时间均为 yyyy-MM-dd HH:mm
 */
public class Utils {

    /**
     * 按天换算且没有额定时长时，每天按8小时计算
     */
    private static final double DEFAULT_DAY_HOURS = 8;

    /*------------------------------------------ 班段时间 ------------------------------------------*/

    /**
     * 班段开始时间：dtkssj 已带日期时原样返回，否则按归属日期 gsrq 放到前一日/当日/次日
     *
     * @param segment 班段
     * @param date    排班日期
     * @return yyyy-MM-dd HH:mm
     */
    public static String getkssjTime(Map<String, Object> segment, String date) {
        String dtkssj = Util.null2String(segment.get("dtkssj"));
        // Text longer than 8 characters already carries a date, as in 2024-03-01 08:00 compared
        // with 08:00 or 08:00:00; an empty value stays empty.
        if ("".equals(dtkssj) || dtkssj.length() > 8) {
            return dtkssj;
        }
        // With gsrq set to the yesterday key, a dtkssj of 22:00 and a date of 2024-03-02 give
        // 2024-03-01 22:00.
        return getBelongDate(segment, date) + " " + dtkssj;
    }

    /**
     * 班段结束时间：dtjssj 已带日期时原样返回；结束时间不大于开始时间时跨到开始日期的次日
     *
     * @param segment 班段
     * @param date    排班日期
     * @return yyyy-MM-dd HH:mm
     */
    public static String getjssjTime(Map<String, Object> segment, String date) {
        String dtjssj = Util.null2String(segment.get("dtjssj"));
        if ("".equals(dtjssj) || dtjssj.length() > 8) {
            return dtjssj;
        }
        String kssj = getkssjTime(segment, date);
        // Without a start time, the end is placed on the belong date with no rollover.
        if ("".equals(kssj)) {
            return getBelongDate(segment, date) + " " + dtjssj;
        }
        String startDate = kssj.split(" ")[0];
        String startTime = kssj.split(" ")[1];
        // The times are compared as text, so both need the same HH:mm form. A start of 2024-03-01
        // 22:00 with a dtjssj of 06:00 rolls over to 2024-03-02 06:00. Equal times such as 08:00
        // and 08:00 also roll over, giving a 24-hour segment.
        if (startTime.compareTo(dtjssj) >= 0) {
            startDate = DateUtil.AfterDay(startDate, 1);
        }
        return startDate + " " + dtjssj;
    }

    /**
     * 班段最早可打卡时间（开始时间减提前打卡分钟数）
     */
    public static String getkssjEarliestTime(Map<String, Object> segment, String date) {
        // A tqdkfzs of 30 on a start of 08:00 gives 07:30; an empty value means no offset.
        return DateUtil.beforeMinutes(getkssjTime(segment, date), toMinutes(segment.get("tqdkfzs")));
    }

    /**
     * 班段最晚可打卡时间（结束时间加延后打卡分钟数）
     */
    public static String getjssjLastestTime(Map<String, Object> segment, String date) {
        return DateUtil.AfterMinutes(getjssjTime(segment, date), toMinutes(segment.get("thdkfzs")));
    }

    private static String getBelongDate(Map<String, Object> segment, String date) {
        // Any gsrq other than the yesterday and next-day keys, empty included, keeps the segment
        // on date.
        String gsrq = Util.null2String(segment.get("gsrq"));
        if (ClassBelongToEnum.YESTERDAY.getKey().equals(gsrq)) {
            return DateUtil.beforeDay(date, 1);
        } else if (ClassBelongToEnum.NEXTDAY.getKey().equals(gsrq)) {
            return DateUtil.AfterDay(date, 1);
        }
        return date;
    }

    private static long toMinutes(Object value) {
        String minutes = Util.null2String(value);
        // Fractional minutes are cut off, so 30.9 gives 30; non-numeric text makes parseDouble
        // throw.
        return "".equals(minutes) ? 0 : (long) Double.parseDouble(minutes);
    }

    /*------------------------------------------ 时长计算 ------------------------------------------*/

    /**
     * 两个时间段重叠的分钟数
     */
    private static int overlapMinutes(String aStart, String aEnd, String bStart, String bEnd) {
        LocalDateTime[] times = new LocalDateTime[4];
        String[] values = {aStart, aEnd, bStart, bEnd};
        for (int i = 0; i < values.length; i++) {
            // A blank or unparseable value ends the method with 0. The assignment inside the
            // condition stores each parsed time only after the blank checks pass.
            if (values[i] == null || "".equals(values[i].trim()) || (times[i] = DateUtil.getTime(values[i].trim())) == null) {
                return 0;
            }
        }
        // The overlap runs from the later start to the earlier end, so 08:00–12:00 against
        // 10:00–13:00 gives 10:00–12:00, which is 120 minutes. Ranges that only touch, do not meet
        // or run backwards give 0. Passing one range twice yields its own length.
        LocalDateTime start = times[0].isAfter(times[2]) ? times[0] : times[2];
        LocalDateTime end = times[1].isBefore(times[3]) ? times[1] : times[3];
        return start.isBefore(end) ? (int) ChronoUnit.MINUTES.between(start, end) : 0;
    }

    private static String recordTime(Map<String, Object> record, String dateKey, String timeKey) {
        String time = Util.null2String(record.get(timeKey));
        // Time text longer than 8 characters is taken as a full date-time. A bare time needs the
        // date key, and without it the empty result makes any overlap 0.
        if ("".equals(time) || time.length() > 8) {
            return time;
        }
        String date = Util.null2String(record.get(dateKey));
        return "".equals(date) ? "" : date + " " + time;
    }

    /**
     * kssj 到 jssj 之间被这些班段覆盖的分钟数
     */
    public static int removeTime(String kssj, String jssj, List<Map<String, Object>> segments, String date) {
        int minutes = 0;
        for (Map<String, Object> segment : segments) {
            // Each segment's overlap is added on its own, so minutes where two of the given
            // segments overlap each other count twice.
            minutes += overlapMinutes(kssj, jssj, getkssjTime(segment, date), getjssjTime(segment, date));
        }
        return minutes;
    }

    /**
     * start 到 end 之间被加班计划覆盖的分钟数
     */
    public static int removeTimeWithOvertimePlan(String start, String end, List<Map<String, Object>> overtimePlans) {
        int minutes = 0;
        for (Map<String, Object> overtimePlan : overtimePlans) {
            minutes += getStartAndEndTime(start, end, overtimePlan);
        }
        return minutes;
    }

    /**
     * startTime 到 endTime 与记录（ksrq kssj 到 jsrq jssj）重叠的分钟数
     */
    public static int getStartAndEndTime(String startTime, String endTime, Map<String, Object> record) {
        // A record from 2024-03-01 18:00 to 20:00, set against a window of 17:30 to 19:00, gives
        // 60 minutes.
        return overlapMinutes(startTime, endTime, recordTime(record, "ksrq", "kssj"), recordTime(record, "jsrq", "jssj"));
    }

    /**
     * start 到 end 的分钟数，除去休息、就餐班段
     */
    public static int removeRestTime(String start, String end, List<Map<String, Object>> scheduleResult, String analysisDate) {
        // The range overlapped with itself gives its length, or 0 for a blank, unparseable or
        // backward range, in which case no rest time is subtracted. 08:00 to 17:00 with a
        // 12:00–13:00 rest segment gives 540 − 60 = 480.
        int minutes = overlapMinutes(start, end, start, end);
        return minutes == 0 ? 0 : minutes - dinnerTime(start, end, scheduleResult, analysisDate);
    }

    /**
     * 班段时间与请假时间重叠部分除去休息时间后的分钟数
     */
    public static int getIntersectionTime(String classStartTime, String classEndTime, Map<String, Object> leaveMap,
                                          List<Map<String, Object>> scheduleResult, String analysisDate) {
        String kssj = Util.null2String(leaveMap.get("kssj"));
        String jssj = Util.null2String(leaveMap.get("jssj"));
        // This check returns 0 for blank or unparseable leave times before the getTime calls
        // below, which would otherwise receive them.
        if (overlapMinutes(classStartTime, classEndTime, kssj, jssj) == 0) {
            return 0;
        }
        // The clipped range is then measured without rest segments. A class of 08:00–17:00 and
        // leave of 13:00–18:00 give 13:00–17:00, which is 240 minutes less any rest inside it.
        String start = DateUtil.getTime(classStartTime).isAfter(DateUtil.getTime(kssj)) ? classStartTime : kssj;
        String end = DateUtil.getTime(classEndTime).isBefore(DateUtil.getTime(jssj)) ? classEndTime : jssj;
        return removeRestTime(start, end, scheduleResult, analysisDate);
    }

    /**
     * start 到 end 之间休息、就餐班段的分钟数
     */
    public static int dinnerTime(String start, String end, List<Map<String, Object>> scheduleResult, String analysisDate) {
        // analysisDate places each rest segment's time of day on a calendar date before the
        // overlap is measured.
        List<Map<String, Object>> restList = scheduleResult.stream()
                .filter(e -> ifRestClassSegment(Util.null2String(e.get("bdlx")))).collect(Collectors.toList());
        return removeTime(start, end, restList, analysisDate);
    }

    /*------------------------------------------ 班段与异常 ------------------------------------------*/

    /**
     * 时间点在班段内的异常；上班点不含班段结束时间，下班点不含班段开始时间
     */
    public static List<Map<String, Object>> getAbnormalListBySchedule(Map<String, Object> segment, List<Map<String, Object>> abnormalList, String analysisDate) {
        LocalDateTime start = DateUtil.getTime(getkssjTime(segment, analysisDate));
        LocalDateTime end = DateUtil.getTime(getjssjTime(segment, analysisDate));
        List<Map<String, Object>> resultList = Lists.newArrayList();
        if (start == null || end == null) {
            return resultList;
        }
        for (Map<String, Object> abnormal : abnormalList) {
            LocalDateTime pointTime = DateUtil.getTime(Util.null2String(abnormal.get("pointTime")));
            // Points on either segment boundary count as inside, apart from the two exclusions
            // below.
            if (pointTime == null || pointTime.isBefore(start) || pointTime.isAfter(end)) {
                continue;
            }
            Object pointType = abnormal.get("pointType");
            // For a segment of 08:00–12:00, a start point at 12:00 is skipped and an end point at
            // 12:00 is kept. pointType is compared with the enum constant itself, so a text value
            // never matches and such a point is never skipped.
            if ((ClockPointEnum.START.equals(pointType) && pointTime.equals(end))
                    || (ClockPointEnum.END.equals(pointType) && pointTime.equals(start))) {
                continue;
            }
            resultList.add(abnormal);
        }
        return resultList;
    }

    /**
     * 有异常的班段（休息、就餐班段除外）
     */
    public static Set<Map<String, Object>> getScheduleByAbnormalList(List<Map<String, Object>> scheduleResult, List<Map<String, Object>> abnormalList, String analysisDate) {
        // Insertion order follows scheduleResult; segment maps with equal contents collapse into
        // one entry.
        Set<Map<String, Object>> schedules = Sets.newLinkedHashSet();
        for (Map<String, Object> segment : scheduleResult) {
            if (!ifRestClassSegment(Util.null2String(segment.get("bdlx")))
                    && getAbnormalListBySchedule(segment, abnormalList, analysisDate).size() > 0) {
                schedules.add(segment);
            }
        }
        return schedules;
    }

    /**
     * 同一班段内的异常合并为一条：每个班段只保留第一条异常
     */
    public static void mergeOneScheduleAbnormal(List<Map<String, Object>> scheduleResult, List<Map<String, Object>> abnormalList, String analysisDate) {
        for (Map<String, Object> segment : scheduleResult) {
            if (ifRestClassSegment(Util.null2String(segment.get("bdlx")))) {
                continue;
            }
            List<Map<String, Object>> list = getAbnormalListBySchedule(segment, abnormalList, analysisDate);
            // abnormalList is changed in place. For each segment, the first matching point in list
            // order stays and the rest are removed by equality, so later segments see the reduced
            // list. Three points inside 08:00–12:00 leave one.
            for (int i = 1; i < list.size(); i++) {
                abnormalList.remove(list.get(i));
            }
        }
    }

    /**
     * 当天各班段类型的分钟数（休息、请假、出差班段除外）
     */
    public static Map<String, Object> getClassSegmentTimeProportion(List<Map<String, Object>> scheduleResult, String analysisDate) {
        Map<String, Object> resultMap = new LinkedHashMap<>();
        for (Map<String, Object> segment : scheduleResult) {
            String bdlx = Util.null2String(segment.get("bdlx"));
            if (ifProportionClassSegment(bdlx)) {
                // A segment overlapped with itself gives its length, so segments of one type at
                // 08:00–12:00 and 13:00–17:00 sum to 480 minutes under that type's key.
                int minutes = overlapMinutes(getkssjTime(segment, analysisDate), getjssjTime(segment, analysisDate),
                        getkssjTime(segment, analysisDate), getjssjTime(segment, analysisDate));
                resultMap.put(bdlx, (Integer) resultMap.getOrDefault(bdlx, 0) + minutes);
            }
        }
        return resultMap;
    }

    /**
     * kssj 到 jssj 在各班段类型中的分钟数（休息、请假、出差班段除外），没有时长的类型不返回
     */
    public static Map<String, Object> getAskLeaveAndEvctionProportion(String kssj, String jssj, List<Map<String, Object>> scheduleResult, String analysisDate) {
        Map<String, Object> resultMap = new LinkedHashMap<>();
        for (Map<String, Object> segment : scheduleResult) {
            String bdlx = Util.null2String(segment.get("bdlx"));
            // Leave of 10:00–15:00 against two segments of one type at 08:00–12:00 and 13:00–17:00
            // adds 120 + 120 = 240 under that type; types with no overlap get no entry.
            int minutes = overlapMinutes(kssj, jssj, getkssjTime(segment, analysisDate), getjssjTime(segment, analysisDate));
            if (ifProportionClassSegment(bdlx) && minutes > 0) {
                resultMap.put(bdlx, (Integer) resultMap.getOrDefault(bdlx, 0) + minutes);
            }
        }
        return resultMap;
    }

    private static boolean ifProportionClassSegment(String bdlx) {
        // Segments without a type are also left out.
        return !"".equals(bdlx) && !ifRestClassSegment(bdlx) && !ifAskforOrEvctionClassSegment(bdlx);
    }

    /*------------------------------------------ 班段类型 ------------------------------------------*/

    /**
     * 是否休息、就餐班段
     */
    public static boolean ifRestClassSegment(String bdlx) {
        return ClassSegmentTypeEnum.REST_AND_DINE.getKey().equals(bdlx) || ClassSegmentTypeEnum.REST_PERIOD.getKey().equals(bdlx)
                || ClassSegmentTypeEnum.DINING_PERIOD.getKey().equals(bdlx);
    }

    /**
     * 是否请假、出差班段
     */
    public static boolean ifAskforOrEvctionClassSegment(String bdlx) {
        return ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx) || ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx);
    }

    /**
     * 是否加班类班段
     */
    public static boolean ifOverTimeClassSegment(String bdlx) {
        return ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx) || ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)
                || ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx) || ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx);
    }

    /**
     * 班段类型对应的作用时段；请假、出差班段属于工作时间，休息、就餐班段属于非工作时间，未知类型返回空串
     */
    public static String getWorkFor(String bdlx) {
        if (ClassSegmentTypeEnum.WORK_TIME.getKey().equals(bdlx) || ifAskforOrEvctionClassSegment(bdlx)) {
            return WorkForTimeEnum.WORK_TIME.getKey();
        } else if (ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)) {
            return WorkForTimeEnum.PLAN_WORK_OVERTIME.getKey();
        } else if (ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)) {
            return WorkForTimeEnum.EARLY_WORK_OVERTIME.getKey();
        } else if (ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)) {
            return WorkForTimeEnum.DELAY_WORK_OVERTIME.getKey();
        } else if (ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx)) {
            return WorkForTimeEnum.IN_CLASS_WORK_OVERTIME.getKey();
        } else if (ifRestClassSegment(bdlx)) {
            return WorkForTimeEnum.NON_WORK_TIME.getKey();
        }
        return "";
    }

    /**
     * 作用时段对应的班段类型；全天时间按工作时段，未知返回空串
     */
    public static String getClassSegmenByWorkFor(String workFor) {
        // ALL_TIME also maps to the work segment, so the two mappings are not inverse: getWorkFor
        // of that result gives WORK_TIME, not ALL_TIME.
        if (WorkForTimeEnum.WORK_TIME.getKey().equals(workFor) || WorkForTimeEnum.ALL_TIME.getKey().equals(workFor)) {
            return ClassSegmentTypeEnum.WORK_TIME.getKey();
        } else if (WorkForTimeEnum.PLAN_WORK_OVERTIME.getKey().equals(workFor)) {
            return ClassSegmentTypeEnum.OVERTIME_PLAN.getKey();
        } else if (WorkForTimeEnum.EARLY_WORK_OVERTIME.getKey().equals(workFor)) {
            return ClassSegmentTypeEnum.EARLY_OVERTIME.getKey();
        } else if (WorkForTimeEnum.DELAY_WORK_OVERTIME.getKey().equals(workFor)) {
            return ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey();
        } else if (WorkForTimeEnum.IN_CLASS_WORK_OVERTIME.getKey().equals(workFor)) {
            return ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey();
        }
        return "";
    }

    /*------------------------------------------ 单位换算 ------------------------------------------*/

    /**
     * 把 unit 单位的 duration 换算为 hsdw 单位，再按核算量 hsl 向上取整
     *
     * @param hsl      核算量
     * @param hsdw     核算单位
     * @param duration 时长
     * @param unit     时长的单位，为空时不换算
     * @param edsc     每天额定时长（小时）
     * @return 考勤项目时长
     */
    public static double getItemduration(double hsl, String hsdw, double duration, AccountingUnitEnum unit, double edsc) {
        // With an hsl of 0.5, hsdw in hours and 95 minutes: 95 × 1 / 60 = 1.58333 hours, and
        // 1.58333 / 0.5 = 3.16667, which rounds up to 4 steps, giving 2.0 hours.
        return roundByHsl(convertUnit(hsdw, duration, unit, edsc), hsl, RoundingMode.CEILING);
    }

    /**
     * 同 getItemduration，按核算量向下取整，每天按8小时
     */
    public static double getItemdurationDown(double hsl, String hsdw, double duration, AccountingUnitEnum unit) {
        // Uses the same steps as getItemduration with a fixed 8-hour day; rounding down, the
        // 95-minute example gives 3 steps, or 1.5 hours.
        return roundByHsl(convertUnit(hsdw, duration, unit, DEFAULT_DAY_HOURS), hsl, RoundingMode.FLOOR);
    }

    /**
     * 把 hsdw 单位的时长换算为分钟，每天按8小时
     */
    public static double converTimeToMinute(double value, String hsdw) {
        // 1.5 hours gives 90 minutes and 1 day gives 480; an unknown unit returns the value
        // unchanged.
        return minutesPerUnit(hsdw, DEFAULT_DAY_HOURS) == null ? value : multiply(value, minutesPerUnit(hsdw, DEFAULT_DAY_HOURS).doubleValue());
    }

    private static BigDecimal minutesPerUnit(String unit, double dayHours) {
        if (AccountingUnitEnum.MINUTES.getKey().equals(unit)) {
            return BigDecimal.ONE;
        } else if (AccountingUnitEnum.HOUR.getKey().equals(unit)) {
            return BigDecimal.valueOf(60);
        } else if (AccountingUnitEnum.DAY.getKey().equals(unit)) {
            // A day is dayHours × 60 minutes: 8 gives 480, and an edsc of 7.5 gives 450.
            return BigDecimal.valueOf(dayHours).multiply(BigDecimal.valueOf(60));
        }
        return null;
    }

    private static BigDecimal convertUnit(String hsdw, double duration, AccountingUnitEnum unit, double dayHours) {
        BigDecimal value = BigDecimal.valueOf(duration);
        if (AccountingUnitEnum.ONCE.getKey().equals(hsdw)) {
            // ONCE counts any positive duration as 1 and anything else as 0, whatever its unit.
            return duration > 0 ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // A null unit, or one equal to the target, means no conversion; an unknown unit on either
        // side also leaves the value as it is.
        if (unit == null || unit.getKey().equals(hsdw)) {
            return value;
        }
        BigDecimal fromMinutes = minutesPerUnit(unit.getKey(), dayHours);
        BigDecimal toMinutes = minutesPerUnit(hsdw, dayHours);
        if (fromMinutes == null || toMinutes == null) {
            return value;
        }
        // Only a day unit can reach here as non-positive, so an edsc of 0 or less makes any
        // conversion to or from days return 0.
        if (toMinutes.signum() <= 0 || fromMinutes.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // The value is converted through minutes at 5 decimals: 2 days to hours with an edsc of
        // 7.5 gives 2 × 450 / 60 = 15.
        return value.multiply(fromMinutes).divide(toMinutes, 5, RoundingMode.HALF_UP);
    }

    private static double roundByHsl(BigDecimal value, double hsl, RoundingMode roundingMode) {
        // A zero or negative hsl skips rounding and returns the 5-decimal value.
        if (hsl <= 0) {
            return value.doubleValue();
        }
        BigDecimal step = BigDecimal.valueOf(hsl);
        // The value is divided into whole hsl steps under the given rounding mode and multiplied
        // back, so the result is a multiple of hsl.
        return value.divide(step, 0, roundingMode).multiply(step).doubleValue();
    }

    public static double add(double a, double b) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 + 0.2 gives
        // 0.3 rather than 0.30000000000000004.
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subtract(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 除法，保留10位小数，除数为0时返回0
     */
    public static double divide(double a, double b) {
        if (b == 0) {
            return 0;
        }
        // 1 / 3 gives 0.3333333333.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 转为double，空或非数字时为0
     */
    public static double convertDouble(Object value) {
        String str = Util.null2String(value).trim();
        try {
            // Text such as NaN or Infinity parses and is returned as that value rather than 0.
            return "".equals(str) ? 0 : Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /*------------------------------------------ 日历 ------------------------------------------*/

    /**
     * 企业日历中某天的日期类型，没有时返回空串
     */
    public static String getDateType(String date, String calendarId) {
        if ("".equals(Util.null2String(calendarId))) {
            return "";
        }
        String sql = "select rqlx from uf_jcl_kq_rlxx where rlmc=? and rq=?";
        // No row gives an empty map and so an empty string; with several rows, the first one
        // returned is used.
        return Util.null2String(DbTools.getSqlToMap(sql, calendarId, date).get("rqlx"));
    }

    /**
     * 分部默认日历（通过适用组织适用于该分部的日历）中某天的日期类型，没有时返回空串
     */
    public static String getDefaultDateType(String subcompanyId, String date) {
        // Makes two lookups: the applicable-organisation query for the calendar id, then the date
        // itself.
        String calendarId = getDefaultCalendarId(subcompanyId);
        return "".equals(calendarId) ? "" : getDateType(date, calendarId);
    }

    /**
     * 分部默认日历某一年的日期
     */
    public static List<Map<String, Object>> getDefaultDateList(String subcompanyId, String year) {
        String calendarId = getDefaultCalendarId(subcompanyId);
        if ("".equals(calendarId)) {
            return Lists.newArrayList();
        }
        String sql = "select nd,rq,nlrq,rqlx,xq,rlmc from uf_jcl_kq_rlxx where rlmc=? and nd=? order by rq";
        return DbTools.getSqlToList(sql, calendarId, year);
    }

    private static String getDefaultCalendarId(String subcompanyId) {
        String sql = "select dataid,dx from uf_jcl_syzz where modeid=? and dxlx=? order by dataid";
        // Module ids come from getFormmodeIdMap, which scans all of modeinfo on each call.
        List<Map<String, Object>> organizationList = DbTools.getSqlToList(sql, getFormmodeIdMap().get("uf_jcl_kq_rlmc"),
                ApplicableOrganizationEnum.SUBCOMPANY.getKey());
        for (Map<String, Object> organization : organizationList) {
            // The part of dx before the first hyphen is compared with subcompanyId, so a dx of
            // 12-abc matches subcompany 12. Ordering by dataid makes the lowest matching calendar
            // win.
            if (Util.null2String(organization.get("dx")).split("-")[0].equals(Util.null2String(subcompanyId))) {
                return Util.null2String(organization.get("dataid"));
            }
        }
        return "";
    }

    /*------------------------------------------ 其他 ------------------------------------------*/

    /**
     * 表单表名（小写）对应的模块id，同一表有多个模块时取id最小的
     */
    public static Map<String, String> getFormmodeIdMap() {
        // Modules with no matching bill have no table name and are skipped. Keys are lowercase, so
        // lookups must use lowercase table names.
        String sql = "select a.id,b.tablename from modeinfo a left join workflow_bill b on a.formid=b.id order by a.id";
        Map<String, String> formmodeIdMap = Maps.newHashMap();
        for (Map<String, Object> map : DbTools.getSqlToList(sql)) {
            String tableName = Util.null2String(map.get("tablename")).toLowerCase();
            if (!"".equals(tableName)) {
                formmodeIdMap.putIfAbsent(tableName, Util.null2String(map.get("id")));
            }
        }
        return formmodeIdMap;
    }

    /**
     * 每个排班日期只保留一条排班：先按对象类型（人员、人员组、部门、分部），再取最后排班的一条
     */
    public static List<Map<String, Object>> getSchedulingList(List<Map<String, Object>> dataTableList) {
        // A row counts as greater, and replaces the kept one, when its dxlx text is smaller, with
        // blank read as 9. On equal dxlx the later pbrq and pbsj wins, then the larger id. Rows
        // with dxlx 1 and 3 for one bcrq keep the 1 row whatever its time.
        Comparator<Map<String, Object>> priority = Comparator
                .comparing((Map<String, Object> e) -> "".equals(Util.null2String(e.get("dxlx"))) ? "9" : Util.null2String(e.get("dxlx")), Comparator.reverseOrder())
                .thenComparing(e -> Util.null2String(e.get("pbrq")) + " " + Util.null2String(e.get("pbsj")))
                .thenComparing(e -> convertDouble(e.get("id")));
        // The TreeMap keys on bcrq text, so the result comes out in ascending date order with one
        // row per date.
        Map<String, Map<String, Object>> dateMap = Maps.newTreeMap();
        for (Map<String, Object> data : dataTableList) {
            String bcrq = Util.null2String(data.get("bcrq"));
            Map<String, Object> exist = dateMap.get(bcrq);
            if (exist == null || priority.compare(data, exist) > 0) {
                dateMap.put(bcrq, data);
            }
        }
        return Lists.newArrayList(dateMap.values());
    }

    /**
     * json数组转为 List<Map<String, String>>
     */
    public static List<Map<String, String>> resolveList_Map(String json) {
        List<Map<String, String>> resultList = Lists.newArrayList();
        if ("".equals(Util.null2String(json).trim())) {
            return resultList;
        }
        for (JSONObject jsonObject : JSON.parseArray(json, JSONObject.class)) {
            Map<String, String> map = Maps.newHashMap();
            // Each value becomes its text form: 1.5 gives "1.5", a nested object gives its JSON
            // text, and null stays null. Input that is not a JSON array makes parseArray throw.
            jsonObject.forEach((key, value) -> map.put(key, value == null ? null : String.valueOf(value)));
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * 日期与时间拼接为 yyyy-MM-dd HH:mm
     */
    public static String installTime(String date, String time) {
        // Nothing is checked; 2024-03-01 and 08:00 give 2024-03-01 08:00.
        return date + " " + time;
    }

    /**
     * 时间 a 是否晚于时间 b
     */
    public static boolean dateGreaterThan(String a, String b) {
        // Both texts must be parseable by DateUtil.getTime; equal times give false.
        return DateUtil.getTime(a).compareTo(DateUtil.getTime(b)) > 0;
    }
}
