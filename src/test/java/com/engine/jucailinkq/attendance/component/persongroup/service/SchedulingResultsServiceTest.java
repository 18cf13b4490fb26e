package com.engine.jucailinkq.attendance.component.persongroup.service;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.component.persongroup.service.impl.SchedulingResultsServiceImpl;
import org.junit.Test;
import testsupport.TestDb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * The schedule the analysis and the leave forms use: one row per date for a person, the caller's map left as it was.
 */
public class SchedulingResultsServiceTest {

    @Test
    public void oneRowPerDateAndParamsUnchanged() {
        TestDb.reset();
        TestDb.load("/sched-workrules.sql");
        SchedulingResultsService service = ServiceUtil.getService(SchedulingResultsServiceImpl.class);
        Map<String, Object> params = new HashMap<>();
        params.put("tableName", "uf_pbjg");
        params.put("startDate", "2024-03-02");
        params.put("endDate", "2024-03-31");
        params.put("pblx", "0");
        params.put("pbdx", "3");
        params.put("current", "1");
        params.put("pageSize", 9999);
        params.put("recurrence", 1);
        Map<String, Object> before = new HashMap<>(params);

        List<Map<String, Object>> data = (List<Map<String, Object>>) service.queryDataTableActualUse(params).get("data");
        assertEquals("[2024-03-02=3, 2024-03-03=1, 2024-03-12=3]",
                data.stream().map(e -> e.get("bcrq") + "=" + e.get("bcxx")).collect(Collectors.toList()).toString());
        assertEquals(before, params);

        params.put("pbdx", "4");
        assertEquals(0, ((List<?>) service.queryDataTableActualUse(params).get("data")).size());
    }
}
