/*
 * Runs four workflow archiving actions on requests built by CycleCheckApproveActionsTest.request,
 * with data reset and reloaded from actions.sql before each test. After each action returns "1",
 * sjzt reads person 1's attendance-result status per day. Days an action touches read "0", and
 * untouched days keep "1". Each test pairs a touched day with one that must stay unchanged.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.DbTools;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;

import java.util.Map;

import static com.engine.jucailinkq.attendance.workflow.action.CycleCheckApproveActionsTest.request;
import static org.junit.Assert.assertEquals;

/**
 * Archiving actions reset the data status of the attendance results they touch.
 */
public class ArchivingActionsTest {

    @Before
    public void setUp() {
        TestDb.reset();
        TestDb.load("/actions.sql");
    }

    /**
     * Always reads person 1's result row, because every request here resolves to person 1.
     */
    private static String sjzt(String date) {
        return (String) DbTools.getSqlToMap("select sjzt from uf_jcl_kq_cqjg where ygid = ? and rq = ?", 1, date).get("sjzt");
    }

    @Test
    public void allowanceConfirmWritesStatusAndResetsOnlyChangedDays() {
        // Row 1 has zt 1 and row 2 has zt 0. Only row 1 writes zt, and bz from sm, onto allowance
        // 5 and resets its day 02-10. Allowance 6 keeps its note and its day 02-11 keeps "1".
        assertEquals("1", new AllowanceConfirmArchivingAction().execute(request("{\"xjr\":\"1\"}",
                "{\"id\":\"1\",\"jtid\":\"5\",\"zt\":\"1\",\"sm\":\"确认\",\"rq\":\"2024-02-10\"}",
                "{\"id\":\"2\",\"jtid\":\"6\",\"zt\":\"0\",\"sm\":\"不变\",\"rq\":\"2024-02-11\"}")));
        Map<String, Object> changed = DbTools.getSqlToMap("select zt, bz from uf_jcl_kq_cqjt where id = 5");
        assertEquals("1", changed.get("zt"));
        assertEquals("确认", changed.get("bz"));
        assertEquals("不变", DbTools.getSqlToMap("select bz from uf_jcl_kq_cqjt where id = 6").get("bz"));
        assertEquals("0", sjzt("2024-02-10"));
        assertEquals("1", sjzt("2024-02-11"));
    }

    @Test
    public void overtimePlanResetsTheBelongingDate() {
        // Row 1 resets its gsrq day 02-10 but not its ksrq day 02-11. Row 2's blank jbry falls
        // back to the main-table person 1, so 02-12 is reset too.
        assertEquals("1", new OvertimePlanArchivingAction().execute(request("{\"jbry\":\"1\"}",
                "{\"id\":\"1\",\"jbry\":\"1\",\"gsrq\":\"2024-02-10\",\"ksrq\":\"2024-02-11\"}",
                "{\"id\":\"2\",\"jbry\":\"\",\"gsrq\":\"2024-02-12\"}")));
        assertEquals("0", sjzt("2024-02-10"));
        assertEquals("1", sjzt("2024-02-11"));
        assertEquals("0", sjzt("2024-02-12"));
    }

    @Test
    public void makeUpClockResetsTheClockDateOfTheRowsOrTheMainTablePerson() {
        // Row 2's blank bdkr falls back to bdkry 1, so both clock dates are reset. 02-10 appears
        // in no row and stays "1".
        assertEquals("1", new MakeUpClockArchivingAction().execute(request("{\"bdkry\":\"1\"}",
                "{\"id\":\"1\",\"bdkr\":\"1\",\"bdkrq\":\"2024-02-11\"}", "{\"id\":\"2\",\"bdkr\":\"\",\"bdkrq\":\"2024-02-13\"}")));
        assertEquals("1", sjzt("2024-02-10"));
        assertEquals("0", sjzt("2024-02-11"));
        assertEquals("0", sjzt("2024-02-13"));
    }

    @Test
    public void evectionResetsEveryDayOfTheTrip() {
        // Every day from ksrq to jsrq is reset, for example both 02-10 and 02-11 for row 1, and
        // row 2's blank ccr uses the main-table person. 02-13 lies outside both trips.
        assertEquals("1", new EvectionArchivingAction().execute(request("{\"ccr\":\"1\"}",
                "{\"id\":\"1\",\"ccr\":\"1\",\"ksrq\":\"2024-02-10\",\"jsrq\":\"2024-02-11\"}",
                "{\"id\":\"2\",\"ccr\":\"\",\"ksrq\":\"2024-02-12\",\"jsrq\":\"2024-02-12\"}")));
        assertEquals("0", sjzt("2024-02-10"));
        assertEquals("0", sjzt("2024-02-11"));
        assertEquals("0", sjzt("2024-02-12"));
        assertEquals("1", sjzt("2024-02-13"));
    }
}
