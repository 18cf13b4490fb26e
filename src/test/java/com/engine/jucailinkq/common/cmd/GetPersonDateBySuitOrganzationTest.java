package com.engine.jucailinkq.common.cmd;

import com.engine.core.impl.CommandExecutor;
import com.google.common.collect.ImmutableMap;
import org.junit.Test;
import testsupport.TestDb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Leave-quota rules per person and level: the person's own rule first, then the group's, then the department's.
 */
public class GetPersonDateBySuitOrganzationTest {

    @Test
    public void personRulesTakePrecedenceOverGroupAndDepartment() {
        TestDb.reset();
        TestDb.load("/suitorg.sql");
        Map<String, Object> result = new CommandExecutor().execute(new GetPersonDateBySuitOrganzation(ImmutableMap.of("modeId", "88")));

        assertEquals(ImmutableMap.of("101", "1", "102", "3", "103", "5"), rules(result, "1"));
        assertEquals(2, ((List<?>) ((Map<?, ?>) result.get("1")).get("101")).size());
        assertEquals(ImmutableMap.of("101", "2", "102", "3", "103", "5"), rules(result, "2"));
        assertEquals(ImmutableMap.of("101", "4", "103", "5"), rules(result, "3"));
        // a group member outside department 10 gets none of its rules
        assertEquals(ImmutableMap.of("101", "2", "102", "3"), rules(result, "4"));
    }

    /** level -> rule id of the rows chosen for the person */
    private static Map<String, String> rules(Map<String, Object> result, String userId) {
        Map<String, String> rules = new HashMap<>();
        ((Map<String, List<Map<String, Object>>>) result.get(userId)).forEach((jb, rows) -> rules.put(jb, (String) rows.get(0).get("dataid")));
        return rules;
    }
}
