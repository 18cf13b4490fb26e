/*
 * Drives the work-rules HTTP endpoints, with the second argument of each TestHttp call naming the
 * acting user, and checks the shift list, the monthly grid, calendar saves and the default
 * calendar. Before every test the database is reset and loaded from workrules.sql. Results are
 * read back through the same grid query rather than from tables. The ok helper fails the test
 * unless status is true and returns the data object. The row helper picks one grid row by
 * resourceId.
 */
package com.engine.jucailinkq.attendance.component.calendarscheduling;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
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
 * The shift list, the monthly schedule grid, saving a calendar schedule and the default calendar through the
 * served work-rules endpoints, as user 1 and as person 2, who manages person 3's scheduling from 2024-03-10 to
 * 2024-03-20 (person group 1).
 */
public class WorkRulesApiTest {

    private static final String PATH = "/api/attendance/workrules/";

    /**
     * Save tests write schedule rows, so the reset and reload before each test keep those rows
     * from reaching later grid assertions.
     */
    @Before
    public void seed() {
        TestDb.reset();
        TestDb.load("/workrules.sql");
    }

    @Test
    public void listGivesShiftsOfThePeopleAndShiftsWithoutOrganisation() {
        // eleven shifts: more than one page (10) of the list table
        JSONObject data = ok(TestHttp.get(PATH + "list?resourceIds=3", 1));
        // count and the datas array both hold all 11 shifts, so this list returns every match, not
        // just the first 10.
        assertEquals(11, data.getIntValue("count"));
        assertEquals("[1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12]", data.getJSONArray("datas").stream().map(e -> ((JSONObject) e).getString("id")).collect(Collectors.toList()).toString());
        // person 2 has no shift of their own: only the shifts without organisation
        data = ok(TestHttp.get(PATH + "list?resourceIds=2", 1));
        assertEquals("[2, 4, 5, 6, 7, 8, 9, 10, 11, 12]", data.getJSONArray("datas").stream().map(e -> ((JSONObject) e).getString("id")).collect(Collectors.toList()).toString());
    }

    @Test
    public void scheduleGridResolvesPersonGroupDepartmentAndSubcompanyRows() {
        // Page 1 of the March 2024 grid with room for 10 rows, as user 1, who sees every row.
        JSONObject data = ok(TestHttp.get(PATH + "queryDepartSchedule?dateTime=2024-03&pageSize=10&pageindex=1", 1));
        assertEquals(4, data.getIntValue("count"));
        assertEquals(35, data.getJSONArray("columns").size());
        JSONObject p3 = row(data, "3");
        assertEquals("测试组", p3.getString("department"));
        assertEquals("早", p3.getJSONObject("2024-03-01").getString("content"));  // own row over the subcompany's
        assertEquals("3", p3.getJSONObject("2024-03-02").getString("id"));        // nearest department over its parent
        assertEquals("1", p3.getJSONObject("2024-03-03").getString("id"));        // not yet in the group: subcompany
        assertEquals("3", p3.getJSONObject("2024-03-12").getString("id"));        // in the group: the group's row
        assertTrue(p3.getJSONObject("2024-03-01").getBooleanValue("edit"));
        assertEquals("2", row(data, "2").getJSONObject("2024-03-12").getString("id"));
        // Person 4 gets no cell at all for a day that no calendar row covers, so the key is absent
        // rather than empty.
        assertNull(row(data, "4").get("2024-03-01"));

        // Page 2 lies past the 4 rows, so datas is empty while count still reports the full total
        // of 4.
        data = ok(TestHttp.get(PATH + "queryDepartSchedule?dateTime=2024-03&pageSize=10&pageindex=2", 1));
        assertEquals(4, data.getIntValue("count"));
        assertEquals(0, data.getJSONArray("datas").size());
    }

    @Test
    public void managerSeesOnlyTheGroupAndEditsOnlyInsideItsWindow() {
        // As person 2 the grid narrows to 2 rows, person 2's own and the managed person 3's.
        JSONObject data = ok(TestHttp.get(PATH + "queryDepartSchedule?dateTime=2024-03&pageSize=10&pageindex=1", 2));
        assertEquals(2, data.getIntValue("count"));
        JSONObject p3 = row(data, "3");
        // 2024-03-01 falls before the 03-10 to 03-20 window, so person 3's cell is read-only
        // there; 03-12 lies inside and is editable.
        assertFalse(p3.getJSONObject("2024-03-01").getBooleanValue("edit"));
        assertTrue(p3.getJSONObject("2024-03-12").getBooleanValue("edit"));
        // Person 2's own row is editable on 03-01, so the window limits only the managed person's
        // row.
        assertTrue(row(data, "2").getJSONObject("2024-03-01").getBooleanValue("edit"));
    }

    @Test
    public void saveWritesTheRowsTheGridShowsAndReportsPeopleWithoutCalendar() {
        // One save for persons 3 and 4 on 03-02 still writes person 3's row, as the grid check
        // below shows. Because person 4 has no calendar, the response has status false and carries
        // the error message.
        JSONObject body = JSON.parseObject(TestHttp.post(PATH + "saveCalendarWork", 1,
                ImmutableMap.of("bcxx", "2", "resourceIds", "3,4", "date", "2024-03-02")));
        assertFalse(body.getBooleanValue("status"));
        assertEquals("部分人员更新失败，请检查修改班次人员是否有对应的企业日历", body.getString("errormsg"));

        JSONObject data = ok(TestHttp.get(PATH + "queryDepartSchedule?dateTime=2024-03&pageSize=10&pageindex=1", 1));
        assertEquals("2", row(data, "3").getJSONObject("2024-03-02").getString("id"));
        assertNull(row(data, "4").get("2024-03-02"));
    }

    @Test
    public void managerSavesOnlyInsideTheGroupWindow() {
        // The two dates straddle the window, yet result is true: 03-05 falls outside it and is
        // dropped without an error, and only 03-15 is written.
        assertTrue(ok(TestHttp.post(PATH + "saveCalendarWork", 2,
                ImmutableMap.of("bcxx", "2", "resourceIds", "3", "date", "2024-03-05,2024-03-15"))).getBooleanValue("result"));

        // The save is read back as user 1, whose grid is not cut down to the manager's view.
        JSONObject p3 = row(ok(TestHttp.get(PATH + "queryDepartSchedule?dateTime=2024-03&pageSize=10&pageindex=1", 1)), "3");
        assertEquals("2", p3.getJSONObject("2024-03-15").getString("id"));
        assertNull(p3.get("2024-03-05"));
    }

    @Test
    public void defaultCalendarGivesTheYearsRows() {
        JSONArray rows = ok(TestHttp.post(PATH + "queryDefaultCalendar", 1, ImmutableMap.of("nd", "2024"))).getJSONArray("data");
        assertEquals(4, rows.size());
        assertEquals("正月廿一", rows.getJSONObject(0).getString("nlrq"));
    }

    /**
     * Passing the raw body as the assertion message makes a failed call show the server's full
     * reply.
     */
    private static JSONObject ok(String body) {
        JSONObject json = JSON.parseObject(body);
        assertTrue(body, json.getBooleanValue("status"));
        return json.getJSONObject("data");
    }

    /**
     * Linear search over datas that returns null when no row has that resourceId, so callers
     * chaining getJSONObject expect the row to exist.
     */
    private static JSONObject row(JSONObject data, String resourceId) {
        return (JSONObject) data.getJSONArray("datas").stream()
                .filter(e -> resourceId.equals(((JSONObject) e).getString("resourceId"))).findFirst().orElse(null);
    }
}
