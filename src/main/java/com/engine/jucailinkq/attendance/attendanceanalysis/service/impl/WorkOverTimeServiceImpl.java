/*
 * Turns each overtime segment of the day's schedule into an item duration, an overtime result row
 * and, optionally, a holiday balance row. Segments are filtered by Utils.ifOverTimeClassSegment.
 * The item comes from the segment's own jblx list or from WorkOvertimeItemCmd. The segment's start
 * and end clock points go to GetOvertimeDurationCmd, which returns minutes (jbsc) and actual start
 * and end times. Segments without items or with non-positive jbsc produce nothing, and the three
 * lists are returned in one map.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.WorkOvertimeItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.workovertime.GetOvertimeDurationCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.WorkOverTimeService;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import weaver.general.Util;

/**
 * 加班服务层：对当天每个加班班段调用GetOvertimeDurationCmd计算加班时长
 */
@Slf4j
public class WorkOverTimeServiceImpl extends Service implements WorkOverTimeService {

    /**
     * 记录加班
     * @param params 解析参数(clcokInTimeData、scheduleResult、attendanceItems及请假、出差、异常信息)
     * @return workOverTimeItemList：{item,itemduration}；overTimeResultList：加班结果表(uf_jcl_kq_jbjg)数据；
     * overTimeHolidayList：加班转入假期余额表(uf_jcl_kq_jqye)数据
     */
    @Override
    public Map<String, Object> recordWorkOverTime(Map<String, Object> params) {
        // Here clcokInTimeData is a list of ClockPointDTO. It and scheduleResult are iterated
        // without null checks and must be supplied.
        List<ClockPointDTO> clcokInTimeData = (List<ClockPointDTO>) params.get("clcokInTimeData");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        String userId = Util.null2String(params.get("userId"));

        List<Map<String, Object>> workOverTimeItemList = Lists.newArrayList();
        List<Map<String, Object>> overTimeResultList = Lists.newArrayList();
        List<Map<String, Object>> overTimeHolidayList = Lists.newArrayList();

        // Each overtime segment is handled on its own, so one day can add several entries to each
        // list.
        for (Map<String, Object> schedule : scheduleResult) {
            String bdlx = Util.null2String(schedule.get("bdlx"));
            if (!Utils.ifOverTimeClassSegment(bdlx)) {
                continue;
            }
            //加班项目：加班计划或休息日转加班的班段自带jblx，其余按日期类型、作用时段获取
            List<Map<String, Object>> overtimeItems = Lists.newArrayList();
            // jblx is used only when it is a List; any other value falls through to
            // WorkOvertimeItemCmd.
            if (schedule.get("jblx") instanceof List) {
                overtimeItems = (List<Map<String, Object>>) schedule.get("jblx");
            }
            if (overtimeItems.size() == 0) {
                Map<String, Object> getWorkOverTimeParam = Maps.newHashMap();
                getWorkOverTimeParam.put("attendanceItems", attendanceItems);
                getWorkOverTimeParam.put("rqlx", schedule.get("rqlx"));
                getWorkOverTimeParam.put("workfor", Utils.getWorkFor(bdlx));
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(getWorkOverTimeParam));
                overtimeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            }
            // A null or empty list from either source skips the segment.
            if (overtimeItems == null || overtimeItems.size() == 0) {
                log.debug("userId:{},analysisDate:{} 加班班段无对应加班项目: {}", userId, analysisDate, schedule);
                continue;
            }
            // A copy is used, so setting blank ksdk and jsdk to the unchecked key leaves the
            // shared schedule row unchanged.
            Map<String, Object> scheduleMap = Maps.newHashMap(schedule);
            scheduleMap.put("ksdk", "".equals(Util.null2String(schedule.get("ksdk"))) ? CheckBoxEnum.UNCHECKED.getKey() : schedule.get("ksdk"));
            scheduleMap.put("jsdk", "".equals(Util.null2String(schedule.get("jsdk"))) ? CheckBoxEnum.UNCHECKED.getKey() : schedule.get("jsdk"));

            // These are the segment's full start and end date-time strings for analysisDate; clock
            // points are matched against these exact strings.
            String kssj = Utils.getkssjTime(schedule, analysisDate);
            String jssj = Utils.getjssjTime(schedule, analysisDate);
            //该班段开始、结束打卡点对应的打卡数据，按班段时间取
            Map<String, Map<String, Object>> clcokInTimeMap = Maps.newHashMap();
            // Only points with a clock time, this segment's bdlx and a class time equal to the
            // segment start or end are taken; a later matching point overwrites an earlier one.
            for (ClockPointDTO clockPointDTO : clcokInTimeData) {
                if (clockPointDTO.getClockTime() == null || !bdlx.equals(clockPointDTO.getClassSegmentType())) {
                    continue;
                }
                if (ClockPointEnum.START.equals(clockPointDTO.getPointType()) && kssj.equals(clockPointDTO.getClassTime())) {
                    clcokInTimeMap.put(kssj, clockPointDTO.getClockTime());
                } else if (ClockPointEnum.END.equals(clockPointDTO.getPointType()) && jssj.equals(clockPointDTO.getClassTime())) {
                    clcokInTimeMap.put(jssj, clockPointDTO.getClockTime());
                }
            }

            // Copies every analysis parameter and adds the segment, its items under
            // workTimeBeLateItems, and its punches.
            Map<String, Object> overtimeParam = Maps.newHashMap(params);
            overtimeParam.put("scheduleMap", scheduleMap);
            overtimeParam.put("workTimeBeLateItems", overtimeItems);
            overtimeParam.put("clcokInTimeMap", clcokInTimeMap);
            Map<String, Object> overtimeResult = commandExecutor.execute(new GetOvertimeDurationCmd(overtimeParam));
            // jbsc为分钟数，漏卡时为字符串"0"
            double jbsc = Double.valueOf(Util.null2String(overtimeResult.get("jbsc")));
            log.debug("userId:{},analysisDate:{},kssj:{},jssj:{} 加班时长: {}", userId, analysisDate, kssj, jssj, jbsc);
            // Zero or negative minutes, including the missed-punch "0", record nothing for this
            // segment.
            if (jbsc <= 0) {
                continue;
            }

            // Only the first item is used for the duration, result and holiday rows.
            Map<String, Object> item = overtimeItems.get(0);
            //加班计划的项目只有keyid
            String itemId = Util.null2String(item.get("key")).equals("") ? Util.null2String(item.get("keyid")) : Util.null2String(item.get("key"));
            String hsl = Util.null2String(item.get("hsl"));
            String edsc = Util.null2String(schedule.get("edsc"));
            // A blank hsl or edsc is treated as 0 before conversion.
            double itemduration = Utils.getItemduration("".equals(hsl) ? 0 : Double.valueOf(hsl), Util.null2String(item.get("hsdw")), jbsc,
                    AccountingUnitEnum.MINUTES, "".equals(edsc) ? 0 : Double.valueOf(edsc));

            Map<String, Object> itemMap = Maps.newHashMap();
            itemMap.put("item", itemId);
            itemMap.put("itemduration", itemduration);
            workOverTimeItemList.add(itemMap);

            //加班时长(小时)
            String hours = new BigDecimal(jbsc).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP).toString();
            // Blank actual times from the command fall back to the segment times. Both must be
            // "date time" strings, because split(" ")[1] is read.
            String startTime = "".equals(Util.null2String(overtimeResult.get("realityStartTime"))) ? kssj : Util.null2String(overtimeResult.get("realityStartTime"));
            String endTime = "".equals(Util.null2String(overtimeResult.get("realityEndime"))) ? jssj : Util.null2String(overtimeResult.get("realityEndime"));
            // jbsc holds hours, e.g. 95 minutes gives 1.58 (95/60 rounded half up to two places),
            // while sc holds the converted item duration.
            Map<String, Object> overTimeResult = Maps.newHashMap();
            overTimeResult.put("jbry", userId);
            overTimeResult.put("gsrq", analysisDate);
            overTimeResult.put("jblx", itemId);
            overTimeResult.put("ksrq", startTime.split(" ")[0]);
            overTimeResult.put("kssj", startTime.split(" ")[1]);
            overTimeResult.put("jsrq", endTime.split(" ")[0]);
            overTimeResult.put("jssj", endTime.split(" ")[1]);
            overTimeResult.put("jbsc", hours);
            overTimeResult.put("sc", itemduration);
            overTimeResult.put("bdlx", bdlx);
            overTimeResultList.add(overTimeResult);

            //加班自动转假期余额
            String zrdjb = Util.null2String(item.get("zrdjb"));
            // A holiday balance row is added only when jbzdzjqye is checked and zrdjb is not
            // blank.
            if (CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(item.get("jbzdzjqye"))) && !"".equals(zrdjb)) {
                Map<String, Object> holiday = Maps.newHashMap();
                holiday.put("ygid", userId);
                holiday.put("jqid", zrdjb);
                holiday.put("sxrq", analysisDate);
                // 当年年底失效
                holiday.put("yqsxrq", analysisDate.substring(0, 4) + "-12-31");
                // All new hours start in ktsc and wxsc, with yxsc and ztsc at 0.
                holiday.put("ktsc", hours);
                holiday.put("yxsc", "0");
                holiday.put("wxsc", hours);
                holiday.put("ztsc", "0");
                overTimeHolidayList.add(holiday);
            }
        }

        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("workOverTimeItemList", workOverTimeItemList);
        resultMap.put("overTimeResultList", overTimeResultList);
        resultMap.put("overTimeHolidayList", overTimeHolidayList);
        return resultMap;
    }
}
