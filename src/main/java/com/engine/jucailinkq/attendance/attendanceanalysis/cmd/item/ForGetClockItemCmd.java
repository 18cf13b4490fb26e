/*
 * Picks missed-clock items for a workfor and date type, with no minute range. When none match, it
 * falls back to the items whose key equals the key param.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 漏打卡项目：按作用时段(workfor)、班段日期类型取适用的漏卡项目；没有时取系统漏卡项目(key)
 */
public class ForGetClockItemCmd extends AbstractCommonCommand<Map<String, Object>> {

    public ForGetClockItemCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        Map<String, Object> classInfo = (Map<String, Object>) params.get("classInfo");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        // rqlx comes from classInfo, and only when that is empty from the first scheduleResult
        // entry. Both may be absent, which turns the date-type test off.
        String rqlx = classInfo == null ? "" : Util.null2String(classInfo.get("rqlx"));
        if ("".equals(rqlx) && scheduleResult != null && scheduleResult.size() > 0) {
            rqlx = Util.null2String(scheduleResult.get(0).get("rqlx"));
        }
        // A fresh parameter map keeps any time value out of the filter and leaves the caller's map
        // untouched.
        Map<String, Object> filterParams = Maps.newHashMap();
        filterParams.put("attendanceItems", attendanceItems);
        filterParams.put("workfor", params.get("workfor"));
        filterParams.put("rqlx", rqlx);
        List<Map<String, Object>> items = AttendanceItemFilter.filter(filterParams, AttendanceItemTypeEnum.MISSE_CARD, false);
        if (items.size() == 0) {
            String key = Util.null2String(params.get("key"));
            // An empty key matches nothing, so the result stays empty. The fallback ignores item
            // type, workfor and rqlx.
            items = attendanceItems.stream().filter(e -> !"".equals(key) && key.equals(Util.null2String(e.get("key")))).collect(Collectors.toList());
        }
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("attendanceItems", items);
        return resultMap;
    }
}
