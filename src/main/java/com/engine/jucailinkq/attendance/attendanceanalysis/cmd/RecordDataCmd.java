/*
 * Writes one day's analysis output for one user into four tables. It upserts the daily row in
 * uf_jcl_kq_cqjg, rebuilds that row's uf_jcl_kq_cqjg_dt1 detail rows, replaces the user's
 * uf_jcl_kq_jbjg rows for the date, and regenerates the unused uf_jcl_kq_jqye rows. The main row
 * id found or created in the first step is the mainid the detail rows hang on, so the upsert must
 * come first. Every write goes through check, which throws AttendanceRunTimeException on a false
 * result and so stops the steps that follow.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.common.exception.AttendanceRunTimeException;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 记录考勤解析结果：
 * 出勤结果(uf_jcl_kq_cqjg，每人每天一条)、考勤项目明细(uf_jcl_kq_cqjg_dt1)、
 * 加班结果(uf_jcl_kq_jbjg)、加班转入的假期余额(uf_jcl_kq_jqye)
 */
public class RecordDataCmd extends AbstractCommonCommand<Map<String, Object>> {
	private static final Logger log = LoggerFactory.getLogger(RecordDataCmd.class);

	/**
	 * 数据状态：已解析。归档流程将其置为0(未处理)后重新解析，3为锁定不再解析
	 */
	private static final String PROCESSED = "1";

