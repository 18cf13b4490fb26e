/*
 * Exercises the leave-form endpoints as person 2 on data reset and reloaded from askforleave.sql
 * before each test. Most calls go through call, which URL-encodes the form's main-table JSON and
 * optional detail-row JSON as GET parameters. ok unwraps the data of a successful reply. The tests
 * cover choosing the holiday item to draw from, the revocable-leave list, calendar day types over
 * a range, and building leave rows with durations, balances and per-person errors.
 */
package com.engine.jucailinkq.attendance.workflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.engine.jucailinkq.common.util.DbTools;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import testsupport.TestHttp;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The leave-form services through the served leave-form endpoints, as person 2.
 */
public class AskForLeaveApiTest {

    private static final String PATH = "/api/attendance/askforleave/";

    @Before
    public void seed() {
        TestDb.reset();
        TestDb.load("/askforleave.sql");
    }

    @Test
    public void usedHolidayItemIsThePriorityItemWhileItsBalanceLasts() {
        // The request is for item 11, and the detail dates come unsorted (03-07 then 03-06). Both
        // fall within the priority balance, so item 12 is returned in place of 11.
        JSONObject item = ok(call("getUesdHolidayItem", "{\"qjry\":\"2\",\"jqlx\":\"11\"}", "[{\"ksrq\":\"2024-03-07\"},{\"ksrq\":\"2024-03-06\"}]"));
        assertEquals("12", item.getString("jqlx"));
        assertEquals("调休", item.getString("mc"));
        assertEquals("1", item.getString("jcbyxsyqjb"));

        // 2024-03-12 is past the priority balance's extended expiry: the rows fall under two items
        JSONObject body = JSON.parseObject(call("getUesdHolidayItem", "{\"qjry\":\"2\",\"jqlx\":\"11\"}", "[{\"ksrq\":\"2024-03-07\"},{\"ksrq\":\"2024-03-12\"}]"));
        // When the dates would split across two items, the call fails with status false.
        assertFalse(body.getBooleanValue("status"));
        assertEquals("优先使用的调休余额不足", body.getString("errormsg"));
    }

    @Test
    public void recordListGivesThePersonsRevocableLeaveRows() {
        // Only one of the person's leave records comes back as revocable; its cxlyid is 11.
        JSONArray rows = ok(call("getAskForLeaveRecordList", "{\"xjr\":\"2\"}", null)).getJSONArray("data");
        assertEquals(1, rows.size());
        assertEquals("11", rows.getJSONObject(0).getString("cxlyid"));
        assertEquals("年假", rows.getJSONObject(0).getString("qjlxName"));
    }

    @Test
    public void restDayIntervalGivesTheCalendarDaysOfTheRange() {
        // The range runs across a year boundary, yet only four of its days come back, each as
        // date:rqlx.
        JSONArray days = ok(TestHttp.get(PATH + "getRestDayInterval?itemId=10&startDate=2024-03-09&endDate=2025-01-01", 2)).getJSONArray("data");
        assertEquals("[2024-03-09:1, 2024-03-10:1, 2024-12-31:0, 2025-01-01:2]", days.stream()
                .map(e -> ((JSONObject) e).getString("rq") + ":" + ((JSONObject) e).getString("rqlx")).collect(Collectors.toList()).toString());
    }

    @Test
    public void leaveRowsSkipRestDaysAndTakeTheBalance() {
        // Item 10 with cxjqj 0 from 03-05 to 03-10: each remaining day gets its own row.
        JSONObject result = ok(call("generateLeaveInfoList",
                "{\"ksrq\":\"2024-03-05\",\"jsrq\":\"2024-03-10\",\"cxjqj\":\"0\",\"jqlx\":\"10\",\"qjr\":\"2\"}", null));
        assertTrue(result.toJSONString(), result.getBooleanValue("status"));
        JSONArray rows = result.getJSONArray("data");
        // 03-05 has a rest shift, 03-09 a working shift, 03-10 is a calendar rest day without a shift
        assertEquals("[2024-03-06, 2024-03-07, 2024-03-08, 2024-03-09]",
                rows.stream().map(e -> ((JSONObject) e).getString("ksrq")).collect(Collectors.toList()).toString());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("张三", first.getString("qjrName"));
        assertEquals("年假", first.getString("qjlxName"));
        // Each whole working day takes 8.0, and the row records the balance it draws from in jqye.
        assertEquals("8.0", first.getString("qjsc"));
        assertEquals("1_8.0", first.getString("jqye"));
    }

