/*
 * Checks the cycle close (关账) rule for two submission actions using data from cycles.sql, reset
 * and reloaded before each test. request wraps a main table and one detail table into a
 * RequestInfo with requestid 9. A rejection returns "0" and sets message id 11111922222 with a
 * text that lists the problem dates. A detail row may name its own person, and otherwise the
 * main-table person is used.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.DbTools;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import weaver.host.HostMain;
import weaver.soa.workflow.request.RequestInfo;

import static org.junit.Assert.assertEquals;

/**
 * EvctionCheckAction, OvertimePlanCheckAction: the cycle close (关账) check at submission.
 */
public class CloseCheckActionsTest {

    @Before
    public void setUp() {
        TestDb.reset();
        TestDb.load("/cycles.sql");
    }

    /**
     * The rows are joined into the single detail table, so every row given lands in table 0.
     */
    private static RequestInfo request(String mainJson, String... rowsJson) {
        return HostMain.toRequestInfo(JsonParser.parseString("{\"requestid\":\"9\",\"mainTable\":" + mainJson
                + ",\"detailTables\":[[" + String.join(",", rowsJson) + "]]}").getAsJsonObject());
    }

    /**
     * Besides the "0" result, checks that the message id and text are set on the request manager.
     */
    private static void assertRejected(String expectedMessage, String result, RequestInfo requestInfo) {
        assertEquals("0", result);
        assertEquals("11111922222", requestInfo.getRequestManager().getMessageid());
        assertEquals(expectedMessage, requestInfo.getRequestManager().getMessagecontent());
    }

    @Test
    public void evectionPassesOpenCycleAndSpecialDepartmentsLaterCloseTime() {
        // row without ccr: the main-table person 101; person 102's parent department 2 is a special department
        assertEquals("1", new EvctionCheckAction().execute(request("{\"ccr\":\"101\"}",
                "{\"id\":\"1\",\"ksrq\":\"2099-01-10\"}", "{\"id\":\"2\",\"ccr\":\"102\",\"ksrq\":\"2024-01-10\"}")));
    }

    @Test
    public void evectionRejectsClosedAndUncoveredDates() {
        // Both faults are reported in one message joined by "；". The uncovered date comes first,
        // although its row comes second.
        RequestInfo requestInfo = request("{\"ccr\":\"101\"}",
                "{\"id\":\"1\",\"ksrq\":\"2024-01-10\"}", "{\"id\":\"2\",\"ksrq\":\"2099-06-01\"}");
        assertRejected("2099-06-01未找对对应的考勤周期；2024-01-10对应的考勤周期的考勤周期已关账",
                new EvctionCheckAction().execute(requestInfo), requestInfo);
    }

    @Test
    public void evectionRejectsPersonWithoutCycleSet() {
        // Person 103 is not under any cycle set, so the action rejects the request with that
        // message.
        RequestInfo requestInfo = request("{\"ccr\":\"103\"}", "{\"id\":\"1\",\"ksrq\":\"2099-01-10\"}");
        assertRejected("该人员没有考勤周期！", new EvctionCheckAction().execute(requestInfo), requestInfo);
    }

    @Test
    public void overtimePlanPassesOpenCycleAndRejectsCheckedOutCycle() {
        assertEquals("1", new OvertimePlanCheckAction().execute(request("{\"jbry\":\"101\"}", "{\"id\":\"1\",\"ksrq\":\"2099-01-31\"}")));
        // The row's own jbry 102 takes the place of the main-table person 101.
        RequestInfo requestInfo = request("{\"jbry\":\"101\"}", "{\"id\":\"1\",\"jbry\":\"102\",\"ksrq\":\"2099-02-10\"}");
        assertRejected("2099-02-10对应的考勤周期的考勤周期已关账", new OvertimePlanCheckAction().execute(requestInfo), requestInfo);
    }

    @Test
    public void overtimePlanRejectsWhenACycleCannotBeRead() {
        // March 2099 has a cycle whose end date is not set yet; February is checked out
        DbTools.update("insert into uf_jcl_kq_kqzq (id, mc, nd, ksrq, zt) values (4, 1, '2099', '2099-03-01', 0)");
        RequestInfo requestInfo = request("{\"jbry\":\"101\"}", "{\"id\":\"1\",\"ksrq\":\"2099-03-05\"}", "{\"id\":\"2\",\"ksrq\":\"2099-02-10\"}");
        assertRejected("该人员没有考勤周期！", new OvertimePlanCheckAction().execute(requestInfo), requestInfo);
    }
}
