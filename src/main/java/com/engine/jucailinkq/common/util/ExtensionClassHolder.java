/*
 * Holds the clock-point adjustment actions as one static list shared by all threads. volatile
 * makes a list set through the setter visible to later readers, and the setter stores the given
 * reference without copying it.
 */
package com.engine.jucailinkq.common.util;

import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.getclockInpoint.biz.AbstractAdjustClockPointAction;

import java.util.Collections;
import java.util.List;

/**
 * 扩展类容器，由 CommonUtil.initExtensionClassHolder 按 uf_jcl_kq_ywdmjc 配置装入
 */
public class ExtensionClassHolder {

    /**
     * 打卡点调整扩展动作，未初始化时为空列表
     */
    private static volatile List<AbstractAdjustClockPointAction> adjustClockPointAction = Collections.emptyList();

    public static List<AbstractAdjustClockPointAction> getAdjustClockPointAction() {
        return adjustClockPointAction;
    }

    public static void setAdjustClockPointAction(List<AbstractAdjustClockPointAction> adjustClockPointAction) {
        ExtensionClassHolder.adjustClockPointAction = adjustClockPointAction;
    }
}
