/*
 * Gathers the inputs of attendance analysis and lays clock data out for storage. Schedule,
 * clock-in, recording and duration work goes to commands run by commandExecutor, and schedule
 * tables come from the scheduling-results service held in a field. getClockInPointCmd produces a
 * day's clock points sorted by class time, then passes them through the applicable adjustment
 * extensions in turn. getNeedRecordClockInTime flattens a list of such points into numbered j and
 * c slots.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.ComputeAttendanceDurationCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.GetClockInTimeListCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.GetScheduleResultListCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.RecordDataCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.getclockInpoint.GetClockInPointCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.getclockInpoint.biz.AbstractAdjustClockPointAction;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointInfo;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.component.persongroup.service.SchedulingResultsService;
import com.engine.jucailinkq.attendance.component.persongroup.service.impl.SchedulingResultsServiceImpl;
import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.ExtensionClassHolder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import weaver.general.Util;

/**
 * 考勤分析公共服务
 */
@Slf4j
public class UtilServiceImpl extends Service implements UtilService {

    /**
     * Obtained once per instance through ServiceUtil, and used by both schedule lookups.
     */
    private SchedulingResultsService schedulingResultsService = ServiceUtil.getService(SchedulingResultsServiceImpl.class);

    /**
     * 获取排班信息
     */
    @Override
    public Map<String, Object> getSchedulingInFormation(Map<String, Object> params) {
        // The query result goes into params under schedulingResultsMap before the command runs,
        // since the command receives only params. The caller's map keeps this entry.
        Map<String, Object> schedulingResultsMap = schedulingResultsService.queryDataTableActualUse(params);
        params.put("schedulingResultsMap", schedulingResultsMap);
        return commandExecutor.execute(new GetScheduleResultListCmd(params));
    }
    
    @Override
    public Map<String, List<Map<String, Object>>> getScheduleInfoWithEmpId(List<String> empIdList, String startDate, String endDate) {
        // A single params map is reused for every employee, with only pbdx changing per query.
        // Each employee gets the data of page 1 at page size 9999. A repeated id overwrites its
        // earlier entry with the result of the same query.
        Map<String, List<Map<String, Object>>> scheduleInfo = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("tableName", "uf_pbjg");
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("pblx", "0");
        params.put("current", "1");
        params.put("pageSize", "9999");
        params.put("recurrence", "1");
        for(String empId : empIdList){
            params.put("pbdx", empId);
            Map<String, Object> schedulingResultsMap = schedulingResultsService.queryDataTableActualUse(params);
            scheduleInfo.put(empId, (List<Map<String, Object>>)schedulingResultsMap.get("data"));
        }

        return scheduleInfo;
    }

    /**
     * 获取打卡信息
     */
    @Override
    public List<Map<String, Object>> getClockInTime(Map<String, Object> params) {
        // Only the command's resultList entry is returned, and any other keys it sets are dropped.
        Map<String, Object> result = commandExecutor.execute(new GetClockInTimeListCmd(params));
        return (List<Map<String, Object>>) result.get("resultList");
    }

    /**
     * 数据入库
     */
    @Override
    public void recordItem(Map<String, Object> params) {
        commandExecutor.execute(new RecordDataCmd(params));
    }

    /*----------------------------------------- aid start -----------------------------------------*/

    /**
     * 处理打卡记录
     * @param clockPoints
     * @return
     */
    @Override
    public Map<String, Object> getNeedRecordClockInTime(List<ClockPointDTO> clockPoints) {
        // Walks the points in list order, sending START points to j slots and END points to c
        // slots. Separate counters keep each pair lined up by index. Example: START 08:00, END
        // 12:00, START 13:00, END 17:00 fill j1, c1, j2 and c2.
        Map<String, Object> resultMap = Maps.newHashMap();
        int inIndex = 1;
        int outIndex = 1;
        int jcCloumns = 8;
        for (ClockPointDTO clockPointDTO : clockPoints) {
            // 是否需要记录
            if(!clockPointDTO.isRecord()){
                continue;
            }
            // 打卡时间对象，可能为空
            Map<String, Object> clcokInTime = clockPointDTO.getClockTime();
            // 班段时间
            String classTime = clockPointDTO.getClassTime();
            // 打卡点类型
            ClockPointEnum pointType = clockPointDTO.getPointType();
            // 打卡时间类型
            ClockPointEnum timeType = clockPointDTO.getTimeType();
            if(ClockPointEnum.START.equals(pointType)){
                // A start skips past slots already closed by ends. After ends fill c1 and c2 with
                // no start, outIndex is 3, so the start goes to j3.
                if((outIndex - 1) > inIndex){
                    inIndex = outIndex;
                }
                String key = "j" + inIndex;
                String ckey = "c" + inIndex;
                // A start with no clock time still uses up its slot as "NULL", so later points
                // keep their pairing.
                if(ClockPointEnum.EMPTY.equals(timeType) || clcokInTime == null){
                    resultMap.put(key, "NULL");
                }else {
                    String value = clcokInTime.get("signdate") + " " + clcokInTime.get("signtime");
                    String ctime = Util.null2String(resultMap.get(ckey));
                    // If this slot's end is already filled and is earlier than the clock time, the
                    // start cannot belong to it. j stays "NULL" and the value moves on, e.g. c1 at
                    // 12:00 then a start at 13:00 gives j1 NULL and j2 13:00.
                    if((ctime != null && !ctime.equals("NULL") && !"".equals(ctime)) &&
                            DateUtil.getTime(value).compareTo(DateUtil.getTime(ctime)) > 0){
                        resultMap.put(key, "NULL");
                        inIndex += 1;
                        key = "j" + inIndex;
                    }
                    resultMap.put(key, value);
                }
                inIndex = inIndex + 1;
            }else if(ClockPointEnum.END.equals(pointType)){
                // An end catches up to the latest start in the same way. After starts fill j1 and
                // j2, an end lands in c2 and c1 stays empty.
                if((inIndex - 1) > outIndex){
                    outIndex = inIndex -1;
                }
                String key = "c" + outIndex;
                String jkey = "j" + outIndex;
                if(ClockPointEnum.EMPTY.equals(timeType) || clcokInTime == null){
                    resultMap.put(key, "NULL");
                } else {
                    String value = clcokInTime.get("signdate") + " " + clcokInTime.get("signtime");
                    String jtime = Util.null2String(resultMap.get(jkey));
                    // Checked against the start in its pair. An earlier end leaves this c slot
                    // "NULL" and moves on.
                    if((jtime != null && !jtime.equals("NULL") && !"".equals(jtime)) &&
                            DateUtil.getTime(value).compareTo(DateUtil.getTime(jtime)) < 0){
                        resultMap.put(key, "NULL");
                        outIndex += 1;
                        key = "c" + outIndex;
                    }
                    resultMap.put(key, value);
                }
                outIndex = outIndex + 1;
            }
        }
        // 打卡时间补位
        for (int i = 1;i <= jcCloumns;i++){
            String jkey = "j" + i;
            String ckey = "c" + i;
            if(resultMap.get(jkey) == null){
                resultMap.put(jkey, "NULL");
            }
            if(resultMap.get(ckey) == null){
                resultMap.put(ckey, "NULL");
            }
        }
        return resultMap;
    }