	public RecordDataCmd(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public BizLogContext getLogContext() {
		return null;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		String userId = Util.null2String(params.get("userId"));
		String analysisDate = Util.null2String(params.get("analysisDate"));
		List<Map<String, Object>> recordData = (List<Map<String, Object>>) params.get("recordData");
		Map<String, Object> recordDataTime = (Map<String, Object>) params.get("recordDataTime");
		List<Map<String, Object>> classInfo = (List<Map<String, Object>>) params.get("classInfo");
		Map<String, String> formmodeIdMap = (Map<String, String>) params.get("formmodeIdMap");
		// The form-mode id map is loaded only when the caller passes none. It supplies formmodeid
		// for all three tables inserted into below, and passing it in skips this lookup on each
		// call.
		if (formmodeIdMap == null) {
			formmodeIdMap = Utils.getFormmodeIdMap();
		}
		// An explicit modeId param wins over the default; an empty or missing one falls back to
		// the id mapped for uf_jcl_kq_cqjg. It is used only when a new main row is inserted.
		String modeId = "".equals(Util.null2String(params.get("modeId"))) ? Util.null2String(formmodeIdMap.get("uf_jcl_kq_cqjg")) : Util.null2String(params.get("modeId"));

		// Ordering by id means that when several rows exist for this user and date, the lowest id
		// is the one updated and used as mainid.
		String sql = "select id from uf_jcl_kq_cqjg where ygid=? and rq=? order by id";
		List<Map<String, Object>> existList = DbTools.getSqlToList(sql, userId, analysisDate);

		// Insertion order matters: the update statement is built from keySet and bound from
		// values, and a LinkedHashMap keeps both in the same order.
		Map<String, Object> data = new LinkedHashMap<>();
		// Fills the 16 columns j1, c1 … j8, c8 from recordDataTime. Absent, empty or "NULL"
		// entries become null, so an update clears clock times that no longer exist.
		for (int i = 1; i <= 8; i++) {
			data.put("j" + i, clockTime(recordDataTime, "j" + i));
			data.put("c" + i, clockTime(recordDataTime, "c" + i));
		}
		// An empty cqzt or sfxx is stored as the unchecked key rather than null.
		data.put("cqzt", Util.null2String(params.get("cqzt")).equals("") ? CheckBoxEnum.UNCHECKED.getKey() : Util.null2String(params.get("cqzt")));
		data.put("sfxx", Util.null2String(params.get("sfxx")).equals("") ? CheckBoxEnum.UNCHECKED.getKey() : Util.null2String(params.get("sfxx")));
		data.put("rqlx", Util.null2String(params.get("rqlx")));
		// Keeps only the text before the first hyphen of the first classInfo entry's bcxx, e.g.
		// "abc-def" gives "abc". With no classInfo the column is null.
		data.put("bcxx", classInfo != null && classInfo.size() > 0 ? Util.null2String(classInfo.get(0).get("bcxx")).split("-")[0] : null);
		// Rounded to two decimals HALF_UP, e.g. 7.455 becomes 7.46; an empty value stays null.
		data.put("cqsc", toDecimal(params.get("attendanceDuration")));
		data.put("sjzt", PROCESSED);

		String mainId;
		// The update sets exactly the 22 data columns, as "set j1=?,c1=?,…,sjzt=? where id=?",
		// with mainId bound last. ygid, rq, sgsj and the mode columns are left as they are on
		// re-runs.
		if (existList.size() > 0) {
			mainId = Util.null2String(existList.get(0).get("id"));
			List<Object> values = Lists.newArrayList(data.values());
			values.add(mainId);
			sql = "update uf_jcl_kq_cqjg set " + String.join("=?,", data.keySet()) + "=? where id=?";
			check(DbTools.update(sql, values), sql);
		} else {
			data.put("ygid", userId);
			data.put("rq", analysisDate);
			data.put("sgsj", CheckBoxEnum.UNCHECKED.getKey());
			putModeData(data, modeId);
			check(CommonUtil.makeInsertSql("uf_jcl_kq_cqjg", data), "insert into uf_jcl_kq_cqjg");
			// The insert helper returns only a boolean, so the new id is read back as the largest
			// id for this user and date.
			mainId = Util.null2String(DbTools.getSqlToMap("select max(id) id from uf_jcl_kq_cqjg where ygid=? and rq=?", userId, analysisDate).get("id"));
		}

		//考勤项目明细，同一项目时长合计
		sql = "delete from uf_jcl_kq_cqjg_dt1 where mainid=?";
		// Detail rows are rebuilt on each run, so items missing from recordData disappear from the
		// stored result.
		check(DbTools.update(sql, mainId), sql);
		// Durations are summed per item in first-seen order, e.g. A 1.5, B 2, A 0.5 give rows A
		// 2.00 and B 2.00.
		Map<String, BigDecimal> itemDurationMap = new LinkedHashMap<>();
		if (recordData != null) {
			for (Map<String, Object> recordItem : recordData) {
				String item = Util.null2String(recordItem.get("item"));
				if ("".equals(item)) {
					continue;
				}
				BigDecimal itemduration = toDecimal(recordItem.get("itemduration"));
				// An item whose durations are all empty is still written, with a null sc. A null
				// duration never resets a total already summed.
				BigDecimal total = itemDurationMap.containsKey(item) ? itemDurationMap.get(item) : null;
				if (itemduration != null) {
					total = total == null ? itemduration : total.add(itemduration);
				}
				itemDurationMap.put(item, total);
			}
		}
		for (Map.Entry<String, BigDecimal> entry : itemDurationMap.entrySet()) {
			sql = "insert into uf_jcl_kq_cqjg_dt1 (mainid,kqxm,sc) values (?,?,?)";
			check(DbTools.update(sql, mainId, entry.getKey(), entry.getValue()), sql);
		}

		//加班结果
		List<Map<String, Object>> overTimeResultList = (List<Map<String, Object>>) params.get("overTimeResultList");
		// Every overtime row for this user and gsrq is replaced, so a null or empty
		// overTimeResultList leaves none for the date.
		sql = "delete from uf_jcl_kq_jbjg where jbry=? and gsrq=?";
		check(DbTools.update(sql, userId, analysisDate), sql);
		if (overTimeResultList != null) {
			for (Map<String, Object> overTimeResult : overTimeResultList) {
				// The result map is copied before the mode columns are added, so the caller's maps
				// stay unchanged.
				Map<String, Object> row = new LinkedHashMap<>(overTimeResult);
				putModeData(row, formmodeIdMap.get("uf_jcl_kq_jbjg"));
				check(CommonUtil.makeInsertSql("uf_jcl_kq_jbjg", row), "insert into uf_jcl_kq_jbjg");
			}
		}

		//加班转入假期余额：未使用的先删除后重新生成
		List<Map<String, Object>> overTimeHolidayList = (List<Map<String, Object>>) params.get("overTimeHolidayList");
		// Only rows whose yxsc and ztsc are both null or 0 are deleted; a row with either value
		// set survives.
		sql = "delete from uf_jcl_kq_jqye where ygid=? and jbrq=? and (yxsc is null or yxsc=0) and (ztsc is null or ztsc=0)";
		check(DbTools.update(sql, userId, analysisDate), sql);
		if (overTimeHolidayList != null) {
			for (Map<String, Object> overTimeHoliday : overTimeHolidayList) {
				sql = "select id from uf_jcl_kq_jqye where ygid=? and jbrq=? and jqid=?";
				// A surviving row with the same jqid blocks a new one, so a balance already used
				// is not credited twice.
				if (DbTools.getSqlToList(sql, userId, analysisDate, overTimeHoliday.get("jqid")).size() > 0) {
					//已使用的余额保留，不重复转入
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<>(overTimeHoliday);
				// jbrq is forced to analysisDate so that the delete above matches this row on the
				// next run.
				row.put("jbrq", analysisDate);
				putModeData(row, formmodeIdMap.get("uf_jcl_kq_jqye"));
				check(CommonUtil.makeInsertSql("uf_jcl_kq_jqye", row), "insert into uf_jcl_kq_jqye");
			}
		}
		log.debug("userId:{},analysisDate:{} 记录出勤结果: {}, 项目: {}", userId, analysisDate, data, itemDurationMap);
		// The result map is always empty; the output lives only in the tables.
		return Maps.newHashMap();
	}

	/**
	 * 上下班时间，"NULL"或空时记为空
	 */
	private String clockTime(Map<String, Object> recordDataTime, String key) {
		String value = recordDataTime == null ? "" : Util.null2String(recordDataTime.get(key));
		return "".equals(value) || "NULL".equals(value) ? null : value;
	}

	/**
	 * The BigDecimal string constructor throws NumberFormatException on non-numeric text.
	 * Otherwise the value is scaled to two decimals HALF_UP, e.g. "3.14159" gives 3.14.
	 */
	private BigDecimal toDecimal(Object value) {
		String text = Util.null2String(value);
		if ("".equals(text) || "NULL".equals(text)) {
			return null;
		}
		return new BigDecimal(text).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Changes the given map in place: creator 1, creator type 0, plus the current date and the
	 * HH:mm:ss time.
	 */
	private void putModeData(Map<String, Object> data, String modeId) {
		data.put("formmodeid", modeId);
		data.put("modedatacreater", 1);
		data.put("modedatacreatertype", 0);
		data.put("modedatacreatedate", DateUtil.getCurrentDate());
		data.put("modedatacreatetime", DateUtil.getCurrentTime("HH:mm:ss"));
	}

	/**
	 * The exception carries the SQL text or a short insert label. Writes made earlier in execute
	 * are not undone here.
	 */
	private void check(boolean success, String sql) {
		if (!success) {
			throw new AttendanceRunTimeException("考勤结果记录失败：" + sql);
		}
	}
}
