// Stand-in for the host platform (see README.md, "The stand-in host").
package com.cloudstore.eccom.result;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's API result: a map of results with a status that success() sets.
 */
public class WeaResultMsg {

    private final Map<String, Object> resultMap = new LinkedHashMap<>();

    public WeaResultMsg(boolean status) {
        resultMap.put("status", status);
    }

    public WeaResultMsg putAll(Map<String, Object> map) {
        resultMap.putAll(map);
        return this;
    }

    public WeaResultMsg success() {
        resultMap.put("status", true);
        return this;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }
}
