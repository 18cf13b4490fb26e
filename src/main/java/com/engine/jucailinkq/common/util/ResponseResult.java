/*
 * Runs one service call and answers with JSON text. run applies f to param and serializes the
 * result through ok as status true with code 200. An AttendanceRunTimeException returns its own
 * message, and any other Exception, serialization included, returns a fixed message; both use code
 * 500.
 */
package com.engine.jucailinkq.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.engine.jucailinkq.common.exception.AttendanceRunTimeException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.hrm.User;

/**
 * 接口统一返回：执行服务方法并把结果或异常信息转成 json
 *
 * @param <T> 入参类型
 * @param <R> 返回类型
 */
public class ResponseResult<T, R> {

    private static final Logger log = LoggerFactory.getLogger(ResponseResult.class);

    private final User user;

    public ResponseResult(User user) {
        this.user = user;
    }

    public String run(Function<T, R> f, T param) {
        try {
            log.debug("ResponseResult run, user : [{}], param : [{}]", user == null ? null : user.getUID(), param);
            return ok(f.apply(param));
        } catch (AttendanceRunTimeException e) {
            log.error("ResponseResult run fail : [{}]", e.getMessage());
            return ApiReturnTools.error("500", e.getMessage());
        } catch (Exception e) {
            log.error("ResponseResult run error", e);
            return ApiReturnTools.error("500", "接口调用失败，请联系管理员！");
        }
    }

    private String ok(R data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", true);
        result.put("code", "200");
        result.put("data", data);
        // DisableCircularReferenceDetect makes fastjson write an object reached twice in full
        // instead of as a $ref reference.
        return JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect);
    }
}
