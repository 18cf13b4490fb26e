/*
 * Covers two person-group endpoints, the HR field catalogue filtered by fieldType and the save
 * that replaces an applicable-organisation scope, all as user 1. The data is reset and reloaded
 * from persongroup.sql before each test. The save test checks two things: the stored rows in
 * uf_jcl_syzz, and the attendance-cycle service called in process through checkoutDates, whose
 * answer for person 3 changes once the new scope applies.
 */
package com.engine.jucailinkq.attendance.component.persongroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.component.AttendanceCycle.service.impl.AttendanceCycleServiceImpl;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import org.junit.Before;
import org.junit.Test;
import testsupport.TestDb;
import testsupport.TestHttp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The HR field catalogue and saving an applicable-organisation scope through the served person-group endpoints.
 */
public class PersonGroupApiTest {

    private static final String PATH = "/api/attendance/persongroup/";

    @Before
    public void seed() {
        TestDb.reset();
        TestDb.load("/persongroup.sql");
    }

    @Test
    public void hrmConditionGivesTheFieldsOfTheTypeWithLabelsLinksAndOptions() {
        // An empty fieldType returns all five fields in catalogue order, and each type value
        // narrows that list while keeping the order.
        assertEquals("[lastname, departmentid, birthday, sex, field101]", names(fields("")));
        assertEquals("[lastname]", names(fields("2")));

        JSONObject birthday = fields("0").getJSONObject(0);
        assertEquals("[birthday]", names(fields("0")));
        assertEquals("出生日期", birthday.getString("showName"));
        assertEquals("/browser/date", birthday.getString("linkurl"));

        JSONArray selects = fields("1");
        assertEquals("[sex, field101]", names(selects));
        // Index 1 of the sex field's options is checked, so the option order matters too.
        assertEquals("女", selects.getJSONObject(0).getJSONArray("selectItems").getJSONObject(1).getString("selectname"));
        JSONArray custom = selects.getJSONObject(1).getJSONArray("selectItems");
        assertEquals(1, custom.size());
        assertEquals("党员", custom.getJSONObject(0).getString("selectname"));
        // Select fields come without a link URL, while the date field carries /browser/date.
        assertNull(selects.getJSONObject(0).get("linkurl"));
    }

    @Test
    public void saveReplacesTheScopeAndThePersonsCycleSetFollowsIt() {
        // Before the save, no scope puts person 3 under a cycle set with a closed-out date on
        // 2024-03-04.
        assertEquals(0, checkoutDates().size());

        // The data form field is itself a JSON array string. It holds two scope rows for bill 5: a
        // person entry whose dx carries a name suffix and an empty aqjb, and an entry of type 3
        // with an aqjb range.
        JSONObject body = JSON.parseObject(TestHttp.post(PATH + "saveApplicableOrganization", 1, ImmutableMap.of(
                "billid", "5", "modeId", "112", "tableName", "uf_jcl_kq_kqzqmc",
                "data", "[{\"dxlx\":\"0\",\"dx\":\"3-张三\",\"aqjb\":\"\"},{\"dxlx\":\"3\",\"dx\":\"2\",\"aqjb\":\"10-50\"}]")));
        assertTrue(body.toJSONString(), body.getJSONObject("data").getBooleanValue("result"));

        List<Map<String, Object>> rows = DbTools.getSqlToList("select dataid,dxlx,dx,aqjb from uf_jcl_syzz where modeid=112 order by dataid,dxlx");
        // Wrapping each row in a TreeMap sorts its keys, so the string does not depend on column
        // order. Bill 5's rows are now exactly the two posted, while bill 6's row under the same
        // modeid is left as it was, still with aqjb null.
        assertEquals("[{aqjb=, dataid=5, dx=3-张三, dxlx=0}, {aqjb=10-50, dataid=5, dx=2, dxlx=3}, {aqjb=null, dataid=6, dx=1, dxlx=3}]",
                rows.stream().map(e -> new TreeMap<>(e).toString()).collect(Collectors.toList()).toString());
        // With the new scope in place, the same query for person 3 now returns one closed-out
        // date.
        assertEquals(1, checkoutDates().size());
    }

    /**
     * fieldType is appended to the URL unencoded, so an empty value sends an empty parameter. The
     * field list is nested under data.data.
     */
    private static JSONArray fields(String fieldType) {
        JSONObject body = JSON.parseObject(TestHttp.get(PATH + "getHrmCondition?fieldType=" + fieldType, 1));
        assertTrue(body.toJSONString(), body.getBooleanValue("status"));
        return body.getJSONObject("data").getJSONArray("data");
    }

    /**
     * Returns the fieldname values in response order, formatted as in List.toString, for example
     * [sex, field101].
     */
    private static String names(JSONArray fields) {
        return fields.stream().map(e -> ((JSONObject) e).getString("fieldname")).collect(Collectors.toList()).toString();
    }

    /** The closed-out (结账) dates of person 3 for 2024-03-04, by the cycle set the scope gives. */
    private static List<?> checkoutDates() {
        // submitStr names the key that holds the date in each submitDataList entry. Here one entry
        // asks about 2024-03-04 for user 3.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "3");
        params.put("submitStr", "ksrq");
        params.put("submitDataList", Lists.newArrayList(ImmutableMap.of("ksrq", "2024-03-04")));
        // The service is called directly rather than over HTTP, and its list is read from
        // checkoutList.
        Map<String, Object> result = ServiceUtil.getService(AttendanceCycleServiceImpl.class).getKqCycleCheckoutInfoCmd(params);
        return (List<?>) result.get("checkoutList");
    }
}
