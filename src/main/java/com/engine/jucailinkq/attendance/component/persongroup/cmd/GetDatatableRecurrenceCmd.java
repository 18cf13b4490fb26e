/*
 * Looks up the stored scheduling rows of one object for a date range and, for a person with
 * recurrence on, also those inherited from person groups, departments (own and parent) and the
 * subcompany. Each candidate object gets a numeric level in levelMap; person-group membership is
 * checked per schedule date. Rows are then reduced to the lowest level found on each date. The
 * surviving dates are paged, so the rows of one date always stay on the same page. The command is
 * stateless apart from the request params, and everything is computed inside execute.
 */
package com.engine.jucailinkq.attendance.component.persongroup.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.component.persongroup.commonutil.PersongroupCommonUtil;
import com.engine.jucailinkq.attendance.enums.ApplicableOrganizationEnum;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.company.DepartmentComInfo;

/**
 * 查询排班结果（uf_pbjg）。
 * 参数：pblx 对象类型（0人员 1人员组 2部门 3分部）、pbdx 对象id、startDate/endDate 日期范围（含）、
 * current/pageSize 按日期分页、recurrence 为1且对象为人员时递归取人员组、部门（含上级部门）、分部的排班，
 * 每个日期只保留最具体的一级（人员 > 人员组 > 部门（近的优先） > 分部）。
 * 结果：dataTableList 为排班行（同一日期同一级可能多行，由 Utils.getSchedulingList 取最新）。
 */
