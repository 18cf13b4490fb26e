// Stand-in for the host platform (see README.md, "The stand-in host").
package com.engine.common.util;

import javax.servlet.http.HttpServletRequest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's request-parameter helper.
 */
public class ParamUtil {

    /** Every request parameter (query string or form) as name -&gt; first value, in a mutable map. */
    public static Map<String, Object> request2Map(HttpServletRequest request) {
        Map<String, Object> map = new HashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            map.put(name, request.getParameter(name));
        }
        return map;
    }
}