    /**
     * 获取排班 - 打卡时间： 依赖
     * 独立方法：
     * @param params
     * @return
     */
    @Override
    public List<ClockPointDTO> getClockInPointCmd(Map<String, Object> params) {
        // The caller's list object is kept so that its contents can be replaced in place below.
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        Map<String, Object> resultMap = commandExecutor.execute(new GetClockInPointCmd(params));
        List<Map<String, Object>> newscheduleResult = (List<Map<String, Object>>) resultMap.get("scheduleResult");
        List<Map<String, Object>> askForLeaveAndEvctionScheduleList = (List<Map<String, Object>>) resultMap.get("askForLeaveAndEvctionScheduleList");
        // Copies every command output into params, so there scheduleResult now refers to the new
        // list, and clcokInPointList and the leave and trip schedule list are present as well.
        params.putAll(resultMap);
        List<ClockPointDTO> clcokInPointList = (List<ClockPointDTO>) resultMap.get("clcokInPointList");
        // When the command changed the schedule, the original list is cleared, since removeAll on
        // itself empties it, and then refilled. Other holders of that object therefore see the new
        // segments.
        if(!scheduleResult.equals(newscheduleResult)){
            scheduleResult.removeAll(scheduleResult);
            scheduleResult.addAll(newscheduleResult);
        }
        //  按班段时间排序打卡点集合
        clcokInPointList = clcokInPointList
                .stream()
                .sorted(Comparator.comparing(e -> DateUtil.getTime(e.getClassTime())
                        .toInstant(ZoneOffset.of("+8"))
                        .toEpochMilli()
                ))
                .collect(Collectors.toList());
        // Built from the sorted points and the command's new schedule. Sorting by epoch
        // milliseconds at a fixed +8 offset gives the same order as comparing class times
        // directly.
        ClockPointInfo clockPointInfo = ClockPointInfo.builder()
                .analysisDate(Util.null2String(params.get("analysisDate")))
                .clcokInPointList(clcokInPointList)
                .scheduleResult(newscheduleResult)
                .askForLeaveAndEvctionScheduleList(askForLeaveAndEvctionScheduleList)
                .clockInTimeList((List<Map<String, Object>>) params.get("clockInTimeList"))
                .build();
        List<AbstractAdjustClockPointAction> adjustClockPointActionList = ExtensionClassHolder.getAdjustClockPointAction();
        for (AbstractAdjustClockPointAction action: adjustClockPointActionList) {
            // 判断扩展点是否适用于该班次
            String applyClass = action.getApplyClasses();
            // An action with non-empty applyClasses runs only if the first schedule entry's bcxx
            // equals one of its comma-separated values. The values are not trimmed, so "12,15"
            // admits "15" but not " 15". With an empty schedule or empty applyClasses, the action
            // always runs.
            if(applyClass != null && !"".equals(applyClass) && scheduleResult.size() > 0){
                String bcxx = Util.null2String(scheduleResult.get(0).get("bcxx"));
                List<String> applyClassList = Lists.newArrayList(applyClass.split(","));
                if(!applyClassList.contains(bcxx)){
                    // 班次不适用
                    continue;
                }
            }
            // Each applicable action's output becomes the next one's input, so the order of the
            // extension list decides the final points.
            List<ClockPointDTO> clockPointDTOS = action.execute(clockPointInfo);
            clockPointInfo.setClcokInPointList(clockPointDTOS);
        }
        log.info("after adjustClockPointAction : [{}]",clockPointInfo.getClcokInPointList());
        return clockPointInfo.getClcokInPointList();
    }


    /**
     * 出勤时长计算
     * 独立方法：
     * @param params
     * @return
     */
    @Override
    public double computeAttendanceDuration(Map<String, Object> params) {
        Map<String, Object> resultMap = commandExecutor.execute(new ComputeAttendanceDurationCmd(params));
        // The value is parsed from its string form, so either a Number or a numeric string from
        // the command works.
        return Double.valueOf(resultMap.get("attendanceDuration").toString());
    }

    /*----------------------------------------- aid end -----------------------------------------*/


}
