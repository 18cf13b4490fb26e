/*
 * Writes attendance allowance rows and reads them back for a confirmation form.
 * addAllowanceRecords parses a JSON array, adds form-module metadata to each row and inserts all
 * rows with one CommonUtil.insertBatch call. getAllowanceRecordList builds a parameterised query
 * for one person and an optional date range, then renames the columns to the detail fields. Both
 * methods report through a status entry in the returned map, and fail fills in status false with a
 * message.
 */
package com.engine.jucailinkq.attendance.workflow.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.workflow.service.AllowanceService;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 出勤津贴（uf_jcl_kq_cqjt）记录：新增、按人员和日期查询（津贴确认流程明细）
 */
public class AllowanceServiceImpl extends Service implements AllowanceService {
    private static final Logger log = LoggerFactory.getLogger(AllowanceServiceImpl.class);

    /**
     * 补贴明细表新增数据。记录取自参数data（JSON数组，每条含yg、rq、jtlx、sc、zt、bz）。
     * 返回status、message。
     */
    @Override
    public Map<String, Object> addAllowanceRecords(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            // An empty or blank data value yields an empty list and the no-data message; malformed
            // JSON throws and ends in the catch with the save-failure message.
            List<Map<String, String>> recordList = Utils.resolveList_Map(Util.null2String(params.get("data")));
            if (recordList.size() == 0) {
                return fail(resultMap, "没有补贴数据！");
            }
            // When uf_jcl_kq_cqjt has no registered module the lookup yields null, which is stored
            // here as an empty string.
            String formmodeId = Util.null2String(Utils.getFormmodeIdMap().get("uf_jcl_kq_cqjt"));
            // Date and time are taken once, so every row of one call carries the same creation
            // stamp.
            String createDate = DateUtil.getCurrentDate();
            String createTime = DateUtil.getCurrentTime("HH:mm:ss");
            List<Map<String, Object>> insertList = new ArrayList<>();
            for (int i = 0; i < recordList.size(); i++) {
                Map<String, String> record = recordList.get(i);
                String yg = Util.null2String(record.get("yg"));
                String rq = Util.null2String(record.get("rq"));
                String jtlx = Util.null2String(record.get("jtlx"));
                String sc = Util.null2String(record.get("sc"));
                String zt = Util.null2String(record.get("zt"));
                Map<String, Object> insertMap = new LinkedHashMap<>();
                insertMap.put("yg", yg);
                insertMap.put("rq", rq);
                insertMap.put("jtlx", jtlx);
                insertMap.put("sc", sc);
                insertMap.put("zt", zt);
                insertMap.put("bz", Util.null2String(record.get("bz")));
                insertMap.put("formmodeid", formmodeId);
                insertMap.put("modedatacreater", user == null ? null : user.getUID());
                insertMap.put("modedatacreatertype", "0");
                insertMap.put("modedatacreatedate", createDate);
                insertMap.put("modedatacreatetime", createTime);
                insertList.add(insertMap);
            }
            // Nothing is reported per row: one false result from insertBatch fails the whole call.
            if (!CommonUtil.insertBatch(insertList, "uf_jcl_kq_cqjt")) {
                return fail(resultMap, "补贴数据保存失败！");
            }
            resultMap.put("status", true);
            // For three records the message reads 新增3条补贴记录.
            resultMap.put("message", "新增" + insertList.size() + "条补贴记录");
        } catch (Exception e) {
            log.error("addAllowanceRecords error : [{}]", e);
            return fail(resultMap, "补贴数据保存失败！");
        }
        return resultMap;
    }

    /**
     * 根据异动明细获取补贴记录：mainTableData中确认人xjr在ksrq至jsrq（可为空）内的出勤津贴，
     * 按津贴确认流程明细字段返回（jtid、rq、jtlx、sc、zt、sm）。
     */
    @Override
    public Map<String, Object> getAllowanceRecordList(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>();
        // A missing mainTableData is treated as empty, so xjr becomes an empty string and the
        // query still runs with that empty yg value.
        Map<String, Object> mainTableData = (Map<String, Object>) params.get("mainTableData");
        if (mainTableData == null) {
            mainTableData = new HashMap<>();
        }
        String xjr = idToString(mainTableData.get("xjr"));
        String startDate = Util.null2String(mainTableData.get("ksrq"));
        String endDate = Util.null2String(mainTableData.get("jsrq"));
        String sql = "select id,yg,rq,jtlx,sc,zt,bz from uf_jcl_kq_cqjt where yg=?";
        List<Object> sqlParams = new ArrayList<>();
        sqlParams.add(xjr);
        // Each bound is added only when it is given. A ksrq of 2024-01-01 with an empty jsrq gives
        // where yg=? and rq>=? order by rq,id with the parameters [xjr, 2024-01-01].
        if (!"".equals(startDate)) {
            sql += " and rq>=?";
            sqlParams.add(startDate);
        }
        if (!"".equals(endDate)) {
            sql += " and rq<=?";
            sqlParams.add(endDate);
        }
        // Sorting by id after rq keeps rows of the same day in a stable order.
        sql += " order by rq,id";
        List<Map<String, Object>> list = DbTools.getSqlToList(sql, sqlParams.toArray());
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Map<String, Object> detail = new HashMap<>();
            // The row id is returned as jtid, and bz is returned as sm with a null bz becoming an
            // empty string.
            detail.put("jtid", map.get("id"));
            detail.put("yg", map.get("yg"));
            detail.put("rq", map.get("rq"));
            detail.put("jtlx", map.get("jtlx"));
            detail.put("sc", map.get("sc"));
            detail.put("zt", map.get("zt"));
            detail.put("sm", Util.null2String(map.get("bz")));
            dataList.add(detail);
        }
        resultMap.put("status", true);
        resultMap.put("data", dataList);
        return resultMap;
    }

    /**
     * Writes onto the given map and returns it, so callers can return the result directly.
     */
    private Map<String, Object> fail(Map<String, Object> resultMap, String message) {
        resultMap.put("status", false);
        resultMap.put("message", message);
        return resultMap;
    }

    /**
     * mainTableData经Gson解析后数字为Double（12.0），人员id转回整数文本
     */
    private String idToString(Object value) {
        // A Double such as 12.0 becomes "12". Because longValue drops any fraction, 12.7 also
        // gives "12". Other values become trimmed text, and null becomes an empty string.
        if (value instanceof Number) {
            return String.valueOf(((Number) value).longValue());
        }
        return Util.null2String(value).trim();
    }
}
