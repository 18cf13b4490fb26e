/*
 * Tests the overtime-plan endpoint over real HTTP against the overtimeplan.sql seed. generate
 * sends the main-table JSON URL-encoded as user 1, checks the outer envelope and returns its data
 * object. rows flattens each detail to five fields so that a whole result compares as one string.
 * The first test covers expansion per person and date and the business date of a night window, and
 * the second covers the overlap error list.
 */
package com.engine.jucailinkq.attendance.workflow.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import testsupport.TestHttp;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Overtime-plan details through the served overtime-plan endpoint on overtimeplan.sql.
 */
public class OvertimePlanApiTest {

    @Before
    public void seed() {
        TestDb.reset();
        TestDb.load("/overtimeplan.sql");
    }

    @Test
    public void detailsPerPersonAndDateTakeTheBusinessDateOfTheNearestShift() {
        JSONObject result = generate("{\"jbry\":\"1,2\",\"ksrq\":\"2024-03-04\",\"jsrq\":\"2024-03-05\",\"kssj\":\"18:00\",\"jssj\":\"20:00\"}");
        assertTrue(result.getBooleanValue("status"));
        // Two persons on two dates give four details, each 18:00 to 20:00, so 2.00 hours with gsrq
        // equal to ksrq; in the next assertion 22:00 to 08:30 crosses midnight, giving 10.50
        // hours.
        assertEquals("[1 2024-03-04 2024-03-04 2.00 11, 1 2024-03-05 2024-03-05 2.00 11, 2 2024-03-04 2024-03-04 2.00 11, 2 2024-03-05 2024-03-05 2.00 11]",
                rows(result));
        // a night window on a day without shift, 30 minutes before the next day's shift, belongs to that day
        assertEquals("[2 2024-03-03 2024-03-04 10.50 11]",
                rows(generate("{\"jbry\":\"2\",\"ksrq\":\"2024-03-03\",\"jsrq\":\"2024-03-03\",\"kssj\":\"22:00\",\"jssj\":\"08:30\"}")));
    }

    @Test
    public void windowOverlappingAShiftGivesTheErrorList() {
        JSONObject result = generate("{\"jbry\":\"1\",\"ksrq\":\"2024-03-04\",\"jsrq\":\"2024-03-04\",\"kssj\":\"16:00\",\"jssj\":\"18:00\"}");
        // generate has already asserted the outer status true, so a refused plan is still a
        // successful call whose data carries status false and errorInfo.
        assertFalse(result.getBooleanValue("status"));
        assertEquals("[\"张三在日期2024-03-04的加班计划区间和班次班段出现时间重叠，不允许申请加班！\"]", result.getJSONArray("errorInfo").toJSONString());
    }

    /** jbry ksrq gsrq jbsc jblx of each detail. */
    private static String rows(JSONObject result) {
        return result.getJSONArray("data").stream().map(o -> {
            JSONObject d = (JSONObject) o;
            return d.getString("jbry") + " " + d.getString("ksrq") + " " + d.getString("gsrq") + " " + d.getString("jbsc") + " " + d.getString("jblx");
        }).collect(Collectors.toList()).toString();
    }

    private static JSONObject generate(String mainTableData) {
        JSONObject body = JSON.parseObject(TestHttp.get("/api/attendance/overtimeplan/generateOvertimePlanDetails?mainTableData=" + TestHttp.enc(mainTableData), 1));
        // Only the outer envelope is checked here; the plan's own status and errors sit inside
        // data and are left to each test.
        assertTrue(body.getBooleanValue("status"));
        return body.getJSONObject("data");
    }
}
