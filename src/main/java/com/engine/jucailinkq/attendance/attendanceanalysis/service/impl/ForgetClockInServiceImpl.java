/*
 * Produces missing-clock-in entries for a day's attendance analysis and, when configured, turns
 * them into absenteeism entries. forgetClockIn asks ForGetClockItemCmd for the missing-clock-in
 * item that fits the segment's work type. It returns at most one entry, with duration 1 and
 * itemType MISSE_CARD. forgetConvertAbsenteeism later scans an abnormal list that holds such
 * entries. For each working segment that has one, and for which AbsenteeismItemCmd returns an
 * item, it replaces all of that segment's abnormal entries with a single absenteeism entry sized
 * from the segment's planned duration.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.AbsenteeismItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.item.ForGetClockItemCmd;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ForgetClockInService;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.SystemItemEnum;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import weaver.general.Util;

/**
 * 忘打卡服务层
 */
@Slf4j
public class ForgetClockInServiceImpl extends Service implements ForgetClockInService {


    /**
     * 全天数据
     * @param params
     * @return
     */
    @Override
    public List<Map<String, Object>> forgetClockInAllDays(Map<String, Object> params) {
        // params is ignored. The entry carries no itemType, so the MISSE_CARD filter in
        // forgetConvertAbsenteeism never picks it up.
        Map<String, Object> forgetParam = Maps.newHashMap();
        forgetParam.put("item", SystemItemEnum.MISSING_CLOCK_IN.getKey());
        forgetParam.put("itemduration", 1);
        List<Map<String, Object>> resultList = Lists.newArrayList();
        resultList.add(forgetParam);
        return resultList;
    }


    /**
     * 忘打卡处理
     * @param params 参数信息
     * @return 异常列表
     */
    @Override
    public List<Map<String, Object>> forgetClockIn(Map<String,Object> params) {
        // 班段信息
        Map<String, Object> classInfo = (Map<String, Object>) params.get("classInfo");
        // The segment type decides the workfor value sent to the command, and a missing bdlx
        // becomes an empty string first. params is changed in place, so the caller's map keeps
        // workfor and key afterwards.
        String bdlx = Util.null2String(classInfo.get("bdlx"));
        String workFor = Utils.getWorkFor(bdlx);
        params.put("workfor", workFor);
        params.put("key", SystemItemEnum.MISSING_CLOCK_IN.getKey());
        Map<String, Object> result = commandExecutor.execute(new ForGetClockItemCmd(params));
        List<Map<String,Object>> resultList = Lists.newArrayList();
        List<Map<String, Object>> forgetAttendanceItems = (List<Map<String, Object>>) result.get("attendanceItems");
        // Only the first matching item is used. With no match the list comes back empty and
        // nothing is recorded for the segment. The itemType tag is what the conversion step
        // filters on later.
        if (forgetAttendanceItems.size() > 0) {
            Map<String, Object> forgetParam = Maps.newHashMap();
            forgetParam.put("item", forgetAttendanceItems.get(0).get("key"));
            forgetParam.put("itemduration", 1);
            forgetParam.put("itemType", AttendanceItemTypeEnum.MISSE_CARD);
            forgetParam.put("kczgsc", CheckBoxEnum.CHECKED.getKey());
            resultList.add(forgetParam);
        }
        return resultList;
    }

