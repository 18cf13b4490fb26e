/*
 * Picks, from the comma-separated candidates in hxbz, the class whose segments best fit one day's
 * punches. Each candidate loads segment rows from uf_jcl_kq_bcxx joined with its detail table and
 * gets the day's rqlx and sfxx. It then runs UtilService.getClockInTime and getClockInPointCmd to
 * build clock points as analysis would, with no leave or trip schedule. Each candidate's points
 * are scored and the lowest total wins. The result carries bcrq, the winning rows and a null
 * clockInTimeData.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.service.impl;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ShiftService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import weaver.general.Util;

/**
 * 班次服务层：打卡匹配班次
 */
@Slf4j
public class ShiftServiceImpl extends Service implements ShiftService {

    /**
     * 从候选班次(hxbz，逗号分隔的班次id)中选出与当天打卡最吻合的班次：
     * 漏卡点最少，其次异常(迟到、早退)点最少，其次打卡与班段时间偏差分钟数最小；相同时取靠前的候选班次。
     * 返回的clockInTimeData为空，打卡点位由解析时结合请假、出差重新计算。
     */
    @Override
    public Map<String, Object> punchMatchShift(String userId, Map<String, Object> schedulingResult, List<Map<String, Object>> clockInData, Map<String, List<Map<String, Object>>> clockInTimeMap) {
        String bcrq = Util.null2String(schedulingResult.get("bcrq"));
        String rqlx = Util.null2String(schedulingResult.get("rqlx"));
        String sfxx = Util.null2String(schedulingResult.get("sfxx"));
        UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

        // Punches are grouped by signdate; a null clockInData becomes an empty map here.
        Map<String, List<Map<String, Object>>> clockInTimeCollect = clockInData == null ? Maps.newHashMap()
                : clockInData.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("signdate"))));

        // Rows are ordered by gsrq, then kssj, so segments reach point building in time order.
        String sql = "select a.xxbdkzdjb,a.sfxx,a.id bcxx,a.edsc,a.zgzsc,a.bcsdxx,a.sfdx,a.sfkt,b.bdlx,a.btgz,a.fgsjd,a.zddxfz,a.dxhs,b.kssj dtkssj,"+
                "b.jssj dtjssj,b.ksdk,b.jsdk,b.tqdkfzs,b.thdkfzs,b.edxss,b.edfzs,b.edts,b.sfdx dtsfdx,b.zddxfz dtzddxfz,b.dxhs dtdxhs,b.gsrq from uf_jcl_kq_bcxx a "+
                " join uf_jcl_kq_bcxx_dt1 b on a.id=b.mainid where a.id=? order by b.gsrq,b.kssj";

        List<Map<String, Object>> bcData = Lists.newArrayList();
        // Starting at Long.MAX_VALUE lets the first scored candidate win. If no candidate loads
        // any rows, bcData stays an empty list.
        long minScore = Long.MAX_VALUE;
        for (String candidate : Util.null2String(schedulingResult.get("hxbz")).split(",")) {
            // Only the part before the first dash is the class id, e.g. " 12-x" gives "12". Blank
            // entries, such as one after a trailing comma, are skipped.
            String bcxx = candidate.trim().split("-")[0];
            if ("".equals(bcxx)) {
                continue;
            }
            List<Map<String, Object>> classes = DbTools.getSqlToList(sql, bcxx);
            if (classes.size() == 0) {
                continue;
            }
            for (Map<String, Object> classMap : classes) {
                // These row maps are the ones returned as bcData, so the added rqlx and sfxx
                // travel with them.
                classMap.put("rqlx", rqlx);
                classMap.put("sfxx", sfxx);
            }
            //该班次下当天的有效打卡
            Map<String, List<Map<String, Object>>> schedulingResultCollect = Maps.newHashMap();
            schedulingResultCollect.put(bcrq, classes);
            Map<String, Object> clockTimeParam = Maps.newHashMap();
            clockTimeParam.put("date", bcrq);
            clockTimeParam.put("userId", userId);
            clockTimeParam.put("clockInTimeList", clockInData);
            clockTimeParam.put("clockInTimeCollect", clockInTimeCollect);
            clockTimeParam.put("schedulingResultCollect", schedulingResultCollect);
            clockTimeParam.put("clockInTimeMap", clockInTimeMap == null ? Maps.newHashMap() : clockInTimeMap);
            List<Map<String, Object>> clockInTimeList = utilService.getClockInTime(clockTimeParam);

            Map<String, Object> pointParam = Maps.newHashMap();
            pointParam.put("analysisDate", bcrq);
            pointParam.put("scheduleResult", Lists.newArrayList(classes));
            pointParam.put("clockInTimeList", clockInTimeList);
            // An empty leave/trip schedule means points are scored against the class alone.
            pointParam.put("askForLeaveAndEvctionSchedule", Lists.newArrayList());
            List<ClockPointDTO> clockPointList = utilService.getClockInPointCmd(pointParam);

            // A missing point adds 1,000,000, a late start or early end adds 10,000, and each
            // present point adds its absolute minute gap. Example: one missing point scores at
            // least 1,000,000, while two late points 45 minutes off score 20,090, so the second
            // candidate wins. This ordering holds while gaps stay under 10,000 minutes and
            // abnormal points under 100.
            long score = 0;
            for (ClockPointDTO clockPoint : clockPointList) {
                Map<String, Object> clockTime = clockPoint.getClockTime();
                if (ClockPointEnum.EMPTY.equals(clockPoint.getTimeType()) || clockTime == null) {
                    score += 1000000;
                    continue;
                }
                if ((ClockPointEnum.START.equals(clockPoint.getPointType()) && ClockPointEnum.AFTER.equals(clockPoint.getTimeType()))
                        || (ClockPointEnum.END.equals(clockPoint.getPointType()) && ClockPointEnum.BEFORE.equals(clockPoint.getTimeType()))) {
                    score += 10000;
                }
                score += Math.abs(DateUtil.getBetWeenMinutes(clockPoint.getClassTime(), clockTime.get("signdate") + " " + clockTime.get("signtime")));
            }
            log.debug("userId:{},bcrq:{},candidate:{},score:{}", userId, bcrq, bcxx, score);
            // The strict comparison keeps the earlier candidate on a tie.
            if (score < minScore) {
                minScore = score;
                bcData = classes;
            }
        }

        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("bcrq", bcrq);
        resultMap.put("bcData", bcData);
        resultMap.put("clockInTimeData", null);
        return resultMap;
    }
}
