/*
 * Lists one employee's leave detail lines that are still in force and not yet revoked, so a
 * revocation workflow can pick from them. The employee and leave type come from the workflow's
 * main table data, with the current user as fallback. Rows are sorted by start date and time,
 * tagged with cxlyid and a readable leave type name, and always returned with status true.
 */
package com.engine.jucailinkq.attendance.workflow.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.User;

/**
 * 获取人员可撤销的请假明细（生效且未撤销），供请假撤销流程使用；每行的 cxlyid 为请假明细id
 */
public class GetAskForLeaveRecordListCmd extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(GetAskForLeaveRecordListCmd.class);

    public GetAskForLeaveRecordListCmd(Map<String, Object> params, User user) {
        this.params = params;
        this.user = user;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // 撤销人、请假类型取自主表数据，未指定撤销人时取当前用户
        Map<String, Object> mainTableData = params.get("mainTableData") instanceof Map ? (Map<String, Object>) params.get("mainTableData") : Maps.newHashMap();
        String empId = Util.null2String(mainTableData.get("xjr"));
        // With neither an xjr value nor a user, empId stays empty and the query matches no
        // employee.
        if ("".equals(empId) && user != null) empId = String.valueOf(user.getUID());
        String leaveType = Util.null2String(mainTableData.get("qjlx"));

        List<Object> sqlParams = Lists.newArrayList(empId);
        // Only records with jlzt 1 count, and a detail line counts as not revoked when cxqj is 0
        // or null. The where clause on b turns the left join into an inner match.
        String sql = "select b.id, b.mainid, b.qjry, b.jqlx, b.ksrq, b.kssj, b.jsrq, b.jssj, b.qjsc, b.qtj, b.btj from uf_jcl_kq_qjjl a " +
                "left join uf_jcl_kq_qjjl_dt1 b on a.id=b.mainid where b.qjry=? and a.jlzt=1 and (b.cxqj=0 or b.cxqj is null)";
        // The leave type filter is added only when qjlx is given; otherwise every leave type of
        // the employee is listed.
        if (!"".equals(leaveType)) {
            sql += " and b.jqlx=?";
            sqlParams.add(leaveType);
        }
        sql += " order by b.ksrq, b.kssj";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, sqlParams.toArray());
        // qjlxName is null for a jqlx id that has no entry in the item name lookup.
        Map<String, String> itemNames = CommonUtil.kqxmIdToNameInfo();
        for (Map<String, Object> data : dataList) {
            // cxlyid repeats the detail id under the key the revocation form reads.
            data.put("cxlyid", data.get("id"));
            data.put("qjlxName", itemNames.get(Util.null2String(data.get("jqlx"))));
        }
        log.debug("GetAskForLeaveRecordListCmd empId : [{}], dataList : [{}]", empId, dataList);
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("status", true);
        resultMap.put("data", dataList);
        return resultMap;
    }
}