    @Test
    public void dailyTimeIntervalLeaveCountsTheWorkSegmentsOfTheDaysShift() {
        // cxjqj 3 with mtcfsdjq 1 asks for 10:00 to 14:00 on each day of the range.
        JSONArray rows = ok(call("generateLeaveInfoList", "{\"ksrq\":\"2024-03-08\",\"jsrq\":\"2024-03-09\",\"kssj\":\"10:00\","
                + "\"jssj\":\"14:00\",\"cxjqj\":\"3\",\"mtcfsdjq\":\"1\",\"jqlx\":\"13\",\"qjr\":\"2\"}", null)).getJSONArray("data");
        // 03-08 has no shift; on 03-09 the rest segment 12:00-13:00 is left out
        assertEquals(1, rows.size());
        assertEquals("2024-03-09", rows.getJSONObject(0).getString("ksrq"));
        // 10:00 to 14:00 is 4 hours, minus the 12:00 to 13:00 rest segment, which gives 3.0.
        assertEquals("3.0", rows.getJSONObject(0).getString("qjsc"));

        // an item that excludes neither rest days nor non-work time counts the rest segment too
        DbTools.update("update uf_jcl_kq_kqxm set zdycbcndfgzsd = 0 where id = 13");
        // Here mtcfsdjq is left out and only 03-09 is asked for. The whole 10:00 to 14:00 counts,
        // giving 4.0.
        rows = ok(call("generateLeaveInfoList", "{\"ksrq\":\"2024-03-09\",\"jsrq\":\"2024-03-09\",\"kssj\":\"10:00\","
                + "\"jssj\":\"14:00\",\"cxjqj\":\"3\",\"jqlx\":\"13\",\"qjr\":\"2\"}", null)).getJSONArray("data");
        assertEquals(1, rows.size());
        assertEquals("4.0", rows.getJSONObject(0).getString("qjsc"));
    }

    @Test
    public void leaveRowsGiveTheErrorsOfEveryPersonWhenACycleIsClosedOrABalanceShort() {
        // Three people on one date, and the detail rows already hold person 2's 03-06 row. A
        // duplicate start date, a short balance and a closed cycle are all reported in one reply,
        // and the reply has no data.
        JSONObject result = ok(call("generateLeaveInfoList",
                "{\"ksrq\":\"2024-03-06\",\"jsrq\":\"2024-03-06\",\"cxjqj\":\"0\",\"jqlx\":\"10\",\"qjr\":\"2,3,4\"}",
                "[{\"qjr\":\"2\",\"qjlx\":\"10\",\"ksrq\":\"2024-03-06\",\"qjsc\":\"8\",\"jqye\":\"1_8.0\"}]"));
        assertFalse(result.getBooleanValue("status"));
        assertNull(result.get("data"));
        // The errors are sorted before comparing, so the order in which the service collects them
        // does not matter.
        assertEquals("[张三在该请假类型的本次请假日期范围内，已存在开始日期相同的请假明细，请重新选择日期范围！, 李四_2024-03-06假期余额不足！, "
                + "王五：2024-03-06对应的考勤周期的考勤周期已关账]", result.getJSONArray("errorInfo").stream().sorted().collect(Collectors.toList()).toString());
    }

    /**
     * Always acts as user 2, and leaves out detailTableData entirely when it is null.
     */
    private static String call(String method, String mainTableData, String detailTableData) {
        return TestHttp.get(PATH + method + "?mainTableData=" + TestHttp.enc(mainTableData)
                + (detailTableData == null ? "" : "&detailTableData=" + TestHttp.enc(detailTableData)), 2);
    }

    private static JSONObject ok(String body) {
        JSONObject json = JSON.parseObject(body);
        assertTrue(body, json.getBooleanValue("status"));
        return json.getJSONObject("data");
    }
}