public class GetDatatableRecurrenceCmd extends AbstractCommonCommand<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(GetDatatableRecurrenceCmd.class);

    /**
     * 只允许查询排班结果表，请求里的 tableName 不进入 sql
     */
    private static final String TABLE_NAME = "uf_pbjg";

    public GetDatatableRecurrenceCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        String startDate = Util.null2String(params.get("startDate"));
        String endDate = Util.null2String(params.get("endDate"));
        String pblx = Util.null2String(params.get("pblx"));
        String pbdx = Util.null2String(params.get("pbdx"));
        // current is a 1-based page number over distinct dates, not over rows, and pageSize counts
        // dates per page; recurrence is on only for the exact string "1".
        int current = Util.getIntValue(Util.null2String(params.get("current")));
        int pageSize = Util.getIntValue(Util.null2String(params.get("pageSize")));
        boolean recurrence = "1".equals(Util.null2String(params.get("recurrence")));

        // 对象及其级别：key 为 dxlx + "|" + 对象id，value 为级别（越小越优先）
        Map<String, Integer> levelMap = Maps.newHashMap();
        // The requested object itself gets level 0, so its own rows always win over any inherited
        // row on the same date.
        levelMap.put(pblx + "|" + pbdx, 0);
        // Inheritance applies only when pblx is the personnel key; for any other type only rows of
        // exactly that type and id get a level, and every other row is dropped later.
        boolean personRecurrence = recurrence && ApplicableOrganizationEnum.PERSONNEL.getKey().equals(pblx);
        if (personRecurrence) {
            Map<String, Object> person = DbTools.getSqlToMap("select id,departmentid,subcompanyid1 from hrmresource where id =?", pbdx);
            String personDeptId = Util.null2String(person.get("departmentid"));
            String pdeptids = "";
            // If the parent lookup fails, the error is logged and pdeptids stays empty, so only
            // the person's own department is ranked.
            try {
                pdeptids = DepartmentComInfo.getAllParentDepartId(personDeptId, pdeptids);
            } catch (Exception e) {
                log.error("getAllParentDepartId error : {}", e);
            }
            // Departments get consecutive levels starting at 100 in list order, so the nearer one
            // wins; for a concatenated list "5,3,1", department 5 gets 100, 3 gets 101 and 1 gets
            // 102. Empty entries are skipped, and putIfAbsent keeps the first level of a repeated
            // id.
            int level = 100;
            for (String deptId : (personDeptId + pdeptids).split(",")) {
                if (!"".equals(deptId)) {
                    levelMap.putIfAbsent(ApplicableOrganizationEnum.DEPARTMENT.getKey() + "|" + deptId, level++);
                }
            }
            // The subcompany gets 1000, below every department, so it only applies to dates with
            // no closer schedule.
            if (person.get("subcompanyid1") != null) {
                levelMap.put(ApplicableOrganizationEnum.SUBCOMPANY.getKey() + "|" + person.get("subcompanyid1"), 1000);
            }
        }

        // The date bounds are compared in SQL, so both ends are inclusive and bcrq must sort the
        // same way as the passed strings.
        String sql = "select * from " + TABLE_NAME + " where bcrq>=? and bcrq<=?";
        List<Object> sqlParams = Lists.newArrayList(startDate, endDate);
        // With inheritance the query fetches all four object types and relies on levelMap to drop
        // rows of unrelated objects; otherwise only rows of the requested type are read.
        if (personRecurrence) {
            sql += " and dxlx in (?,?,?,?)";
            sqlParams.add(ApplicableOrganizationEnum.PERSONNEL.getKey());
            sqlParams.add(ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey());
            sqlParams.add(ApplicableOrganizationEnum.DEPARTMENT.getKey());
            sqlParams.add(ApplicableOrganizationEnum.SUBCOMPANY.getKey());
        } else {
            sql += " and dxlx=?";
            sqlParams.add(pblx);
        }
        List<Map<String, Object>> rows = DbTools.getSqlToList(sql, sqlParams.toArray());

        // 人员组的排班：按排班日期判断该人员是否在组里
        List<Map<String, Object>> groupRows = personRecurrence ? rows.stream()
                .filter(e -> ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey().equals(Util.null2String(e.get("dxlx"))))
                .collect(Collectors.toList()) : Lists.newArrayList();
        // Maps each schedule date to the person-group ids that contain the person on that date; it
        // stays empty when there are no group rows or no inheritance.
        Map<String, Set<String>> groupIdsByDate = Maps.newHashMap();
        if (groupRows.size() > 0) {
            // The group id is the part of dx before the first "-", matching how dx is cut again
            // when ranking rows.
            List<String> groupIds = groupRows.stream().map(e -> Util.null2String(e.get("dx")).split("-")[0]).distinct().collect(Collectors.toList());
            String groupSql = "select mainid,empid,filters,bdate,edate,sqltj from uf_ryqz_dt1 where mainid in ("
                    + String.join(",", Collections.nCopies(groupIds.size(), "?")) + ")";
            List<Map<String, Object>> personGroupData = DbTools.getSqlToList(groupSql, groupIds.toArray());
            for (Map<String, Object> groupRow : groupRows) {
                String bcrq = Util.null2String(groupRow.get("bcrq"));
                // computeIfAbsent evaluates membership once per distinct date, with a one-day
                // window, even when several group rows share that date.
                groupIdsByDate.computeIfAbsent(bcrq, d -> PersongroupCommonUtil.getPersonnelGroupingByPerson(personGroupData, pbdx, d, d));
            }
        }

        // 每个日期只保留级别最小的行
        Map<String, List<Map<String, Object>>> rowsByDate = new TreeMap<>();
        Map<String, Integer> bestLevelByDate = Maps.newHashMap();
        for (Map<String, Object> row : rows) {
            String bcrq = Util.null2String(row.get("bcrq"));
            String dxlx = Util.null2String(row.get("dxlx"));
            String dx = Util.null2String(row.get("dx")).split("-")[0];
            Integer level = levelMap.get(dxlx + "|" + dx);
            // A group row without its own level ranks 10, between the person (0) and departments
            // (100 and up), but only if the person is in that group on that row's date.
            if (level == null && ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey().equals(dxlx)
                    && groupIdsByDate.getOrDefault(bcrq, Collections.emptySet()).contains(dx)) {
                level = 10;
            }
            if (level == null) {
                continue;
            }
            Integer best = bestLevelByDate.get(bcrq);
            // A lower level replaces the date's row list, an equal level appends to it, and a
            // higher level is ignored. For example, with department rows at 100 followed by a
            // group row at 10, only the group row is kept.
            if (best == null || level < best) {
                bestLevelByDate.put(bcrq, level);
                rowsByDate.put(bcrq, Lists.newArrayList(row));
            } else if (level.equals(best)) {
                rowsByDate.get(bcrq).add(row);
            }
        }

        // 按日期分页，一页不拆开同一日期的行
        List<String> dates = Lists.newArrayList(rowsByDate.keySet());
        // rowsByDate is a TreeMap, so dates come in ascending string order; page numbers below 1
        // are treated as page 1. With 25 dates, pageSize 10 and current 3, from is 20 and to is
        // 25; a page past the end gives from equal to to and an empty list.
        int from = Math.min(Math.max(current - 1, 0) * pageSize, dates.size());
        int to = Math.min(from + pageSize, dates.size());
        List<Map<String, Object>> dataTableList = Lists.newArrayList();
        for (String date : dates.subList(from, to)) {
            dataTableList.addAll(rowsByDate.get(date));
        }
        log.debug("GetDatatableRecurrenceCmd pblx : [{}], pbdx : [{}], dates : [{}]", pblx, pbdx, dates.size());

        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("dataTableList", dataTableList);
        return resultMap;
    }
}
