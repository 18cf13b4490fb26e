/*
 * Runs the daily attendance analysis for one person and stores one result per analysed date.
 * attendanceAnalysis loads that person's schedule from four days before the given date and
 * analyses the day before and then the day before that. attendanceAnalysisForApi analyses a single
 * date with a schedule map the caller supplies. Both build a clock-time list through
 * utilService.getClockInTime, pass it to analysis, and put the returned clock times into the
 * caller's clockInTimeMap under that date. analysis applies one of several early exits or a fixed
 * chain of abnormal punch, leave, trip and overtime steps, then saves the day through
 * utilService.recordItem.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.wrapper;

import com.engine.common.util.ServiceUtil;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.attendanceanalysis.dto.clockpoint.ClockPointDTO;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.ComprehensiveWorkingHourService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.ComprehensiveWorkingHourServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 考勤解析封装类
 */
public class AttendanceAnalysisWrapper extends Service {

	private static final Logger log = LoggerFactory.getLogger(AttendanceAnalysisWrapper.class);

	/**
	 * 解析工具封装类
	 */
	private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);
	
	/**
	 * 更新考勤结果封装类
	 */
	private UpdateAttendanceResultWrapper updateAttendanceResultWrapper = ServiceUtil.getService(UpdateAttendanceResultWrapper.class);
	
	/**
	 * 综合工时service类
	 */
	private ComprehensiveWorkingHourService comprehensiveWorkingHourService = ServiceUtil.getService(ComprehensiveWorkingHourServiceImpl.class);	

	/**
	 * 考勤解析方法
	 * @param userId 人员id
	 * @param nowDate 当前日期
	 * @param dataList 人员打卡数据列表
	 * @param attendanceItems 考勤项目设置列表
	 * @param workHourItems 工时项目设置列表
	 * @param clockInTimeMap 打卡时间信息map
	 * @param attendaceResult 考勤结果表记录
	 */
	public void attendanceAnalysis(String userId,String nowDate,List<Map<String, Object>> dataList,List<Map<String, Object>> attendanceItems,List<Map<String, Object>> workHourItems,Map<String,Map<String,Object>> clockInTimeMap,List<Map<String, Object>> attendaceResult) {
		
		log.info("***********analysis userId:{} start***********",userId);
		log.info("clockInTimeDate : [{}]",dataList);
		
		//解析的日期为当前日期的前一日、前两日，排班取前四日起
		String beforeFourDayDate = DateUtil.beforeDay(nowDate, 4L);
		String beforeTwoDayDate = DateUtil.beforeDay(nowDate, 2L);
		String beforeOneDayDate = DateUtil.beforeDay(nowDate, 1L);
		
		//根据日期对列表进行分组
		Map<String,List<Map<String, Object>>> clockInTimeByDate = Maps.newHashMap();
		// The null and empty guard keeps an empty map when there are no records; null2String means
		// a record without signdate is still grouped instead of making groupingBy throw on a null
		// key.
		if(dataList!=null && dataList.size()>0) {
			clockInTimeByDate = dataList.stream().collect(Collectors.groupingBy(e->Util.null2String(e.get("signdate"))));
		}
		
		/***************获取排班数据*************************/
		Map<String,Object> classesParamMap = Maps.newHashMap();
		// Queries the uf_pbjg schedule table for this person (pbdx) from four days before nowDate
		// up to nowDate, as one page of up to 9999 rows.
		classesParamMap.put("tableName", "uf_pbjg");
		classesParamMap.put("startDate", beforeFourDayDate);
		classesParamMap.put("endDate", nowDate);
		classesParamMap.put("pblx", "0");
		classesParamMap.put("pbdx", userId);
		classesParamMap.put("current", "1");
		classesParamMap.put("pageSize", 9999);
		classesParamMap.put("recurrence", 1);
		classesParamMap.put("clockInTimeMap", clockInTimeMap);
		classesParamMap.put("attendanceItems", attendanceItems);
		classesParamMap.put("clockInData", dataList);
		// The result must hold schedulingResultsMap (date to schedule segments) and
		// clockInTimeDataMap (date to precomputed clock points); both are read for each analysed
		// day below.
		Map<String,Object> schedulMap = utilService.getSchedulingInFormation(classesParamMap);
		Map<String,List<Map<String,Object>>> schedulingResultsMap = (Map<String, List<Map<String, Object>>>) schedulMap.get("schedulingResultsMap");
		/*****************************************/
		
		//获取解析所需参数
		Map<String,Object> getClockTimeParam = Maps.newHashMap();
		// The analysis date starts as yesterday; the same parameter map is reused for the day
		// before by overwriting only date, so every other entry is shared by both calls.
		getClockTimeParam.put("date", beforeOneDayDate);
		getClockTimeParam.put("clockInTimeList", dataList);
		getClockTimeParam.put("clockInTimeCollect", clockInTimeByDate);
		getClockTimeParam.put("schedulingResultCollect", schedulingResultsMap);
		getClockTimeParam.put("clockInTimeMap", clockInTimeMap);
		getClockTimeParam.put("userId", userId);
		getClockTimeParam.put("workHourItems", workHourItems);
		
		//按日期对上下班信息表数据分组
		Map<String,List<Map<String,Object>>> attendaceResultMap = Maps.newHashMap();
		if(attendaceResult!=null && attendaceResult.size()>0) {
			// Each stored result record must carry rq, since toString is called on it; records for
			// the same date end up in one list.
			attendaceResultMap = attendaceResult.stream().collect(Collectors.groupingBy(e->e.get("rq").toString()));
		};
		
		//昨天：无记录，或未补卡且状态不为3时解析
		 List<Map<String,Object>> beforeOneDayDateattendaceResult = attendaceResultMap.get(beforeOneDayDate);
		 // Because && binds tighter than ||, the day is analysed when there is no stored record,
		 // or when the first record is neither manually corrected (sgsj checked) nor in sjzt state
		 // 3; only the first record of the date is checked.
		 if(beforeOneDayDateattendaceResult==null || beforeOneDayDateattendaceResult.size()==0
				 || !CheckBoxEnum.CHECKED.getKey().equals(beforeOneDayDateattendaceResult.get(0).get("sgsj")) && !"3".equals(beforeOneDayDateattendaceResult.get(0).get("sjzt"))) {
			 // Yesterday is analysed and its clock times are put into clockInTimeMap before the
			 // day before is handled, so the second getClockInTime call receives a map that
			 // already holds yesterday.
			 List<Map<String,Object>> beforeOneDayClockInTimeList = utilService.getClockInTime(getClockTimeParam);
			 //开始解析昨天记录
			 Map<String,Object> recordDataTime1 = analysis(userId,beforeOneDayDate,beforeOneDayClockInTimeList,schedulingResultsMap.get(beforeOneDayDate), attendanceItems, workHourItems,(Map<String, Object>)schedulMap.get("clockInTimeDataMap"));
			 //将解析完成的日期的打卡时间记录到map
			 clockInTimeMap.put(beforeOneDayDate, recordDataTime1); 
		 }
		//前天
		getClockTimeParam.put("date", beforeTwoDayDate);
		//从已记录的数据中获取前天数据
		List<Map<String,Object>> beforeTwoDayDateattendaceResult = attendaceResultMap.get(beforeTwoDayDate);
		//无记录，或未补卡且状态不为3时解析
		if(beforeTwoDayDateattendaceResult==null || beforeTwoDayDateattendaceResult.size()==0
				|| !CheckBoxEnum.CHECKED.getKey().equals(beforeTwoDayDateattendaceResult.get(0).get("sgsj")) && !"3".equals(beforeTwoDayDateattendaceResult.get(0).get("sjzt"))) {
			// Uses the same skip rule as yesterday, applied to the record stored for two days ago.
			List<Map<String,Object>> beforeTwoDayClockInTimeList = utilService.getClockInTime(getClockTimeParam);
			log.debug("beforeTwoDayClockInTimeList : [{}]",beforeTwoDayClockInTimeList);
			// analysis can return null (rest day, full-day leave or trip, non-working allowance),
			// and that null is stored as the value for the date.
			Map<String,Object> recordDataTime2 = analysis(userId,beforeTwoDayDate,beforeTwoDayClockInTimeList,schedulingResultsMap.get(beforeTwoDayDate), attendanceItems, workHourItems, (Map<String, Object>)schedulMap.get("clockInTimeDataMap"));
			clockInTimeMap.put(beforeTwoDayDate, recordDataTime2);
		}
	}

	/**
	 * 考勤解析方法(api接口用)
	 * @param userId 人员id
	 * @param analysisDate 当前解析日期
	 * @param dataList 人员打卡数据列表
	 * @param attendanceItems 考勤项目设置列表
	 * @param schedulMap 排班信息
	 * @param workHourItems 工时项目设置列表
	 * @param clockInTimeMap 打卡时间信息map
	 * @param attendaceResult 考勤结果表记录
	 */
	public void attendanceAnalysisForApi(String userId,String analysisDate,List<Map<String, Object>> dataList,List<Map<String, Object>> attendanceItems,Map<String,Object> schedulMap,List<Map<String, Object>> workHourItems,Map<String,Map<String,Object>> clockInTimeMap,List<Map<String, Object>> attendaceResult) {
		
		log.info("***********analysis userId:{},analysisDate:{} start***********",userId,analysisDate);
		log.info("clockInTimeDate : [{}]",dataList);
		log.info("attendaceResult : [{}]",attendaceResult);
		
		// Only the first stored record is checked: a manually corrected record (sgsj checked) or
		// sjzt 3 leaves the date untouched, which matches the skip rule in attendanceAnalysis.
		if(attendaceResult!=null && attendaceResult.size()>0) {
			if(CheckBoxEnum.CHECKED.getKey().equals(attendaceResult.get(0).get("sgsj")) || "3".equals(attendaceResult.get(0).get("sjzt"))) {
				return;
			}
		}
		
		//根据日期对列表进行分组
		Map<String,List<Map<String, Object>>> clockInTimeByDate = Maps.newHashMap();
		if(dataList!=null && dataList.size()>0) {
			clockInTimeByDate = dataList.stream().collect(Collectors.groupingBy(e->Util.null2String(e.get("signdate"))));
		}
		
		// schedulMap must contain schedulingResultsMap; a missing entry leads to a
		// NullPointerException when the date's schedule is read below.
		Map<String,List<Map<String,Object>>> schedulingResultsMap = (Map<String, List<Map<String, Object>>>) schedulMap.get("schedulingResultsMap");
		
		Map<String,Object> getClockTimeParam = Maps.newHashMap();
		getClockTimeParam.put("date", analysisDate);
		getClockTimeParam.put("clockInTimeList", dataList);
		getClockTimeParam.put("schedulingResultCollect", schedulingResultsMap);
		getClockTimeParam.put("clockInTimeMap", clockInTimeMap);
		getClockTimeParam.put("clockInTimeCollect", clockInTimeByDate);
		getClockTimeParam.put("userId", userId);
		getClockTimeParam.put("workHourItems", workHourItems);
		List<Map<String,Object>> clockInTimeList = utilService.getClockInTime(getClockTimeParam);
		
		
		// A date without schedule segments passes null here, which analysis handles as the
		// no-schedule case.
		Map<String,Object> recordDataTime = analysis(userId,analysisDate,clockInTimeList,schedulingResultsMap.get(analysisDate), attendanceItems, workHourItems, (Map<String, Object>)schedulMap.get("clockInTimeDataMap"));
				
		clockInTimeMap.put(analysisDate, recordDataTime);
	}

	/**
	 * 考勤解析方法
	 * @param userId 人员id
	 * @param analysisDate 当前解析日期
	 * @param clockInTimeList 打卡信息列表
	 * @param scheduleResult 排班信息
	 * @param attendanceItems 考勤设置列表
	 * @param workHourItems 工时设置列表
	 * @param clockInTimeDataMap 人员上下班时间map
	 * @return 返回更新后的人员上下班时间
	 */
	public Map<String,Object> analysis(String userId, String analysisDate, List<Map<String, Object>> clockInTimeList,List<Map<String, Object>> scheduleResult, List<Map<String, Object>> attendanceItems,List<Map<String, Object>> workHourItems,Map<String,Object> clockInTimeDataMap) {

		//**********公共参数***********//
		Map<String, Object> recordParam = Maps.newHashMap();
		// formModeIdMap maps table names to form mode ids; the mode id of the uf_jcl_kq_cqjg
		// result table is used for the stored record.
		Map<String, String> formModeIdMap = Utils.getFormmodeIdMap();
		recordParam.put("userId", userId);
		recordParam.put("analysisDate", analysisDate);
		recordParam.put("classInfo", scheduleResult);
		recordParam.put("formmodeIdMap", formModeIdMap);
		// The duration stays 0 on paths that never compute it, such as the rest-only and full-day
		// leave or trip exits.
		recordParam.put("attendanceDuration", 0);
		recordParam.put("modeId", formModeIdMap.get("uf_jcl_kq_cqjg"));
		
		// This map is shared by the comprehensive work-hour service, getAskForLeave and
		// getEvection, so all three see the same clock-ins and schedule.
		Map<String, Object> workingHourparam = Maps.newHashMap();
		workingHourparam.put("clockInTimeCollect", clockInTimeList);
		workingHourparam.put("analysisDate", analysisDate);
		workingHourparam.put("userId", userId);
		workingHourparam.put("attendanceItems", attendanceItems);
		workingHourparam.put("scheduleResult", scheduleResult);
		
		//**********公共参数***********//
		
		//获取津贴信息
		Map<String, Object> allowanceMap = updateAttendanceResultWrapper.allowanceHandle(recordParam);
		
		/****************************/
		//平台综合工时开启时的工时设置及相关处理
		if(workHourItems!=null && workHourItems.size()>0) {
			// Only the first work-hour setting is used, both for the service call and for the
			// checks below.
			workingHourparam.put("workHourItem", workHourItems.get(0));
			String ifPriority = Util.null2String(workHourItems.get(0).get("hlpbyxsyzhgs"));
			String hsgsdrqlx = Util.null2String(workHourItems.get(0).get("hsgsdrqlx"));

			// Works out the date type of analysisDate from the calendar given by qyrl, to compare
			// with the configured hsgsdrqlx list.
			String rqlx = Utils.getDateType(analysisDate, Util.null2String(workHourItems.get(0).get("qyrl")));
			//平台算法开启且符合综合工时换算日期时调用该类应用
			if(CheckBoxEnum.CHECKED.getKey().equals(ifPriority) && CommonUtil.ifContainStr(hsgsdrqlx,rqlx,",")) {
				// When hlpbyxsyzhgs is checked and the date type appears in the comma-separated
				// hsgsdrqlx list, the whole day is handed to the comprehensive work-hour service
				// and every schedule-based step below is skipped.
				return (Map<String, Object>) comprehensiveWorkingHourService.excuteByWorkHour(workingHourparam).get("recordDataTime");
			}
		}
		/****************************/
		
		//排班为空时按无排班记录
		if(scheduleResult==null || scheduleResult.size() == 0) {
			// Without schedule segments the day goes to recordNoClass along with the allowance
			// data; its recordDataTime becomes the return value.
			Map<String,Object> params = Maps.newHashMap();
			params.put("userId", userId);
			params.put("analysisDate", analysisDate);
			params.put("clockInTimeCollect", clockInTimeList);
			params.put("modeId", formModeIdMap.get("uf_jcl_kq_cqjg"));
			params.put("workHourItems", workHourItems);
			params.put("attendanceItems", attendanceItems);
			params.put("allowanceMap", allowanceMap);
			Map<String,Object> resultMap = updateAttendanceResultWrapper.recordNoClass(params);
			return (Map<String, Object>) resultMap.get("recordDataTime");
		}
		// The date type is taken from the first segment; the later steps also treat the first
		// segment as describing the whole shift.
		recordParam.put("rqlx", scheduleResult.get(0).get("rqlx"));

		//判断班次是否是休息
		if(scheduleResult.get(0).get("sfxx")!=null && CheckBoxEnum.CHECKED.getKey().equals(scheduleResult.get(0).get("sfxx")) && scheduleResult.get(0).get("xxbdkzdjb")!=null && CheckBoxEnum.UNCHECKED.getKey().equals(scheduleResult.get(0).get("xxbdkzdjb"))) {
			//筛选加班计划班段
			List<Map<String,Object>> overTimePlanList = scheduleResult.stream().filter(e->(e.get("bdlx").equals(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey()))).collect(Collectors.toList());
			
			// A rest shift with xxbdkzdjb unchecked is analysed only if it has overtime-plan
			// segments, and then only those plus rest and leave or trip segments are kept; each
			// segment must carry bdlx, because equals and toString are called on it.
			if(overTimePlanList.size()>0) {
				//仅保留加班计划、休息、请假出差班段
				scheduleResult = scheduleResult.stream()
						.filter(e->(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(e.get("bdlx")) || Utils.ifRestClassSegment(e.get("bdlx").toString()) || Utils.ifAskforOrEvctionClassSegment(e.get("bdlx").toString())))
						.collect(Collectors.toList());
			}else {
				//仅休息班次
				updateAttendanceResultWrapper.recordRest(recordParam);
				// A rest shift with no overtime plan is stored by recordRest and gives no clock
				// times back to the caller.
				return null;
			}
		}
		//获取请假信息
		List<Map<String,Object>> askForLeaveAndEvctionSchedule = Lists.newArrayList();
		// A non-null alldayVaction marks a full-day leave; its items are stored directly with cqzt
		// unchecked and no clock-point analysis is done.
		Map<String,Object> askForLeaveDataMap = updateAttendanceResultWrapper.getAskForLeave(workingHourparam);
		if(askForLeaveDataMap.get("alldayVaction")!=null) {
			//全天请假
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
			recordParam.put("recordData", askForLeaveDataMap.get("alldayVaction"));
			utilService.recordItem(recordParam);
			return null;
		}else {
			// For partial-day leave, askForLeaveSchedule must be a non-null list; its segments
			// later shape how clock points are computed.
			askForLeaveAndEvctionSchedule.addAll((List<Map<String,Object>>)askForLeaveDataMap.get("askForLeaveSchedule"));
		}
		//获取出差信息
		Map<String,Object> evectionDataMap = updateAttendanceResultWrapper.getEvection(workingHourparam);
		// Same rule as leave: a full-day trip is stored directly, and otherwise its segments join
		// the combined leave and trip list.
		if(evectionDataMap.get("alldayEvection")!=null) {
			//全天出差
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
			recordParam.put("recordData", evectionDataMap.get("alldayEvection"));
			utilService.recordItem(recordParam);
			return null;
		}else {
			askForLeaveAndEvctionSchedule.addAll((List<Map<String,Object>>)evectionDataMap.get("evectionSchedule"));
		}

		//合并请假排班的班次
		if(askForLeaveAndEvctionSchedule.size()>0) {
			// Merging lets two adjacent segments, for example leave 09:00-10:00 and trip
			// 10:00-12:00, act as one 09:00-12:00 segment.
			askForLeaveAndEvctionSchedule = this.mergeAskForLeaveAndEvctionSchedule(askForLeaveAndEvctionSchedule, analysisDate);
		}
		
		//获取人员当天打卡时间信息
		Map<String,Object> clcokInTimeDataParam = Maps.newHashMap();
		clcokInTimeDataParam.put("analysisDate", analysisDate);
		clcokInTimeDataParam.put("scheduleResult", scheduleResult);
		clcokInTimeDataParam.put("clockInTimeList", clockInTimeList);
		clcokInTimeDataParam.put("askForLeaveAndEvctionSchedule", askForLeaveAndEvctionSchedule);
		List<ClockPointDTO> clcokInTimeData = null;
		// clockInTimeDataMap must be non-null. A precomputed point list for the date is used as
		// is, so the leave and trip segments gathered above only affect points computed through
		// getClockInPointCmd.
		if(clockInTimeDataMap.get(analysisDate)!=null) {
			clcokInTimeData = (List<ClockPointDTO>) clockInTimeDataMap.get(analysisDate);
		}else {
			clcokInTimeData = utilService.getClockInPointCmd(clcokInTimeDataParam);
		}
		
		// This map carries results from stage to stage: each later step reads and replaces
		// abnormalClockInList and adds its own offset data.
		Map<String,Object> recordAbnormalParam = Maps.newHashMap();
		recordAbnormalParam.put("clcokInTimeData", clcokInTimeData);
		recordAbnormalParam.put("attendanceItems", attendanceItems);
		recordAbnormalParam.put("scheduleResult", scheduleResult);
		recordAbnormalParam.put("analysisDate", analysisDate);
		recordAbnormalParam.put("userId", userId);
		recordAbnormalParam.put("rqlx", scheduleResult.get(0).get("rqlx"));
		recordAbnormalParam.put("formmodeIdMap", formModeIdMap);
		recordAbnormalParam.put("askForLeaveList", askForLeaveDataMap.get("askForLeaveList"));
		recordAbnormalParam.put("askForLeaveItems", askForLeaveDataMap.get("askForLeaveItems"));
		recordAbnormalParam.put("evectionList", evectionDataMap.get("evectionList"));
		recordAbnormalParam.put("evectionItems", evectionDataMap.get("evectionItems"));

		//判断异常打卡
		List<Map<String,Object>> abnormalClockInList = updateAttendanceResultWrapper.recordAbnormalClockIn(recordAbnormalParam);

		// Stored so that removeAbnormal and recordAskForLeave see the abnormal punches found for
		// this day.
		recordAbnormalParam.put("abnormalClockInList", abnormalClockInList);
		
		//津贴标记为不上班时直接记录
		String ifnotWork = Util.null2String(allowanceMap.get("ifnotWork"));
		// A non-working allowance stores the day with no items, no clock times and the shift's
		// edsc as duration; edsc must be present on the first segment, and the abnormal punches
		// found above are not stored.
		if(!"".equals(ifnotWork)) {
			recordParam.put("recordData", Lists.newArrayList());
			recordParam.put("recordDataTime", Maps.newHashMap());
			recordParam.put("attendanceDuration", scheduleResult.get(0).get("edsc").toString());
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
			utilService.recordItem(recordParam);
			return null;
		}
		
		//将异常标记移除
		if(!"".equals(Util.null2String(allowanceMap.get("delayMinute")))) {
			recordAbnormalParam.put("delayMinute", allowanceMap.get("delayMinute"));
			
			updateAttendanceResultWrapper.removeAbnormal(recordAbnormalParam);
		}

		//获取请假后消除的异常、请假对异常的还原
		Map<String,Object> vactionMap = updateAttendanceResultWrapper.recordAskForLeave(recordAbnormalParam);
		// The leave step returns the abnormal list left after leave offsets; it replaces the
		// previous list, so the trip step works only on what leave did not cancel.
		List<Map<String,Object>> abnormalClockInListByAskForLeave = (List<Map<String, Object>>) vactionMap.get("abnormalClockInList");
		List<Map<String,Object>> vactionList = (List<Map<String, Object>>) vactionMap.get("resultList");
		recordAbnormalParam.put("offsetAskForLeaveAnomaly", vactionMap.get("offsetAskForLeaveAnomaly"));
		recordAbnormalParam.put("askForLeaveToOffsetAbnomaly", vactionMap.get("askForLeaveToOffsetAbnomaly"));
		log.debug("请假后消除的异常 : [{}]",vactionMap.get("offsetAskForLeaveAnomaly"));;
		recordAbnormalParam.put("abnormalClockInList", abnormalClockInListByAskForLeave);
		
		//获取出差后消除的异常、出差对异常的还原
		Map<String,Object> recordEvection = updateAttendanceResultWrapper.recordEvection(recordAbnormalParam);
		// The list after trip offsets is the final abnormal list; overtime and duration
		// calculations below read it from recordAbnormalParam.
		List<Map<String,Object>> abnormalClockInListByEvction = (List<Map<String, Object>>) recordEvection.get("abnormalClockInList");
		List<Map<String,Object>> evectionResultList = (List<Map<String, Object>>) recordEvection.get("resultList");
		recordAbnormalParam.put("abnormalClockInList", abnormalClockInListByEvction);
		recordAbnormalParam.put("offsetEvectionAnomaly", recordEvection.get("offsetEvectionAnomaly"));
		recordAbnormalParam.put("evectionToOffsetAbnomaly", recordEvection.get("evectionToOffsetAbnomaly"));
		log.debug("出差外出后消除的异常 : [{}]",recordEvection.get("offsetEvectionAnomaly"));;
		
		//计算加班时长(在异常、请假、出差处理之后)
		Map<String,Object> recordWorkOverTime = updateAttendanceResultWrapper.recordWorkOverTime(recordAbnormalParam);

		//计算考勤时长
		double attendanceDuration = utilService.computeAttendanceDuration(recordAbnormalParam);
		
		// The stored items are, in order, leave items, trip items, abnormal entries flagged for
		// recording, and overtime items.
		List<Map<String,Object>> recordData = Lists.newArrayList();
		recordData.addAll(vactionList);
		recordData.addAll(evectionResultList);
		// Each abnormal entry must have a Boolean record flag; a missing flag fails when it is
		// unboxed.
		abnormalClockInListByEvction = abnormalClockInListByEvction.stream().filter(e->(Boolean)e.get("record")).collect(Collectors.toList());
		recordData.addAll(abnormalClockInListByEvction);
		List<Map<String,Object>> workOverTimeItemList = (List<Map<String, Object>>) recordWorkOverTime.get("workOverTimeItemList");
		// workOverTimeItemList must be non-null, since its size is read without a check.
		if(workOverTimeItemList.size()>0) recordData.addAll(workOverTimeItemList);
		recordParam.put("recordData", recordData );
		// The clock times worth keeping are taken from the same clock points used above and also
		// become this method's return value.
		recordParam.put("recordDataTime", utilService.getNeedRecordClockInTime(clcokInTimeData));
		recordParam.put("attendanceDuration",attendanceDuration);
		// Missing overtime holiday or overtime result lists are stored as empty lists, so the
		// record step always receives a list.
		recordParam.put("overTimeHolidayList",recordWorkOverTime.get("overTimeHolidayList")==null?Lists.newArrayList():recordWorkOverTime.get("overTimeHolidayList"));
		recordParam.put("overTimeResultList",recordWorkOverTime.get("overTimeResultList")==null?Lists.newArrayList():recordWorkOverTime.get("overTimeResultList"));
		log.info("recordParam : {}",recordParam);
		
		// Attendance status is checked only when at least one recordable abnormal entry remains;
		// for example, two entries with only one flagged for recording still give checked.
		if(abnormalClockInListByEvction.size()>0) {
			//存在需记录的异常
			recordParam.put("cqzt", CheckBoxEnum.CHECKED.getKey());
		}else {
			//无需记录的异常
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
		}
		
		// A rest shift that got this far (it had overtime plans, or xxbdkzdjb was not unchecked)
		// keeps its overtime and leave items, but is marked as rest with unchecked status and zero
		// attendance duration.
		if(scheduleResult.get(0).get("sfxx")!=null && CheckBoxEnum.CHECKED.getKey().equals(scheduleResult.get(0).get("sfxx"))) {
			//休息班次：标记休息并重置出勤状态与考勤时长
			recordParam.put("sfxx", CheckBoxEnum.CHECKED.getKey());
			recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
			recordParam.put("attendanceDuration", 0);
		}
		
		// recordItem is the single save for a fully analysed day; the earlier exits call it,
		// recordNoClass or recordRest instead.
		utilService.recordItem(recordParam);

		return (Map<String, Object>) recordParam.get("recordDataTime");
	
	}
	
	/**
	 * 合并请假、出差排班,将时间连续的合并
	 * @param askForLeaveAndEvctionSchedule 请假、出差排班列表
	 * @param analysisDate 解析日期
	 * @return 返回合并后的列表
	 */
	public List<Map<String,Object>> mergeAskForLeaveAndEvctionSchedule(List<Map<String,Object>> askForLeaveAndEvctionSchedule,String analysisDate){
		
		// Sorts by start time, turning each start into epoch milliseconds at a fixed +8 offset;
		// since one offset is used for all entries, the order is the order of local start times.
		askForLeaveAndEvctionSchedule = askForLeaveAndEvctionSchedule.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
		
		// Only a segment that starts exactly when an earlier one ends is merged. For example,
		// 09:00-10:00, 10:00-12:00 and 12:00-13:00 first become 09:00-12:00 and then 09:00-13:00;
		// overlapping or gapped segments stay separate.
		for (int i = 0; i < askForLeaveAndEvctionSchedule.size() - 1; i++) {
			Utils.getkssjTime(askForLeaveAndEvctionSchedule.get(i), analysisDate);
			String beforeDtjssj = Utils.getjssjTime(askForLeaveAndEvctionSchedule.get(i), analysisDate);

			for (int j = i + 1; j < askForLeaveAndEvctionSchedule.size(); j++) {

				String dtkssj = Utils.getkssjTime(askForLeaveAndEvctionSchedule.get(j), analysisDate);
				String dtjssj = Utils.getjssjTime(askForLeaveAndEvctionSchedule.get(j), analysisDate);

				// Ends and starts are compared as parsed times, so equal moments written in
				// different string formats still match.
				if (DateUtil.getTime(beforeDtjssj).compareTo(DateUtil.getTime(dtkssj)) == 0) {
					
					//替换请假、出差结束时间
					askForLeaveAndEvctionSchedule.get(i).put("dtjssj", dtjssj);
					askForLeaveAndEvctionSchedule.get(i).put("jsdk", askForLeaveAndEvctionSchedule.get(j).get("jsdk"));
					askForLeaveAndEvctionSchedule.get(i).put("thfghlfzs", askForLeaveAndEvctionSchedule.get(j).get("thfghlfzs"));
					
					askForLeaveAndEvctionSchedule.remove(askForLeaveAndEvctionSchedule.get(j));
					// The inner loop stops after the removal, and the outer loop's i++ returns to
					// this entry so its longer end time can absorb the next adjacent segment.
					i--;
					break;
				}
			}
		}
		// The result is a new sorted list that shares its map objects with the input; the caller's
		// original list is not reordered.
		return askForLeaveAndEvctionSchedule;
	}
}
