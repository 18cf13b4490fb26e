/*
 * Unchecked, so it passes through service code; ResponseResult returns its message as the error
 * text.
 */
package com.engine.jucailinkq.common.exception;

/**
 * 考勤模块运行时异常，message 为给用户看的提示
 */
public class AttendanceRunTimeException extends RuntimeException {

    public AttendanceRunTimeException(String message) {
        super(message);
    }
}
