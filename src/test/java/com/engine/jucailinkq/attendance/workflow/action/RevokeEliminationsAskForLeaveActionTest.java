/*
 * Tests that the revoke action, run on one leave detail row, marks that row revoked and returns
 * the hours the row drew to the balance rows it drew them from. It also checks that the action
 * resets attendance results. Each test starts from an emptied database loaded with revoke.sql and
 * builds a workflow request from JSON through run. It then reads columns back with row or a list
 * query.
 */
package com.engine.jucailinkq.attendance.workflow.action;

import com.engine.jucailinkq.common.util.DbTools;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import weaver.host.HostMain;
import weaver.soa.workflow.request.RequestInfo;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * RevokeEliminationsAskForLeaveAction: revoking a leave row gives each balance back the time the row used from it and resets the results.
 */
public class RevokeEliminationsAskForLeaveActionTest {

    @Before
    public void setUp() {
        TestDb.reset();
        TestDb.load("/revoke.sql");
    }

    private static String run(String cxlyid, String cx) {
        RequestInfo requestInfo = HostMain.toRequestInfo(JsonParser.parseString("{\"requestid\":\"77\",\"mainTable\":"
                + "{\"qjlx\":\"7\",\"xjr\":\"101\"},\"detailTables\":[[{\"id\":\"1\",\"cx\":\"" + cx + "\","
                + "\"cxlyid\":\"" + cxlyid + "\",\"cxsm\":\"不休了\",\"ksrq\":\"2024-03-04\",\"jsrq\":\"2024-03-05\"}]]}").getAsJsonObject());
        return new RevokeEliminationsAskForLeaveAction().execute(requestInfo);
    }

    /** The columns of the first row, joined with "," (nulls left out). */
    private static String row(String columns, String from) {
        // concat_ws skips nulls, so a row whose listed columns are all null yields an empty
        // string, which the row-32 assertion relies on.
        return String.valueOf(DbTools.getSqlToMap("select concat_ws(',', " + columns + ") v from " + from).get("v"));
    }

    @Test
    public void revokedRowGivesEachBalanceTheTimeItUsed() {
        assertEquals("1", run("31", "1"));
        assertEquals("0,1,不休了,77", row("cxly,cxqj,cxsm,cxid", "uf_jcl_kq_qjjl_dt1 where id=31"));
        assertEquals("", row("cxly,cxqj", "uf_jcl_kq_qjjl_dt1 where id=32"));
        // qjsc 10 drawn as 6 from balance 41 and 4 from balance 42
        assertEquals("10.0,30.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=41"));
        // The seeded balances are 16/24 for row 41 and 4/0 for row 42, so 41 goes from 16 to 10
        // and 42 from 4 to 0.
        assertEquals("0.0,4.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=42"));
        assertEquals("[0, 0, 1]", DbTools.getSqlToList("select sjzt from uf_jcl_kq_cqjg order by rq").stream()
                .map(m -> m.get("sjzt")).collect(Collectors.toList()).toString());
    }

    @Test
    public void revokedFullDayRowGivesBackItsSyscAndUnrevokedRowsChangeNothing() {
        // With cx 0 the row stays unrevoked: the action still returns 1, but balance 41 keeps its
        // seeded 16/24.
        assertEquals("1", run("32", "0"));
        assertEquals("16.0,24.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=41"));
        // qtj 1 with qjsc 8.0 used 8 hours of balance 41
        assertEquals("1", run("32", "1"));
        assertEquals("8.0,32.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=41"));
        // Row 32 drew only from balance 41, so 42 keeps its seeded 4/0.
        assertEquals("4.0,0.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=42"));
    }
}
