/*
 * Shared by the item commands, it keeps the items that pass four tests in order: item type,
 * workfor, date type and, when byTime is set, a minute range. An empty parameter switches its test
 * off. Order and object identity are kept, so callers get the very maps they passed in.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item;

import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 考勤项目筛选：按项目类型(xmlx)、作用时段(zysd)、绑定的日期类型(bddrqlx)及分钟数范围(zxfzs, zdfzs)
 * 从人员已有的考勤项目中取出适用的项目，保持原有顺序，返回的是原项目对象本身
 */
class AttendanceItemFilter {

    /**
     * @param params   attendanceItems, workfor(作用时段), rqlx(日期类型，可为空), time(分钟数，可为空)
     * @param itemType 项目类型
     * @param byTime   是否按分钟数范围筛选
     */
    static List<Map<String, Object>> filter(Map<String, Object> params, AttendanceItemTypeEnum itemType, boolean byTime) {
        // attendanceItems must be present; the stream call needs a list.
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        String workfor = Util.null2String(params.get("workfor"));
        String rqlx = Util.null2String(params.get("rqlx"));
        String time = Util.null2String(params.get("time"));
        return attendanceItems.stream().filter(item -> {
            if (!itemType.getKey().equals(Util.null2String(item.get("xmlx")))) {
                return false;
            }
            // zysd is a comma list. An item applies when the list contains workfor or the all-time
            // key.
            List<String> zysd = Arrays.asList(Util.null2String(item.get("zysd")).split(","));
            if (!"".equals(workfor) && !zysd.contains(workfor) && !zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())) {
                return false;
            }
            String bddrqlx = Util.null2String(item.get("bddrqlx"));
            // An item with an empty bddrqlx applies to every date type.
            if (!"".equals(rqlx) && !"".equals(bddrqlx) && !Arrays.asList(bddrqlx.split(",")).contains(rqlx)) {
                return false;
            }
            if (byTime && !"".equals(time)) {
                // 分钟数范围：大于最小分钟数，且不超过最大分钟数；为空时不限
                double minutes = Double.valueOf(time);
                String zxfzs = Util.null2String(item.get("zxfzs"));
                String zdfzs = Util.null2String(item.get("zdfzs"));
                if (!"".equals(zxfzs) && minutes <= Double.valueOf(zxfzs)) {
                    return false;
                }
                if (!"".equals(zdfzs) && minutes > Double.valueOf(zdfzs)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }
}
