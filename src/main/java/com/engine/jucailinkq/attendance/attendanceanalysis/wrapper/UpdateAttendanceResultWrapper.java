/*
 * Turns one employee's analysed day into attendance result items by sending clock points, leave
 * records, evection records and no-schedule days to the attendance services and merging what they
 * return. recordAbnormalClockIn builds a list of abnormal clock-in entries. recordAskForLeave and
 * recordEvection take such a list as abnormalClockInList and return it reduced, together with the
 * anomalies their records offset. Records are handled in list order, and each one sees only the
 * anomalies left by the ones before it. Durations are converted from minutes into each item's unit
 * by Utils.getItemduration, which is passed edsc from the first schedule segment. All data moves
 * in untyped maps keyed by the field names of the schedule and form records.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.wrapper;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.AbnormalAttendanceService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.AllowanceService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.AskForLeaveService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ComprehensiveWorkingHourService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.EvectionService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ForgetClockInService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.WorkOverTimeService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.AbnormalAttendanceServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.AllowanceServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.AskForLeaveServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.ComprehensiveWorkingHourServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.EvectionServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.ForgetClockInServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.WorkOverTimeServiceImpl;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.attendance.enums.ClockPointEnum;
import com.engine.jucailinkq.attendance.enums.DateTypeEnum;
import com.engine.jucailinkq.attendance.enums.HalfDayRuleREnum;
import com.engine.jucailinkq.attendance.enums.SystemItemEnum;
import com.engine.jucailinkq.attendance.enums.WorkForTimeEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * Runs as a Service subclass and holds no per-call state beyond its logger and service references;
 * each public method builds its own parameter maps from the params it receives.
 */
public class UpdateAttendanceResultWrapper extends Service {

	private static final Logger log = LoggerFactory.getLogger(UpdateAttendanceResultWrapper.class);

	/**
	 * Service implementations are fetched once, when the wrapper is created, and are shared by
	 * every call; the methods below either delegate to them or combine their results.
	 */
	private AbnormalAttendanceService abnormalAttendanceService = ServiceUtil.getService(AbnormalAttendanceServiceImpl.class);
	private ForgetClockInService forgetClockInService = ServiceUtil.getService(ForgetClockInServiceImpl.class);
	private AskForLeaveService askForLeaveService = ServiceUtil.getService(AskForLeaveServiceImpl.class);
	private EvectionService evectionService = ServiceUtil.getService(EvectionServiceImpl.class);
	private WorkOverTimeService workOverTimeService = ServiceUtil.getService(WorkOverTimeServiceImpl.class);
	private ComprehensiveWorkingHourService comprehensiveWorkingHourService = ServiceUtil
			.getService(ComprehensiveWorkingHourServiceImpl.class);
	private AllowanceService allowanceService = ServiceUtil.getService(AllowanceServiceImpl.class);
	private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

