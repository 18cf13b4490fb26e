/*
 * Loads the user's approved, non-cancelled leave detail rows whose date range touches the analysis
 * day and keeps those that overlap the given schedule. It then loads the attendance items those
 * leaves use and attaches active child items to items flagged sffzcx. Full-day leaves (qtj
 * checked) become item/duration entries under "alldayVaction". Timed leaves with identical start
 * and end are reduced to one by the items' exclusion settings and become leave segment maps under
 * "askForLeaveSchedule". scheduleResult must be non-empty: its first and last entries bound the
 * day, and its first entry supplies edsc, bcxx and bcsdxx.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 获取请假记录和排班信息
 */
public class GetAskForLeaveCmd extends AbstractCommonCommand<Map<String, Object>> {
	private static final Logger log = LoggerFactory.getLogger(GetAskForLeaveCmd.class);

	/**
	 * execute reads only userId, analysisDate and scheduleResult from these params.
	 */
	public GetAskForLeaveCmd(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public BizLogContext getLogContext() {
		return null;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		Map<String, Object> resultMap = Maps.newHashMap();
		String userId = Util.null2String(params.get("userId"));
		String analysisDate = Util.null2String(params.get("analysisDate"));
		List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>)params.get("scheduleResult");
		//当天所有有效请假信息
		String sql = "select b.qjry,b.jqlx,b.ksrq,b.kssj,b.jsrq,b.jssj,b.qjsc,b.qtj,b.btj from uf_jcl_kq_qjjl a " +
				"left join uf_jcl_kq_qjjl_dt1 b on a.id = b.mainid where b.qjry=? and b.ksrq<=? and b.jsrq>=? and (b.cxqj=0 or b.cxqj is null) and a.jlzt=1";
		// The bounds are widened by one day each way so a leave running in from the previous day,
		// or ending on the next day, is fetched; real overlap is decided below against the
		// schedule times.
		List<Map<String, Object>> askForLeaveList = DbTools.getSqlToList(sql, userId,DateUtil.AfterDay(analysisDate,1),DateUtil.beforeDay(analysisDate,1));

		Map<String, Map<String, Object>> askForLeaveItems = Maps.newHashMap();
		//获取排班中的第一个上班卡时间和最后一个下班卡时间，供与请假时间比较
		String firstKssj = Utils.getkssjTime(scheduleResult.get(0),analysisDate);
		String lastJssj = Utils.getjssjTime(scheduleResult.get(scheduleResult.size()-1),analysisDate);
		//筛选和当前排班有时间重叠的请假
		Set<String> jqlxSet = Sets.newHashSet();
		List<Map<String, Object>> haveAskForLeaveList = askForLeaveList.stream().filter(e -> {
			String kssj = e.get("ksrq") + " " + e.get("kssj");
			String jssj = e.get("jsrq") + " " + e.get("jssj");
			// A leave without a start time counts only when it starts on the analysis date itself;
			// one that starts earlier without a time is dropped even if its dates span the day.
			if(e.get("ksrq").equals(analysisDate) && "".equals(Util.null2String(e.get("kssj")))){
				jqlxSet.add(e.get("jqlx").toString());
				return true;
			}else if(!"".equals(Util.null2String(e.get("kssj"))) && 
					DateUtil.getTime(kssj).compareTo(DateUtil.getTime(lastJssj))<0 && DateUtil.getTime(jssj).compareTo(DateUtil.getTime(firstKssj))>0){
				// Both comparisons are strict, so touching does not count as overlap: against a
				// 09:00–18:00 schedule a leave of 18:00–19:00 is dropped while 17:00–19:00 is
				// kept.
				jqlxSet.add(e.get("jqlx").toString());
				return true;
			}else{
				return false;
			}
		}).collect(Collectors.toList());
		log.debug("haveAskForLeaveList : [{}]", haveAskForLeaveList);
		//返回数据
		List<Map<String, Object>> resultList = Lists.newArrayList();
		List<Map<String, Object>> askForLeaveSchedule = Lists.newArrayList();
		// The containers go into resultMap before they are filled, so later additions to
		// askForLeaveItems and askForLeaveSchedule show in the returned map, and the early return
		// below hands back empty ones.
		resultMap.put("askForLeaveList", haveAskForLeaveList);
		resultMap.put("askForLeaveItems", askForLeaveItems);
		resultMap.put("askForLeaveSchedule", askForLeaveSchedule);

		if(jqlxSet.size()==0){
			return resultMap;
		}

		//获取考勤项目数据
		sql = "select * from uf_jcl_kq_kqxm where id in (" + String.join(",", jqlxSet) + ")";
		// The jqlx values are joined straight into the IN list, so each must be a bare numeric id;
		// the set holds each type once.
		List<Map<String, Object>> askForLeaveItemList = DbTools.getSqlToList(sql);
		List<String> fatherItems = askForLeaveItemList.stream()
				.filter(e -> Util.null2String(e.get("sffzcx")).equals(CheckBoxEnum.CHECKED.getKey()))
				.map(e -> e.get("id").toString())
				.collect(Collectors.toList());

		if(fatherItems.size() >0) {
			// Children of all flagged parents are fetched in one query; a child with xmzt '0' is
			// excluded, one with null xmzt is kept.
			sql = "select id keyid,mc kqxm,a.* from uf_jcl_kq_kqxm a where  (xmzt is null or  xmzt <> '0') and a.sjxm in (" + String.join(",", fatherItems) + ")";
			List<Map<String, Object>> sonItemList = DbTools.getSqlToList(sql);
			Map<String, List<Map<String, Object>>> sonGroupMap = sonItemList.stream().collect(Collectors.groupingBy(e -> e.get("sjxm").toString()));

			//如果有子项目集合，那么把子集合卸到请假项目父项目上
			for (Map<String,Object> attendanceItem : askForLeaveItemList){
				if(CheckBoxEnum.CHECKED.getKey().equals(attendanceItem.get("sffzcx"))){
					// A flagged parent with no active child gets a null sonItems entry.
					attendanceItem.put("sonItems",sonGroupMap.get(attendanceItem.get("id")));
				}
			}
		}
		//分离出请假项目信息
		Map<String, List<Map<String, Object>>> askForLeaveItemGroupMap = askForLeaveItemList.stream().collect(Collectors.groupingBy(e -> e.get("id").toString()));

		for (Map<String, Object> askForLeaveData : haveAskForLeaveList) {
			//获取请假项目信息
			Map<String, Object> askForLeaveItem = askForLeaveItemGroupMap.get(askForLeaveData.get("jqlx")).get(0);
			// groupingBy on id yields one-element lists, hence get(0) above.
			String sffzcx = Util.null2String(askForLeaveItem.get("sffzcx"));
			//全天请假的，设置各个班段全天假，后面逻辑判断
			if(CheckBoxEnum.CHECKED.getKey().equals(askForLeaveData.get("qtj"))){
				//父项目需要每个班段按照比例拆分
				if(sffzcx.equals(CheckBoxEnum.CHECKED.getKey())){
					// proportionMap maps each segment type key to its minutes;
					// assembleAskForOrEvectionItem returns the item used for that type, or null,
					// in which case the type adds nothing. Each duration is those minutes
					// converted by the item's hsl rate and hsdw unit, with the first segment's
					// edsc passed along.
					Map<String, Object> proportionMap = Utils.getClassSegmentTimeProportion(scheduleResult, analysisDate);
					for(Map.Entry<String,Object> entry : proportionMap.entrySet()){
						String bdlx = entry.getKey();
						// The value is parsed from its text, so a non-integer value throws
						// NumberFormatException.
						int betweenTimes = Integer.valueOf(entry.getValue().toString());
						Map<String, Object> item = CommonUtil.assembleAskForOrEvectionItem(askForLeaveItem, bdlx);

						if(item != null){
							Map<String,Object> itemMap = Maps.newHashMap();
							itemMap.put("itemduration",Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),
									Util.null2String(item.get("hsdw")),betweenTimes, AccountingUnitEnum.MINUTES,Double.valueOf(scheduleResult.get(0).get("edsc").toString())));
							itemMap.put("item",item.get("keyid"));
							resultList.add(itemMap);
						}
					}
				}else{
					//非父项目每个班段设固定时长
					Map<String,Object> map = Maps.newHashMap();
					map.put("item",askForLeaveData.get("jqlx"));
					// A non-parent full-day leave records the first segment's rated duration edsc
					// as its amount.
					map.put("itemduration",scheduleResult.get(0).get("edsc"));
					resultList.add(map);
				}

				// resultList is shared by every full-day leave, so they accumulate into one list;
				// the key appears only when at least one full-day leave exists.
				resultMap.put("alldayVaction",resultList);
			}
			// Keyed by type, so several leaves of one type leave one entry.
			askForLeaveItems.put(askForLeaveData.get("jqlx").toString(), askForLeaveItem);
		}

		//请假信息中同一时间段，存在多条请假数据，按照排斥规则添加到集合中（工作班段对象一天一种请假排斥只有一种）
		Map<String, List<Map<String, Object>>> askForLeaveGroupMap = haveAskForLeaveList.stream().filter(e -> !"".equals(Util.null2String(e.get("kssj"))) && !"".equals(Util.null2String(e.get("jssj")))).collect(Collectors.groupingBy(e -> Util.null2String(e.get("ksrq")) + Util.null2String(e.get("kssj")) + "&" + Util.null2String(e.get("jsrq")) + Util.null2String(e.get("jssj"))));
		List<Map<String, Object>> filterAskForLeaveList = Lists.newArrayList();
		askForLeaveGroupMap.entrySet().forEach(e -> {
			// Only the first two records of a group are compared, and any further ones are
			// dropped. A record with jcbyxsyqjb checked wins when its yxsydjb names the other
			// record's type; otherwise the first record is kept.
			if(e.getValue().size() > 1){
				Map<String, Object> beforeAskForMap = e.getValue().get(0);
				Map<String, Object> beforeAskForLeaveItem = askForLeaveItemGroupMap.get(beforeAskForMap.get("jqlx")).get(0);
				String beforeJcbyxsyqjb = Util.null2String(beforeAskForLeaveItem.get("jcbyxsyqjb"));
				//可被优先申请的类型
				String beforeyxsydjb = Util.null2String(beforeAskForLeaveItem.get("yxsydjb"));

				Map<String, Object> afterAskForMap = e.getValue().get(1);
				Map<String, Object> afterAskForLeaveItem = askForLeaveItemGroupMap.get(afterAskForMap.get("jqlx")).get(0);
				String afterJcbyxsyqjb = Util.null2String(afterAskForLeaveItem.get("jcbyxsyqjb"));
				String afteryxsydjb = Util.null2String(afterAskForLeaveItem.get("yxsydjb"));

				if(CheckBoxEnum.CHECKED.getKey().equals(beforeJcbyxsyqjb) && beforeyxsydjb.equals(afterAskForMap.get("jqlx"))) {
					filterAskForLeaveList.add(beforeAskForMap);
				}else if(CheckBoxEnum.CHECKED.getKey().equals(afterJcbyxsyqjb) && afteryxsydjb.equals(beforeAskForMap.get("jqlx"))) {
					filterAskForLeaveList.add(afterAskForMap);
				}else{
					filterAskForLeaveList.add(beforeAskForMap);
				}
			}else if(e.getValue().size() == 1){
				filterAskForLeaveList.addAll(e.getValue());
			}
		});


		//筛选非全天的请假信息
		for (Map<String, Object> askForLeaveData : filterAskForLeaveList) {
			Map<String, Object> askForLeaveItem = askForLeaveItemGroupMap.get(askForLeaveData.get("jqlx")).get(0);
			//获取有时间的请假
			if(!"".equals(Util.null2String(askForLeaveData.get("kssj"))) && !"".equals(Util.null2String(askForLeaveData.get("jssj")))){
					// Full-day leaves without times never get here. Each timed leave becomes a
					// leave-type segment carrying the first schedule entry's class data, its own
					// start and end as dtkssj/dtjssj, clock flags from the item's
					// lgsbxydk/fgsbxydk, fixed 60-minute early and late clock windows, and the
					// item's ignore minutes.
					Map<String, Object> askForLeaveMap = new HashMap<String, Object>() {
						{
							put("bcxx", scheduleResult.get(0).get("bcxx"));
							put("bcsdxx", scheduleResult.get(0).get("bcsdxx"));
							put("edsc", scheduleResult.get(0).get("edsc"));
							this.put("bdlx", ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey());
							this.put("dtkssj", askForLeaveData.get("ksrq") + " " + askForLeaveData.get("kssj"));
							this.put("dtjssj", askForLeaveData.get("jsrq") + " " + askForLeaveData.get("jssj"));
							this.put("ksdk", askForLeaveItem.get("lgsbxydk"));
							this.put("jsdk", askForLeaveItem.get("fgsbxydk"));
							this.put("tqdkfzs", Util.null2String("60"));
							this.put("thdkfzs", Util.null2String("60"));
							/* 设定工作班段对象时，若当前存在忽略规则 或 有子项目，且子项目有忽略规则时，则设定班段融合点为当前请假的开始或结束时间 */
							this.put("tqlghlfzs", askForLeaveItem.get("tqlghlfzs"));
							this.put("thfghlfzs", askForLeaveItem.get("thfghlfzs"));
						}
					};
				askForLeaveSchedule.add(askForLeaveMap);
			}
		}
		return resultMap;
	}
}
