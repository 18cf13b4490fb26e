/*
 * Static helpers that shift, compare and format dates held as strings in the shapes yyyy-MM-dd,
 * yyyy-MM-dd HH:mm and yyyy-MM-dd HH:mm:ss. Most shifting and difference methods send their input
 * through getTime, which picks the parser by string length and yields a LocalDateTime. That value
 * is then moved by java.time arithmetic and formatted back with one of the shared formatters. A
 * few methods parse only yyyy-MM-dd directly, or use Calendar, SimpleDateFormat or TimeUtil
 * instead. No state is kept besides the formatter constants, so calls can run in any order.
 */
package com.engine.jucailinkq.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.general.TimeUtil;

public class DateUtil {


    public static DateTimeFormatter yyyyMMdd = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static DateTimeFormatter yyyyMMddHHmmss = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static DateTimeFormatter yyyyMMddHHmm = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static DateTimeFormatter yyyyMM = DateTimeFormatter.ofPattern("yyyy-MM");
    public static DateTimeFormatter yyyy = DateTimeFormatter.ofPattern("yyyy");


    /**
     * Accepts a year from 1000 to 9999 and a month from 01 to 12, so "2024-13" and "0999-05" fail.
     */
    private static final String MONTH_REGEX = "^([1-9]\\d{3})-(([0][1-9])|([1][0-2]))$";
    /**
     * Checks only the digit shape, so "2024-13-45" matches.
     */
    private static final String DATE_PATTERN = "^\\d{4}-\\d{2}-\\d{2}$";

    /**
     * 几个月前
     *
     * @param time  比较时间
     * @param month 月份数
     * @return
     */
    public static String beforeMonth(String time, int month) {
        LocalDateTime localDateTime = getTime(time);
        // java.time clamps to the last valid day: "2024-03-31" minus one month gives "2024-02-29",
        // not an error.
        return localDateTime.minusMonths(month).format(yyyyMMdd);
    }

    /**
     * 一个月前
     *
     * @param time  比较时间
     * @return
     */
    public static String beforeMonth(String time) {
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.minusMonths(1).format(yyyyMM);
    }

    /**
     * 一个月后
     *
     * @param time 比较时间
     * @return
     */
    public static String nextMonth(String time) {
        // "2024-01-15 08:30" becomes "2024-02"; the day and time are dropped by the yyyy-MM
        // output.
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.plusMonths(1).format(yyyyMM);
    }

    public static String nextMonth(String time,DateTimeFormatter dateTimeFormatter) {
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.plusMonths(1).format(dateTimeFormatter);
    }

    /**
     * 几个月后
     *
     * @param time 比较时间
     * @param month 月
     * @param dateTimeFormatter 时间格式
     * @return
     */
    public static String nextMonth(String time,int month,DateTimeFormatter dateTimeFormatter) {
        // With yyyyMMddHHmmss and a date-only input, the result ends in 00:00:00, because getTime
        // sets the time to start of day.
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.plusMonths(month).format(dateTimeFormatter);
    }

    /**
     * 几年后
     *
     * @param time              比较年
     * @param year              间隔年
     * @param dateTimeFormatter 时间格式
     * @return
     */
    public static String nextYear(String time, int year, DateTimeFormatter dateTimeFormatter) {
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.plusYears(year).format(dateTimeFormatter);
    }

    /**
     * 几年前
     *
     * @param time              比较年
     * @param year              间隔年
     * @param dateTimeFormatter 时间格式
     * @return
     */
    public static String beforeYear(String time, int year, DateTimeFormatter dateTimeFormatter) {
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.minusYears(year).format(dateTimeFormatter);
    }


    /**
     * 传入日期几天前的日期 格式yyyy-MM-dd
     *
     * @param time
     * @param day
     * @return
     */
    public static String beforeDay(String time, long day) {
        // Unlike getTime, only a ten-character yyyy-MM-dd string parses here; a longer string
        // throws DateTimeParseException.
        LocalDateTime localDateTime = LocalDate.parse(time, yyyyMMdd).atStartOfDay();
        return localDateTime.minusDays(day).format(yyyyMMdd);

    }