	/**
	 * @DescripTion 记录异常打卡
	 */
	public List<Map<String, Object>> recordAbnormalClockIn(Map<String, Object> params) {
		// Keys are read exactly as given, including the clcokInTimeData spelling; scheduleResult
		// and clcokInTimeData must be present, because both are iterated without a null check.
		List<ClockPointDTO> clcokInTimeDataList = (List<ClockPointDTO>) params.get("clcokInTimeData");
		List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
		List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
		String analysisDate = Util.null2String(params.get("analysisDate"));
		String userId = Util.null2String(params.get("userId"));

		List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
		Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params
				.get("askForLeaveItems");
		List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
		Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");

		// Segments are indexed twice, once by start time and once by end time, both formatted
		// against analysisDate, so a clock point can find its segment from the time string in
		// getClassTime. Segments sharing a time fall into one group, and only the first of them is
		// used.
		Map<String, List<Map<String, Object>>> startScheduleResult = scheduleResult.stream()
				.collect(Collectors.groupingBy(e -> Utils.getkssjTime(e, analysisDate)));
		Map<String, List<Map<String, Object>>> endScheduleResult = scheduleResult.stream()
				.collect(Collectors.groupingBy(e -> Utils.getjssjTime(e, analysisDate)));

		List<Map<String, Object>> resultList = Lists.newArrayList();
		for (ClockPointDTO clcokInTimedto : clcokInTimeDataList) {
			Map<String, Object> clcokInTimeData = clcokInTimedto.getClockTime();
			String pointTime = clcokInTimedto.getClassTime();
			ClockPointEnum pointType = clcokInTimedto.getPointType();
			ClockPointEnum timeType = clcokInTimedto.getTimeType();

			boolean ifevectionOrAskLeave = false;

			if (ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(clcokInTimedto.getClassSegmentType()) || ClassSegmentTypeEnum.EVECTION.getKey().equals(clcokInTimedto.getClassSegmentType()))
			{
				ifevectionOrAskLeave = true;
			}

			// A START point looks up the segment starting at its time and an END point the segment
			// ending at its time. For ask-for-leave or evection points the two maps are swapped,
			// so a START point at 12:00 finds the segment ending at 12:00. The looked-up time must
			// have a group. Any other point type leaves classInfo as an empty map, so its bdlx is
			// null.
			Map<String, Object> classInfo = Maps.newHashMap();
			if (ClockPointEnum.START.equals(pointType) && !ifevectionOrAskLeave) {
				classInfo = startScheduleResult.get(pointTime).get(0);
			} else if (ClockPointEnum.END.equals(pointType) && !ifevectionOrAskLeave) {
				classInfo = endScheduleResult.get(pointTime).get(0);
			} else if (ClockPointEnum.START.equals(pointType) && ifevectionOrAskLeave) {
				classInfo = endScheduleResult.get(pointTime).get(0);
			} else if (ClockPointEnum.END.equals(pointType) && ifevectionOrAskLeave) {
				classInfo = startScheduleResult.get(pointTime).get(0);
			}



			// A missing clock time (EMPTY type or null data) is treated as a missed punch whatever
			// the point type, and the loop moves on, so the late and early checks below never see
			// it.
			if (ClockPointEnum.EMPTY.equals(timeType) || clcokInTimeData == null) {
				Map<String, Object> missCardParams = Maps.newHashMap();
				missCardParams.put("classInfo", classInfo);
				missCardParams.put("clcokInTimeData", clcokInTimeData);
				missCardParams.put("attendanceItems", attendanceItems);
				missCardParams.put("analysisDate", analysisDate);
				missCardParams.put("userId", userId);
				missCardParams.put("point", clcokInTimedto);
				missCardParams.put("scheduleResult", scheduleResult);
				log.debug("missCardParams classInfo: [{}],clcokInTimeData:[{}]", classInfo, clcokInTimeData);
				List<Map<String, Object>> forgetClockInList = forgetClockInService.forgetClockIn(missCardParams);
				// Only the first entry of the service result is kept. It is tagged with the
				// point's time, type, segment bdlx, record flag and raw clock data so later steps
				// can tie it back to the clock point. An empty result adds nothing.
				if (forgetClockInList.size() > 0) {
					forgetClockInList.get(0).put("pointTime", pointTime);
					forgetClockInList.get(0).put("pointType", clcokInTimedto.getPointType());
					forgetClockInList.get(0).put("bdlx", classInfo.get("bdlx"));
					forgetClockInList.get(0).put("record", clcokInTimedto.isRecord());
					forgetClockInList.get(0).put("clcokInTimeData", clcokInTimeData);
					resultList.add(forgetClockInList.get(0));
				}
				continue;
			}

			// Only a START point punched AFTER its time counts as late, and only an END point
			// punched BEFORE its time counts as leaving early; other combinations, such as an
			// early start punch, add nothing. Both checks also receive the leave and evection
			// lists and items, which the missed-punch call does not.
			if (ClockPointEnum.START.equals(pointType) && ClockPointEnum.AFTER.equals(timeType)) {
				Map<String, Object> beLateParams = Maps.newHashMap();
				beLateParams.put("classInfo", classInfo);
				beLateParams.put("clcokInTimeData", clcokInTimeData);
				beLateParams.put("attendanceItems", attendanceItems);
				beLateParams.put("analysisDate", analysisDate);
				beLateParams.put("userId", userId);
				beLateParams.put("point", clcokInTimedto);
				beLateParams.put("askForLeaveList", askForLeaveList);
				beLateParams.put("askForLeaveItems", askForLeaveItems);
				beLateParams.put("evectionList", evectionList);
				beLateParams.put("evectionItems", evectionItems);
				beLateParams.put("scheduleResult", scheduleResult);

				log.debug("beLateParams classInfo: [{}],clcokInTimeData:[{}]", classInfo, clcokInTimeData);
				List<Map<String, Object>> beLateList = abnormalAttendanceService.beLate(beLateParams);
				if (beLateList.size() > 0) {
					beLateList.get(0).put("pointTime", pointTime);
					beLateList.get(0).put("pointType", clcokInTimedto.getPointType());
					beLateList.get(0).put("bdlx", classInfo.get("bdlx"));
					beLateList.get(0).put("record", clcokInTimedto.isRecord());
					beLateList.get(0).put("clcokInTimeData", clcokInTimeData);
					resultList.add(beLateList.get(0));
				}
				continue;
			} else if (ClockPointEnum.END.equals(pointType) && ClockPointEnum.BEFORE.equals(timeType)) {
				Map<String, Object> leaveEarlyParams = Maps.newHashMap();
				leaveEarlyParams.put("classInfo", classInfo);
				leaveEarlyParams.put("clcokInTimeData", clcokInTimeData);
				leaveEarlyParams.put("attendanceItems", attendanceItems);
				leaveEarlyParams.put("analysisDate", analysisDate);
				leaveEarlyParams.put("userId", userId);
				leaveEarlyParams.put("point", clcokInTimedto);
				leaveEarlyParams.put("askForLeaveList", askForLeaveList);
				leaveEarlyParams.put("askForLeaveItems", askForLeaveItems);
				leaveEarlyParams.put("evectionList", evectionList);
				leaveEarlyParams.put("evectionItems", evectionItems);
				leaveEarlyParams.put("scheduleResult", scheduleResult);
				log.debug("leaveEarlyParams classInfo: [{}],clcokInTimeData:[{}]", classInfo, clcokInTimeData);
				List<Map<String, Object>> leaveEarlyList = abnormalAttendanceService.leaveEarly(leaveEarlyParams);
				if (leaveEarlyList.size() > 0) {
					leaveEarlyList.get(0).put("pointTime", pointTime);
					leaveEarlyList.get(0).put("pointType", clcokInTimedto.getPointType());
					leaveEarlyList.get(0).put("bdlx", classInfo.get("bdlx"));
					leaveEarlyList.get(0).put("record", clcokInTimedto.isRecord());
					leaveEarlyList.get(0).put("clcokInTimeData", clcokInTimeData);
					resultList.add(leaveEarlyList.get(0));
				}
				continue;
			}
		}

		// When there is at least one abnormal entry, the whole list goes to
		// forgetConvertAbsenteeism and is replaced by what that call returns; an empty list skips
		// the call and is returned as it is.
		if(resultList.size()>0)
		{
			Map<String, Object> forgetParam = Maps.newHashMap();
			forgetParam.put("abnormalList", resultList);
			forgetParam.put("scheduleResult", scheduleResult);
			forgetParam.put("attendanceItems", attendanceItems);
			forgetParam.put("analysisDate", analysisDate);
			resultList = forgetClockInService.forgetConvertAbsenteeism(forgetParam);
		}

		log.debug("abnormalClockInList : [{}]", resultList);

		return resultList;
	}

