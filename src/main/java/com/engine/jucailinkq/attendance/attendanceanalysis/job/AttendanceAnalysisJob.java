/*
 * Runs attendance analysis in two passes. execute first walks every hrmresource id and passes its
 * results for the two previous days, plus punches from four days back through today, to
 * AttendanceAnalysisWrapper.attendanceAnalysis. It then calls analysisOneDay for each
 * uf_jcl_kq_cqjg row with sjzt 0 and sgsj not 1. analysisOneDay gathers punches, items, scheduling
 * info and work-hour settings around one date, calls attendanceAnalysisForApi, and reads the
 * stored row back. In both passes a failure is logged and the loop moves on.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.job;

import com.engine.common.util.ServiceUtil;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.UtilService;
import com.engine.jucailinkq.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.jucailinkq.attendance.attendanceanalysis.wrapper.AttendanceAnalysisWrapper;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 考勤解析定时任务：每日解析所有人员前一日、前两日的考勤，再重算被流程置为未处理(sjzt=0)的出勤结果
 */
public class AttendanceAnalysisJob {

	private static final Logger log = LoggerFactory.getLogger(AttendanceAnalysisJob.class);

	public void execute() {
		log.info("***********AttendanceAnalysisJob start***********");
		// analysisOneDay calls this again itself, so it also works when it is called without
		// execute.
		CommonUtil.initExtensionClassHolder();
		// nowDate is read once, so every user in a run is analysed against the same day even if
		// the run crosses midnight.
		String nowDate = DateUtil.getCurrentDate();
		AttendanceAnalysisWrapper attendanceAnalysisWrapper = ServiceUtil.getService(AttendanceAnalysisWrapper.class);
		List<Map<String, Object>> userList = DbTools.getSqlToList("select id from hrmresource order by id");
		for (Map<String, Object> user : userList) {
			String userId = Util.null2String(user.get("id"));
			try {
				//解析的日期为当前日期的前一日、前两日，打卡取前四日起
				String sql = "select rq,sgsj,sjzt from uf_jcl_kq_cqjg where ygid=? and rq>=? and rq<=?";
				// For day D this loads results for D-2 through D-1, while punches span D-4 through
				// D.
				List<Map<String, Object>> attendaceResult = DbTools.getSqlToList(sql, userId, DateUtil.beforeDay(nowDate, 2), DateUtil.beforeDay(nowDate, 1));
				attendanceAnalysisWrapper.attendanceAnalysis(userId, nowDate, getClockInData(userId, DateUtil.beforeDay(nowDate, 4), nowDate),
						getAttendanceItems(userId, DateUtil.beforeDay(nowDate, 1)), getWorkHourItems(userId, DateUtil.beforeDay(nowDate, 1)), Maps.newHashMap(), attendaceResult);
			} catch (Exception e) {
				log.error("userId:{} attendance analysis fail", userId, e);
			}
		}
		//归档流程将出勤结果置为未处理(0)的，按人员、日期重新解析
		String sql = "select ygid,rq from uf_jcl_kq_cqjg where sjzt=0 and (sgsj is null or sgsj<>1) order by ygid,rq";
		// The query runs once before the loop, so rows changed during the loop are not picked up
		// again in this run.
		for (Map<String, Object> attendaceResult : DbTools.getSqlToList(sql)) {
			try {
				Map<String, Object> params = Maps.newHashMap();
				params.put("userId", attendaceResult.get("ygid"));
				params.put("analysisDate", attendaceResult.get("rq"));
				analysisOneDay(params);
			} catch (Exception e) {
				log.error("userId:{},analysisDate:{} attendance analysis fail", attendaceResult.get("ygid"), attendaceResult.get("rq"), e);
			}
		}
		log.info("***********AttendanceAnalysisJob end***********");
	}