    /**
     * 传入日期几天后的日期 格式yyyy-MM-dd
     *
     * @return
     */
    public static String AfterDay(String time, long day) {
        LocalDateTime localDateTime = LocalDate.parse(time, yyyyMMdd).atStartOfDay();
        return localDateTime.plusDays(day).format(yyyyMMdd);
    }

    /**
     * 传入时间几分种前的时间
     *
     * @return
     */
    public static String beforeMinutes(String time, long minutes) {
        LocalDateTime localDateTime = getTime(time);
        // The output keeps minutes only, so any seconds in a nineteen-character input are dropped.
        return localDateTime.minusMinutes(minutes).format(yyyyMMddHHmm);

    }

    /**
     * 传入时间几分种后的时间
     *
     * @return
     */
    public static String AfterMinutes(String time, long minutes) {
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.plusMinutes(minutes).format(yyyyMMddHHmm);
    }

    /**
     * 传入时间几秒后的时间
     *
     * @return
     */
    public static String AfterSeconds(String time, long seconds) {
        LocalDateTime localDateTime = getTime(time);
        return localDateTime.plusSeconds(seconds).format(yyyyMMddHHmmss);
    }


    public static String nowMonth(String time) {
        // Turns "2024-05-17" into "2024-05".
        LocalDateTime localDateTime = LocalDate.parse(time, yyyyMMdd).atStartOfDay();
        return localDateTime.format(yyyyMM);

    }

    /**
     * 获取当前月份
     *
     * @return yyyy-MM
     */
    public static String getCurrentMonth() {
        return LocalDateTime.now().format(yyyyMM);
    }

    /**
     * 获取当前日期
     *
     * @return
     */
    public static String getCurrentDate() {
        return LocalDateTime.now().format(yyyyMMdd);
    }

    /**
     * 获取当前日期时间
     *
     * @return
     */
    public static String getCurrentTime() {

        return LocalDateTime.now().format(yyyyMMddHHmmss);
    }

    /**
     * 获取当前日期时间
     *
     * @return
     */
    public static String getCurrentTime(String timeType) {
        // The pattern is built on every call; an invalid pattern makes ofPattern throw
        // IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeType);
        return LocalDateTime.now().format(formatter);
    }

    /**
     * 获取当前日期几天后的日期
     *
     * @return
     */
    public static String getCurrentDatePlusDay(int day) {
        return LocalDateTime.now().plusDays(day).format(yyyyMMdd);
    }

    /**
     * 获取当前日期几天前的日期
     *
     * @return
     */
    public static String getCurrentDateMinusDay(int day) {
        return LocalDateTime.now().minusDays(day).format(yyyyMMdd);
    }


    /**
     * 获取日期
     *
     * @return
     */
    public static LocalDateTime getTime(String time) {
        // Length picks the format: 10 means date only at midnight, 16 means up to minutes, 19
        // means up to seconds. A string of the right length but the wrong layout still throws
        // DateTimeParseException.
        int length = time.length();
        switch (length) {
            case 10:
                return LocalDate.parse(time, yyyyMMdd).atStartOfDay();
            case 16:
                return LocalDateTime.parse(time, yyyyMMddHHmm);
            case 19:
                return LocalDateTime.parse(time, yyyyMMddHHmmss);
            default:
                break;
        }
        // Any other length returns null, and the many callers that use the result directly then
        // throw NullPointerException.
        return null;
    }

    /**
     * 获取传入时间到当前时间相差的小时数
     *
     * @return
     */
    public static long getBetWeenHours(String startTime) {
        // 计算两个时间相隔的小时数
        Duration duration = Duration.between(LocalDateTime.parse(startTime, yyyyMMddHHmmss), LocalDateTime.now());
        // toHours truncates toward zero: a start 90 minutes ago gives 1, and a start in the future
        // gives a negative count. The start must be the full nineteen-character form.
        return duration.toHours();
    }

