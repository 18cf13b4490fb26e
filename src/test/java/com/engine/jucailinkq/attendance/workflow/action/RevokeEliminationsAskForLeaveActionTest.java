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
 * J17 RevokeEliminationsAskForLeaveAction: revoking leave rows gives their duration back and resets the results.
 */
public class RevokeEliminationsAskForLeaveActionTest {

    @Before
    public void setUp() {
        TestDb.reset();
        TestDb.load("/wf46-revoke.sql");
    }

    private static String run(String qjlx, String cx) {
        RequestInfo requestInfo = HostMain.toRequestInfo(JsonParser.parseString("{\"requestid\":\"77\",\"mainTable\":"
                + "{\"qjlx\":\"" + qjlx + "\",\"xjr\":\"101\"},\"detailTables\":[[{\"id\":\"1\",\"cx\":\"" + cx + "\","
                + "\"cxlyid\":\"31\",\"cxsm\":\"不休了\",\"ksrq\":\"2024-03-04\",\"jsrq\":\"2024-03-05\"}]]}").getAsJsonObject());
        return new RevokeEliminationsAskForLeaveAction().execute(requestInfo);
    }

    /** The columns of the first row, joined with "," (nulls left out). */
    private static String row(String columns, String from) {
        return String.valueOf(DbTools.getSqlToMap("select concat_ws(',', " + columns + ") v from " + from).get("v"));
    }

    @Test
    public void revokedHourLeaveReturnsQjscPlusDaysTimesEight() {
        assertEquals("1", run("7", "1"));
        assertEquals("0,1,不休了,77", row("cxly,cxqj,cxsm,cxid", "uf_jcl_kq_qjjl_dt1 where id=31"));
        assertEquals("", row("cxly,cxqj", "uf_jcl_kq_qjjl_dt1 where id=32"));
        // qjsc 2 + (qtj 1 + btj 0) * 8 = 10 hours
        assertEquals("6.0,34.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=41"));
        assertEquals("[0, 0, 1]", DbTools.getSqlToList("select sjzt from uf_jcl_kq_cqjg order by rq").stream()
                .map(m -> m.get("sjzt")).collect(Collectors.toList()).toString());
    }

    @Test
    public void revokedDayLeaveReturnsDaysAndUnrevokedRowsChangeNothing() {
        assertEquals("1", run("8", "0"));
        assertEquals("16.0,24.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=41"));
        assertEquals("1", run("8", "1"));
        assertEquals("15.0,25.0", row("yxsc,wxsc", "uf_jcl_kq_jqye where id=41"));
    }
}
