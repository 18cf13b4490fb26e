/*
 * Returns under attendanceItems the late items from AttendanceItemFilter whose minute range holds
 * time, also matched on workfor and rqlx. params are passed through unchanged, so attendanceItems
 * must be present. When nothing matches, the list is empty.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 迟到项目：按迟到分钟数(time)、作用时段(workfor)、日期类型(rqlx)取适用的迟到项目；为空时调用方转旷工
 */
public class BeLateItemCmd extends AbstractCommonCommand<Map<String, Object>> {

    public BeLateItemCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("attendanceItems", AttendanceItemFilter.filter(params, AttendanceItemTypeEnum.LATE, true));
        return resultMap;
    }
}
