/*
 * Static helpers for person groups and scheduling. They resolve which groups a person belongs to,
 * or which people a group's detail rows cover. A detail row covers people directly by empid,
 * through a filter condition on hrmresource, or through a full SQL statement, and each of the last
 * two runs a query per row. They also build id-to-name lookups for departments, subcompanies and
 * shifts, and insert scheduling rows into uf_pbjg.
 */
package com.engine.jucailinkq.attendance.component.persongroup.commonutil;

import com.engine.jucailinkq.attendance.enums.PersonGroupListTypeEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 人员组公共方法
 */
public class PersongroupCommonUtil {

    private static final Logger log = LoggerFactory.getLogger(PersongroupCommonUtil.class);

    /**
     * 获取人员所在的人员组：明细在日期范围内生效，且明细（直接添加的人员、过滤条件或SQL条件）包含该人员
     *
     * @param personGroupData 人员组明细 mainid,empid,filters,bdate,edate,sqltj
     * @param userId          人员id
     * @param startDate       开始日期，为空时不限
     * @param endDate         结束日期，为空时不限
     * @return 人员组id
     */
    public static Set<String> getPersonnelGroupingByPerson(List<Map<String, Object>> personGroupData, String userId, String startDate, String endDate) {
        Set<String> personnelGroupIds = Sets.newHashSet();
        for (Map<String, Object> data : personGroupData) {
            String mainid = Util.null2String(data.get("mainid"));
            String bdate = Util.null2String(data.get("bdate"));
            String edate = Util.null2String(data.get("edate"));
            String empid = Util.null2String(data.get("empid"));
            String filters = Util.null2String(data.get("filters"));
            String sqltj = Util.null2String(data.get("sqltj"));
            // A row is skipped if its group already matched, if it starts after endDate, or if it
            // ends before startDate; an empty bound on either side leaves that side open. Dates
            // are compared as strings, so they need the same zero-padded format.
            if (personnelGroupIds.contains(mainid)
                    || (!"".equals(bdate) && !"".equals(Util.null2String(endDate)) && bdate.compareTo(endDate) > 0)
                    || (!"".equals(edate) && !"".equals(Util.null2String(startDate)) && edate.compareTo(startDate) < 0)) {
                continue;
            }
            boolean contain = false;
            // Only the first non-empty of empid, filters and sqltj decides membership; a row with
            // all three empty never matches.
            if (!"".equals(empid)) {
                contain = empid.equals(userId);
            } else if (!"".equals(filters)) {
                // Each filter or SQL row costs one database query per call, and the caller invokes
                // this once per distinct date.
                contain = getUserIdsByFilters(filters).contains(userId);
            } else if (!"".equals(sqltj)) {
                contain = getUserIdsBySql(sqltj).contains(userId);
            }
            if (contain) {
                personnelGroupIds.add(mainid);
            }
        }
        return personnelGroupIds;
    }

    /**
     * 获取人员组明细中的人员
     *
     * @param personnelGrouping 人员组明细 list_type,mainid,empid,filters,bdate,edate,sqltj
     * @return 人员id
     */
    public static Set<String> getUserIdsByPersonnelGrouping(List<Map<String, Object>> personnelGrouping) {
        Set<String> userIds = Sets.newHashSet();
        for (Map<String, Object> data : personnelGrouping) {
            String listType = Util.null2String(data.get("list_type"));
            String empid = Util.null2String(data.get("empid"));
            String filters = Util.null2String(data.get("filters"));
            String sqltj = Util.null2String(data.get("sqltj"));
            // Direct rows need the PERSON key and a non-empty empid, and condition rows need the
            // CONDITION key and non-empty filters; any other combination adds nobody.
            if (PersonGroupListTypeEnum.PERSON.getKey().equals(listType) && !"".equals(empid)) {
                userIds.add(empid);
            } else if (PersonGroupListTypeEnum.CONDITION.getKey().equals(listType) && !"".equals(filters)) {
                userIds.addAll(getUserIdsByFilters(filters));
            } else if ("2".equals(listType) && !"".equals(sqltj)) {
                userIds.addAll(getUserIdsBySql(sqltj));
            }
        }
        return userIds;
    }

