/*
 * Collects calendar days for one person over an inclusive date range. execute resolves the person
 * id, walks each year the range touches, loads that year through CommonUtil.getYearCalendarList,
 * keeps the days inside the range and sorts them before wrapping them under data.
 */
package com.engine.jucailinkq.attendance.workflow.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.User;

/**
 * 获取人员日历中开始日期到结束日期之间的日期及日期类型：data 为 [{rq, rqlx}]，按日期排序
 */
public class GetRestDayIntervalCmd extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(GetRestDayIntervalCmd.class);

    public GetRestDayIntervalCmd(Map<String, Object> params, User user) {
        this.params = params;
        this.user = user;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Without a userId parameter the logged-in user's id is used; with neither, userId stays
        // an empty string and is still passed to the calendar lookup.
        String userId = Util.null2String(params.get("userId"));
        if ("".equals(userId) && user != null) {
            userId = String.valueOf(user.getUID());
        }
        String startDate = Util.null2String(params.get("startDate"));
        String endDate = Util.null2String(params.get("endDate"));
        List<Map<String, Object>> dataList = Lists.newArrayList();
        // 按年份获取人员日历，再截取日期区间内的数据
        int startYear = Integer.parseInt(startDate.split("-")[0]);
        // Both dates must be yyyy-MM-dd text, because an empty or non-numeric year makes parseInt
        // throw. A range of 2023-12-30 to 2024-01-02 loads the 2023 and 2024 calendars; if
        // startYear is after endYear no year is loaded and data is empty.
        int endYear = Integer.parseInt(endDate.split("-")[0]);
        for (int year = startYear; year <= endYear; year++) {
            for (Map<String, Object> calendar : CommonUtil.getYearCalendarList(userId, String.valueOf(year))) {
                String rq = Util.null2String(calendar.get("rq"));
                // Zero-padded yyyy-MM-dd text sorts the same way as the dates, so string
                // comparison works and both ends are kept: 2024-01-02 passes for an endDate of
                // 2024-01-02.
                if (rq.compareTo(startDate) >= 0 && rq.compareTo(endDate) <= 0) {
                    Map<String, Object> item = Maps.newHashMap();
                    item.put("rq", rq);
                    item.put("rqlx", calendar.get("rqlx"));
                    dataList.add(item);
                }
            }
        }
        // Sorting by rq text puts days from several years into date order, whatever order the
        // calendar lookup returns them in.
        dataList.sort(Comparator.comparing(e -> e.get("rq").toString()));
        log.debug("GetRestDayIntervalCmd userId : [{}], dataList : [{}]", userId, dataList);
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("data", dataList);
        return resultMap;
    }
}
