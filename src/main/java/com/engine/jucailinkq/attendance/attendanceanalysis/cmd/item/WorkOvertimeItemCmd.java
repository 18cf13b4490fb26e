/*
 * Returns under attendanceItems the overtime items for workfor and rqlx from AttendanceItemFilter.
 * The minute range is not applied, so any time param is ignored. The matched maps are the caller's
 * own objects, in their original order.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 加班项目：按作用时段(workfor)、日期类型(rqlx)取适用的加班项目
 */
public class WorkOvertimeItemCmd extends AbstractCommonCommand<Map<String, Object>> {

    public WorkOvertimeItemCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("attendanceItems", AttendanceItemFilter.filter(params, AttendanceItemTypeEnum.WORK_OVERTIME, false));
        return resultMap;
    }
}
