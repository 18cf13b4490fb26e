/*
 * Selects which raw clock-in records belong to a given date. If there is no schedule for the date,
 * no segment requires a clock-in or clock-out, or the first work-hour item has hlpbyxsyzhgs
 * checked, it keeps every record after the last punch already used by the previous day's result.
 * Otherwise it builds a window from the schedule's earliest start and latest end, pushes a start
 * that falls on the previous day past that day's last used punch, and keeps the records inside the
 * window. Previous-day punches come from clockInTimeMap, or from uf_jcl_kq_cqjg when the map has
 * no entry. Every return is a map with a single "resultList" entry.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 获取指定日期的有效打卡信息
 */
public class GetClockInTimeListCmd extends AbstractCommonCommand<Map<String, Object>> {
	private static final Logger log = LoggerFactory.getLogger(GetClockInTimeListCmd.class);

	/**
	 * Expects date, userId, clockInTimeList, schedulingResultCollect keyed by date, clockInTimeMap
	 * keyed by date with j1..c8 punch fields, and optionally workHourItems; getEarliestTime also
	 * reads date and userId from these params.
	 */
	public GetClockInTimeListCmd(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public BizLogContext getLogContext() {
		return null;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		String needGetDate = Util.null2String(params.get("date"));
		List<Map<String, Object>> clockInTimeList = (List<Map<String, Object>>) params.get("clockInTimeList");
		Map<String, List<Map<String, Object>>> schedulingResultCollect = (Map<String, List<Map<String, Object>>>) params.get("schedulingResultCollect");
		Map<String, Map<String, Object>> clockInTimeMap = (Map<String, Map<String, Object>>) params.get("clockInTimeMap");
		List<Map<String, Object>> needGetDateScheduling = schedulingResultCollect.get(needGetDate);
		Map<String, List<Map<String, Object>>> collect = (Map<String, List<Map<String, Object>>>)params.get("clockInTimeCollect");
		String userId =  Util.null2String(params.get("userId"));
		List<Map<String, Object>> workHourItems =  (List<Map<String, Object>>)params.get("workHourItems");
		String ifPriority = "";
		if(workHourItems != null && workHourItems.size() > 0){
			//换岗信息中是否勾选忽略分页打卡
			ifPriority = Util.null2String(workHourItems.get(0).get("hlpbyxsyzhgs"));
		}
		//无数据的情况
		if(clockInTimeList == null || clockInTimeList.size() ==0 ){
			Map<String, Object> resultMap = Maps.newHashMap();
			resultMap.put("resultList", Lists.newArrayList());
			return resultMap;
		}
		//无排班数据 或有勾选忽略分页打卡,则取表格中最早一条数据
		if(needGetDateScheduling == null || needGetDateScheduling.size() == 0 || ifPriority.equals(CheckBoxEnum.CHECKED.getKey())){
			Map<String, Object> resultMap = Maps.newHashMap();
			resultMap.put("resultList", getEarliestTime(clockInTimeMap,clockInTimeList));
			return resultMap;
		}

		//有排班数据的情况，筛选出所有上下班的班段，查看第一个和最后一个的时间值
		List<Map<String, Object>> scheduleList = needGetDateScheduling.stream().filter(e -> {
			if(ClassSegmentTypeEnum.REST_AND_DINE.getKey().equals(e.get("bdlx")) || ClassSegmentTypeEnum.REST_PERIOD.getKey().equals(e.get("bdlx")) || ClassSegmentTypeEnum.DINING_PERIOD.getKey().equals(e.get("bdlx"))){
				return false;
			}else{
				if(CheckBoxEnum.CHECKED.getKey().equals(e.get("ksdk")) || CheckBoxEnum.CHECKED.getKey().equals(e.get("jsdk"))){
					return true;
				}else{
					return false;
				}
			}
		}).collect(Collectors.toList());


		//表格中无上下班设置的，取最早那一条        //排班信息中无上下班打卡设置的，取表格中最早那一条    //排班信息中有上下班打卡设置的，取对应的时间区间，按此区间去筛选表格中打卡设置为空白且记录为上下班的数据。
		if(scheduleList == null || scheduleList.size() == 0){
			Map<String, Object> resultMap = Maps.newHashMap();
			resultMap.put("resultList", getEarliestTime(clockInTimeMap,clockInTimeList));
			return resultMap;
		}

		Map<String, Object> firstKsdkSchedule = null;
		Map<String, Object> lastJsdkSchedule = null;
		// firstKsdkSchedule is the first kept segment with ksdk checked and lastJsdkSchedule the
		// last with jsdk checked; either stays null when only the other flag occurs.
		for(int i = 0; i < scheduleList.size(); i++){
			if(CheckBoxEnum.CHECKED.getKey().equals(scheduleList.get(i).get("ksdk"))){
				firstKsdkSchedule = scheduleList.get(i);
				break;
			}
		}

		for(int j = scheduleList.size() -1; j >=0; j--){
			if(CheckBoxEnum.CHECKED.getKey().equals(scheduleList.get(j).get("jsdk"))){
				lastJsdkSchedule = scheduleList.get(j);
				break;
			}
		}
		String earliestTime = "";
		if(firstKsdkSchedule != null){
			//获取参数为最早一条排班第一个时间段的考勤开始时间(包含跨天)
			earliestTime = Utils.getkssjEarliestTime(firstKsdkSchedule,needGetDate);
		}

		//获取参数为最早一条排班的考勤开始时间
		String earlyTime =  Utils.getkssjEarliestTime(needGetDateScheduling.get(0),needGetDate);
		// The window start is the earlier of the two candidates, e.g. 08:30 from the first
		// clock-in segment and 08:00 from the first segment overall gives 08:00; earliestTime is
		// still the initial "" when no ksdk segment was found.
		if(earliestTime == "" || DateUtil.getTime(earliestTime).compareTo(DateUtil.getTime(earlyTime))>0 ){
			//若以上情况中取不到时间，或者为获取到的时间比 最早排班大，则取参数为最早一条排班的考勤开始时间
			earliestTime = earlyTime;
		}

		String lastestTime = "";
		if(lastJsdkSchedule !=null){
			//获取参数为最晚一条排班第一个时间段的考勤结束时间(包含跨天)
			lastestTime =  Utils.getjssjLastestTime(lastJsdkSchedule, needGetDate) ;
		}
		//获取参数为最晚一条排班的考勤结束时间
		String lastTime = Utils.getjssjLastestTime(needGetDateScheduling.get(needGetDateScheduling.size()-1),needGetDate);
		// Mirror of the start: the later of the two end candidates is kept.
		if(lastestTime == "" || DateUtil.getTime(lastestTime).compareTo(DateUtil.getTime(lastTime))<0){
			lastestTime =  lastTime;
		}

		//处理前一天班段跨度到当前天的打卡情况的逻辑，例如当前排班10：00-19:00  但是打卡记录是昨天，今天的09:30-18：50，如果直接取09：30会有问题,
		// 逻辑改为取到排班最早时间的前一天，最后一个时间段的下班卡来判断是否需要取值
		boolean mark = false;
		// Runs only when the window start lies before midnight of the date, that is, on the
		// previous day.
		if(DateUtil.getTime(earliestTime).compareTo(DateUtil.getTime(needGetDate+" 00:00:00")) < 0){
			String earliestDate = earliestTime.split(" ")[0];
			Map<String, Object> clockIntime = clockInTimeMap.get(earliestDate);

			if(clockIntime == null || clockIntime.size() == 0){
				String sql = "select rq,j1,c1,j2,c2,j3,c3,j4,c4,j5,c5,j6,c6,j7,c7,j8,c8 from uf_jcl_kq_cqjg where ygid=? and rq>=? and rq<=?";
				// Reads the two days ending at earliestDate; the earliestDate row is preferred and
				// the day before is the fallback.
				List<Map<String,Object>> attendanceResult = DbTools.getSqlToList(sql, userId, DateUtil.beforeDay(earliestDate, 1), earliestDate);
				Map<String, List<Map<String,Object>>> attendanceCollect = attendanceResult.stream().collect(Collectors.groupingBy(e -> e.get("rq").toString()));
				clockIntime = attendanceCollect.get(earliestDate) == null ? null : attendanceCollect.get(earliestDate).get(0);
				//取不到当前天打卡情况，去取上一天的打卡
				if(clockIntime == null || clockIntime.size() == 0){
					clockIntime = attendanceCollect.get(DateUtil.beforeDay(earliestDate, 1)) == null ? null : attendanceCollect.get(DateUtil.beforeDay(earliestDate, 1)).get(0);
				}
			}

			if(clockIntime != null && clockIntime.size() > 0){
				// Pairs are scanned from 8 down to 1, stopping at the first pair with an out time,
				// or with no out but an in time; the text "NULL" counts as empty. That punch
				// replaces the start only if later, e.g. start 22:00 on the previous day and c2 at
				// 23:10 gives 23:10, then 23:10:01 below.
				for(int i=8;i>0;i--){
					String in = Util.null2String(clockIntime.get("j"+i));
					String out = Util.null2String(clockIntime.get("c"+i));

					if("".equals(out) || "NULL".equals(out)){
						if(!"".equals(in) && !"NULL".equals(in)){
							if(DateUtil.getTime(in).compareTo(DateUtil.getTime(earliestTime))>0){
								mark = true;
								earliestTime = in;
							}
							break;
						}
					}else{
						if(DateUtil.getTime(out).compareTo(DateUtil.getTime(earliestTime))>0){
							mark = true;
							earliestTime = out;
						}
						break;
					}
				}

			}
		}

		//当取到的时间是 昨天的上班卡时间，后面排除的时候因为 工作班段有时间边界，导致当前班段上班卡时间取不到，造成分析结果不显示排班，在这里给昨天的上班卡的时间 加一秒
		if(mark)
			earliestTime = DateUtil.AfterSeconds(earliestTime,1);

		log.debug("earliestTime :[{}],lastestTime: [{}]", earliestTime,lastestTime);

		String finalEarliestTime = earliestTime;
		String finalLastestTime = lastestTime;
		// Both bounds are inclusive and an empty bound leaves that side open.
		List<Map<String, Object>> effectiveclockInTimeList = clockInTimeList.stream().filter(e -> {
			String signDate = e.get("signdate") + " " + e.get("signtime");
			if("".equals(Util.null2String(finalEarliestTime)) && "".equals(Util.null2String(finalLastestTime))){
				return true;
			}else if("".equals(Util.null2String(finalEarliestTime)) && !"".equals(Util.null2String(finalLastestTime))){
				if(DateUtil.getTime(signDate).compareTo(DateUtil.getTime(finalLastestTime)) <= 0){
					return true;
				}else{
					return false;
				}
			}else if(!"".equals(Util.null2String(finalEarliestTime)) && "".equals(Util.null2String(finalLastestTime))){
				if(DateUtil.getTime(signDate).compareTo(DateUtil.getTime(finalEarliestTime)) >= 0){
					return true;
				}else{
					return false;
				}
			}else{
				if(DateUtil.getTime(signDate).compareTo(DateUtil.getTime(finalEarliestTime)) >= 0 && DateUtil.getTime(signDate).compareTo(DateUtil.getTime(finalLastestTime)) <= 0){
					return true;
				}else{
					return false;
				}
			}
		}).collect(Collectors.toList());
		Map<String, Object> resultMap = Maps.newHashMap();
		resultMap.put("resultList", effectiveclockInTimeList);
		return resultMap;
	}

	/**
	 * 获取最早一条上班打卡，在参数打卡集合中筛选处在此打卡记录后的所有打卡数据
	 * @param clockInTimeList
	 * @return
	 */
	public List<Map<String, Object>> getEarliestTime(Map<String, Map<String, Object>> clockInTimeMap,List<Map<String, Object>> clockInTimeList){
		// Reads date and userId from params, so it depends on the constructor's map.
		String date = Util.null2String(params.get("date"));
		String beforeOneDay = DateUtil.beforeDay(date, 1);
		String userId =  Util.null2String(params.get("userId"));

		// The bound defaults to midnight at the start of the date, so with no previous-day punches
		// only records after 00:00:00 of the date are kept.
		String earliestTime = date+" 00:00:00";
		// The previous day's record is used when present. Otherwise uf_jcl_kq_cqjg is read for the
		// previous day, falling back to the day before that.
		Map<String, Object> clockIntime = clockInTimeMap.get(beforeOneDay);
		//当天无打卡数据时，查询前一天及前两天的出勤结果
		if(clockIntime == null || clockIntime.size() == 0){
			String sql = "select rq,j1,c1,j2,c2,j3,c3,j4,c4,j5,c5,j6,c6,j7,c7,j8,c8 from uf_jcl_kq_cqjg where ygid=? and rq>=? and rq<=?";
			List<Map<String,Object>> attendanceResult = DbTools.getSqlToList(sql, userId, DateUtil.beforeDay(beforeOneDay, 1), beforeOneDay);
			Map<String, List<Map<String,Object>>> attendanceCollect = attendanceResult.stream().collect(Collectors.groupingBy(e -> e.get("rq").toString()));
			clockIntime = attendanceCollect.get(beforeOneDay) == null ? null : attendanceCollect.get(beforeOneDay).get(0);
			//取不到当前天打卡情况，去取上一天的打卡
			if(clockIntime == null || clockIntime.size() == 0){
				clockIntime = attendanceCollect.get(DateUtil.beforeDay(beforeOneDay, 1)) == null ? null : attendanceCollect.get(DateUtil.beforeDay(beforeOneDay, 1)).get(0);
			}
		}

		if(clockIntime != null && clockIntime.size() > 0){
			// Same backward scan as in execute: the last filled pair's out time, else its in time,
			// raises the bound only if it is later.
			for(int i=8;i>0;i--){
				String in = Util.null2String(clockIntime.get("j"+i));
				String out = Util.null2String(clockIntime.get("c"+i));

				if("".equals(out) || "NULL".equals(out)){
					if(!"".equals(in) && !"NULL".equals(in)){
						if(DateUtil.getTime(in).compareTo(DateUtil.getTime(earliestTime))>0){
							earliestTime = in;
						}
						break;
					}
				}else{
					if(DateUtil.getTime(out).compareTo(DateUtil.getTime(earliestTime))>0){
						earliestTime = out;
					}
					break;
				}
			}

		}

		String finalEarliestTime = earliestTime;
		List<Map<String, Object>> resultList = clockInTimeList.stream().filter(e -> {
			String signDate = e.get("signdate") + " " + e.get("signtime");
			// The comparison is strict and there is no upper bound: a record exactly at the bound
			// is dropped, and records on later dates are kept.
			if(DateUtil.getTime(signDate).compareTo(DateUtil.getTime(finalEarliestTime)) > 0){
				return true;
			}else{
				return false;
			}
		}).collect(Collectors.toList());
		return resultList;
	}
}
