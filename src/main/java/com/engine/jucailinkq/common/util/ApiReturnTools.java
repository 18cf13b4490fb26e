/*
 * Builds failure replies as JSON text; LinkedHashMap keeps the keys in status, code, errormsg
 * order in the output.
 */
package com.engine.jucailinkq.common.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 接口返回报文工具
 */
public class ApiReturnTools {

    /**
     * 失败报文
     *
     * @param code 返回码
     * @param msg  失败信息
     * @return json
     */
    public static String error(String code, String msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", false);
        result.put("code", code);
        result.put("errormsg", msg);
        return JSON.toJSONString(result);
    }
}
