/*
 * Each test resets the database, loads allowance.sql, then calls the allowance endpoints over HTTP
 * as user 101. The add test posts a JSON array of rows and reads the stored columns back with one
 * SQL query. The list test asks for one person's records in a date range and compares the returned
 * array with the expected rows.
 */
package com.api.jucailinkq.attendance.workflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.engine.jucailinkq.common.util.DbTools;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import testsupport.TestHttp;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * addAllowanceRecords and getAllowanceRecordList through the published allowance endpoints.
 */
public class AllowanceActionApiTest {

    private static final String PATH = "/api/attendance/allowance/";

    @Before
    public void setUp() {
        TestDb.reset();
        TestDb.load("/allowance.sql");
    }

    @Test
    public void addedRecordsLandInAllowanceTable() {
        Map<String, String> form = new HashMap<>();
        // The two rows mix quoted and bare JSON values, and the second has no bz. The assertion
        // expects both stored the same way: sc 2 comes back as 2.0, the missing bz as an empty
        // field, and modedatacreater as the posting user 101.
        form.put("data", "[{\"yg\":\"102\",\"rq\":\"2024-03-06\",\"jtlx\":\"9\",\"sc\":\"1.5\",\"zt\":\"1\",\"bz\":\"加班\"},"
                + "{\"yg\":102,\"rq\":\"2024-03-07\",\"jtlx\":9,\"sc\":2,\"zt\":0}]");
        String body = TestHttp.post(PATH + "addAllowanceRecords", 101, form);
        assertTrue(body, body.contains("\"status\":true"));
        // concat_ws joins the columns with commas, and the rq filter limits the check to the two
        // dates posted above.
        assertEquals("[{v=2024-03-06,9,1.5,1,加班,101}, {v=2024-03-07,9,2.0,0,,101}]", DbTools.getSqlToList("select concat_ws(',',"
                + " rq, jtlx, sc, zt, bz, modedatacreater) v from uf_jcl_kq_cqjt where yg=102 and rq>'2024-03-05' order by rq").toString());
    }

    @Test
    public void recordListGivesPersonsRecordsInRangeAsConfirmationRows() {
        String body = TestHttp.get(PATH + "getAllowanceRecordList?mainTableData="
                + TestHttp.enc("{\"xjr\":101,\"ksrq\":\"2024-03-01\",\"jsrq\":\"2024-03-31\"}"), 101);
        JSONObject data = JSON.parseObject(body).getJSONObject("data");
        assertEquals(true, data.get("status"));
        // Every expected value is a string, including the jtid of the fixture row. The remark
        // comes back under sm.
        assertEquals(JSON.parseArray("[{\"jtid\":\"51\",\"yg\":\"101\",\"rq\":\"2024-03-05\",\"jtlx\":\"9\",\"sc\":\"2.5\",\"zt\":\"1\",\"sm\":\"夜班\"}]"),
                data.getJSONArray("data"));
    }
}