    /**
     * 获取传入日期到当前日期相差年数
     *
     * @return
     */
    public static int getBetWeenYears(String startTime) {
        // 计算两个日期相隔的年数
        Period duration = Period.between(LocalDate.parse(startTime, yyyyMMdd), LocalDateTime.now().toLocalDate());
        // Counts only completed years: from 2020-05-10 to 2024-05-09 is 3, and on 2024-05-10 it
        // becomes 4.
        return duration.getYears();
    }

    /**
     * 获取两个日期相差年数
     *
     * @return
     */
    public static int getBetWeenYears(String startTime, String endTime) {
        // 计算两个日期相隔的年数
        Period duration = Period.between(LocalDate.parse(startTime, yyyyMMdd), LocalDate.parse(endTime, yyyyMMdd));
        return duration.getYears();
    }

    /**
     * 获取两个时间之间的相差月份
     *
     * @return
     */
    public static int getBetWeenMonths(String startTime, String endTime) {
        LocalDateTime startDate = DateUtil.getTime(startTime);
        LocalDateTime endDate = DateUtil.getTime(endTime);
        // 计算两个时间相隔的月数
        YearMonth startYearMonth = YearMonth.from(startDate);
        YearMonth endYearMonth = YearMonth.from(endDate);
        // Days are ignored because both ends are reduced to year and month: 2024-01-31 to
        // 2024-02-01 counts as 1, and 2024-02-01 to 2024-02-29 counts as 0.
        return (int) ChronoUnit.MONTHS.between(startYearMonth, endYearMonth);
    }

    /**
     * 获取两个日期相差天数
     *
     * @return
     */
    public static int getBetWeenDays(String startTime) {
        // LocalDate.parse without a formatter accepts only ISO yyyy-MM-dd. The count is negative
        // if the start is after today.
        LocalDate startDate = LocalDate.parse(startTime);
        LocalDate endDate = LocalDateTime.now().toLocalDate();
        long daysBetween = ChronoUnit.DAYS.between(startDate, endDate);
        return Math.toIntExact(daysBetween);
    }

    /**
     * 获取两个日期相差天数
     *
     * @return
     */
    public static int getBetWeenDays(String startTime, String endTime) {
        LocalDate startDate = LocalDate.parse(startTime);
        LocalDate endDate = LocalDate.parse(endTime);
        long daysBetween = ChronoUnit.DAYS.between(startDate, endDate);

        // toIntExact throws ArithmeticException if the day count does not fit in an int.
        return Math.toIntExact(daysBetween);

    }

    /**
     * 获取两个日期相差的分钟
     *
     * @return
     */
    public static int getBetWeenMinutes(String startTime, String endTime, DateTimeFormatter formatter) {
        // Both strings must fully match the given formatter. Partial minutes are truncated, so
        // 10:00:59 to 10:01:30 is 0 minutes.
        LocalDateTime startDate = LocalDateTime.parse(startTime, formatter);
        LocalDateTime endDate = LocalDateTime.parse(endTime, formatter);
        long minutesBetween = ChronoUnit.MINUTES.between(startDate, endDate);

        return Math.toIntExact(minutesBetween);

    }

    public static int getBetWeenMinutes(String startTime, String endTime) {
        // Each end may use any of the three getTime shapes independently, for example a date-only
        // start against a full date-time end.
        LocalDateTime startDate = getTime(startTime);
        LocalDateTime endDate = getTime(endTime);
        long minutesBetween = ChronoUnit.MINUTES.between(startDate, endDate);
        return Math.toIntExact(minutesBetween);

    }