	/**
	 * @Description 记录加班
	 * @param params 入参
	 * @return Map<String,Object>
	 */
	public Map<String, Object> recordWorkOverTime(Map<String, Object> params) {
		// The params map is passed through unchanged; no key is read here.
		return workOverTimeService.recordWorkOverTime(params);
	}

	/**
	 * @DescripTion 记录请假
	 */
	public Map<String, Object> recordAskForLeave(Map<String, Object> params) {
		// askForLeaveItems maps a jqlx value to that item's settings. Every record's jqlx needs an
		// entry, because the item is read without a null check.
		Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params
				.get("askForLeaveItems");
		String analysisDate = Util.null2String(params.get("analysisDate"));
		List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
		List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
		// This variable is reassigned after each offsetting call, so every later leave record
		// works on the anomalies the earlier records left.
		List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
		List<Map<String, Object>> offsetAskForLeaveAnomaly = Lists.newArrayList();
		// The keys are the leave record maps themselves, so lookups match by the content of the
		// record.
		Map<Map<String, Object>, List<Map<String, Object>>> askForLeaveToOffsetAbnomaly = Maps.newHashMap();
		Map<String, Object> map = Maps.newHashMap();
		List<Map<String, Object>> resultList = Lists.newArrayList();
		for (int i = 0; i < askForLeaveList.size(); i++) {
			Map<String, Object> resultMap = Maps.newHashMap();
			// Start and end are rebuilt as date-plus-time strings. The branch test below checks
			// the raw kssj and jssj fields rather than these strings.
			String kssj = askForLeaveList.get(i).get("ksrq") + " " + askForLeaveList.get(i).get("kssj");
			String jssj = askForLeaveList.get(i).get("jsrq") + " " + askForLeaveList.get(i).get("jssj");
			String btj = Util.null2String(askForLeaveList.get(i).get("btj"));
			String qjsc = Util.null2String(askForLeaveList.get(i).get("qjsc"));
			// qjsc is in hours and becomes whole minutes rounded up: 1.5 gives 90, 0.01 gives 1,
			// and an empty qjsc gives 0.
			int qjscMinute = "".equals(qjsc) ? 0 : Double.valueOf(Math.ceil(Double.valueOf(qjsc) * 60d)).intValue();

			Map<String, Object> askForLeaveItem = askForLeaveItems.get(askForLeaveList.get(i).get("jqlx"));
			String zdycbcndfgzsd = Util.null2String(askForLeaveItem.get("zdycbcndfgzsd"));
			// btgz, and further down edsc and zgzsc, are read from the first schedule segment
			// only, so scheduleResult must not be empty.
			String btgz = Util.null2String(scheduleResult.get(0).get("btgz"));
			String tybcndbjlhbjs = Util.null2String(askForLeaveItem.get("tybcndbjlhbjs"));
			String zysd = Util.null2String(askForLeaveItem.get("zysd"));
			// hsl is parsed with no default, so the item must carry a numeric hsl.
			double hsl = Double.valueOf(Util.null2String(askForLeaveItem.get("hsl")));
			String hsdw = Util.null2String(askForLeaveItem.get("hsdw"));
			String sffzcx = Util.null2String(askForLeaveItem.get("sffzcx"));
			// A non-split item (sffzcx unchecked) gets one result entry keyed by jqlx now, and its
			// itemduration is filled in later by whichever branch applies. If no branch applies,
			// the entry keeps only its item. Split items instead add one entry per sub-item inside
			// the branches.
			if(!sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
				resultMap.put("item", askForLeaveList.get(i).get("jqlx"));
				resultList.add(resultMap);
			}

			// One param map is shared by whichever service call the branch makes; each branch
			// first adds its own keys, either kssj and jssj or qjsc and tybcndbjlhbjs.
			Map<String, Object> param = Maps.newHashMap();
			param.put("abnormalClockInList", abnormalClockInList);
			param.put("zysd", zysd);
			param.put("scheduleResult", scheduleResult);
			param.put("analysisDate", analysisDate);
			param.put("askForLeaveItem", askForLeaveItem);
			double itemduration = 0;
			// Three cases are tried in order. First, a record with clock times. Second, a half-day
			// record whose rule is BY_CLASS_SET or FIXED_DURATION. Third, a record with a qjsc
			// value or a half-day record under HALF_TOTAL_DURATION or HALF_RATED_DURATION. A
			// record matching none of them gets no duration.
			if (!"".equals(Util.null2String(askForLeaveList.get(i).get("kssj")))
					&& !"".equals(Util.null2String(askForLeaveList.get(i).get("jssj")))) {

				// The minutes falling inside the segments the item applies to are capped at
				// qjscMinute. A range covering 300 segment minutes with qjsc 4 therefore counts
				// 240. With an empty qjsc the cap is 0, so the duration here becomes 0.
				int timeMinutes = getTimeByWorkFor(zysd, zdycbcndfgzsd, scheduleResult, kssj, jssj, analysisDate);

				if (timeMinutes > qjscMinute) {
					timeMinutes = qjscMinute;
				}
				log.debug("recordAskForLeave timeMinutes ：[{}] ,hsl:{},hsdw", timeMinutes, hsl, hsdw);
				itemduration = Utils.getItemduration(hsl, hsdw, timeMinutes, AccountingUnitEnum.MINUTES,
						Double.valueOf(scheduleResult.get(0).get("edsc").toString()));

				param.put("kssj", kssj);
				param.put("jssj", jssj);
				// Offsetting runs only while anomalies remain. When the list is already empty, the
				// record still gets its duration but no entry in askForLeaveToOffsetAbnomaly.
				if (abnormalClockInList.size() > 0) {
					Map<String, Object> handleMap = askForLeaveService.askForLeaveByTime(param);
					abnormalClockInList = (List<Map<String, Object>>) handleMap.get("abnormalClockInList");
					offsetAskForLeaveAnomaly.addAll((List<Map<String, Object>>) handleMap.get("offsetAskForLeaveAnomaly"));
					askForLeaveToOffsetAbnomaly.put(askForLeaveList.get(i),
							(List<Map<String, Object>>) handleMap.get("offsetAskForLeaveAnomaly"));
				}

				//拆分项
				if(sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					// For split items, the range is divided into minutes per segment type (bdlx).
					// Each type that has a configured sub-item gets its own entry, using that
					// sub-item's hsl and hsdw; types without a sub-item are dropped. These minutes
					// come from the proportion map, not from the capped timeMinutes.
					Map<String,Object> proportionMap = Utils.getAskLeaveAndEvctionProportion(kssj,jssj,scheduleResult,analysisDate);
					for(Map.Entry<String,Object> entry : proportionMap.entrySet())
					{
						String bdlx = entry.getKey();
						int betweenTimes= Integer.valueOf(entry.getValue().toString());
						Map<String,Object> item =CommonUtil.assembleAskForOrEvectionItem(askForLeaveItem,bdlx);
						if(item!=null)
						{
							Map<String,Object> itemMap = Maps.newHashMap();
							itemMap.put("itemduration",Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),Util.null2String(item.get("hsdw")),
									betweenTimes, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString())));
							itemMap.put("item",item.get("keyid"));
							resultList.add(itemMap);
						}
					}
				}else{
					resultMap.put("itemduration", itemduration);
				}

			} else if (CheckBoxEnum.CHECKED.getKey().equals(btj)
					&& (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey())
							|| btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey()))) {
				// The half-day service supplies both the duration and the anomaly offsets, and it
				// is called even when abnormalClockInList is empty. A split item adds its single
				// jqlx entry here, because it was not added before the branches.
				Map<String, Object> handleMap = askForLeaveService.askForLeaveByHalfDay(param);
				itemduration = Double.valueOf(handleMap.get("itemduration").toString());
				abnormalClockInList = (List<Map<String, Object>>) handleMap.get("abnormalClockInList");
				offsetAskForLeaveAnomaly.addAll((List<Map<String, Object>>) handleMap.get("offsetAskForLeaveAnomaly"));
				resultMap.put("itemduration", itemduration);
				askForLeaveToOffsetAbnomaly.put(askForLeaveList.get(i),
						(List<Map<String, Object>>) handleMap.get("offsetAskForLeaveAnomaly"));

				resultMap.put("item",askForLeaveList.get(i).get("jqlx"));
				if(sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					resultList.add(resultMap);
				}
			} else if ("".equals(qjsc) == false|| (CheckBoxEnum.CHECKED.getKey().equals(btj) && (btgz.equals(HalfDayRuleREnum.HALF_TOTAL_DURATION.getKey())
					|| btgz.equals(HalfDayRuleREnum.HALF_RATED_DURATION.getKey())))) {

				// A half-day record replaces qjsc with half of zgzsc under HALF_TOTAL_DURATION,
				// and with half of edsc otherwise, rounded to two significant digits. For example,
				// zgzsc 9 gives 4.5 and then 270 minutes, while edsc 10.5 gives 5.25, which is
				// kept as 5.3.
				if (CheckBoxEnum.CHECKED.getKey().equals(btj)) {
					if (btgz.equals(HalfDayRuleREnum.HALF_TOTAL_DURATION.getKey())) {
						qjsc = new BigDecimal(scheduleResult.get(0).get("zgzsc").toString())
								.divide(new BigDecimal(2), new MathContext(2, RoundingMode.HALF_UP)).toString();
					} else {
						qjsc = new BigDecimal(scheduleResult.get(0).get("edsc").toString())
								.divide(new BigDecimal(2), new MathContext(2, RoundingMode.HALF_UP)).toString();
					}
				}

				 // Minutes are recomputed from the possibly replaced qjsc, so when btj is checked
				 // every later step in this branch uses the half-day value.
				 qjscMinute = "".equals(qjsc) ? 0 : Double.valueOf(Math.ceil(Double.valueOf(qjsc) * 60d)).intValue();
				 itemduration = Utils.getItemduration(hsl, hsdw, qjscMinute, AccountingUnitEnum.MINUTES,
						Double.valueOf(scheduleResult.get(0).get("edsc").toString()));

				if(!sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					resultMap.put("itemduration", itemduration);
				}

				param.put("qjsc", qjsc);
				param.put("tybcndbjlhbjs", tybcndbjlhbjs);
				// While anomalies remain, the duration service offsets them using qjsc and
				// tybcndbjlhbjs, and the offsets are stored under this leave record just as in the
				// time case.
				if (abnormalClockInList.size() > 0) {
					Map<String, Object> handleMap = askForLeaveService.askForLeaveByDurationTime(param);
					abnormalClockInList = (List<Map<String, Object>>) handleMap.get("abnormalClockInList");
					List<Map<String, Object>> offsetAskForLeaveAnomalyList = (List<Map<String, Object>>) handleMap.get("offsetAskForLeaveAnomaly");
					offsetAskForLeaveAnomaly.addAll(offsetAskForLeaveAnomalyList);
					askForLeaveToOffsetAbnomaly.put(askForLeaveList.get(i),offsetAskForLeaveAnomalyList);


					// A split item spreads qjscMinute over the offset anomalies by their bdlx.
					// Entries are sorted by betweenMinutes in ascending order, and the largest one
					// also takes any minutes the offsets did not cover. With qjscMinute 240 and
					// offsets of 30 and 90, the 90-minute type gets 210. When the offsets exceed
					// qjscMinute nothing is taken away, and with no offsets no entry is added.
					if (sffzcx.equals(CheckBoxEnum.CHECKED.getKey())) {
						int total = offsetAskForLeaveAnomalyList.stream().mapToInt(e->Integer.valueOf(e.get("betweenMinutes").toString())).sum();
						int more = 0;
						if(total<qjscMinute)
						{
							more = qjscMinute - total;
						}
						List<Map<String, Object>> sortOffsetAskForLeaveAnomalyList = offsetAskForLeaveAnomalyList.stream().sorted(Comparator.comparing(e -> Integer.valueOf(e.get("betweenMinutes").toString()))).collect(Collectors.toList());
						for (int j =0;j <sortOffsetAskForLeaveAnomalyList.size();j++){
							String bdlx = sortOffsetAskForLeaveAnomalyList.get(j).get("bdlx").toString();
							int time = Integer.valueOf(sortOffsetAskForLeaveAnomalyList.get(j).get("betweenMinutes").toString());
							if(j == sortOffsetAskForLeaveAnomalyList.size()-1)
							{
								time += more;
							}
							Map<String,Object> item =CommonUtil.assembleAskForOrEvectionItem(askForLeaveItem,bdlx);
							if(item !=null){
								itemduration =  Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),Util.null2String(item.get("hsdw")),
										time, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
								Map<String,Object> itemMap = Maps.newHashMap();
								itemMap.put("itemduration",itemduration);
								itemMap.put("item",item.get("keyid"));
								resultList.add(itemMap);
							}
						}
					}
				}
				else{
					// Only split items add an entry here, because a non-split item already
					// received its itemduration before the offset step.
					if (sffzcx.equals(CheckBoxEnum.CHECKED.getKey())) {
						//不存在异常，直接将请假时长添加到工作时长项上
						Map<String,Object> item =CommonUtil.assembleAskForOrEvectionItem(askForLeaveItem,ClassSegmentTypeEnum.WORK_TIME.getKey());
						if(item!=null)
						{
							Map<String,Object> itemMap = Maps.newHashMap();
							itemduration =  Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),Util.null2String(item.get("hsdw")),
									qjscMinute, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
							itemMap.put("itemduration",itemduration);
							itemMap.put("item",item.get("keyid"));
							resultList.add(itemMap);
						}
					}
				}
			}

		}
		// The result holds the item entries, the anomalies still unmatched after every leave
		// record, all offsets combined, and the offsets grouped per leave record.
		map.put("resultList", resultList);
		map.put("abnormalClockInList", abnormalClockInList);
		map.put("offsetAskForLeaveAnomaly", offsetAskForLeaveAnomaly);
		map.put("askForLeaveToOffsetAbnomaly", askForLeaveToOffsetAbnomaly);
		return map;
	}

	/**
	 * @DescripTion 记录出差
	 */
	public Map<String, Object> recordEvection(Map<String, Object> params) {
		// Follows the same three-case flow as recordAskForLeave, with cclx, btcc and ccsc in place
		// of jqlx, btj and qjsc, and with the evection service's by-time, half-day and by-duration
		// calls.
		Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");
		List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
		String analysisDate = Util.null2String(params.get("analysisDate"));
		List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
		List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
		List<Map<String, Object>> offsetEvectionAnomaly = Lists.newArrayList();
		Map<Map<String, Object>, List<Map<String, Object>>> evectionToOffsetAbnomaly = Maps.newHashMap();
		Map<String, Object> map = Maps.newHashMap();
		List<Map<String, Object>> resultList = Lists.newArrayList();
		for (int i = 0; i < evectionList.size(); i++) {
			Map<String, Object> resultMap = Maps.newHashMap();
			String kssj = evectionList.get(i).get("ksrq") + " " + evectionList.get(i).get("kssj");
			String jssj = evectionList.get(i).get("jsrq") + " " + evectionList.get(i).get("jssj");
			String btcc = Util.null2String(evectionList.get(i).get("btcc"));

			String ccsc = Util.null2String(evectionList.get(i).get("ccsc"));
			// ccsc hours become whole minutes rounded up, so 2.25 gives 135. An empty ccsc gives
			// 0, which also caps the time-range case at 0.
			int ccscMinute = "".equals(ccsc) ? 0 : Double.valueOf(Math.ceil(Double.valueOf(ccsc) * 60d)).intValue();

			Map<String, Object> evectionItem = evectionItems.get(evectionList.get(i).get("cclx"));
			String zdycbcndfgzsd = Util.null2String(evectionItem.get("zdycbcndfgzsd"));
			String btgz = Util.null2String(scheduleResult.get(0).get("btgz"));
			String tybcndbjlhbjs = Util.null2String(evectionItem.get("tybcndbjlhbjs"));
			double hsl = Double.valueOf(Util.null2String(evectionItem.get("hsl")));
			String hsdw = Util.null2String(evectionItem.get("hsdw"));
			String zysd = Util.null2String(evectionItem.get("zysd"));
			String sffzcx = Util.null2String(evectionItem.get("sffzcx"));

			// The entry is added to the list before its item key is set. Because it is the same
			// map object, it still ends up holding the item and, later, the itemduration.
			if(!sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
				resultList.add(resultMap);
				resultMap.put("item", evectionList.get(i).get("cclx"));
			}

			Map<String, Object> param = Maps.newHashMap();
			param.put("abnormalClockInList", abnormalClockInList);
			param.put("zysd", zysd);
			param.put("scheduleResult", scheduleResult);
			param.put("analysisDate", analysisDate);
			param.put("evectionItem", evectionItem);
			double itemduration = 0;

			if (!"".equals(Util.null2String(evectionList.get(i).get("kssj")))
					&& !"".equals(Util.null2String(evectionList.get(i).get("jssj")))) {

				// The segment minutes inside the range are filtered and capped at ccscMinute, the
				// same way as for leave.
				int timeMinutes = getTimeByWorkFor(zysd, zdycbcndfgzsd, scheduleResult, kssj, jssj, analysisDate);


				if (timeMinutes > ccscMinute) {
					timeMinutes = ccscMinute;
				}

				log.debug("recordEvection timeMinutes ：[{}] ,hsl:{},hsdw", timeMinutes, hsl, hsdw);
				itemduration = Utils.getItemduration(hsl, hsdw, timeMinutes, AccountingUnitEnum.MINUTES,
						Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
				param.put("kssj", kssj);
				param.put("jssj", jssj);
				// evectionByTime runs only while anomalies remain, and its offsets are stored
				// under this evection record's map.
				if (abnormalClockInList.size() > 0) {
					Map<String, Object> handleMap = evectionService.evectionByTime(param);
					abnormalClockInList = (List<Map<String, Object>>) handleMap.get("abnormalClockInList");
					offsetEvectionAnomaly.addAll((List<Map<String, Object>>) handleMap.get("offsetEvectionAnomaly"));
					evectionToOffsetAbnomaly.put(evectionList.get(i),
							(List<Map<String, Object>>) handleMap.get("offsetEvectionAnomaly"));
				}

				if(sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					// Split evection items get one entry per segment type that has a sub-item,
					// sized by that type's minutes in the range.
					Map<String,Object> proportionMap = Utils.getAskLeaveAndEvctionProportion(kssj,jssj,scheduleResult,analysisDate);
					for(Map.Entry<String,Object> entry : proportionMap.entrySet())
					{
						String bdlx = entry.getKey();
						int betweenTimes = Integer.valueOf(entry.getValue().toString());
						Map<String,Object> item =CommonUtil.assembleAskForOrEvectionItem(evectionItem,bdlx);
						if(item!=null)
						{
							Map<String,Object> itemMap = Maps.newHashMap();
							itemMap.put("itemduration", Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),Util.null2String(item.get("hsdw")),
									betweenTimes, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString())));
							itemMap.put("item",item.get("keyid"));
							resultList.add(itemMap);
						}
					}
				}
				else{
					resultMap.put("itemduration",itemduration);
				}

			} else if (CheckBoxEnum.CHECKED.getKey().equals(btcc)
					&& (btgz.equals(HalfDayRuleREnum.BY_CLASS_SET.getKey())
							|| btgz.equals(HalfDayRuleREnum.FIXED_DURATION.getKey()))) {

				// The half-day service runs whether or not anomalies remain, and it returns the
				// duration used for the entry.
				Map<String, Object> handleMap = evectionService.evectionByHalfDay(param);
				itemduration = Double.valueOf(handleMap.get("itemduration").toString());
				abnormalClockInList = (List<Map<String, Object>>) handleMap.get("abnormalClockInList");
				offsetEvectionAnomaly.addAll((List<Map<String, Object>>) handleMap.get("offsetEvectionAnomaly"));
				resultMap.put("itemduration", itemduration);
				evectionToOffsetAbnomaly.put(evectionList.get(i),
						(List<Map<String, Object>>) handleMap.get("offsetEvectionAnomaly"));

				resultMap.put("item",evectionList.get(i).get("cclx"));
				if(sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					resultList.add(resultMap);
				}
			} else if ("".equals(ccsc) == false || (CheckBoxEnum.CHECKED.getKey().equals(btcc)&& (btgz.equals(HalfDayRuleREnum.HALF_TOTAL_DURATION.getKey())
					|| btgz.equals(HalfDayRuleREnum.HALF_RATED_DURATION.getKey())))) {

				// A half-day trip replaces ccsc with half of zgzsc (HALF_TOTAL_DURATION) or
				// otherwise half of edsc, as in the leave case.
				if (CheckBoxEnum.CHECKED.getKey().equals(btcc)) {
					if (btgz.equals(HalfDayRuleREnum.HALF_TOTAL_DURATION.getKey())) {
						ccsc = new BigDecimal(scheduleResult.get(0).get("zgzsc").toString())
								.divide(new BigDecimal(2), new MathContext(2, RoundingMode.HALF_UP)).toString();
					} else {
						ccsc = new BigDecimal(scheduleResult.get(0).get("edsc").toString())
								.divide(new BigDecimal(2), new MathContext(2, RoundingMode.HALF_UP)).toString();
					}
					// ccscMinute is recomputed only inside this half-day block. Outside it ccsc is
					// unchanged, so the value computed at the top still holds.
					ccscMinute = Double.valueOf(Math.ceil(Double.valueOf(ccsc) * 60d)).intValue();
				}
				itemduration = Utils.getItemduration(hsl, hsdw, ccscMinute, AccountingUnitEnum.MINUTES,
						Double.valueOf(scheduleResult.get(0).get("edsc").toString()));

				if(!sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					resultMap.put("itemduration", itemduration);
				}

				param.put("ccsc", ccsc);
				param.put("tybcndbjlhbjs", tybcndbjlhbjs);
				// While anomalies remain, evectionByDurationTime offsets them based on ccsc and
				// tybcndbjlhbjs.
				if (abnormalClockInList.size() > 0) {
					Map<String, Object> handleMap = evectionService.evectionByDurationTime(param);
					abnormalClockInList = (List<Map<String, Object>>) handleMap.get("abnormalClockInList");
					List<Map<String, Object>> offsetEvectionAnomalyList = (List<Map<String, Object>>) handleMap.get("offsetEvectionAnomaly");
					offsetEvectionAnomaly.addAll(offsetEvectionAnomalyList);
					evectionToOffsetAbnomaly.put(evectionList.get(i), offsetEvectionAnomalyList);


					// Split items share ccscMinute over the offset segment types as in the leave
					// case: entries are sorted ascending by betweenMinutes and the last entry
					// takes the uncovered remainder. With ccscMinute 180 and two offsets of 60,
					// the second entry in sort order gets 120.
					if (sffzcx.equals(CheckBoxEnum.CHECKED.getKey())) {
						int total = offsetEvectionAnomalyList.stream().mapToInt(e->Integer.valueOf(e.get("betweenMinutes").toString())).sum();
						int more = 0;
						if(total<ccscMinute)
						{
							more = ccscMinute - total;
						}
						List<Map<String, Object>> sortOffsetEvectionAnomalyList = offsetEvectionAnomalyList.stream().sorted(Comparator.comparing(e -> Integer.valueOf(e.get("betweenMinutes").toString()))).collect(Collectors.toList());
						for (int j =0;j <sortOffsetEvectionAnomalyList.size();j++){
							String bdlx = sortOffsetEvectionAnomalyList.get(j).get("bdlx").toString();
							int time = Integer.valueOf(sortOffsetEvectionAnomalyList.get(j).get("betweenMinutes").toString());
							if(j == sortOffsetEvectionAnomalyList.size()-1)
							{
								time += more;
							}
							Map<String,Object> item =CommonUtil.assembleAskForOrEvectionItem(evectionItem,bdlx);
							if(item !=null){
								itemduration =  Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),Util.null2String(item.get("hsdw")),
										time, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
								Map<String,Object> itemMap = Maps.newHashMap();
								itemMap.put("itemduration",itemduration);
								itemMap.put("item",item.get("keyid"));
								resultList.add(itemMap);
							}
						}
					}
				}
				else{
					// Only split items add an entry here; non-split items already hold their
					// itemduration from the step above.
					if (sffzcx.equals(CheckBoxEnum.CHECKED.getKey())) {
						//不存在异常，直接将出差时长添加到工作时长项上
						Map<String,Object> item =CommonUtil.assembleAskForOrEvectionItem(evectionItem,ClassSegmentTypeEnum.WORK_TIME.getKey());
						if(item!=null)
						{
							Map<String,Object> itemMap = Maps.newHashMap();
							itemduration =  Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),Util.null2String(item.get("hsdw")),
									ccscMinute, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString()));
							itemMap.put("itemduration",itemduration);
							itemMap.put("item",item.get("keyid"));
							resultList.add(itemMap);
						}
					}
				}
			}

		}
		// The returned map has the same shape as the one from recordAskForLeave, but under
		// evection keys.
		map.put("resultList", resultList);
		map.put("abnormalClockInList", abnormalClockInList);
		map.put("offsetEvectionAnomaly", offsetEvectionAnomaly);
		map.put("evectionToOffsetAbnomaly", evectionToOffsetAbnomaly);
		return map;
	}

	/**
	 * 该日无排班：工作日或调班日记录无排班，否则记录休息
	 */
	public Map<String, Object> recordNoClass(Map<String, Object> params) {
		String analysisDate = Util.null2String(params.get("analysisDate"));
		String userId = Util.null2String(params.get("userId"));
		List<Map<String, Object>> workHourItems = (List<Map<String, Object>>) params.get("workHourItems");
		Map<String, Object> allowanceMap = (Map<String, Object>) params.get("allowanceMap");
		log.debug("userId : {} ,analysisDate: {} have no class", userId, analysisDate);
		// The record starts with an empty record list, empty classInfo and zero attendance
		// duration, because there is no segment to take these from.
		Map<String, Object> recordParam = Maps.newHashMap();
		recordParam.put("userId", userId);
		recordParam.put("analysisDate", analysisDate);
		recordParam.put("recordData", Lists.newArrayList());

		// rqlx is the day type for this user and date. It is stored in recordParam before any
		// later recomputation.
		String rqlx = CommonUtil.getRqlx(userId, analysisDate);
		recordParam.put("rqlx", rqlx);
		recordParam.put("classInfo", Lists.newArrayList());
		recordParam.put("recordDataTime", Maps.newHashMap());
		recordParam.put("attendanceDuration", 0);
		recordParam.put("formmodeIdMap", Utils.getFormmodeIdMap());
		List<Map<String, Object>> recordDataList = Lists.newArrayList();
		// Any non-null ifnotWork value ends the method early: the day is recorded with cqzt
		// unchecked and no items, and the work-hour check is skipped. allowanceMap itself must be
		// present.
		if (allowanceMap.get("ifnotWork") != null) {
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
			utilService.recordItem(recordParam);
			return recordParam;
		}
		// Work days and change-class days count as attended and get a NO_SCHEDULING item whose
		// duration is the string NULL. Every other day type is marked as rest, with no items.
		if (rqlx.equals(DateTypeEnum.WORK_DAY.getKey()) || rqlx.equals(DateTypeEnum.CHANGECLASS.getKey())) {
			recordParam.put("cqzt", CheckBoxEnum.CHECKED.getKey());
			// Double-brace initialisation builds an anonymous HashMap subclass that holds the two
			// keys.
			recordDataList.add(new HashMap() {{
				put("item", SystemItemEnum.NO_SCHEDULING.getKey());
				put("itemduration", "NULL");
			}});
		} else {
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
			recordParam.put("sfxx", CheckBoxEnum.CHECKED.getKey());
		}

		// When work-hour items exist, only the first is used. The day type is recomputed against
		// its qyrl calendar. If that type is one of the comma-separated values in hsgsdrqlx, the
		// day is handed to the comprehensive working-hour service, whose result is returned in
		// place of recordParam, and nothing is recorded here. The recomputed rqlx does not replace
		// the value already stored in recordParam.
		if (workHourItems != null && workHourItems.size() > 0) {
			String hsgsdrqlx = Util.null2String(workHourItems.get(0).get("hsgsdrqlx"));
			rqlx = Utils.getDateType(analysisDate,Util.null2String(workHourItems.get(0).get("qyrl")));
			// The caller's params map gains workHourItem before the hand-off.
			params.put("workHourItem", workHourItems.get(0));
			if (CommonUtil.ifContainStr(hsgsdrqlx, rqlx, ",")) {
				return comprehensiveWorkingHourService.excuteByWorkHour(params);
			} else {
				recordParam.put("recordData", recordDataList);
				utilService.recordItem(recordParam);
			}
		} else {
			recordParam.put("recordData", recordDataList);
			utilService.recordItem(recordParam);
		}
		return recordParam;
	}

	/**
	 * @Description 补贴处理
	 * @param params
	 * @return Map<String,Object>
	 */
	public Map<String, Object> allowanceHandle(Map<String, Object> params) {
		return allowanceService.allowanceHandle(params);
	}

	/**
	 * @Description 移除异常
	 * @param params
	 * @return Map<String,Object>
	 */
	public Map<String, Object> removeAbnormal(Map<String, Object> params) {
		// removeAbnormal is served by the allowance service, not by the abnormal-attendance
		// service.
		return allowanceService.removeAbnormal(params);
	}

	public Map<String, Object> getAskForLeave(Map<String, Object> params) {
		return askForLeaveService.getAskForLeave(params);
	}

	public Map<String, Object> getEvection(Map<String, Object> params) {
		return evectionService.getEvection(params);
	}

	/**
	 * @DescripTion 记录休息
	 */
	public void recordRest(Map<String, Object> recordParam) {
		// Overwrites the record payload and status keys in the caller's map, marking the day as
		// rest with no items and zero duration. Keys such as userId and analysisDate come from
		// whatever the caller already put in recordParam.
		recordParam.put("recordData", Lists.newArrayList());
		recordParam.put("recordDataTime", Maps.newHashMap());
		recordParam.put("attendanceDuration", 0);
		recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
		recordParam.put("sfxx", CheckBoxEnum.CHECKED.getKey());

		utilService.recordItem(recordParam);
	}

	/**
	 * 按作用时段筛选班段后，计算 kssj 到 jssj 之间的分钟数
	 */
	public int getTimeByWorkFor(String zysd, String zdycbcndfgzsd, List<Map<String, Object>> scheduleResult, String kssj, String jssj, String analysisDate) {
		// A segment is kept when its work-for type or ALL_TIME appears in zysd, tested as a
		// substring, and it is not a rest segment. Rest segments are also kept whenever
		// zdycbcndfgzsd is not checked.
		List<Map<String, Object>> filteredSchedule = scheduleResult.stream().filter(e -> ((zysd.contains(Utils.getWorkFor(e.get("bdlx").toString())) || zysd.contains(WorkForTimeEnum.ALL_TIME.getKey())) && !Utils.ifRestClassSegment(e.get("bdlx").toString()) )
				|| (!CheckBoxEnum.CHECKED.getKey().equals(zdycbcndfgzsd) && Utils.ifRestClassSegment(e.get("bdlx").toString()))).collect(Collectors.toList());

		// The filtered segments are the ones Utils.removeTime measures the range against; both
		// callers then cap the returned minutes at the record's own duration.
		return Utils.removeTime(kssj, jssj, filteredSchedule, analysisDate);
	}
}
