/*
 * Works out which leave-rule records apply to each employee, from the organisation assignments
 * stored for one modeId. Assignments read from uf_jcl_syzz are sorted by target type into person,
 * person-group, department and subcompany maps, each from level jb to rule dataid. Person groups
 * are expanded to user ids by getPersonGroupUserIds, and departments and subcompanies through one
 * hrmresource query. The levels are merged into personMap in the order person, group, department,
 * subcompany, and each later source only adds levels an employee does not yet have. A final pass
 * turns each employee's level-to-rule map into level-to-rule-rows, using the rows read from
 * uf_jcl_kq_jqed.
 */
package com.engine.jucailinkq.common.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.ApplicableOrganizationEnum;
import com.engine.jucailinkq.common.util.DbTools;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 获取按员工去重去合并去掉重复休假规则的数据
 */
public class GetPersonDateBySuitOrganzation extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(GetPersonDateBySuitOrganzation.class);

    /**
     * Returns null, so this command supplies no business log context.
     */
    public BizLogContext getLogContext() {

        return null;
    }

    /**
     * The parameters go into the inherited params field; execute reads only modeId from them.
     */
    public GetPersonDateBySuitOrganzation(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {

        String modeId = Util.null2String(params.get("modeId"));

        String sql = "select dxlx,aqjb,dataid,dx from uf_jcl_syzz where modeid=?";

        // Each row assigns rule dataid to one target dx, whose kind is given by dxlx; only rows of
        // the requested modeId are loaded.
        List<Map<String, Object>> organzationList = DbTools.getSqlToList(sql,modeId);

        // Rule rows are joined with their detail rows, so a rule with several details appears once
        // per detail, and rules whose gzzt is '1' are left out.
        sql = "select a.id dataid,b.id detailid,a.*,b.* from uf_jcl_kq_jqed a left join uf_jcl_kq_jqed_dt1 b on a.id=b.mainid where (gzzt is null or  gzzt <> '1')";

        List<Map<String, Object>> vacationList = DbTools.getSqlToList(sql);

        // Each of these four maps is keyed by target id and holds a map from level jb to rule
        // dataid; personMap later also receives the expanded group, department and subcompany
        // entries.
        Map<String, Object> personMap = Maps.newHashMap();
        Map<String, Object> personOrganzationMap = Maps.newHashMap();
        Map<String, Object> departMentMap = Maps.newHashMap();
        Map<String, Object> subCompanyMap = Maps.newHashMap();

        // 以 dataid + dx 为key，aqjb 为value。如果已经有了对应的key，就拼起来
        Map<String, String> organzationByMap = Maps.newHashMap();
        for (Map<String, Object> map : organzationList) {
            String dataid = Util.null2String(map.get("dataid"));
            String aqjb = Util.null2String(map.get("aqjb"));
            String dx = Util.null2String(map.get("dx")).split("-")[0];
            String key = dataid + "-" + dx;

            // 拼接
            String oldvalue = organzationByMap.get(key);
            if (oldvalue == null) {
                organzationByMap.put(key, aqjb);
            } else {
                oldvalue += "," + aqjb;
                organzationByMap.put(key, oldvalue);
            }
        }

        // 把休假规则存进一个map里 key是ID value是级别
        Map<String, String> vacationMap = Maps.newHashMap();
        for (Map<String, Object> vocation : vacationList) {
            // Maps rule id to level, with rows of the same rule overwriting each other; dataid and
            // jb must be non-null here, since toString() is called on them.
            vacationMap.put(vocation.get("dataid").toString(), vocation.get("jb").toString());
        }

        // 把休假ID作为分组
        Map<String, List<Map<String, Object>>> vacationGroupByDataIdMap = vacationList.stream()
                .collect(Collectors.groupingBy(e -> e.get("dataid").toString()));

        // These sets feed the IN lists of the later queries, and they drop duplicates when several
        // assignments point at the same target.
        Set<String> personOrganzationIds = Sets.newHashSet();
        Set<String> departMentIds = Sets.newHashSet();
        Set<String> subCompanyIds = Sets.newHashSet();

        for (Map<String, Object> organzation : organzationList) {

            // The target id is the part of dx before the first '-', e.g. "15-Sales" gives "15"; a
            // dx without '-' is used whole.
            String dx = Util.null2String(organzation.get("dx")).split("-")[0];
            String dataid = Util.null2String(organzation.get("dataid"));
            // jb is null when the rule is not among the loaded rule rows; such entries are still
            // stored here and only dropped in the final loop.
            String jb = vacationMap.get(dataid);

            if (ApplicableOrganizationEnum.PERSONNEL.getKey().equals(organzation.get("dxlx"))) {// 人员
                Map<String, String> personHolidayMap = (Map<String, String>) personMap.get(dx);
                if (personHolidayMap == null) {
                    personHolidayMap = Maps.newHashMap();
                    personMap.put(dx, personHolidayMap);
                }
                // Within one target, a later assignment with the same level replaces the earlier
                // rule id, so each target keeps one rule per level.
                personHolidayMap.put(jb, dataid);
            } else if (ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey().equals(organzation.get("dxlx"))) {// 人员组
                // 人员组里面又获取人员 需要去重
                personOrganzationIds.add(dx);
                Map<String, String> personGroupHolidayMap = (Map<String, String>) personOrganzationMap.get(dx);
                if (personGroupHolidayMap == null) {
                    personGroupHolidayMap = Maps.newHashMap();
                    personOrganzationMap.put(dx, personGroupHolidayMap);
                }
                personGroupHolidayMap.put(jb, dataid);
            } else if (ApplicableOrganizationEnum.DEPARTMENT.getKey().equals(organzation.get("dxlx"))) {// 部门
                departMentIds.add(dx);
                Map<String, String> departMentHolidayMap = (Map<String, String>) departMentMap.get(dx);
                if (departMentHolidayMap == null) {
                    departMentHolidayMap = Maps.newHashMap();
                    departMentMap.put(dx, departMentHolidayMap);
                }
                departMentHolidayMap.put(jb, dataid);
            } else if (ApplicableOrganizationEnum.SUBCOMPANY.getKey().equals(organzation.get("dxlx"))) {// 分部
                subCompanyIds.add(dx);
                Map<String, String> subCompanyHolidayMap = (Map<String, String>) subCompanyMap.get(dx);
                if (subCompanyHolidayMap == null) {
                    subCompanyHolidayMap = Maps.newHashMap();
                    subCompanyMap.put(dx, subCompanyHolidayMap);
                }
                subCompanyHolidayMap.put(jb, dataid);
            }
        }

        // With both sets empty no condition is added, and every hrmresource row is read.
        sql = "select id,departmentid,subcompanyid1,seclevel from hrmresource where 1=1";
        if (departMentIds.size() > 0) {
            sql += " and departmentid in (" + String.join(",", departMentIds) + ")";
        }
        // Because AND binds tighter than OR, the combined condition selects employees in any
        // listed department or any listed subcompany.
        if (subCompanyIds.size() > 0 && departMentIds.size() > 0) {
            sql += " or subcompanyid1 in (" + String.join(",", subCompanyIds) + ")";
        } else if (subCompanyIds.size() > 0 && departMentIds.size() == 0) {
            sql += " and subcompanyid1 in (" + String.join(",", subCompanyIds) + ")";
        }

        List<Map<String, Object>> hrmListByDepartAndSubCompanyIds = DbTools.getSqlToList(sql);
        // The same row list is grouped twice, once by department and once by subcompany; a null id
        // groups under the empty string.
        Map<String, List<Map<String, Object>>> hrmListGroupByDepart = hrmListByDepartAndSubCompanyIds.stream()
                .collect(Collectors.groupingBy(e -> Util.null2String(e.get("departmentid"))));

        log.info("hrmListGroupByDepart : [{}]", hrmListGroupByDepart);

        Map<String, List<Map<String, Object>>> hrmListGroupBySubCompany = hrmListByDepartAndSubCompanyIds.stream()
                .collect(Collectors.groupingBy(e -> Util.null2String(e.get("subcompanyid1"))));

        log.info("hrmListGroupBySubCompany : [{}]", hrmListGroupBySubCompany);

        // 人员组查询 如果personOrganzationIds >0才执行
        if (personOrganzationIds.size() > 0) {
            // Groups are expanded only when some exist, because the lookup builds an IN list from
            // these ids and an empty list would make the SQL invalid.
            Map<String, Set<String>> personGroupUserIds = getPersonGroupUserIds(personOrganzationIds);// 获取人员组对应的人员
            log.info("personGroupUserIds : [{}]", personGroupUserIds);
            log.info("personOrganzationMap : [{}]", personOrganzationMap);

            for (Map.Entry<String, Object> entry : personOrganzationMap.entrySet()) {
                String personGroupId = entry.getKey();
                Map<String, String> personGroupHolidayMap = (Map<String, String>) entry.getValue();
                Set<String> userIds = personGroupUserIds.get(personGroupId);
                // 人员组下没有人员
                if (userIds == null) {
                    // A group with no detail rows is absent from personGroupUserIds and adds
                    // nothing.
                    continue;
                }

                for (String userId : userIds) {
                    // 获取人员去重时候的假期对象
                    Map<String, String> personHolidayMap =
                            personMap.get(userId) == null ? null : (Map<String, String>) personMap.get(userId);

                    // 如果没有 则把人员组的休假对象都给拿过来
                    if (personHolidayMap == null) {
                        // A copy is stored so that later merges into this employee's map leave the
                        // group's map, shared by the other members, unchanged.
                        personMap.put(userId, Maps.newHashMap(personGroupHolidayMap));
                        continue;
                    }
                    // 如果有人员组对应的假期对象，则找不到对应假期的对象再putin
                    for (Map.Entry<String, String> personGroupHolidayEntry : personGroupHolidayMap.entrySet()) {
                        // Levels the employee already holds are kept, and only missing ones come
                        // from the group; e.g. employee {1: A} with group {1: B, 2: C} gives {1:
                        // A, 2: C}. For an employee in several groups, the group visited first in
                        // HashMap order supplies a shared level.
                        if (personHolidayMap.get(personGroupHolidayEntry.getKey()) == null) {// 没找到级别的
                            personHolidayMap.put(personGroupHolidayEntry.getKey(), personGroupHolidayEntry.getValue());
                        }
                    }
                    personMap.put(userId, personHolidayMap);
                }
            }
        }

        log.info("before personMap : [{}]", personMap);
        log.info("departMentMap : [{}]", departMentMap);
        // 获取部门
        for (Map.Entry<String, Object> entry : departMentMap.entrySet()) {
            String departMentId = entry.getKey();
            Map<String, String> departMentHolidayMap = (Map<String, String>) entry.getValue();

            // Only departments that carry assignments are looked up, although hrmListGroupByDepart
            // may also hold employees fetched for subcompanies.
            List<Map<String, Object>> userIds = hrmListGroupByDepart.get(departMentId);
            // 部门下没有人员
            if (userIds == null) {
                continue;
            }

            for (Map<String, Object> userIdMap : userIds) {

                String userId = Util.null2String(userIdMap.get("id"));

                // 获取人员去重时候的假期对象
                Map<String, String> personHolidayMap =
                        personMap.get(userId) == null ? null : (Map<String, String>) personMap.get(userId);

                // 如果没有 则把部门的休假对象都给拿过来
                if (personHolidayMap == null) {
                    // Copied for the same reason as the group maps, so the department map is not
                    // changed through one employee.
                    personMap.put(userId, Maps.newHashMap(departMentHolidayMap));
                }
                // 如果有部门对应的假期对象，则找不到对应假期的对象再putin
                else {
                    for (Map.Entry<String, String> departMentHolidayEntry : departMentHolidayMap.entrySet()) {
                        // Department levels only fill gaps left by direct and group assignments,
                        // so a person or group rule for a level outranks a department rule for it.
                        if (personHolidayMap.get(departMentHolidayEntry.getKey()) == null) {// 没找到级别的
                            personHolidayMap.put(departMentHolidayEntry.getKey(), departMentHolidayEntry.getValue());
                        }
                    }
                    personMap.put(userId, personHolidayMap);
                }


            }
        }
        log.info("subCompanyMap : [{}]", subCompanyMap);
        // 获取分部
        for (Map.Entry<String, Object> entry : subCompanyMap.entrySet()) {
            String subCompanyId = entry.getKey();
            Map<String, String> subCompanyHolidayMap = (Map<String, String>) entry.getValue();

            List<Map<String, Object>> userIds = hrmListGroupBySubCompany.get(subCompanyId);
            // 分部下没有人员
            if (userIds == null) {
                continue;
            }

            for (Map<String, Object> userIdMap : userIds) {
                String userId = Util.null2String(userIdMap.get("id"));

                // 获取人员去重时候的假期对象
                Map<String, String> personHolidayMap =
                        personMap.get(userId) == null ? null : (Map<String, String>) personMap.get(userId);

                // 如果没有 则把分部的休假对象都给拿过来
                if (personHolidayMap == null) {
                    personMap.put(userId, subCompanyHolidayMap);
                }
                // 如果有分部对应的假期对象，则找不到对应假期的对象再putin
                else {
                    for (Map.Entry<String, String> subCompanyHolidayEntry : subCompanyHolidayMap.entrySet()) {
                        // Subcompany levels are applied last and only fill levels that are still
                        // missing, which makes them the lowest-priority source.
                        if (personHolidayMap.get(subCompanyHolidayEntry.getKey()) == null) {// 没找到级别的
                            personHolidayMap.put(subCompanyHolidayEntry.getKey(), subCompanyHolidayEntry.getValue());
                        }
                    }
                    personMap.put(userId, personHolidayMap);
                }


            }
        }

        log.info("personMap : [{}]", personMap);

        // 通过personmap找到假期数据

        Map<String, Object> newpersonMap = Maps.newHashMap();

        // Converts each employee's level-to-rule-id map into level-to-rule-rows using
        // vacationGroupByDataIdMap.
        for (Map.Entry<String, Object> entry : personMap.entrySet()) {
            String userId = entry.getKey();
            Map<String, String> vocationMap = (Map<String, String>) entry.getValue();
            Map<String, Object> dataMap = Maps.newHashMap();

            for (Map.Entry<String, String> vocationEntry : vocationMap.entrySet()) {
                String jb = vocationEntry.getKey();
                String dataId = vocationEntry.getValue();
                // Entries with a null or empty level are dropped here, and so are rule ids with no
                // loaded rows.
                if (jb != null && !"".equals(jb)) {
                    if (vacationGroupByDataIdMap.get(dataId) != null) {
                        // A level maps to every joined row of its rule, one per detail row, so
                        // callers see the rule's details under that level.
                        dataMap.put(jb, vacationGroupByDataIdMap.get(dataId));
                    }
                }
            }
            // An employee whose levels were all dropped still appears, with an empty map.
            newpersonMap.put(userId, dataMap);
        }

        return newpersonMap;
    }

    /**
     * Resolves each person group id to the set of employee ids it covers, one uf_ryqz_dt1 row at a
     * time; the ids are joined into the IN list as given, so they must be plain numeric id
     * strings.
     */
    public Map<String, Set<String>> getPersonGroupUserIds(Set<String> personOrganzationIds) {
        String sql =
                "select b.mainid,b.empid,b.filters,b.sqltj,b.bdate,b.edate,a.list_type from uf_ryqz a left join uf_ryqz_dt1 b on a.id=b.mainid where  mainid in ("
                        + String.join(",", personOrganzationIds) + ")";

        List<Map<String, Object>> personGroupDataList = DbTools.getSqlToList(sql);

        Map<String, Set<String>> personGroupUserIds = Maps.newHashMap();

        for (Map<String, Object> personGroupData : personGroupDataList) {
            String id = Util.null2String(personGroupData.get("mainid"));
            String empid = Util.null2String(personGroupData.get("empid"));
            String filters = Util.null2String(personGroupData.get("filters"));
            String list_type = Util.null2String(personGroupData.get("list_type"));
            String sqltj = Util.null2String(personGroupData.get("sqltj"));

            // Any group with at least one detail row gets a set, possibly empty, and the Set
            // merges users reached by several rows.
            Set<String> userIds = personGroupUserIds.get(id);
            if (userIds == null) {
                userIds = Sets.newHashSet();
                personGroupUserIds.put(id, userIds);
            }
            // list_type "0" names one employee directly in empid.
            if ("0".equals(list_type) && !"".equals(empid)) {// 直接添加
                userIds.add(empid);
            } else if ("1".equals(list_type) && !"".equals(filters)) {// 过滤条件
                // list_type "1" keeps a condition in filters, which is appended to an hrmresource
                // query after full-width "ａｎｄ" and "ｏｒ" are turned into the ASCII keywords.
                sql = "select id,seclevel from hrmresource where 1=1 ";
                filters = filters.replace("ａｎｄ", "and");
                filters = filters.replace("ｏｒ", "or");

                // A condition that mentions field joins cus_fielddata limited to the
                // HrmCustomFieldByInfoType scope, so it can test custom employee fields.
                if (filters.contains("field")) {
                    sql =
                            "select a.id,a.seclevel from hrmresource a left join cus_fielddata b on a.id=b.id where scope='HrmCustomFieldByInfoType'  and "
                                    + filters;
                } else {
                    sql += " and " + filters;
                }

                log.info("getPersonnelGroupingByPerson filter sql : {}", sql);
                List<Map<String, Object>> dataList = DbTools.getSqlToList(sql);
                for (Map<String, Object> dataMap : dataList) {
                    String hrmId = Util.null2String(dataMap.get("id"));
                    String seclevel = Util.null2String(dataMap.get("seclevel"));

                    userIds.add(hrmId);
                }

            } else if ("2".equals(list_type) && !"".equals(sqltj)) {// SQL条件
                // list_type "2" holds a full query in sqltj, which is run as written once its
                // full-width keywords are converted; its id column supplies the employee ids.
                sqltj = sqltj.replace("ｓｅｌｅｃｔ", "select");
                sqltj = sqltj.replace("ａｎｄ", "and");
                sqltj = sqltj.replace("ｏｒ", "or");
                sqltj = sqltj.replace("ｊｏｉｎ", "join");
                log.info("getPersonnelGroupingByPerson sqltj : [{}]", sqltj);
                List<Map<String, Object>> dataList = DbTools.getSqlToList(sqltj);
                for (Map<String, Object> dataMap : dataList) {
                    String hrmId = Util.null2String(dataMap.get("id"));
                    userIds.add(hrmId);
                }
            }
        }

        // Groups without detail rows are missing from the map, and the caller treats them as
        // having no members.
        return personGroupUserIds;

    }

}