    private static Set<String> getUserIdsByFilters(String filters) {
        // Full-width spellings of the keywords are replaced with ASCII ones before the condition
        // is appended to the SQL text.
        filters = filters.replace("ａｎｄ", "and");
        filters = filters.replace("ｏｒ", "or");
        String sql = "select id,seclevel from hrmresource where 1=1 and " + filters;
        // A condition that mentions "field" needs the custom field table, so the query switches to
        // a join restricted to the HrmCustomFieldByInfoType scope.
        if (filters.contains("field")) {
            sql = "select a.id,a.seclevel from hrmresource a left join cus_fielddata b on a.id=b.id where scope='HrmCustomFieldByInfoType' and " + filters;
        }
        log.debug("getUserIdsByFilters sql : {}", sql);
        return getIds(sql);
    }

    private static Set<String> getUserIdsBySql(String sqltj) {
        sqltj = sqltj.replace("ｓｅｌｅｃｔ", "select");
        sqltj = sqltj.replace("ａｎｄ", "and");
        sqltj = sqltj.replace("ｏｒ", "or");
        sqltj = sqltj.replace("ｊｏｉｎ", "join");
        log.debug("getUserIdsBySql sqltj : {}", sqltj);
        return getIds(sqltj);
    }

    private static Set<String> getIds(String sql) {
        Set<String> ids = Sets.newHashSet();
        // Only the "id" column of each result row is read; duplicate ids collapse in the set, and
        // the SQL must return a column with that name.
        for (Map<String, Object> dataMap : DbTools.getSqlToList(sql)) {
            ids.add(Util.null2String(dataMap.get("id")));
        }
        return ids;
    }

    /**
     * 部门id与名称
     */
    public static Map<String, Object> getDepartMent() {
        // Guava's newHashMap copies the shared lookup, so callers can change the result without
        // touching the source map.
        return Maps.newHashMap(CommonUtil.depIdToNameInfo());
    }

    /**
     * 分部id与名称
     */
    public static Map<String, Object> getSubCompany() {
        return Maps.newHashMap(CommonUtil.subCompanyIdToNameInfo());
    }

    /**
     * 班次id与 名称&简称&颜色
     */
    public static Map<String, String> getClassesAndSimpleNameInformation() {
        Map<String, String> resultMap = Maps.newHashMap();
        // Each value is name, short name and color joined by "&"; a missing part leaves an empty
        // segment, e.g. "A&&" when only the name is set.
        for (Map<String, Object> map : DbTools.getSqlToList("select id,mc,jc,ys from uf_jcl_kq_bcxx")) {
            resultMap.put(Util.null2String(map.get("id")), Util.null2String(map.get("mc")) + "&" + Util.null2String(map.get("jc"))
                    + "&" + Util.null2String(map.get("ys")));
        }
        return resultMap;
    }

    /**
     * 保存排班结果（同一日期以最后排班的为准，见 Utils.getSchedulingList）
     *
     * @param schedulingResults 排班结果
     * @param formmodeId        排班结果模块id
     * @return 是否成功
     */
    public static boolean insertSchedulingResults(List<Map<String, Object>> schedulingResults, String formmodeId) {
        // Each row is copied before formmodeid is added, so the caller's maps stay unchanged. The
        // first failed insert returns false and later rows are not attempted; an empty list
        // returns true.
        for (Map<String, Object> schedulingResult : schedulingResults) {
            Map<String, Object> data = Maps.newHashMap(schedulingResult);
            data.put("formmodeid", formmodeId);
            if (!CommonUtil.makeInsertSql("uf_pbjg", data)) {
                return false;
            }
        }
        return true;
    }
}
