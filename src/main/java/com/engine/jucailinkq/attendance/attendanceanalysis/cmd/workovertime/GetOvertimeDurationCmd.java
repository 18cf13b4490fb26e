/*
 * Computes overtime minutes for one scheduled overtime segment from the caller's params map. The
 * ksdk/jsdk flags decide whether the start and end come from clock-in records or from the
 * schedule. Starting from the rated hours in scheduleMap, execute adds early and late punches and
 * subtracts lateness, early leave, leave, business trips and optionally meals, then applies an
 * optional cap. removeAskForLeave and removeEvection supply the leave and trip deductions, and
 * both read analysisDate from the params that the constructor stores.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd.workovertime;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.AttendanceItemTypeEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.HalfDayRuleREnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

public class GetOvertimeDurationCmd extends AbstractCommonCommand<Map<String, Object>> {

    private final static Logger log = LoggerFactory.getLogger(GetOvertimeDurationCmd.class);

    /**
     * Stores params in the inherited field; execute and both deduction helpers read from it, so it
     * must hold every key they read.
     */
    public GetOvertimeDurationCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        // No business log context is provided for this command.
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> resultMap = Maps.newHashMap();

        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        String analysisDate = Util.null2String(params.get("analysisDate"));

        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");

        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");

        List<Map<String, Object>> offsetAskForLeaveAnomaly = (List<Map<String, Object>>) params.get("offsetAskForLeaveAnomaly");
        List<Map<String, Object>> offsetEvectionAnomaly = (List<Map<String, Object>>) params.get("offsetEvectionAnomaly");

        Map<Map<String, Object>, List<Map<String, Object>>> askForLeaveToOffsetAbnomaly = (Map<Map<String, Object>, List<Map<String, Object>>>) params.get("askForLeaveToOffsetAbnomaly");
        Map<Map<String, Object>, List<Map<String, Object>>> evectionToOffsetAbnomaly = (Map<Map<String, Object>, List<Map<String, Object>>>) params.get("evectionToOffsetAbnomaly");

        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
        // The settings are read from the "workTimeBeLateItems" key, and only the first entry is
        // used, so that list must contain at least one element.
        List<Map<String, Object>> overtimeItems = (List<Map<String, Object>>) params.get("workTimeBeLateItems");

        Map<String, Map<String, Object>> clcokInTimeMap = (Map<String, Map<String, Object>>) params.get("clcokInTimeMap");
        Map<String, Object> scheduleMap = (Map<String, Object>) params.get("scheduleMap");

        List<Map<String, Object>> anomalyList = Lists.newArrayList();
        // Both offset lists must be non-null, because addAll throws on null; together they hold
        // anomalies already cancelled by leave or trips, which are matched by pointTime further
        // down.
        anomalyList.addAll(offsetEvectionAnomaly);
        anomalyList.addAll(offsetAskForLeaveAnomaly);

        /*班段类型*/
        String bdlx = Util.null2String(scheduleMap.get("bdlx"));

        Map<String, Object> getWorkOverTimeParam = Maps.newHashMap();

        // kssj and jssj are the scheduled start and end; they are also the lookup keys into
        // clcokInTimeMap and abnormalClockInList.
        String kssj = Utils.getkssjTime(scheduleMap, analysisDate);
        String jssj = Utils.getjssjTime(scheduleMap, analysisDate);
        String realityStartTime = "";
        String realityEndime = "";
        getWorkOverTimeParam.put("attendanceItems", attendanceItems);
        getWorkOverTimeParam.put("rqlx", scheduleMap.get("rqlx"));

        /**
         * 加班开始是否需要打卡
         * 选中时取实际打卡时间
         */
        String ksjbbxydk = scheduleMap.get("ksdk").toString();
        /**
         * 加班结束是否需要打卡
         * 选中时取实际打卡时间
         */
        String jsjbbxydk = scheduleMap.get("jsdk").toString();


        /**
         * 额定加班时长（小时）
         */
        double jbsc = Double.valueOf(Util.null2String(scheduleMap.get("edxss")));
        /**
         * 提前打卡计入加班
         */
        String tqdkjrjb = Util.null2String(overtimeItems.get(0).get("tqdkjrjb"));
        /**
         * 推后打卡计入加班
         */
        String thdkjrjb = Util.null2String(overtimeItems.get(0).get("thdkjrjb"));
        /**
         * 加班时长不超出额定时长
         */
        String jbscbdccsqsc = Util.null2String(overtimeItems.get(0).get("jbscbdccsqsc"));
        /**
         * 自动扣除就餐休息时长
         */
        String zdkcjcxxsc = Util.null2String(overtimeItems.get(0).get("zdkcjcxxsc"));
        /**
         * 加班晚到、早走可忽略的分钟数，为空时按0处理
         */
        String jbwdhlfzs = Util.null2String(overtimeItems.get(0).get("jbwdhlfzs")).equals("") ? "0" : Util.null2String(overtimeItems.get(0).get("jbwdhlfzs"));
        // Both ignorable-minute settings default to "0" when empty, so the Integer.valueOf calls
        // further down always receive a digit string or the configured value.
        String jbzzhlfzs = Util.null2String(overtimeItems.get(0).get("jbzzhlfzs")).equals("") ? "0" : Util.null2String(overtimeItems.get(0).get("jbzzhlfzs"));

        /**
         * 确定实际开始时间 realityStartTime 和实际结束时间 realityEndime
         */
        if (CheckBoxEnum.CHECKED.getKey().equals(ksjbbxydk)) {
            // The punch is looked up by the scheduled start string itself, so the keys in
            // clcokInTimeMap must use the same format that Utils.getkssjTime produces.
            Map<String, Object> clcokInTimeData = clcokInTimeMap.get(kssj);
            if (clcokInTimeData == null){
                //开始时间漏卡时加班时长记为0
                log.debug("加班开始时间漏卡: {},clcokInTimeData:{}", kssj, clcokInTimeMap);
                resultMap.put("jbsc","0");
                return resultMap;
            }
            String hourTime = (clcokInTimeData).get("signtime").toString();
            // Seconds are dropped so that the time matches the HH:mm form of the schedule, e.g.
            // "18:05:33" becomes "18:05", giving "signdate 18:05".
            if (hourTime.length() > 5){
                hourTime =  hourTime.substring(0,5);
            }
            realityStartTime = (clcokInTimeData).get("signdate") + " " + hourTime;
        } else {
            realityStartTime = kssj;
        }

        // This mirrors the start-time logic for the end point: a required but missing end punch
        // also short-circuits with jbsc "0".
        if (CheckBoxEnum.CHECKED.getKey().equals(jsjbbxydk)) {
            Map<String, Object> clcokInTimeData = clcokInTimeMap.get(jssj);
            if (clcokInTimeData == null){
                //结束时间漏卡时加班时长记为0
                log.debug("加班结束时间漏卡: {},clcokInTimeData:{}", jssj, clcokInTimeData);
                resultMap.put("jbsc","0");
                return resultMap;
            }
            String hourTime = (clcokInTimeData).get("signtime").toString();
            if (hourTime.length() > 5){
                hourTime =  hourTime.substring(0,5);
            }
            realityEndime = (clcokInTimeData).get("signdate") + " " + hourTime;

        } else {
            realityEndime = jssj;
        }

        /*小时转分钟*/
        jbsc = jbsc * 60;

        /*提前打卡计入加班*/
        if (CheckBoxEnum.CHECKED.getKey().equals(tqdkjrjb)) {
            if (CheckBoxEnum.CHECKED.getKey().equals(ksjbbxydk)) {
                /**
                 * 实际开始时间早于加班开始时间
                 */
                if (DateUtil.getTime(realityStartTime).compareTo(DateUtil.getTime(kssj)) < 0) {
                    jbsc += DateUtil.getBetWeenMinutes(realityStartTime, kssj);
                }
            }
        }

        // The same rule applies at the end: a punch at 20:20 against jssj 20:00 adds 20 minutes
        // when both thdkjrjb and jsdk are checked.
        if (CheckBoxEnum.CHECKED.getKey().equals(thdkjrjb)) {
            if (CheckBoxEnum.CHECKED.getKey().equals(jsjbbxydk)) {
                /**
                 * 实际结束时间晚于加班结束时间
                 */
                if (DateUtil.getTime(realityEndime).compareTo(DateUtil.getTime(jssj)) > 0) {
                    jbsc += DateUtil.getBetWeenMinutes(jssj, realityEndime);
                }
            }
        }

        /**
         * 加班开始时间点上的异常打卡记录
         */
        List<Map<String, Object>> beLateAbnormal = abnormalClockInList.stream().filter(e -> e.get("pointTime").equals(kssj)).collect(Collectors.toList());
        double beLateTime = 0;
        if (beLateAbnormal.size() > 0){
            /**
             * 如果为分钟，直接减
             * 如果为小时 需要转分钟
             * 如果为天，则获得天数 × 当班班次时长
             */
            String hsdw = Util.null2String(beLateAbnormal.get(0).get("hsdw"));//核算单位
            String itemduration = Util.null2String(beLateAbnormal.get(0).get("itemduration"));//考勤项目时长
            AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) beLateAbnormal.get(0).get("itemType"); //考勤异常项目类型
            // MISSE_CARD and the ONCE unit deduct the whole current jbsc, which already includes
            // the early and late extras added above. Day units multiply edsc by itemduration, e.g.
            // 480 × 0.5 = 240. Hour units convert to minutes, e.g. 1.5 gives 90. Any other unit
            // leaves the deduction at 0.
            if (itemType == AttendanceItemTypeEnum.MISSE_CARD){
                beLateTime = jbsc; //整段加班时长
            }else if (AccountingUnitEnum.DAY.getKey().equals(hsdw)){
                beLateTime = Integer.valueOf(scheduleMap.get("edsc").toString()) * Double.valueOf(itemduration);//核算单位按天时
            }else if (AccountingUnitEnum.HOUR.getKey().equals(hsdw)){
                beLateTime = Double.valueOf(itemduration) * 60;//核算单位按小时时(小时转分钟）
            }else if (AccountingUnitEnum.MINUTES.getKey().equals(hsdw)){ //核算单位按分钟时
                beLateTime = Double.valueOf(itemduration);
            }else if (AccountingUnitEnum.ONCE.getKey().equals(hsdw)){ //核算单位按次时
                beLateTime = jbsc;
            }
        }else {
            // Without an abnormal record, lateness is derived from the punch; this can only be
            // positive when ksdk is checked. Example: kssj 18:00 with a punch at 18:10 gives 10,
            // which drops to 0 if jbwdhlfzs is "15".
            if (DateUtil.getTime(realityStartTime).compareTo(DateUtil.getTime(kssj)) > 0) {
                beLateTime = DateUtil.getBetWeenMinutes(kssj, realityStartTime);
                List<Map<String, Object>> offsetStartAnomaly = anomalyList.stream().filter(e -> e.get("pointTime").equals(kssj)).collect(Collectors.toList());
                /**
                 * 晚到时长少于可忽略分钟数时不扣减
                 */
                if (!"".equals(jbwdhlfzs)){
                    if (beLateTime < Integer.valueOf(jbwdhlfzs)){
                        beLateTime = 0;
                    }
                }

                //已被请假或出差抵消的异常不扣减
                if (offsetStartAnomaly.size() > 0){
                    beLateTime = 0;
                }
            }
        }
        double leaveElaryTime = 0;
        // The end point follows the same branches as the start, using jssj, the
        // realityEndime-before-jssj comparison and the jbzzhlfzs tolerance.
        List<Map<String, Object>> leaveEarlyAbnormal = abnormalClockInList.stream().filter(e -> e.get("pointTime").equals(jssj)).collect(Collectors.toList());
        if (leaveEarlyAbnormal.size() > 0){
            /**
             * 如果为分钟，直接减
             * 如果为小时 需要转分钟
             * 如果为天，则获得天数 × 当班班次时长
             */
            String hsdw = Util.null2String(leaveEarlyAbnormal.get(0).get("hsdw"));//核算单位
            String itemduration = Util.null2String(leaveEarlyAbnormal.get(0).get("itemduration"));//考勤项目时长
            AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum)leaveEarlyAbnormal.get(0).get("itemType"); //考勤异常项目类型
            if (itemType == AttendanceItemTypeEnum.MISSE_CARD){
                leaveElaryTime = jbsc; //整段加班时长
            }else if (AccountingUnitEnum.DAY.getKey().equals(hsdw)){
                leaveElaryTime = Integer.valueOf(scheduleMap.get("edsc").toString()) * Double.valueOf(itemduration);//核算单位按天时
            }else if (AccountingUnitEnum.HOUR.getKey().equals(hsdw)){
                leaveElaryTime = Double.valueOf(itemduration) * 60;//核算单位按小时时(小时转分钟）
            }else if (AccountingUnitEnum.MINUTES.getKey().equals(hsdw)){ //核算单位按分钟时
                leaveElaryTime = Double.valueOf(itemduration);
            }else if (AccountingUnitEnum.ONCE.getKey().equals(hsdw)){ //核算单位按次时
                leaveElaryTime = jbsc;
            }
        }else {
            // Example: jssj 20:00 with a punch at 19:50 gives 10 minutes of early leave unless the
            // tolerance or an offset anomaly clears it.
            if (DateUtil.getTime(realityEndime).compareTo(DateUtil.getTime(jssj)) < 0) {
                leaveElaryTime = DateUtil.getBetWeenMinutes(realityEndime,jssj);
                List<Map<String, Object>> offsetEndAnomaly = anomalyList.stream().filter(e -> e.get("pointTime").equals(jssj)).collect(Collectors.toList());
                /**
                 * 早走时长少于可忽略分钟数时不扣减
                 */
                if (!"".equals(jbzzhlfzs)){
                    if (leaveElaryTime < Integer.valueOf(jbzzhlfzs)){
                        leaveElaryTime = 0;
                    }
                }
                //已被请假或出差抵消的异常不扣减
                if (offsetEndAnomaly.size() > 0){
                    leaveElaryTime = 0;
                }
            }
        }
        /**
         * 减去的请假时长：
         */
        int askForLeaveTime =  removeAskForLeave(scheduleMap, realityStartTime, realityEndime, bdlx, askForLeaveList, askForLeaveItems, askForLeaveToOffsetAbnomaly);
        /**
         * 减去的出差时长：
         */
        int evectionTime = removeEvection(scheduleMap, realityStartTime, realityEndime, bdlx, evectionList, evectionItems, evectionToOffsetAbnomaly);
        /**
         * 减去的用餐时长
         */
        int dinnerTime = Utils.dinnerTime(realityStartTime, realityEndime, scheduleResult, analysisDate);
        log.debug("未扣减过的加班时长: {}", jbsc);
        log.debug("beLateTime :[{}],leaveElaryTime :[{}],askForLeaveTime:[{}],evectionTime:[{}],dinnerTime:[{}]", 
                beLateTime,leaveElaryTime,askForLeaveTime,evectionTime,dinnerTime);
        // The subtraction chain ends in intValue, which drops any fraction, e.g. 119.6 becomes
        // 119; no floor at zero is applied here.
        BigDecimal jbscbig = new BigDecimal(jbsc);
        if (CheckBoxEnum.CHECKED.getKey().equals(zdkcjcxxsc)){//自动扣除就餐休息时长
            jbsc = jbscbig.subtract(new BigDecimal(beLateTime)).subtract(new BigDecimal(leaveElaryTime)).subtract(new BigDecimal(askForLeaveTime)).subtract(new BigDecimal(evectionTime)).subtract(new BigDecimal(dinnerTime)).intValue();
        }else {
            jbsc = jbscbig.subtract(new BigDecimal(beLateTime)).subtract(new BigDecimal(leaveElaryTime)).subtract(new BigDecimal(askForLeaveTime)).subtract(new BigDecimal(evectionTime)).intValue();
        }

        /**
         * 加班时长不超出额定时长
         */
        if (CheckBoxEnum.CHECKED.getKey().equals(jbscbdccsqsc)) {
            if (jbsc > Double.valueOf(Util.null2String(scheduleMap.get("edxss"))) * 60){
                jbsc = Double.valueOf(Util.null2String(scheduleMap.get("edxss"))) * 60;
            }
        }
        log.debug("扣减过的加班时长 :[{}]", jbsc);
        resultMap.put("jbsc", jbsc);
        resultMap.put("realityStartTime", realityStartTime);
        resultMap.put("realityEndime", realityEndime);
        return resultMap;
    }

    /**
     * 计算需要扣减的请假时长（分钟）
     */
    public int removeAskForLeave(Map<String, Object> scheduleMap, String kssj, String jssj, String bdlx,
                                 List<Map<String, Object>> askForLeaveList,
                                 Map<String, Map<String, Object>> askForLeaveItems,
                                 Map<Map<String, Object>, List<Map<String, Object>>> askForLeaveToOffsetAbnomaly) {
        int employTime = 0;
        String btgz = Util.null2String(scheduleMap.get("btgz"));
        // edsc is parsed here, so scheduleMap must carry it even when no leave record uses it.
        double edsc = Double.valueOf(scheduleMap.get("edsc").toString());
        for (int i = 0; i < askForLeaveList.size(); i++) {
            String qjsc = Util.null2String(askForLeaveList.get(i).get("qjsc"));
            // Every jqlx in the leave list must map to an item; a missing entry makes the zysd
            // read fail.
            Map<String, Object> askForLeaveItem = askForLeaveItems.get(askForLeaveList.get(i).get("jqlx"));
            String zysd = Util.null2String(askForLeaveItem.get("zysd"));
            // The offset map is keyed by the leave record map itself, so the lookup depends on
            // equal map contents.
            List<Map<String, Object>> abnormalList = askForLeaveToOffsetAbnomaly.get(askForLeaveList.get(i));
            //是否半天请假
            String btj = Util.null2String(askForLeaveList.get(i).get("btj"));
            if (zysd.contains(Utils.getWorkFor(bdlx)) || zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())) {
                List<Map<String, Object>> list = Lists.newArrayList();
                if (abnormalList != null && abnormalList.size() > 0) {
                    // list keeps only the offset anomalies that Utils.getAbnormalListBySchedule
                    // returns for this schedule on the analysis date; its size drives both
                    // fallbacks below.
                    list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalList, Util.null2String(params.get("analysisDate")));
                }
                /*按时间段计算*/
                if (!"".equals(Util.null2String(askForLeaveList.get(i).get("kssj"))) && !"".equals(Util.null2String(askForLeaveList.get(i).get("jssj")))) {
                    employTime += Utils.getStartAndEndTime(kssj, jssj, askForLeaveList.get(i));
                } else if (CheckBoxEnum.CHECKED.getKey().equals(btj) && (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey()) || btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey()))) {
                    if (list.size() > 0) {
                        employTime += Double.valueOf(scheduleMap.get("edfzs").toString());
                    } else {
                        // With no matching anomalies in this segment, the half day counts only
                        // when zysd equals the work-for key exactly, so an ALL_TIME-only item adds
                        // nothing here.
                        if (zysd.equals(Utils.getWorkFor(bdlx))) {
                            employTime += Double.valueOf(scheduleMap.get("edfzs").toString());
                        }
                    }
                } else {
                    if (!"".equals(qjsc)) {
                        if (abnormalList != null && abnormalList.size() > 0) {
                            // The leave hours are prorated by the share of its offset anomalies
                            // that fall in this segment, e.g. 1 of 2 with qjsc "4" gives round(0.5
                            // × 4 × 60) = 120.
                            employTime += Math.round(list.size() / Double.valueOf(abnormalList.size()) * Double.valueOf(qjsc) * 60);
                        } else {
                            if (zysd.equals(Utils.getWorkFor(bdlx))) {
                                // Without offset anomalies, the full qjsc is converted to minutes,
                                // e.g. "1.5" gives 90, but only when zysd matches the work-for key
                                // exactly.
                                employTime += Double.valueOf(Double.valueOf(qjsc) * 60).intValue();
                            }
                        }
                    }
                }
            }
        }
        return employTime;
    }

    /**
     * 计算需要扣减的出差时长（分钟）
     */
    public int removeEvection(Map<String, Object> scheduleMap, String kssj, String jssj, String bdlx,
                              List<Map<String, Object>> evectionList,
                              Map<String, Map<String, Object>> evectionItems,
                              Map<Map<String, Object>, List<Map<String, Object>>> evectionToOffsetAbnomaly) {
        int employTime = 0;
        String btgz = Util.null2String(scheduleMap.get("btgz"));
        for (int i = 0; i < evectionList.size(); i++) {
            String ccsc = Util.null2String(evectionList.get(i).get("ccsc"));
            // Every cclx must map to an entry in evectionItems, or the zysd read fails.
            Map<String, Object> evectionItem = evectionItems.get(evectionList.get(i).get("cclx"));
            String zysd = Util.null2String(evectionItem.get("zysd"));
            List<Map<String, Object>> abnormalList = evectionToOffsetAbnomaly.get(evectionList.get(i));
            //是否半天出差
            String btcc = Util.null2String(evectionList.get(i).get("btcc"));
            if (zysd.contains(Utils.getWorkFor(bdlx)) || zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())) {
                List<Map<String, Object>> list = Lists.newArrayList();
                if (abnormalList != null && abnormalList.size() > 0) {
                    list = Utils.getAbnormalListBySchedule(scheduleMap, abnormalList, Util.null2String(params.get("analysisDate")));
                }
                /*按时间段计算*/
                if (!"".equals(Util.null2String(evectionList.get(i).get("kssj"))) && !"".equals(Util.null2String(evectionList.get(i).get("jssj")))) {
                    employTime += Utils.getStartAndEndTime(kssj, jssj, evectionList.get(i));
                } else if (CheckBoxEnum.CHECKED.getKey().equals(btcc) && (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey()) || btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey()))) {// 选中半天时
                    if (list.size() > 0) {
                        employTime += Double.valueOf(scheduleMap.get("edfzs").toString());
                    } else {
                        if (zysd.equals(Utils.getWorkFor(bdlx))) {
                            employTime += Double.valueOf(scheduleMap.get("edfzs").toString());
                        }
                    }
                } else { // 其他
                    if (!"".equals(ccsc)) {
                        if (abnormalList != null && abnormalList.size() > 0) {
                            // The same proration applies to trips, e.g. 2 of 4 anomalies with ccsc
                            // "3" gives round(0.5 × 3 × 60) = 90 minutes.
                            employTime += Math.round(list.size() / Double.valueOf(abnormalList.size()) * Double.valueOf(ccsc) * 60);
                        } else {
                            if (zysd.equals(Utils.getWorkFor(bdlx))) {
                                employTime += Double.valueOf(Double.valueOf(ccsc) * 60).intValue();
                            }
                        }
                    }
                }
            }
        }
        return employTime;
    }


}
