/*
 * Checks each submitted date of a user against the attendance cycles that apply to that user. It
 * finds the cycle set through CommonUtil.getDataIds, or the default set, and loads the cycles of
 * the submitted years with their detail lines. Each date then lands in dataList with its cycle
 * range, in closeList when the cycle counts as closed at submit time, or in nocycleList when no
 * cycle covers it. A detail line whose special departments contain the user's department, or a
 * parent department, overrides the cycle's own status and closing time. Any exception sets status
 * false.
 */
package com.engine.jucailinkq.attendance.workflow.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.company.DepartmentComInfo;

/**
 * 考勤周期关账校验：按人员的考勤周期检查每个提交日期。没有周期覆盖的日期进入nocycleList；
 * 周期已关账的日期进入closeList。人员部门（或上级部门）在周期明细的特殊部门中时，按该明细行的
 * 状态、关账日期和关账时间判断，否则按周期本身的。
 */
public class GetKqCycleTimeIntervalCmd extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(GetKqCycleTimeIntervalCmd.class);

    /**
     * 周期状态：已结账。已结账的周期同样不能再提交。
     */
    private static final String CHECKOUT_STATUS = "2";

    public GetKqCycleTimeIntervalCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        //获取当前用户id
        String userId = Util.null2String(params.get("userId"));
        // 获取提交数据日期列表
        List<Map<String, Object>> submitDataList = (List<Map<String, Object>>) params.get("submitDataList");
        String submitStr = Util.null2String(params.get("submitStr"));
        //提交日期
        String submitDate = Util.null2String(params.get("submitDate"));
        //提交时刻：提交日期 + 当前时间
        String submitTime = submitDate + " " + DateUtil.getCurrentTime("HH:mm");
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("status", true);

        // Years are the text before the first "-" of each submitted value, and every value must be
        // non-null because toString is called on it.
        Set<String> yearSet = Sets.newHashSet();
        for (Map<String, Object> map : submitDataList) {
            yearSet.add(map.get(submitStr).toString().split("-")[0]);
        }
        log.debug("GetKqCycleTimeIntervalCmd userId:[{}],submitDataList:[{}],submitStr:[{}],submitTime:[{}]", new Object[]{userId, submitDataList, submitStr, submitTime});
        // 获取当前人员的考勤设置套
        String modeId = Utils.getFormmodeIdMap().get("uf_jcl_kq_kqzqmc");
        Set<String> attendanceSetIdsSets = CommonUtil.getDataIds(userId, modeId, null, null);
        log.debug("attendanceSetIdsSets : {}", attendanceSetIdsSets);
        // 没有适用的考勤周期时取默认周期
        if (attendanceSetIdsSets.size() == 0) {
            String sql = "select id from uf_jcl_kq_kqzqmc where mrzq=1";
            List<Map<String, Object>> dataList = DbTools.getSqlToList(sql);
            if (dataList.size() > 0) {
                attendanceSetIdsSets.add(dataList.get(0).get("id").toString());
            }
        }

        //获取部门和上级部门
        String sql = "select id,departmentid,subcompanyid1 from hrmresource where id =?";
        Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, userId);
        // 部门
        String deptid = Util.null2String(departMentMap.get("departmentid"));
        // 所有上级部门
        String pdeptids = "";
        //已关账日期
        List<Map<String, Object>> closeList = Lists.newArrayList();
        //未获取周期信息日期
        List<String> nocycleList = Lists.newArrayList();
        List<Map<String, Object>> dataList = Lists.newArrayList();
        try {
            pdeptids = DepartmentComInfo.getAllParentDepartId(deptid, pdeptids);
            pdeptids = deptid + pdeptids;
            log.debug("pdeptids : [{}]", pdeptids);
            String yearPlaceholders = String.join(",", Collections.nCopies(yearSet.size(), "?"));
            sql = "select a.zt,a.ksrq,a.jsrq,a.gzrq,a.gzsj,b.zt dtzt,b.tsbm,b.gzrq dtgzrq,b.gzsj dtgzsj from uf_jcl_kq_kqzq a " +
                    "left join uf_jcl_kq_kqzq_dt1 b on a.id=b.mainid where  a.mc=? and a.nd in (" + yearPlaceholders + ")";
            // With no cycle set at all, the result has status false and no closeList, nocycleList
            // or dataList keys.
            if (attendanceSetIdsSets.toArray().length == 0) {
                resultMap.put("status", false);
                return resultMap;
            }
            List<Object> sqlParams = Lists.newArrayList();
            // Only the first id the set yields is queried, even if the user matches several cycle
            // sets.
            sqlParams.add(attendanceSetIdsSets.toArray()[0]);
            sqlParams.addAll(yearSet);
            List<Map<String, Object>> list = DbTools.getSqlToList(sql, sqlParams.toArray());
            log.debug("GetKqCycleTimeIntervalCmd list : [{}]", list);
            for (Map<String, Object> detailData : submitDataList) {
                // Only the part before the first space is used, so a submitted date-time is
                // checked by its date alone.
                String ksrq = Util.null2String(detailData.get(submitStr)).split(" ")[0];
                // A cycle covers a date when its start is not after the date and its end is not
                // before it, so both ends are inclusive. The left join gives one row per detail
                // line, so one cycle can match several times.
                List<Map<String, Object>> cycleTime = list.stream().filter(e -> DateUtil.getTime(e.get("ksrq").toString()).compareTo(DateUtil.getTime(ksrq)) <= 0
                        && DateUtil.getTime(e.get("jsrq").toString()).compareTo(DateUtil.getTime(ksrq)) >= 0)
                        .collect(Collectors.toList());
                if (cycleTime.size() > 0) {
                    //增加周期开始日期和结束日期
                    Map<String, Object> cycleDates = Maps.newHashMap();
                    // The range and base settings come from the first matching row, which is the
                    // same cycle when all matches come from one cycle.
                    cycleDates.put("startDate", cycleTime.get(0).get("ksrq"));
                    cycleDates.put("endDate", cycleTime.get(0).get("jsrq"));
                    dataList.add(cycleDates);
                    //周期本身的状态、关账日期、关账时间
                    String zt = Util.null2String(cycleTime.get(0).get("zt"));
                    String gzrq = Util.null2String(cycleTime.get(0).get("gzrq"));
                    String gzsj = Util.null2String(cycleTime.get(0).get("gzsj"));
                    //特殊部门：人员部门或上级部门在明细的特殊部门中时取明细的设置，本部门优先
                    Map<String, Object> special = getSpecialDepartmentRow(cycleTime, pdeptids);
                    if (special != null) {
                        zt = Util.null2String(special.get("dtzt"));
                        gzrq = Util.null2String(special.get("dtgzrq"));
                        gzsj = Util.null2String(special.get("dtgzsj"));
                    }
                    if (isClosed(zt, gzrq, gzsj, submitTime)) {
                        closeList.add(new HashMap<String, Object>() {{
                            put("rq", detailData.get(submitStr));
                            put("cycle", cycleTime);
                        }});
                    }
                } else {
                    // Dates outside every loaded cycle, including dates whose year returned no
                    // cycle, are reported as not covered rather than closed.
                    nocycleList.add(detailData.get(submitStr).toString());
                }
            }
        } catch (Exception e) {
            log.error("catch error :{}", e);
            resultMap.put("status", false);
        }
        log.debug("GetKqCycleTimeIntervalCmd closeList : [{}]", closeList);
        log.debug("GetKqCycleTimeIntervalCmd nocycleList : [{}]", nocycleList);
        resultMap.put("closeList", closeList);
        resultMap.put("nocycleList", nocycleList);
        resultMap.put("dataList", dataList);
        return resultMap;
    }

    /**
     * 取特殊部门包含人员部门的周期明细行，按本部门、上级部门的顺序匹配
     */
    private Map<String, Object> getSpecialDepartmentRow(List<Map<String, Object>> cycleTime, String pdeptids) {
        // The outer loop follows department order, so the first department that any detail line
        // names decides the row; empty entries from the split are skipped.
        for (String pdeptid : pdeptids.split(",")) {
            if ("".equals(pdeptid)) {
                continue;
            }
            for (Map<String, Object> row : cycleTime) {
                // tsbm holds department ids separated by ","; ifContainStr is given that separator
                // to test for the department.
                if (CommonUtil.ifContainStr(Util.null2String(row.get("tsbm")), pdeptid, ",")) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * 已结账，或提交时刻已到关账日期+关账时间（关账时间为空取00:00），即为已关账
     */
    private boolean isClosed(String zt, String gzrq, String gzsj, String submitTime) {
        // Status comes first, so a checked-out cycle stays closed even with no closing date.
        if (CHECKOUT_STATUS.equals(zt)) {
            return true;
        }
        if ("".equals(gzrq)) {
            return false;
        }
        // An empty closing time means 00:00, so any submit time on the closing day already counts
        // as closed; with gzsj 18:00, a submit at 17:59 that day is open and one at 18:00 is
        // closed.
        String closeTime = gzrq + " " + ("".equals(gzsj) ? "00:00" : gzsj);
        return DateUtil.getTime(submitTime).compareTo(DateUtil.getTime(closeTime)) >= 0;
    }
}
