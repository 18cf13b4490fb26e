/*
 * Selects absenteeism items through AttendanceItemFilter, with the minute range applied to time.
 * When forgetConvertAbsenteeism is checked, it keeps only the items whose wdkzkg is checked.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 旷工项目：按分钟数(time)、作用时段(workfor)、日期类型(rqlx)取适用的旷工项目；
 * 忘打卡转旷工(forgetConvertAbsenteeism)时只取设置了忘打卡转旷工(wdkzkg)的旷工项目
 */
public class AbsenteeismItemCmd extends AbstractCommonCommand<Map<String, Object>> {

    public AbsenteeismItemCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // The filter reads attendanceItems, workfor, rqlx and time straight from params.
        List<Map<String, Object>> items = AttendanceItemFilter.filter(params, AttendanceItemTypeEnum.ABSENTEEISM, true);
        // Any other value, including empty, leaves the filtered list as it is. The narrowing can
        // leave the list empty, which is returned as is.
        if (CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(params.get("forgetConvertAbsenteeism")))) {
            items = items.stream().filter(e -> CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(e.get("wdkzkg")))).collect(Collectors.toList());
        }
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("attendanceItems", items);
        return resultMap;
    }
}
