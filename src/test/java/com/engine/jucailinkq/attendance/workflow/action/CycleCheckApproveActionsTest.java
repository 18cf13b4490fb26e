/*
 * Runs the six approve actions through the same cycle checks, driven by the ACTIONS table. Each
 * entry gives the action, the main-table person field, the detail date field and raw extra row
 * fields. Data is reset and reloaded from actions.sql before every test. The generic request
 * builder also serves ArchivingActionsTest. A rejection returns "0" and sets message id
 * 11111722222. Its text is either the list of uncovered and closed dates or the no-cycle message.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.DbTools;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import weaver.host.HostMain;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.RequestInfo;

import static org.junit.Assert.assertEquals;

/**
 * The six approve actions check every submitted date against the person's attendance cycles.
 */
public class CycleCheckApproveActionsTest {

    /** action, main-table person field, detail date field, other detail fields */
    private static final Object[][] ACTIONS = {
            {new EvectionApproveAction(), "ccr", "ksrq", ""},
            {new OvertimePlanApproveAction(), "jbry", "ksrq", ""},
            {new MakeUpClockApproveAction(), "bdkry", "bdkrq", ""},
            {new RevokeAskForLeaveApproveAction(), "xjr", "ksrq", ",\"cx\":\"1\""},
            {new RevokeEvctionApproveAction(), "xjr", "ksrq", ",\"cx\":\"1\""},
            {new AllowanceConfirmApproveAction(), "xjr", "rq", ",\"jtid\":\"5\",\"zt\":\"1\""},
    };

    @Before
    public void setUp() {
        TestDb.reset();
        TestDb.load("/actions.sql");
    }

    /**
     * Package-private so ArchivingActionsTest can reuse it. It uses requestid 7.
     */
    static RequestInfo request(String mainJson, String... rowsJson) {
        return HostMain.toRequestInfo(JsonParser.parseString("{\"requestid\":\"7\",\"mainTable\":" + mainJson
                + ",\"detailTables\":[[" + String.join(",", rowsJson) + "]]}").getAsJsonObject());
    }

    /**
     * Builds one detail row per date, with ids from 1 and the extra fields appended as given. For
     * example, MakeUpClockApproveAction with user "1" and date 2024-02-10 gives main {"bdkry":"1"}
     * and the row {"id":"1","bdkrq":"2024-02-10"}.
     */
    private static RequestInfo request(Object[] action, String userId, String... dates) {
        String[] rows = new String[dates.length];
        for (int i = 0; i < dates.length; i++) {
            rows[i] = "{\"id\":\"" + (i + 1) + "\",\"" + action[2] + "\":\"" + dates[i] + "\"" + action[3] + "}";
        }
        return request("{\"" + action[1] + "\":\"" + userId + "\"}", rows);
    }

    /**
     * The action's class name labels each assertion, so a failure shows which of the six actions
     * broke the rule.
     */
    private static void assertRejected(Object[] action, RequestInfo requestInfo, String message) {
        String name = action[0].getClass().getSimpleName();
        assertEquals(name, "0", ((Action) action[0]).execute(requestInfo));
        assertEquals(name, "11111722222", requestInfo.getRequestManager().getMessageid());
        assertEquals(name, message, requestInfo.getRequestManager().getMessagecontent());
    }

    @Test
    public void dateInOpenCyclePasses() {
        for (Object[] action : ACTIONS) {
            // 2024-02-10 lies in person 1's open cycle, so each action returns "1".
            assertEquals(action[0].getClass().getSimpleName(), "1", ((Action) action[0]).execute(request(action, "1", "2024-02-10")));
        }
    }

    @Test
    public void closedCycleAndUncoveredDateAreRejected() {
        for (Object[] action : ACTIONS) {
            // 02-10 passes without a mention, 01-15 is in a closed cycle and 03-05 has no cycle.
            // The uncovered date is listed first, and the wording says 已结账 where the close check
            // says 已关账.
            assertRejected(action, request(action, "1", "2024-02-10", "2024-01-15", "2024-03-05"),
                    "2024-03-05未找对对应的考勤周期；2024-01-15对应的考勤周期的考勤周期已结账");
        }
    }

    @Test
    public void personWithoutCycleSetIsRejectedUntilADefaultSetExists() {
        for (Object[] action : ACTIONS) {
            // Person 3 has no cycle set.
            assertRejected(action, request(action, "3", "2024-02-10"), "该人员没有考勤周期！");
        }
        // With mrzq set to 1, set 1 becomes the default, and person 3 falls back to it and passes.
        DbTools.update("update uf_jcl_kq_kqzqmc set mrzq = 1 where id = ?", 1);
        for (Object[] action : ACTIONS) {
            assertEquals(action[0].getClass().getSimpleName(), "1", ((Action) action[0]).execute(request(action, "3", "2024-02-10")));
        }
    }

    @Test
    public void cycleThatCannotBeReadRejectsTheStep() {
        // March has a cycle whose end date is not set yet; January is closed
        DbTools.update("insert into uf_jcl_kq_kqzq (id, mc, nd, ksrq, zt) values (3, 1, '2024', '2024-03-01', 1)");
        for (Object[] action : ACTIONS) {
            assertRejected(action, request(action, "1", "2024-03-05", "2024-01-15"), "该人员没有考勤周期！");
        }
    }

    @Test
    public void revokeActionsCheckOnlyRevokedRowsAndAllowanceOnlyChangedRows() {
        // The closed 01-15 row has cx 0 and is not checked, so only the revoked 02-10 row is, and
        // it passes.
        String[] rows = {"{\"id\":\"1\",\"ksrq\":\"2024-01-15\",\"cx\":\"0\"}", "{\"id\":\"2\",\"ksrq\":\"2024-02-10\",\"cx\":\"1\"}"};
        assertEquals("1", new RevokeAskForLeaveApproveAction().execute(request("{\"xjr\":\"1\"}", rows)));
        assertEquals("1", new RevokeEvctionApproveAction().execute(request("{\"xjr\":\"1\"}", rows)));
        // A row with zt 0 is not checked, so a closed date does not block it.
        assertEquals("1", new AllowanceConfirmApproveAction().execute(
                request("{\"xjr\":\"1\"}", "{\"id\":\"1\",\"rq\":\"2024-01-15\",\"jtid\":\"6\",\"zt\":\"0\"}")));
    }
}