    /**
     * 忘打卡转旷工
     * 参数包括：打卡异常列表，排班结果，考勤项目信息
     * @param params
     * @return
     */
    @Override
    public List<Map<String, Object>> forgetConvertAbsenteeism(Map<String, Object> params) {
        List<Map<String, Object>> abnormalList = (List<Map<String, Object>>) params.get("abnormalList");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        /**
         * 如果没有忘打卡异常，则不需要处理
         */
        List<Map<String, Object>> needRecordMissCardList = abnormalList.stream().filter(e -> e.get("itemType") == AttendanceItemTypeEnum.MISSE_CARD).collect(Collectors.toList());
        if(needRecordMissCardList.size() == 0){
            return abnormalList;
        }
        // One parameter map is shared by every segment's command call. time and workfor are
        // overwritten per segment, while attendanceItems and the conversion flag stay fixed.
        Map<String,Object> absenteeismParam = Maps.newHashMap();
        absenteeismParam.put("attendanceItems", attendanceItems);
        absenteeismParam.put("forgetConvertAbsenteeism", CheckBoxEnum.CHECKED.getKey());
        List<Map<String, Object>> absenteeismList = Lists.newArrayList();
        for (Map<String, Object> scheduleMap : scheduleResult) {

            String bdlx = scheduleMap.get("bdlx").toString();
            //除去休息、请假、出差班段
            if(Utils.ifRestClassSegment(bdlx) || Utils.ifAskforOrEvctionClassSegment(bdlx)){
                continue;
            }

            String dtkssj = Utils.getkssjTime(scheduleMap, analysisDate);
            String dtjssj = Utils.getjssjTime(scheduleMap, analysisDate);
            // missCardlist holds this segment's MISSE_CARD entries, and abnormal holds every entry
            // of the segment. abnormal is taken from the current abnormalList, which earlier
            // segments may already have filtered.
            List<Map<String, Object>> missCardlist = Utils.getAbnormalListBySchedule(scheduleMap, needRecordMissCardList, analysisDate);
            List<Map<String, Object>> abnormal = Utils.getAbnormalListBySchedule(scheduleMap, abnormalList, analysisDate);
            if(missCardlist.size() > 0){
                // 净工作分钟数
                String edfzs = Util.null2String(scheduleMap.get("edfzs")).equals("")?
                        String.valueOf(Double.valueOf(scheduleMap.get("edxss").toString()) * 60) :
                        Util.null2String(scheduleMap.get("edfzs"));
                // edfzs is the minute count. When it is blank, it is edxss hours times 60 as a
                // decimal string, e.g. edxss 7.5 gives "450.0".
                absenteeismParam.put("time", edfzs);
                absenteeismParam.put("workfor", Utils.getWorkFor(bdlx));
                Map<String, Object> absenteeismResult = commandExecutor.execute(new AbsenteeismItemCmd(absenteeismParam));
                List<Map<String,Object>> items = (List<Map<String,Object>>) absenteeismResult.get("attendanceItems");
                // If no absenteeism item comes back, the segment's entries stay in the list
                // unchanged.
                if(items.size() > 0){
                    // Drops every entry whose bdlx and pointTime match an entry of this segment.
                    // The missing-clock-in and any other abnormality there are all replaced by the
                    // one entry built below.
                    abnormalList = abnormalList.stream().filter(e -> {
                        for (Map<String, Object> map : abnormal) {
                            if(map.get("bdlx").equals(e.get("bdlx"))  &&
                                    map.get("pointTime").equals(e.get("pointTime"))){
                                return false;
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());
                    Map<String,Object> forgotMap = Maps.newHashMap();
                    // Starts as a copy of the segment's first missing-clock-in entry, so fields
                    // not overwritten below, itemType among them, carry over.
                    forgotMap.putAll(missCardlist.get(0));
                    forgotMap.put("item",items.get(0).get("key"));
                    String hsdw = Util.null2String(items.get(0).get("hsdw"));
                    // Duration follows the item's accounting unit: hours take edxss, days take
                    // edts, minutes take edfzs, and once is a flat 1. Any other unit keeps the
                    // itemduration copied from the entry.
                    if(hsdw.equals(AccountingUnitEnum.HOUR.getKey())){
                        forgotMap.put("itemduration", scheduleMap.get("edxss"));
                    }else if(hsdw.equals(AccountingUnitEnum.DAY.getKey())){
                        forgotMap.put("itemduration", scheduleMap.get("edts"));
                    }else if(hsdw.equals(AccountingUnitEnum.MINUTES.getKey())){
                        forgotMap.put("itemduration", edfzs);
                    }else if(hsdw.equals(AccountingUnitEnum.ONCE.getKey())){
                        forgotMap.put("itemduration", 1);
                    } 
                    // Among entries with record true, the last one in list order supplies record,
                    // pointTime and pointType. Its bdlx is then replaced by the segment's bdlx.
                    for (Map<String, Object> missCard : missCardlist) {
                        if((Boolean) missCard.get("record")){
                            forgotMap.put("record", missCard.get("record"));
                            forgotMap.put("pointTime", missCard.get("pointTime")); 
                            forgotMap.put("pointType", missCard.get("pointType")); 
                            forgotMap.put("bdlx", missCard.get("bdlx"));
                        }
                    }
                    forgotMap.put("bdlx",bdlx);
                    // 完善计算需要用到的信息
                    forgotMap.put("hsdw", hsdw);
                    forgotMap.put("kczgsc", items.get(0).get("kczgsc"));
                    forgotMap.put("betweenMinutes", edfzs);
                    forgotMap.put("hsl", items.get(0).get("hsl"));
                    forgotMap.put("classStartTime", dtkssj);
                    forgotMap.put("classEndTime", dtjssj);
                    absenteeismList.add(forgotMap);
                }
            }
        }
        // 把旷工数据加入
        if (absenteeismList.size() > 0) {
            abnormalList.addAll(absenteeismList);
        }
        // When nothing was converted, this is the same list object that came in through params.
        // Otherwise it is a new list with the absenteeism entries at its end.
        return abnormalList;
    }

}