    /**
     * 获取两个日期相差的小时数
     *
     * @return
     */
    public static long getBetWeenHours(String startTime, String endTime) {
        // 计算两个时间相隔的小时数
        Duration duration = Duration.between(DateUtil.getTime(startTime), DateUtil.getTime(endTime));
        return duration.toHours();
    }

    /**
     * 获取两个日期相差周数
     *
     * @return
     */
    public static int getBetweenWeeks(String startTime, String endTime) {
        // Both arguments must be yyyy-MM-dd, since getBetWeenDays parses them with the ISO date
        // parser.
        int days = getBetWeenDays(startTime, endTime);

        int dayOfWeek = TimeUtil.getDayOfWeek(startTime);
        // A day value of 0 is mapped to 7, so the offset below ranges from 0 to 6.
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }

        // Subtracts the days that remain in the start's week, then counts whole sevens. For
        // example, 20 days with dayOfWeek 3 gives 20 - 4 = 16 and 16 / 7 = 2. For 2 days with
        // dayOfWeek 1, the result is 2 - 6 = -4, and Java's integer division gives 0.
        days -= (7 - dayOfWeek);
        return days / 7;
    }

    /**
     * 获取指定月份中给定Calendar字段的最大值
     *
     * @param time
     * @param CalendarType Calendar字段
     * @return
     */
    public static int getDays(String time, int CalendarType) {
        Calendar calendar = Calendar.getInstance();
        // The month is reduced by one because Calendar months are zero-based; the day is set to 1
        // so the month cannot roll over. For "2024-02" with Calendar.DAY_OF_MONTH, the result is
        // 29. Any trailing "-dd" part is ignored.
        calendar.set(Integer.valueOf(time.split("-")[0]), Integer.valueOf(time.split("-")[1]) - 1, 1);

        return calendar.getActualMaximum(CalendarType);
    }

    /**
     * 小于10的数字补0，eg:传入8
     *
     * @return 08
     */
    public static String getTimeStr(int value) {
        String str = "";
        if (value < 10) {
            // Pads only to two characters: 8 becomes "08", and 10 or more is left as is.
            str = "0" + value;
        } else {
            str = String.valueOf(value);
        }
        return str;
    }

    /**
     * 获取传入时间所在季度的最后一天
     *
     * @param date 2020-01-15
     * @return
     */
    public static String getCurrentQuarter(String date) {

        // The year is taken from the text before the first dash, so the input must be in one of
        // getTime's three shapes.
        String season1 = date.split("-")[0] + "-03-31";
        String season2 = date.split("-")[0] + "-06-30";
        String season3 = date.split("-")[0] + "-09-30";
        String season4 = date.split("-")[0] + "-12-31";
        // Each boundary is midnight of the quarter's last day. For example, 2020-05-10 is after
        // 2020-03-31 and not after 2020-06-30, so the method returns "2020-06-30". Anything after
        // 2020-09-30 falls through to the year-end date.
        if (getTime(date).compareTo(getTime(season1)) <= 0) {
            return season1;
        } else if (getTime(date).compareTo(getTime(season1)) > 0 && getTime(date).compareTo(getTime(season2)) <= 0) {
            return season2;
        } else if (getTime(date).compareTo(getTime(season2)) > 0 && getTime(date).compareTo(getTime(season3)) <= 0) {
            return season3;
        }
        return season4;
    }

    /**
     * 获取传入时间所在半年的最后一天
     *
     * @param date 2020-01-15
     * @return
     */
    public static String getCurrentHalfYear(String date) {
        String season1 = date.split("-")[0] + "-06-30";
        // Dates up to June 30 map to "yyyy-06-30" and later dates map to "yyyy-12-31"; for
        // example, 2020-08-01 gives "2020-12-31".
        if (getTime(date).compareTo(getTime(season1)) <= 0) {
            return season1;
        } else {
            return date.split("-")[0] + "-12-31";
        }
    }


    /**
     * 将给定日期格式化为yyyy-MM-dd，如果日期参数为null，则返回空字符串。
     *
     * @param date Date对象
     * @return 日期字符串
     */
    public static String getFormatLocalDate(Date date) {
        if (date == null) {
            // A null Date yields an empty string instead of reaching dateToLocalDateTime, which
            // would fail on null.
            return "";
        }
        // 将Date对象转换成LocalDateTime对象
        LocalDateTime localDateTime = dateToLocalDateTime(date);
        // 调用另一个getFormatLocalDate方法，获取日期字符串
        return getFormatLocalDate(localDateTime);
    }

    /**
     * 将给定日期时间格式化为yyyy-MM-dd，如果日期时间参数为null，则返回空字符串。
     *
     * @param localDateTime 日期时间
     * @return 日期，格式为yyyy-MM-dd
     */
    public static String getFormatLocalDate(LocalDateTime localDateTime) {
        // 判断日期时间是否为空，避免出现空指针异常
        if (localDateTime == null) {
            return "";
        }
        // Formatting a LocalDateTime with yyyy-MM-dd normally succeeds; any exception is turned
        // into an empty string, matching the null case.
        try {
            // 将日期时间格式化为yyyy-MM-dd的日期格式，并返回
            return localDateTime.format(yyyyMMdd);
        } catch (Exception e) {
            // 如果出现异常情况，直接返回空字符串
            return "";
        }
    }

    /**
     * 将java.util.Date对象转换为java.time.LocalDateTime对象
     *
     * @param date java.util.Date对象
     * @return java.time.LocalDateTime对象
     */
    public static LocalDateTime dateToLocalDateTime(Date date) {
        // 将java.util.Date对象转换为Instant对象
        Instant instant = date.toInstant();
        // 获取系统默认时区
        ZoneId zone = ZoneId.systemDefault();
        // 将Instant对象转换为LocalDateTime对象
        return LocalDateTime.ofInstant(instant, zone);
    }

    /**
     * 判断给定的字符串是否是有效的日期格式。
     *
     * @param date 待验证日期的字符串
     * @return 若日期有效，返回true；否则返回false
     */
    public static boolean dateIsValid(String date) {
        // Null gives false rather than letting Pattern.matcher fail.
        if (date == null) {
            return false;
        }
        // 使用 Pattern 编译给定的日期格式，并创建匹配器 Matcher。
        Pattern pattern = Pattern.compile(DATE_PATTERN);
        Matcher matcher = pattern.matcher(date);
        // 判断匹配器是否成功匹配日期格式。
        return matcher.matches();
    }


    /**
     * 判断日期格式为yyyy-MM
     *
     * @param yearMonth
     * @return 是符合条件 返回true  不符合条件  返回false
     */
    public static boolean checkYearMonth(String yearMonth) {
        // Unlike dateIsValid, this has no null check.
        return Pattern.matches(MONTH_REGEX, yearMonth);
    }

    /**
     * 获取两个日期之间的所有日期
     *
     * @param startDateStr 起始日期的字符串
     * @param endDateStr   结束日期的字符串
     * @return 两个日期之间的所有日期的列表
     * @throws ParseException 如果日期格式不正确，则抛出 ParseException
     */
    public static List<String> getDatesBetween(String startDateStr, String endDateStr) throws ParseException {
        List<String> dates = new ArrayList<>();

        // SimpleDateFormat is lenient by default, so an impossible date such as 2024-02-30 rolls
        // over to 2024-03-01 instead of throwing. Only text that does not parse at all throws
        // ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = sdf.parse(startDateStr);
        Date endDate = sdf.parse(endDateStr);

        // Both dates parse to midnight in the default time zone, and the calendar uses the same
        // zone, so each step lands on the next day's midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        // Both ends are included: 2024-01-30 to 2024-02-01 gives three dates. If the start is
        // after the end, the list is empty.
        while (calendar.getTime().before(endDate) || calendar.getTime().equals(endDate)) {
            dates.add(sdf.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
        }

        return dates;
    }

}