	/**
	 * 解析一个人员某一天的考勤(api接口用)
	 * @param params userId 人员id, analysisDate 解析日期
	 * @return 解析后的出勤结果
	 */
	public static Map<String, Object> analysisOneDay(Map<String, Object> params) {
		String userId = Util.null2String(params.get("userId"));
		String analysisDate = Util.null2String(params.get("analysisDate"));
		CommonUtil.initExtensionClassHolder();
		UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);
		// For date D, punches and the schedule span D-3 through D+1.
		String startDate = DateUtil.beforeDay(analysisDate, 3);
		String endDate = DateUtil.AfterDay(analysisDate, 1);
		List<Map<String, Object>> clockInData = getClockInData(userId, startDate, endDate);
		List<Map<String, Object>> attendanceItems = getAttendanceItems(userId, analysisDate);
		// This same map goes to getSchedulingInFormation and then to the wrapper, so whatever the
		// scheduling call puts in it reaches the analysis.
		Map<String, Map<String, Object>> clockInTimeMap = Maps.newHashMap();

		Map<String, Object> classesParamMap = Maps.newHashMap();
		classesParamMap.put("tableName", "uf_pbjg");
		classesParamMap.put("startDate", startDate);
		classesParamMap.put("endDate", endDate);
		classesParamMap.put("pblx", "0");
		classesParamMap.put("pbdx", userId);
		classesParamMap.put("current", "1");
		// A page size of 9999 on page 1 is meant to fetch the whole range in one call.
		classesParamMap.put("pageSize", 9999);
		classesParamMap.put("recurrence", 1);
		classesParamMap.put("clockInTimeMap", clockInTimeMap);
		classesParamMap.put("attendanceItems", attendanceItems);
		classesParamMap.put("clockInData", clockInData);
		Map<String, Object> schedulMap = utilService.getSchedulingInFormation(classesParamMap);

		String sql = "select rq,sgsj,sjzt from uf_jcl_kq_cqjg where ygid=? and rq=?";
		ServiceUtil.getService(AttendanceAnalysisWrapper.class).attendanceAnalysisForApi(userId, analysisDate, clockInData, attendanceItems, schedulMap,
				getWorkHourItems(userId, analysisDate), clockInTimeMap, DbTools.getSqlToList(sql, userId, analysisDate));
		// The row is read back from the table, so the caller sees what the wrapper stored.
		return DbTools.getSqlToMap("select * from uf_jcl_kq_cqjg where ygid=? and rq=?", userId, analysisDate);
	}

	/**
	 * 人员打卡数据
	 */
	private static List<Map<String, Object>> getClockInData(String userId, String startDate, String endDate) {
		// Sorted by signdate then signtime, so the punch list is in time order.
		String sql = "select signdate,signtime from hrmschedulesign where userid=? and signdate>=? and signdate<=? order by signdate,signtime";
		return DbTools.getSqlToList(sql, userId, startDate, endDate);
	}

	/**
	 * 人员适用的考勤项目，key为项目id
	 */
	private static List<Map<String, Object>> getAttendanceItems(String userId, String date) {
		List<Map<String, Object>> attendanceItems = CommonUtil.getAttendanceItemsByEmpIdDate(userId, date);
		for (Map<String, Object> attendanceItem : attendanceItems) {
			// putIfAbsent fills key from keyid only where key is not set; ForGetClockItemCmd's
			// fallback matches on key.
			attendanceItem.putIfAbsent("key", attendanceItem.get("keyid"));
		}
		return attendanceItems;
	}

	/**
	 * 人员适用的综合工时设置(uf_jcl_kq_zhgs，按适用组织)
	 */
	private static List<Map<String, Object>> getWorkHourItems(String userId, String date) {
		Set<String> dataIds = CommonUtil.getDataIds(userId, Utils.getFormmodeIdMap().get("uf_jcl_kq_zhgs"), date, date);
		// When no setting applies to the user on that date, an empty list is returned without a
		// query.
		if (dataIds.size() == 0) {
			return Lists.newArrayList();
		}
		// One placeholder per id, e.g. three ids give "in (?,?,?)".
		String sql = "select * from uf_jcl_kq_zhgs where id in (" + String.join(",", Collections.nCopies(dataIds.size(), "?")) + ") order by id";
		return DbTools.getSqlToList(sql, dataIds.toArray());
	}
}
