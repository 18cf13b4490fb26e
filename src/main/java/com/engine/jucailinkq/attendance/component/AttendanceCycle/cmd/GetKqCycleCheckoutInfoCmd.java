/*
 * Checks whether each submitted date falls inside an attendance cycle for the user's cycle
 * setting, and reports on each date. The params supply userId, submitDataList (rows of data) and
 * submitStr (the key that holds each row's date). The years of the dates and the user's cycle
 * setting id decide which cycle rows are loaded. Each date is then matched against the loaded
 * rows. The result map holds status, checkoutList (dates whose cycle has status "2"), nocycleList
 * (dates with no cycle) and dataList (the start and end of each matched cycle).
 */
package com.engine.jucailinkq.attendance.component.AttendanceCycle.cmd;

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

public class GetKqCycleCheckoutInfoCmd extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(GetKqCycleCheckoutInfoCmd.class);

    public GetKqCycleCheckoutInfoCmd(Map<String, Object> params) {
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
        Util.null2String(params.get("submitDate"));
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("status", true);

        Set<String> yearSet = Sets.newHashSet();
        for (Map<String, Object> map : submitDataList) {
            // Takes the text before the first "-" as the year, so "2024-03-05" adds "2024". Every
            // row must hold a non-null value under submitStr.
            yearSet.add(map.get(submitStr).toString().split("-")[0]);
        }
        log.debug("GetKqCycleCheckoutInfoCmd userId:[{}],submitDateList:[{}],submitStr:[{}]", new Object[]{userId, submitDataList, submitStr});
        // 获取当前人员的考勤设置套
        String modeId = Utils.getFormmodeIdMap().get("uf_jcl_kq_kqzqmc");
        // If getDataIds yields no id, the uf_jcl_kq_kqzqmc record flagged mrzq=1 is used instead,
        // and only the first such row.
        Set<String> attendanceSetIdsSets = CommonUtil.getDataIds(userId, modeId, null, null);
        log.debug("attendanceSetIdsSets : {}", attendanceSetIdsSets);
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
        // 头部信息
        List<Map<String, Object>> checkoutList = Lists.newArrayList();
        //未获取周期信息日期
        List<String> nocycleList = Lists.newArrayList();
        List<Map<String, Object>> dataList = Lists.newArrayList();
        try {
            pdeptids = DepartmentComInfo.getAllParentDepartId(Util.null2String(departMentMap.get("departmentid")), pdeptids);
            pdeptids = deptid + pdeptids;
            log.debug("pdeptids : [{}]", pdeptids);
            //按考勤周期名称和年份查询周期数据，年份以占位符传入
            String yearPlaceholders = String.join(",", Collections.nCopies(yearSet.size(), "?"));
            sql = "select a.zt,a.ksrq,a.jsrq,a.gzrq,a.gzsj,b.zt dtzt,b.tsbm,b.gzrq dtgzrq,b.gzsj dtgzsj from uf_jcl_kq_kqzq a " +
                    "left join uf_jcl_kq_kqzq_dt1 b on a.id=b.mainid where  a.mc=? and a.nd in (" + yearPlaceholders + ")";
            // Without any cycle setting id, the method returns at once with status false and
            // without checkoutList, nocycleList or dataList.
            if (attendanceSetIdsSets.toArray().length == 0) {
                resultMap.put("status", false);
                return resultMap;
            }
            List<Object> sqlParams = Lists.newArrayList();
            // Only one setting id filters a.mc: the first in the set's iteration order. It must be
            // added before the years to match the placeholder order.
            sqlParams.add(attendanceSetIdsSets.toArray()[0]);
            sqlParams.addAll(yearSet);
            // Because of the left join, a cycle comes back once per detail row, or once with null
            // detail columns if it has none.
            List<Map<String, Object>> list = DbTools.getSqlToList(sql, sqlParams.toArray());
            log.debug("GetKqCycleCheckoutInfoCmd list : [{}]", list);
            for (Map<String, Object> detailData : submitDataList) {
                // Drops any time part, so "2024-03-05 08:30" becomes "2024-03-05".
                String ksrq = Util.null2String(detailData.get(submitStr)).split(" ")[0];
                // Both bounds are inclusive: a cycle from 2024-03-01 to 2024-03-31 matches both
                // 2024-03-01 and 2024-03-31. If a date cannot be parsed, the exception is handled
                // in the catch block below.
                List<Map<String, Object>> cycleTime = list.stream().filter(e -> DateUtil.getTime(e.get("ksrq").toString()).compareTo(DateUtil.getTime(ksrq)) <= 0
                        && DateUtil.getTime(e.get("jsrq").toString()).compareTo(DateUtil.getTime(ksrq)) >= 0)
                        .collect(Collectors.toList());
                log.debug("\u6570\u636e\u4e1a\u52a1\u65e5\u671f:[{}],\u5468\u671f\u6570\u636e:[{}]", ksrq, cycleTime);
                // Only the first matching row is used. dataList gets one entry per matched
                // submitted date, so two dates in the same cycle add two equal entries.
                if (cycleTime.size() > 0) {
                    //增加周期开始日期和结束日期
                    Map<String, Object> date = Maps.newHashMap();
                    date.put("startDate",cycleTime.get(0).get("ksrq"));
                    date.put("endDate",cycleTime.get(0).get("jsrq"));
                    dataList.add(date);
                    String zt = Util.null2String(cycleTime.get(0).get("zt"));
                    String ccGzrq = Util.null2String(cycleTime.get(0).get("gzrq"));
                    String ccGzsj = Util.null2String(cycleTime.get(0).get("gzsj"));
                    String dtTsbm = Util.null2String(cycleTime.get(0).get("tsbm"));
                    String dtZt = Util.null2String(cycleTime.get(0).get("dtzt"));
                    String dtGzrq = Util.null2String(cycleTime.get(0).get("dtgzrq"));
                    String dtGzsj = Util.null2String(cycleTime.get(0).get("dtgzsj"));
                    //验证主数据状态
                    if ("2".equals(zt)) {
                        checkoutList.add(new HashMap<String, Object>() {{
                            put("rq", detailData.get(submitStr));
                            put("cycle", cycleTime);
                        }});
                    }
                } else {
                    // Keeps the full submitted string, including any time part.
                    nocycleList.add(detailData.get(submitStr).toString());
                }
            }
        } catch (Exception e) {
            // A failure, such as a cycle date that cannot be parsed, gives status false, so the
            // caller rejects the step instead of passing on partial lists.
            log.error("catch error :{}", e);
            resultMap.put("status", false);
        }
        log.debug("GetKqCycleCheckoutInfoCmd checkoutList : [{}]", checkoutList);
        log.debug("GetKqCycleCheckoutInfoCmd nocycleList : [{}]", nocycleList);
        // The lists are returned even after a caught failure, holding whatever was gathered before
        // it.
        resultMap.put("checkoutList", checkoutList);
        resultMap.put("nocycleList", nocycleList);
        resultMap.put("dataList", dataList);
        return resultMap;
    }
}
