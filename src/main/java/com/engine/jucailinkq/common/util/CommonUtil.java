/*
 * Static helpers for the attendance module that read and write tables through DbTools and the
 * platform's HR and workflow classes. The central job is resolving applicability over uf_jcl_syzz
 * rows in both directions. getDataIds, getAllDataIds and getAttendanceItemsByEmpIdDate go from one
 * employee to the record ids configured for a form mode. getEmpIds goes from one record back to
 * employee ids. Those rows are grouped by dxlx against ApplicableOrganizationEnum keys, and the id
 * inside dx is the text before its first hyphen. Calendar lookups reuse getDataIds and fall back
 * to Utils defaults by subcompany, and initExtensionClassHolder publishes its result into
 * ExtensionClassHolder.
 */
package com.engine.jucailinkq.common.util;

import com.engine.jucailinkq.attendance.attendanceanalysis.cmd.getclockInpoint.biz.AbstractAdjustClockPointAction;
import com.engine.jucailinkq.attendance.component.persongroup.commonutil.PersongroupCommonUtil;
import com.engine.jucailinkq.attendance.enums.ApplicableOrganizationEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.PersonGroupListTypeEnum;
import com.engine.jucailinkq.common.exception.AttendanceRunTimeException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;
import weaver.hrm.company.DepartmentComInfo;
import weaver.soa.workflow.request.Cell;
import weaver.soa.workflow.request.DetailTable;
import weaver.soa.workflow.request.Property;
import weaver.soa.workflow.request.RequestInfo;
import weaver.soa.workflow.request.Row;

/**
 * 模块公共类
 */
public class CommonUtil {

    /**
     * Shared logger for every helper; the SQL builders log statement text and bound values only at
     * debug level, so those details appear only when debug logging is on for this class.
     */
    private final static Logger log = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * 插入数据，当数据为空时字段不插入
     *
     * @param tableName 表名
     * @param map       数据
     * @return 是否成功
     */
    public static boolean makeInsertSql(String tableName, Map<String, Object> map) {
        // Builds a parameterised insert. Only entries whose value is neither null nor the empty
        // string become a column and a "?" placeholder, and dataList collects the values in the
        // same iteration, so placeholders and values always line up. Example: {a=1, b="", c=null,
        // d=x} gives "insert into T(a,d) values (?,?)" bound with [1, x].
        String insertSql = "insert into " + tableName;
        String key = "(";
        String value = "(";
        List<Object> dataList = Lists.newArrayList();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() != null && !"".equals(e.getValue())) {
                key += e.getKey() + ",";
                value += "?,";
                dataList.add(e.getValue());
            }
        }
        // Each column and each placeholder was written with a trailing comma, so the last
        // character is dropped before the closing bracket is added.
        key = key.substring(0, key.length() - 1) + ")";
        value = value.substring(0, value.length() - 1) + ")";
        insertSql += key + " values " + value;
        log.debug("makeInsertSql : [{}]", insertSql);
        log.debug("needInsertDate: [{}]", dataList);
        // The boolean is whatever DbTools.update reports for the statement and its bound values.
        return DbTools.update(insertSql, dataList);
    }

    /**
     * 生成更新sql
     *
     * @param tableName 表名
     * @param map       数据
     * @param condition 更新条件
     * @return 更新sql语句
     */
    public static String makeUpdateSql(String tableName, Map<String, Object> map, Map<String, Object> condition) {
        // Unlike makeInsertSql, this only returns SQL text and does not execute it. Values are
        // inlined as quoted literals, and null or empty values are left out of the SET list just
        // as in the insert builder.
        String updateSql = "update " + tableName + " set ";
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() != null && !"".equals(e.getValue())) {
                // quoteSqlLiteral doubles each embedded single quote, so a value a'b is written as
                // 'a''b' inside the literal.
                updateSql += e.getKey() + "='" + quoteSqlLiteral(e.getValue()) + "',";
            }
        }
        // The trailing comma of the SET list is removed. "where 1=1" lets every condition be
        // appended uniformly with " and ". With an empty condition map, the statement has no
        // restriction beyond 1=1.
        updateSql = updateSql.substring(0, updateSql.length() - 1) + " where 1=1";
        for (Map.Entry<String, Object> e : condition.entrySet()) {
            // Condition values are compared as quoted strings. Unlike the SET values they are not
            // filtered, so a null value is rendered by String.valueOf as the text null.
            updateSql += " and " + e.getKey() + "='" + quoteSqlLiteral(e.getValue()) + "'";
        }

        log.debug("makeUpdateSql : [{}]", updateSql);
        return updateSql;
    }

    /**
     * Converts any value with String.valueOf and doubles every single quote, which is the standard
     * SQL escape for a quote inside a string literal.
     */
    private static String quoteSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 批量插入
     *
     * @param dataList  数据
     * @param tableName 表名称
     * @return 结果
     */
    public static boolean insertBatch(List<Map<String, Object>> dataList, String tableName) {
        // The column list is taken from the first map only, so every map in dataList must have the
        // same keys. An empty list throws IndexOutOfBoundsException at get(0).
        String sql = "insert into " + tableName;
        String key = "(";
        String value = "(";

        for (Map.Entry<String, Object> data : dataList.get(0).entrySet()) {
            key += data.getKey() + ",";
            value += "?,";
        }

        key = key.substring(0, key.length() - 1) + ")";
        value = value.substring(0, value.length() - 1) + ")";

        sql += key + " values " + value;
        log.debug("insertBatch sql :" + sql);

        // Values are read by iterating each map's entries, so each map must iterate its keys in
        // the same order as the first map. Otherwise values are bound to the wrong columns.
        List<List> insertDataList = Lists.newArrayList();
        for (Map<String, Object> dataMap : dataList) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                list.add(entry.getValue());
            }
            insertDataList.add(list);
        }
        log.debug("insertBatch : [{}]", insertDataList);

        // One statement with one parameter list per row is handed to DbTools.updateBatch, and its
        // result is returned as is.
        return DbTools.updateBatch(sql, insertDataList);

    }

    /**
     * 获取当前人适用数据id
     *
     * @param resourceId 操作人
     * @param modeId     模块id
     * @param startDate  开始日期
     * @param endDate    结束日期  根据日期判断是否在人员组里
     * @return 数据id
     */
    public static Set<String> getDataIds(String resourceId, String modeId, String startDate, String endDate) {
        // Loads every applicability row for the mode and the employee's department and subcompany.
        // It then tries the four organization kinds in priority order: direct person, person
        // group, department, subcompany. Each later kind is consulted only while no id has been
        // found, so the first kind that matches decides the result.
        String sql = "select dxlx,dataid,dx from uf_jcl_syzz where modeid=?";
        List<Map<String, Object>> organizationList = DbTools.getSqlToList(sql, modeId);
        sql = "select id,departmentid,subcompanyid1 from hrmresource where id =?";
        Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, resourceId);
        Set<String> dataIds = Sets.newHashSet();

        // groupingBy creates a list only for dxlx values that occur, so an absent kind yields null
        // from get, and the null checks below rely on that. A row whose dxlx is null throws
        // NullPointerException from toString.
        Map<String, List<Map<String, Object>>> organizationListGroupBydxlx = organizationList.stream().collect(Collectors.groupingBy(e -> e.get("dxlx").toString()));
        List<Map<String, Object>> personOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.PERSONNEL.getKey());
        List<Map<String, Object>> personGroupOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey());
        List<Map<String, Object>> departmentOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.DEPARTMENT.getKey());
        List<Map<String, Object>> subCompanyOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.SUBCOMPANY.getKey());

        if (personOrganizationList != null) {
            for (Map<String, Object> personOrganization : personOrganizationList) {
                String dx = Util.null2String(personOrganization.get("dx"));
                // split("-")[0] keeps the text before the first hyphen, or the whole value when
                // there is none. For example "25-abc" is compared as "25" against the employee id.
                String ids = dx.split("-")[0];
                if (ids.equals(resourceId)) {
                    dataIds.add(Util.null2String(personOrganization.get("dataid")));
                }
            }
        }
        // Person groups are tried only when no direct personnel row matched. The group id set
        // cannot be empty here, because groupingBy never creates an empty list, so the IN clause
        // always has at least one id. PersongroupCommonUtil then decides which of these groups
        // hold the employee for startDate..endDate.
        if (personGroupOrganizationList != null && dataIds.size() == 0) {
            Set<String> personGroupIds = personGroupOrganizationList.stream().map(e -> Util.null2String(e.get("dx")).split("-")[0]).collect(Collectors.toSet());
            sql = "select mainid,empid,filters,bdate,edate,sqltj from uf_ryqz_dt1  where  mainid in (" + String.join(",", personGroupIds) + ")";
            log.debug("query personGroupData : {}", sql);
            List<Map<String, Object>> personGroupData = DbTools.getSqlToList(sql);
            Set<String> personnelGroupIds = PersongroupCommonUtil.getPersonnelGroupingByPerson(personGroupData, resourceId, startDate, endDate);
            log.debug("personnelGroupIds : {}", personnelGroupIds);
            // A person-group row contributes its dataid when its group id is among the groups
            // returned for the employee.
            for (Map<String, Object> personGroupOrganization : personGroupOrganizationList) {
                String personnelGroupId = Util.null2String(personGroupOrganization.get("dx")).split("-")[0];
                if (personnelGroupIds.contains(personnelGroupId)) {
                    dataIds.add(Util.null2String(personGroupOrganization.get("dataid")));
                }
            }
        }

        try {
            // Department rows are checked only if nothing matched so far. The employee's own
            // departmentid is prefixed to the string returned by getAllParentDepartId. The result
            // is split on commas, and a row matches when its id equals any of the pieces.
            if (departmentOrganizationList != null && dataIds.size() == 0) {
                String deptid = Util.null2String(departMentMap.get("departmentid"));
                String pdeptids = "";
                DepartmentComInfo departmentComInfo = new DepartmentComInfo();
                pdeptids = departmentComInfo.getAllParentDepartId(Util.null2String(departMentMap.get("departmentid")), pdeptids);
                pdeptids = deptid + pdeptids;
                log.debug("pdeptids : [{}]", pdeptids);
                for (Map<String, Object> departmentOrganization : departmentOrganizationList) {
                    String dx = Util.null2String(departmentOrganization.get("dx"));
                    String ids = dx.split("-")[0];
                    for (String pdeptid : pdeptids.split(",")) {
                        if (pdeptid.equals(ids)) {
                            dataIds.add(Util.null2String(departmentOrganization.get("dataid")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the department step is logged and swallowed. The subcompany step
            // still runs, and ids found earlier are kept.
            log.error("catch error :{}", e);
        }
        // Subcompany rows are the last fallback and match on the employee's subcompanyid1 only.
        if (subCompanyOrganizationList != null && dataIds.size() == 0) {
            String subCompanyId = Util.null2String(departMentMap.get("subcompanyid1"));
            for (Map<String, Object> subCompanyOrganization : subCompanyOrganizationList) {
                String dx = Util.null2String(subCompanyOrganization.get("dx"));
                String ids = dx.split("-")[0];
                if (ids.equals(subCompanyId)) {
                    dataIds.add(Util.null2String(subCompanyOrganization.get("dataid")));
                }
            }
        }
        log.debug("dataIds : {}", dataIds);

        // The set may be empty when no kind matched. It may hold several ids when more than one
        // row of the deciding kind matched.
        return dataIds;
    }


    /**
     * 获取当前人适用数据id
     *
     * @param resourceId 操作人
     * @param modeId     模块id
     * @param startDate  开始日期
     * @param endDate    结束日期 根据日期判断是否在人员组里
     * @return 数据id
     */
    public static Set<String> getAllDataIds(String resourceId, String modeId, String startDate, String endDate) {
        // Same lookup as getDataIds, but without the short-circuit. Every organization kind is
        // evaluated, and all matching record ids are unioned. A record configured both for the
        // person and for their subcompany appears once, because the result is a set.
        String sql = "select dxlx,dataid,dx from uf_jcl_syzz where modeid=?";
        List<Map<String, Object>> organizationList = DbTools.getSqlToList(sql, modeId);
        sql = "select id,departmentid,subcompanyid1 from hrmresource where id =?";
        Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, resourceId);
        Set<String> dataIds = Sets.newHashSet();

        Map<String, List<Map<String, Object>>> organizationListGroupBydxlx = organizationList.stream().collect(Collectors.groupingBy(e -> e.get("dxlx").toString()));
        List<Map<String, Object>> personOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.PERSONNEL.getKey());
        List<Map<String, Object>> personGroupOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey());
        List<Map<String, Object>> departmentOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.DEPARTMENT.getKey());
        List<Map<String, Object>> subCompanyOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.SUBCOMPANY.getKey());

        if (personOrganizationList != null) {
            for (Map<String, Object> personOrganization : personOrganizationList) {
                String dx = Util.null2String(personOrganization.get("dx"));
                String ids = dx.split("-")[0];
                if (ids.equals(resourceId)) {
                    dataIds.add(Util.null2String(personOrganization.get("dataid")));
                }
            }
        }
        // Evaluated regardless of earlier matches. Group membership is still checked against the
        // startDate..endDate window passed in.
        if (personGroupOrganizationList != null) {
            Set<String> personGroupIds = personGroupOrganizationList.stream().map(e -> Util.null2String(e.get("dx")).split("-")[0]).collect(Collectors.toSet());
            sql = "select mainid,empid,filters,bdate,edate,sqltj from uf_ryqz_dt1  where  mainid in (" + String.join(",", personGroupIds) + ")";
            log.debug("query personGroupData : {}", sql);
            List<Map<String, Object>> personGroupData = DbTools.getSqlToList(sql);
            Set<String> personnelGroupIds = PersongroupCommonUtil.getPersonnelGroupingByPerson(personGroupData, resourceId, startDate, endDate);
            log.debug("personnelGroupIds : {}", personnelGroupIds);
            for (Map<String, Object> personGroupOrganization : personGroupOrganizationList) {
                String personnelGroupId = Util.null2String(personGroupOrganization.get("dx")).split("-")[0];
                if (personnelGroupIds.contains(personnelGroupId)) {
                    dataIds.add(Util.null2String(personGroupOrganization.get("dataid")));
                }
            }
        }

        try {
            // Same department check as in getDataIds: own department plus the getAllParentDepartId
            // result, split on commas.
            if (departmentOrganizationList != null) {
                String deptid = Util.null2String(departMentMap.get("departmentid"));
                String pdeptids = "";
                DepartmentComInfo departmentComInfo = new DepartmentComInfo();
                pdeptids = departmentComInfo.getAllParentDepartId(Util.null2String(departMentMap.get("departmentid")), pdeptids);
                pdeptids = deptid + pdeptids;
                log.debug("pdeptids : [{}]", pdeptids);
                for (Map<String, Object> departmentOrganization : departmentOrganizationList) {
                    String dx = Util.null2String(departmentOrganization.get("dx"));
                    String ids = dx.split("-")[0];
                    for (String pdeptid : pdeptids.split(",")) {
                        if (pdeptid.equals(ids)) {
                            dataIds.add(Util.null2String(departmentOrganization.get("dataid")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Department errors are logged and swallowed here as well, so the subcompany rows are
            // still examined.
            log.error("catch error :{}", e);
        }
        // Subcompany matches are added unconditionally, on top of any person, group or department
        // matches.
        if (subCompanyOrganizationList != null) {
            String subCompanyId = Util.null2String(departMentMap.get("subcompanyid1"));
            for (Map<String, Object> subCompanyOrganization : subCompanyOrganizationList) {
                String dx = Util.null2String(subCompanyOrganization.get("dx"));
                String ids = dx.split("-")[0];
                if (ids.equals(subCompanyId)) {
                    dataIds.add(Util.null2String(subCompanyOrganization.get("dataid")));
                }
            }
        }
        log.debug("dataIds : {}", dataIds);

        return dataIds;
    }

    /**
     * 判断字符串是否包含
     *
     * @param fatherStr 父字符串
     * @param sonStr    要判断的元素
     * @param mark      字符串间隔符号
     * @return 是否包含
     */
    public static boolean ifContainStr(String fatherStr, String sonStr, String mark) {
        // mark is passed to String.split and so is a regular expression, which means '.' or '|'
        // must be escaped by the caller. Elements are compared exactly: ("1,22,3", "2", ",")
        // returns false, because "22" is not "2". A null fatherStr throws NullPointerException.
        for (String element : fatherStr.split(mark)) {
            if (element.equals(sonStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取表单主表信息
     *
     * @param requestInfo 表单info
     * @return map
     */
    public static HashMap<String, String> getMainTableInfo(RequestInfo requestInfo) {
        // Copies every main-table property into a name-to-value map, turning null values into ""
        // through Util.null2String.
        HashMap<String, String> mainMap = new HashMap<String, String>();
        Property[] properties = requestInfo.getMainTableInfo().getProperty();
        for (int i = 0; i < properties.length; i++) {
            String name = properties[i].getName();
            String value = Util.null2String(properties[i].getValue());
            mainMap.put(name, value);
        }
        // "id" is written after the form fields, so the bill id from the request manager replaces
        // any form field that is itself named id.
        mainMap.put("id", String.valueOf(requestInfo.getRequestManager().getBillid()));
        return mainMap;
    }

    /**
     * 获取明细表信息
     *
     * @param request 表单info
     * @param index   明细表的序号，0 1 2...
     * @return map
     */
    public static List<Map<String, String>> getDetailTableInfo(RequestInfo request, int index) {
        // One map per detail row of the table at the given position. An index at or beyond the
        // number of detail tables yields an empty list rather than an exception.
        List<Map<String, String>> list = new ArrayList<>();
        DetailTable[] detailtables = request.getDetailTableInfo().getDetailTable();
        if (detailtables.length > index) {
            //明细表
            DetailTable dt = detailtables[index];
            log.debug("getDetailTableInfo :[{}]", dt.getTableDBName());

            Row[] rows = dt.getRow();
            for (int i = 0; i < rows.length; i++) {
                Row row = rows[i];
                Cell[] cells = row.getCell();
                Map<String, String> map = new HashMap<>();
                for (int j = 0; j < cells.length; j++) {
                    Cell cell = cells[j];
                    //字段列表，存入字段名称
                    String name = cell.getName().toLowerCase();
                    //字段值
                    String value = cell.getValue();
                    // Field names are lowercased before being stored, so callers must use
                    // lowercase keys. Cell values are stored exactly as returned.
                    map.put(name, value);
                }
                // The row id is added after the cells, so it replaces any field that lowercases to
                // id.
                map.put("id", row.getId());
                list.add(map);
            }
        }
        return list;

    }


    /**
     * Reverse of getDataIds: for one record (dataId) of a form mode, collects the ids of employees
     * covered by its applicability rows. Each row can be narrowed by a seclevel range taken from
     * aqjb. The result is a List, so an employee covered by several rows appears several times.
     */
    public static List<String> getEmpIds(String dataId, String modeId) {
        List<String> empIdList = new ArrayList<>();
        String sql = "select dxlx,aqjb,dx from uf_jcl_syzz where modeid=? and dataid = ?";
        List<Map<String, Object>> organizationList = DbTools.getSqlToListKeySmallLetter(sql, modeId, dataId);
        List<Map<String, String>> empIdInfos = new ArrayList<>();
        List<Map<String, String>> empGroupIdInfos = new ArrayList<>();
        List<Map<String, String>> depIdInfos = new ArrayList<>();
        List<Map<String, String>> subCompanyIdInfos = new ArrayList<>();

        for (Map<String, Object> organization : organizationList) {
            String id = Util.null2String(organization.get("dx")).split("-")[0];
            String securityLevel = Util.null2String(organization.get("aqjb"));

            String[] securityLevelArr = securityLevel.split("-");


            // aqjb is parsed into optional bounds. "10-20" gives min 10 and max 20. "-20" starts
            // with a hyphen, so min is empty and the second element gives max 20. "10" or "10-"
            // leaves one element equal to min, so there is no max. An empty aqjb gives no bound at
            // all.
            String minSecurityLevel = securityLevel.startsWith("-") ? "" : securityLevelArr[0];
            String maxSecurityLevel = "";
            if (securityLevelArr.length == 1 && !securityLevelArr[0].equals(minSecurityLevel)) {
                maxSecurityLevel = securityLevelArr[0];
            } else if (securityLevelArr.length == 2) {
                maxSecurityLevel = securityLevelArr[1];
            }

            // Rows are sorted into four lists by kind, so that each kind can be resolved with its
            // own query below. Rows of any other dxlx are ignored.
            if (ApplicableOrganizationEnum.PERSONNEL.getKey().equals(organization.get("dxlx"))) {
                Map<String, String> infoItem = new HashMap<>();
                infoItem.put("id", id);
                infoItem.put("minSecurityLevel", minSecurityLevel);
                infoItem.put("maxSecurityLevel", maxSecurityLevel);
                empIdInfos.add(infoItem);
            } else if (ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey().equals(organization.get("dxlx"))) {
                Map<String, String> infoItem = new HashMap<>();
                infoItem.put("id", id);
                infoItem.put("minSecurityLevel", minSecurityLevel);
                infoItem.put("maxSecurityLevel", maxSecurityLevel);
                empGroupIdInfos.add(infoItem);
            } else if (ApplicableOrganizationEnum.DEPARTMENT.getKey().equals(organization.get("dxlx"))) {
                Map<String, String> infoItem = new HashMap<>();
                infoItem.put("id", id);
                infoItem.put("minSecurityLevel", minSecurityLevel);
                infoItem.put("maxSecurityLevel", maxSecurityLevel);
                depIdInfos.add(infoItem);
            } else if (ApplicableOrganizationEnum.SUBCOMPANY.getKey().equals(organization.get("dxlx"))) {
                Map<String, String> infoItem = new HashMap<>();
                infoItem.put("id", id);
                infoItem.put("minSecurityLevel", minSecurityLevel);
                infoItem.put("maxSecurityLevel", maxSecurityLevel);
                subCompanyIdInfos.add(infoItem);
            }
        }
        log.debug("empIdInfos : " + empIdInfos);
        for (Map<String, String> map : empIdInfos) {
            String id = map.get("id");
            String minSecurityLevel = map.get("minSecurityLevel");
            String maxSecurityLevel = map.get("maxSecurityLevel");
            // A person row contributes its id only if an hrmresource row with that id exists and
            // satisfies the seclevel bounds. An empty bound adds no condition.
            String querySql = "select * from hrmresource where id = " + id;
            if (!minSecurityLevel.equals("")) {
                querySql += " and seclevel >= " + minSecurityLevel;
            }
            if (!maxSecurityLevel.equals("")) {
                querySql += " and seclevel <= " + maxSecurityLevel;
            }
            Map<String, Object> data = DbTools.getSqlToMap(querySql);
            log.debug("querySql : " + querySql);
            if (data.size() > 0) {
                empIdList.add(id);
            }
        }
        log.debug("empGroupIdInfos : " + empGroupIdInfos);
        for (Map<String, String> map : empGroupIdInfos) {
            String id = map.get("id");
            String minSecurityLevel = map.get("minSecurityLevel");
            String maxSecurityLevel = map.get("maxSecurityLevel");
            // Group members come from getEmpGroupUserIds, and one IN query then keeps those within
            // the seclevel range. An empty group is skipped, so the IN list is never empty.
            Set<String> empIdsByGroup = getEmpGroupUserIds(id);
            log.debug("empGroupId : " + id + ", empIdsByGroup : " + empIdsByGroup);
            if (empIdsByGroup.size() > 0) {
                String querySql = "select * from hrmresource where id in (" + String.join(",", empIdsByGroup) + ")";
                if (!minSecurityLevel.equals("")) {
                    querySql += " and seclevel >= " + minSecurityLevel;
                }
                if (!maxSecurityLevel.equals("")) {
                    querySql += " and seclevel <= " + maxSecurityLevel;
                }
                List<Map<String, Object>> datas = DbTools.getSqlToListKeySmallLetter(querySql);
                log.debug("querySql : " + querySql);
                if (datas.size() > 0) {
                    log.debug("datas.size : " + datas.size());
                    datas.forEach(f -> empIdList.add(f.get("id").toString()));
                }
            }
        }
        log.debug("depIdInfos : " + depIdInfos);
        for (Map<String, String> map : depIdInfos) {
            String id = map.get("id");
            String minSecurityLevel = map.get("minSecurityLevel");
            String maxSecurityLevel = map.get("maxSecurityLevel");
            // Department rows match employees whose departmentid equals the configured id
            // directly. Unlike the employee-to-record lookups, no parent departments are added
            // here.
            String querySql = "select * from hrmresource where departmentid = " + id;
            if (!minSecurityLevel.equals("")) {
                querySql += " and seclevel >= " + minSecurityLevel;
            }
            if (!maxSecurityLevel.equals("")) {
                querySql += " and seclevel <= " + maxSecurityLevel;
            }
            List<Map<String, Object>> datas = DbTools.getSqlToListKeySmallLetter(querySql);
            log.debug("querySql : " + querySql);
            if (datas.size() > 0) {
                log.debug("datas.size : " + datas.size());
                datas.forEach(f -> empIdList.add(f.get("id").toString()));
            }
        }
        log.debug("subCompanyIdInfos : " + subCompanyIdInfos);
        for (Map<String, String> map : subCompanyIdInfos) {
            String id = map.get("id");
            String minSecurityLevel = map.get("minSecurityLevel");
            String maxSecurityLevel = map.get("maxSecurityLevel");
            // Subcompany rows match employees by subcompanyid1, with the same optional seclevel
            // bounds.
            String querySql = "select * from hrmresource where subcompanyid1 = " + id;
            if (!minSecurityLevel.equals("")) {
                querySql += " and seclevel >= " + minSecurityLevel;
            }
            if (!maxSecurityLevel.equals("")) {
                querySql += " and seclevel <= " + maxSecurityLevel;
            }
            List<Map<String, Object>> datas = DbTools.getSqlToListKeySmallLetter(querySql);
            log.debug("querySql : " + querySql);
            if (datas.size() > 0) {
                log.debug("datas.size : " + datas.size());
                datas.forEach(f -> empIdList.add(f.get("id").toString()));
            }
        }

        return empIdList;
    }


    /**
     * 通过人员组id获取人员id
     *
     * @param empGroupId 人员组id
     * @return 人员id
     */
    public static Set<String> getEmpGroupUserIds(String empGroupId) {
        // Reads the group's detail rows joined with its list_type and collects member ids by type.
        // Type "0" takes empid. Type "1" runs the filters text as a WHERE fragment on hrmresource.
        // Type "2" runs sqltj as a complete query and reads its id column. bdate and edate are
        // selected, but no date window is applied, so every listed member is returned.
        String sql = "select b.mainid,b.empid,b.filters,b.bdate,b.edate,a.list_type,b.sqltj from uf_ryqz a left join uf_ryqz_dt1 b on a.id=b.mainid where  mainid = ?";
        List<Map<String, Object>> personGroupDataList = DbTools.getSqlToListKeySmallLetter(sql, empGroupId);

        Set<String> empIdList = Sets.newHashSet();
        for (Map<String, Object> personGroupData : personGroupDataList) {
            String mainid = Util.null2String(personGroupData.get("mainid"));
            String empid = Util.null2String(personGroupData.get("empid"));
            String filters = Util.null2String(personGroupData.get("filters"));

            String list_type = Util.null2String(personGroupData.get("list_type"));
            String sqltj = Util.null2String(personGroupData.get("sqltj"));

            // A detail row whose type-specific field is empty contributes nothing, whatever its
            // list_type.
            if ("0".equals(list_type) && !"".equals(empid)) {
                empIdList.add(empid);
            } else if ("1".equals(list_type) && !"".equals(filters)) {
                sql = "select id,seclevel from hrmresource where 1=1 ";
                // Full-width spellings of and/or in the stored filter are replaced by the ASCII
                // keywords before the text is spliced into SQL.
                filters = filters.replace("ａｎｄ", "and");
                filters = filters.replace("ｏｒ", "or");

                // When the filter mentions "field", hrmresource is left-joined to cus_fielddata
                // restricted to scope 'HrmCustomFieldByInfoType', so filters can refer to those
                // columns. Otherwise the filter is appended after "where 1=1".
                if (filters.contains("field")) {
                    sql = "select a.id,a.seclevel from hrmresource a left join cus_fielddata b on a.id=b.id where scope='HrmCustomFieldByInfoType' and " + filters;
                } else {
                    sql += " and " + filters;
                }
                log.debug("getPersonnelGroupingByPerson filter sql : {}", sql);
                List<Map<String, Object>> dataList = DbTools.getSqlToListKeySmallLetter(sql);
                for (Map<String, Object> dataMap : dataList) {
                    String hrmId = Util.null2String(dataMap.get("id"));
                    String seclevel = Util.null2String(dataMap.get("seclevel"));
                    empIdList.add(hrmId);
                }
            } else if ("2".equals(list_type) && !"".equals(sqltj)) {
                // Full-width forms of select/and/or/join are normalised the same way. The query
                // must return an id column; rows without it add "" to the set.
                sqltj = sqltj.replace("ｓｅｌｅｃｔ", "select");
                sqltj = sqltj.replace("ａｎｄ", "and");
                sqltj = sqltj.replace("ｏｒ", "or");
                sqltj = sqltj.replace("ｊｏｉｎ", "join");

                log.info("getPersonnelGroupingByPerson sqltj : [{}]", sqltj);
                List<Map<String, Object>> dataList = DbTools.getSqlToList(sqltj);
                for (Map<String, Object> dataMap : dataList) {
                    String hrmId = Util.null2String(dataMap.get("id"));
                    empIdList.add(hrmId);
                }
            }
        }
        // Using a Set removes employees selected by more than one detail row.
        return empIdList;
    }

    /**
     * 通过人员组id获取人员id和起止日期
     *
     * @param empGroupId 人员组id
     * @return 人员组人员信息和起止日期
     */
    public static Map<String, Object> getEmpGroupUserInfo(String empGroupId) {
        // Same rows as getEmpGroupUserIds, but keeps each member's validity window. The result
        // mixes one "listType" entry, a PersonGroupListTypeEnum key set from the group's
        // list_type, with one entry per employee id. For type "0" the value is a single
        // startDate/endDate map; for types "1" and "2" it is a list of such maps. Callers must
        // read listType before casting the per-employee values.
        String sql = "select b.mainid,b.empid,b.filters,b.bdate,b.edate,a.list_type,b.sqltj from uf_ryqz a left join uf_ryqz_dt1 b on a.id=b.mainid where  mainid = ?";
        List<Map<String, Object>> personGroupDataList = DbTools.getSqlToListKeySmallLetter(sql, empGroupId);
        Map<String, Object> empGroupUserInfo = new HashMap<>();
        Map<String, Object> forceTimeItem = null;
        List<Map<String, Object>> forceTimeItemList = null;
        for (Map<String, Object> personGroupData : personGroupDataList) {
            String mainid = Util.null2String(personGroupData.get("mainid"));
            String empid = Util.null2String(personGroupData.get("empid"));
            String bdate = Util.null2String(personGroupData.get("bdate"));
            String edate = Util.null2String(personGroupData.get("edate"));
            String filters = Util.null2String(personGroupData.get("filters"));

            String list_type = Util.null2String(personGroupData.get("list_type"));
            String sqltj = Util.null2String(personGroupData.get("sqltj"));

            if ("0".equals(list_type) && !"".equals(empid)) {
                empGroupUserInfo.put("listType", PersonGroupListTypeEnum.PERSON.getKey());
                forceTimeItem = new HashMap<>();
                forceTimeItem.put("startDate", bdate);
                forceTimeItem.put("endDate", edate);
                // For fixed members a later detail row with the same empid replaces the earlier
                // window, so only one window per employee is kept.
                empGroupUserInfo.put(empid, forceTimeItem);
            } else if ("1".equals(list_type) && !"".equals(filters)) {
                empGroupUserInfo.put("listType", PersonGroupListTypeEnum.CONDITION.getKey());
                sql = "select id,seclevel from hrmresource where 1=1 ";
                filters = filters.replace("ａｎｄ", "and");
                filters = filters.replace("ｏｒ", "or");

                if (filters.contains("field")) {
                    sql = "select a.id,a.seclevel from hrmresource a left join cus_fielddata b on a.id=b.id where scope='HrmCustomFieldByInfoType'  and " + filters;
                } else {
                    sql += " and " + filters;
                }
                log.debug("getPersonnelGroupingByPerson filter sql : {}", sql);
                List<Map<String, Object>> dataList = DbTools.getSqlToListKeySmallLetter(sql);
                for (Map<String, Object> dataMap : dataList) {
                    String hrmId = Util.null2String(dataMap.get("id"));
                    String seclevel = Util.null2String(dataMap.get("seclevel"));
                    // Employees selected by several filter rows accumulate windows. For example,
                    // two detail rows with windows A..B and C..D that both match employee 7
                    // produce "7" -> [{A,B}, {C,D}].
                    if (empGroupUserInfo.get(hrmId) == null) {
                        forceTimeItemList = new ArrayList<>();
                        forceTimeItem = new HashMap<>();
                        forceTimeItem.put("startDate", bdate);
                        forceTimeItem.put("endDate", edate);
                        forceTimeItemList.add(forceTimeItem);
                        empGroupUserInfo.put(hrmId, forceTimeItemList);
                    } else {
                        // The list stored for this employee by an earlier row is extended in place
                        // with the current row's window.
                        List<Map<String, Object>> existForceTimeItemList = (List<Map<String, Object>>) empGroupUserInfo.get(hrmId);
                        forceTimeItem = new HashMap<>();
                        forceTimeItem.put("startDate", bdate);
                        forceTimeItem.put("endDate", edate);
                        existForceTimeItemList.add(forceTimeItem);
                        empGroupUserInfo.put(hrmId, existForceTimeItemList);
                    }
                }
            } else if ("2".equals(list_type) && !"".equals(sqltj)) {
                sqltj = sqltj.replace("ｓｅｌｅｃｔ", "select");
                sqltj = sqltj.replace("ａｎｄ", "and");
                sqltj = sqltj.replace("ｏｒ", "or");
                sqltj = sqltj.replace("ｊｏｉｎ", "join");

                log.info("getPersonnelGroupingByPerson sqltj : [{}]", sqltj);
                List<Map<String, Object>> dataList = DbTools.getSqlToList(sqltj);
                for (Map<String, Object> dataMap : dataList) {
                    String hrmId = Util.null2String(dataMap.get("id"));
                    // Members returned by the custom SQL accumulate windows per detail row in the
                    // same way as filter members.
                    if (empGroupUserInfo.get(hrmId) == null) {
                        forceTimeItemList = new ArrayList<>();
                        forceTimeItem = new HashMap<>();
                        forceTimeItem.put("startDate", bdate);
                        forceTimeItem.put("endDate", edate);
                        forceTimeItemList.add(forceTimeItem);
                        empGroupUserInfo.put(hrmId, forceTimeItemList);
                    } else {
                        List<Map<String, Object>> existForceTimeItemList = (List<Map<String, Object>>) empGroupUserInfo.get(hrmId);
                        forceTimeItem = new HashMap<>();
                        forceTimeItem.put("startDate", bdate);
                        forceTimeItem.put("endDate", edate);
                        existForceTimeItemList.add(forceTimeItem);
                        empGroupUserInfo.put(hrmId, existForceTimeItemList);
                    }
                }
            }
        }
        return empGroupUserInfo;
    }

    /**
     * 获取有假期额度的假期类型
     *
     * @return 假期类型id
     */
    public static List<String> getJqInfoWithAmount() {
        // Union of leave-type ids from two sources: the jb column of every uf_jcl_kq_jqed row, and
        // the non-empty zrdjb of attendance items with xmlx = 4 and jbzdzjqye = 1.
        List<String> jqIdList = new ArrayList<>();
        String sql1 = "select * from uf_jcl_kq_jqed";
        List<Map<String, Object>> vacationList = DbTools.getSqlToList(sql1);
        for (Map<String, Object> map : vacationList) {
            jqIdList.add(Util.null2String(map.get("jb")));
        }
        String sql2 = "select * from uf_jcl_kq_kqxm where xmlx = 4 and jbzdzjqye = 1";
        List<Map<String, Object>> attendanceItems = DbTools.getSqlToList(sql2);
        for (Map<String, Object> map : attendanceItems) {
            String jqId = Util.null2String(map.get("zrdjb"));
            if (!"".equals(jqId)) {
                jqIdList.add(jqId);
            }
        }
        // distinct keeps the first occurrence of each id, so ids from uf_jcl_kq_jqed keep their
        // leading position.
        jqIdList = jqIdList.stream().distinct().collect(Collectors.toList());

        return jqIdList;
    }

    /**
     * 获取人员某天日期类型
     *
     * @param userId 人员id
     * @param date   日期
     * @return 日期类型
     */
    public static String getRqlx(String userId, String date) {
        // The calendar that applies to the user is found through getDataIds, using the mode id
        // registered for uf_jcl_kq_rlmc. Applicability is evaluated for today's date, not for the
        // date whose type is requested.
        String modeId = Utils.getFormmodeIdMap().get("uf_jcl_kq_rlmc");
        //日历
        Set<String> calendarSetIdsSets = CommonUtil.getDataIds(userId, modeId,
                DateUtil.getCurrentDate(), DateUtil.getCurrentDate());
        log.debug("getRqlx calendarSetIdsSets : [{}]", calendarSetIdsSets);
        String rqlx = "";
        if (calendarSetIdsSets.size() > 0) {
            String sql = "select rqlx from uf_jcl_kq_rlxx where rlmc=? and rq=?";
            // When several calendars apply, the first element of a HashSet is taken. HashSet
            // iteration order is unspecified, so which of them is used is not fixed by this code.
            List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, calendarSetIdsSets.toArray()[0], date);
            if (dataList.size() > 0) {
                rqlx = dataList.get(0).get("rqlx").toString();
            } else {
                // If the calendar has no entry for the date, the type comes from
                // Utils.getDefaultDateType for the employee's subcompany. A null subcompanyid1
                // throws on toString.
                sql = "select subcompanyid1 from hrmresource where id =?";
                Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, userId);
                String subcompanyid1 = departMentMap.get("subcompanyid1").toString();
                rqlx = Utils.getDefaultDateType(subcompanyid1, date);
            }
        } else {
            // With no applicable calendar, the same subcompany default is used.
            String sql = "select subcompanyid1 from hrmresource where id =?";
            Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, userId);
            String subcompanyid1 = departMentMap.get("subcompanyid1").toString();
            rqlx = Utils.getDefaultDateType(subcompanyid1, date);
        }
        return rqlx;
    }

    /**
     * 获取人员一整年的日期和日历类型
     *
     * @param userId 人员id
     * @param year   年份
     * @return 日历类型
     */
    public static List<Map<String, Object>> getYearCalendarList(String userId, String year) {
        // Resolves the calendar the same way as getRqlx, with applicability again checked for
        // today, then reads every rqlx/rq row for the year through nd.
        String modeId = Utils.getFormmodeIdMap().get("uf_jcl_kq_rlmc");
        //日历
        Set<String> calendarSetIdsSets = CommonUtil.getDataIds(userId, modeId,
                DateUtil.getCurrentDate(), DateUtil.getCurrentDate());
        log.debug("getRqlx calendarSetIdsSets : [{}]", calendarSetIdsSets);
        List<Map<String, Object>> resultList = Lists.newArrayList();
        if (calendarSetIdsSets.size() > 0) {
            String sql = "select rqlx,rq from uf_jcl_kq_rlxx where rlmc=? and nd=?";
            resultList = DbTools.getSqlToList(sql, calendarSetIdsSets.toArray()[0], year);
            // An applicable calendar with no rows for that year falls back to the subcompany's
            // default list, as does having no calendar at all.
            if (resultList.size() == 0) {
                sql = "select subcompanyid1 from hrmresource where id =?";
                Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, userId);
                String subcompanyid1 = departMentMap.get("subcompanyid1").toString();
                resultList = Utils.getDefaultDateList(subcompanyid1, year);
            }
        } else {
            String sql = "select subcompanyid1 from hrmresource where id =?";
            Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, userId);
            String subcompanyid1 = departMentMap.get("subcompanyid1").toString();
            resultList = Utils.getDefaultDateList(subcompanyid1, year);
        }

        return resultList;
    }

    /**
     * 通过班次id获取班次是否休息班
     *
     * @param classId 班次id
     * @return 是否
     */
    public static String ifrestByClass(String classId) {
        // Returns the stored sfxx when it is non-empty. An empty sfxx yields
        // CheckBoxEnum.UNCHECKED.getValue(), while a class id with no row yields
        // CheckBoxEnum.UNCHECKED.getKey().
        String sql = "select id,sfxx from uf_jcl_kq_bcxx where id = ?";
        List<Map<String, Object>> list = DbTools.getSqlToList(sql, classId);
        if (list.size() > 0) {
            return Util.null2String(list.get(0).get("sfxx")).equals("") ? CheckBoxEnum.UNCHECKED.getValue() : Util.null2String(list.get(0).get("sfxx"));
        }
        return CheckBoxEnum.UNCHECKED.getKey();
    }

    /**
     * Maps employee id to lastname, turning null names into "". Ids are bound with one "?" each,
     * e.g. three ids give "id in (?,?,?)". A null or empty list leaves out the WHERE clause and
     * returns every employee.
     */
    public static Map<String, String> empIdToNameInfo(List<String> empIds) {
        Map<String, String> resultMap = new HashMap<>();
        String sql = "select id,lastname from hrmresource";
        Object[] params = new Object[0];
        if (empIds != null && empIds.size() > 0) {
            sql += " where id in (" + String.join(",", Collections.nCopies(empIds.size(), "?")) + ")";
            params = empIds.toArray();
        }
        List<Map<String, Object>> list = DbTools.getSqlToList(sql, params);
        for (Map<String, Object> map : list) {
            resultMap.put(map.get("id").toString(), Util.null2String(map.get("lastname")));
        }

        return resultMap;
    }

    /**
     * Loads the whole hrmsubcompany table into an id-to-name map, with null names stored as "".
     */
    public static Map<String, String> subCompanyIdToNameInfo() {
        Map<String, String> resultMap = new HashMap<>();
        String sql = "select id,subcompanyname from hrmsubcompany";
        List<Map<String, Object>> list = DbTools.getSqlToList(sql);
        for (Map<String, Object> map : list) {
            resultMap.put(map.get("id").toString(), Util.null2String(map.get("subcompanyname")));
        }

        return resultMap;
    }

    /**
     * Loads the whole hrmdepartment table into an id-to-name map, with null names stored as "".
     */
    public static Map<String, String> depIdToNameInfo() {
        Map<String, String> resultMap = new HashMap<>();
        String sql = "select id,departmentname from hrmdepartment";
        List<Map<String, Object>> list = DbTools.getSqlToList(sql);
        for (Map<String, Object> map : list) {
            resultMap.put(map.get("id").toString(), Util.null2String(map.get("departmentname")));
        }

        return resultMap;
    }

    /**
     * Loads every uf_jcl_kq_kqxm row into an id-to-mc map, with null names stored as "".
     */
    public static Map<String, String> kqxmIdToNameInfo() {
        Map<String, String> resultMap = new HashMap<>();
        String sql = "select id,mc from uf_jcl_kq_kqxm";
        List<Map<String, Object>> list = DbTools.getSqlToList(sql);
        for (Map<String, Object> map : list) {
            resultMap.put(map.get("id").toString(), Util.null2String(map.get("mc")));
        }

        return resultMap;
    }

    /**
     * 初始化扩展类容器
     */
    public static void initExtensionClassHolder() {
        // Rebuilds the list of clock-point adjustment actions from active (zt=0) rows of
        // uf_jcl_kq_ywdmjc and publishes it through ExtensionClassHolder. Detail rows, grouped by
        // main id, supply each action's name/value parameters.
        String sql = "select id,jkdzlwj,jkdzsxlx,zt,zhsx,jkdzdybc from uf_jcl_kq_ywdmjc where zt=0";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql);
        sql = "select a.id,b.csmc,b.csz from uf_jcl_kq_ywdmjc a left join uf_jcl_kq_ywdmjc_dt1 b on a.id=b.mainid where  a.zt=0";
        Map<String, List<Map<String, Object>>> detailDataGroupMap = DbTools.getSqlToList(sql).stream().collect(Collectors.groupingBy(e -> e.get("id").toString()));

        try {
            List<AbstractAdjustClockPointAction> adjustClockPointAction = Lists.newArrayList();
            // Only rows with jkdzsxlx "0" are used, ordered ascending by zhsx parsed as an
            // integer. A null or non-numeric zhsx throws inside the try.
            List<Map<String, Object>> adjustClockPointActionResultList = dataList.stream().filter(e -> "0".equals(e.get("jkdzsxlx")))
                    .sorted(Comparator.comparing(e -> Integer.valueOf(e.get("zhsx").toString()))).collect(Collectors.toList());
            for (Map<String, Object> adjustClockPointActionMap : adjustClockPointActionResultList) {
                String classPath = adjustClockPointActionMap.get("jkdzlwj").toString();
                // Class.forName and newInstance need a class on the classpath with an accessible
                // no-argument constructor. It must be an AbstractAdjustClockPointAction, or the
                // cast fails; either failure is caught below.
                AbstractAdjustClockPointAction action = (AbstractAdjustClockPointAction) Class.forName(classPath).newInstance();
                action.setApplyClasses(Util.null2String(adjustClockPointActionMap.get("jkdzdybc")));
                List<Map<String, Object>> detailDataList = detailDataGroupMap.get(adjustClockPointActionMap.get("id"));
                // Actions without detail rows get no setParams call at all. When several detail
                // rows share a csmc, the last one wins.
                if (detailDataList != null && detailDataList.size() > 0) {
                    Map<String, String> paramMap = Maps.newHashMap();
                    for (Map<String, Object> detailData : detailDataList) {
                        paramMap.put(Util.null2String(detailData.get("csmc")), Util.null2String(detailData.get("csz")));
                    }
                    action.setParams(paramMap);
                }
                adjustClockPointAction.add(action);
            }
            // The holder is written only after every action has been built, so a failure anywhere
            // above means setAdjustClockPointAction is never called.
            ExtensionClassHolder.setAdjustClockPointAction(adjustClockPointAction);
        } catch (Exception e) {
            // The cause is neither logged nor attached. The failure reaches the caller as
            // AttendanceRunTimeException.
            log.error("initExtensionClassHolder fail");
            throw new AttendanceRunTimeException("初始化扩展类失败");
        }
    }

    /**
     * Returns the first entry of itemMap's "sonItems" whose zysd equals Utils.getWorkFor(bdlx).
     * Returns null when there are no children or none matches.
     */
    public static Map<String, Object> assembleAskForOrEvectionItem(Map<String, Object> itemMap, String bdlx) {
        List<Map<String, Object>> sonItems = (List<Map<String, Object>>) itemMap.get("sonItems");
        String workfor = Utils.getWorkFor(bdlx);
        if (sonItems != null && sonItems.size() > 0) {
            for (Map<String, Object> sonItem : sonItems) {
                String zysd = Util.null2String(sonItem.get("zysd"));
                if (zysd.equals(workfor)) {
                    return sonItem;
                }
            }
        }

        return null;
    }

    /**
     * 获取人员拥有的考勤项
     *
     * @param empId 人员id
     * @param date  日期
     * @return 考勤项列表
     */
    public static List<Map<String, Object>> getAttendanceItemsByEmpIdDate(String empId, String date) {
        // Lists the attendance items an employee has on a date: general items plus the items of
        // every applicable uf_jcl_kq_kqfa scheme. Applicability unions person, department,
        // subcompany and person-group matches like getAllDataIds, but group membership is
        // evaluated for the single given date.
        String modeId = Utils.getFormmodeIdMap().get("uf_jcl_kq_kqfa");

        Map<String, Object> paramMap = Maps.newHashMap();
        String sql = "select dxlx,dataid,dx from uf_jcl_syzz where modeid=?";
        List<Map<String, Object>> organizationList = DbTools.getSqlToList(sql, modeId);
        sql = "select id,departmentid,subcompanyid1 from hrmresource where id =?";
        Map<String, Object> departMentMap = DbTools.getSqlToMap(sql, empId);
        Set<String> dataIds = Sets.newHashSet();

        Map<String, List<Map<String, Object>>> organizationListGroupBydxlx = organizationList.stream().collect(Collectors.groupingBy(e -> e.get("dxlx").toString()));
        List<Map<String, Object>> personOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.PERSONNEL.getKey());
        List<Map<String, Object>> personGroupOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.PERSONNEL_GROUP.getKey());
        List<Map<String, Object>> departmentOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.DEPARTMENT.getKey());
        List<Map<String, Object>> subCompanyOrganizationList = organizationListGroupBydxlx.get(ApplicableOrganizationEnum.SUBCOMPANY.getKey());

        if (personOrganizationList != null) {
            for (Map<String, Object> personOrganization : personOrganizationList) {
                String dx = Util.null2String(personOrganization.get("dx"));
                String ids = dx.split("-")[0];
                if (ids.equals(empId)) {
                    dataIds.add(Util.null2String(personOrganization.get("dataid")));
                }
            }
        }
        // Department matching uses the own-plus-parents id string as in getDataIds.
        try {
            if (departmentOrganizationList != null) {
                String deptid = Util.null2String(departMentMap.get("departmentid"));
                String pdeptids = "";
                DepartmentComInfo departmentComInfo = new DepartmentComInfo();
                pdeptids = departmentComInfo.getAllParentDepartId(Util.null2String(departMentMap.get("departmentid")), pdeptids);
                pdeptids = deptid + pdeptids;
                for (Map<String, Object> departmentOrganization : departmentOrganizationList) {
                    String dx = Util.null2String(departmentOrganization.get("dx"));
                    String ids = dx.split("-")[0];
                    for (String pdeptid : pdeptids.split(",")) {
                        if (pdeptid.equals(ids)) {
                            dataIds.add(Util.null2String(departmentOrganization.get("dataid")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // As in the other lookups, department errors are logged and swallowed, and the
            // remaining kinds still add their ids.
            log.error("catch error :{}", e);
        }
        if (subCompanyOrganizationList != null) {
            String subCompanyId = Util.null2String(departMentMap.get("subcompanyid1"));
            for (Map<String, Object> subCompanyOrganization : subCompanyOrganizationList) {
                String dx = Util.null2String(subCompanyOrganization.get("dx"));
                String ids = dx.split("-")[0];
                if (ids.equals(subCompanyId)) {
                    dataIds.add(Util.null2String(subCompanyOrganization.get("dataid")));
                }
            }
        }
        // The group step runs last but unconditionally, so its position does not change the
        // resulting set.
        if (personGroupOrganizationList != null) {
            Set<String> personGroupIds = personGroupOrganizationList.stream().map(e -> Util.null2String(e.get("dx")).split("-")[0]).collect(Collectors.toSet());
            sql = "select mainid,empid,filters,sqltj,bdate,edate from uf_ryqz_dt1  where  mainid in (" + String.join(",", personGroupIds) + ")";
            List<Map<String, Object>> personGroupData = DbTools.getSqlToList(sql);

            Set<String> personnelGroupIds = PersongroupCommonUtil.getPersonnelGroupingByPerson(personGroupData, empId, date, date);
            for (Map<String, Object> personGroupOrganization : personGroupOrganizationList) {
                String personnelGroupId = Util.null2String(personGroupOrganization.get("dx")).split("-")[0];
                if (personnelGroupIds.contains(personnelGroupId)) {
                    dataIds.add(Util.null2String(personGroupOrganization.get("dataid")));
                }
            }
        }

        // Items with tyxm=1 are included for everyone unless xmzt is '0'. The keyid and kqxm
        // aliases expose the id and name under the same keys the scheme query below uses.
        sql = "select id keyid,mc kqxm,a.* from uf_jcl_kq_kqxm a where tyxm=1 and (xmzt is null or  xmzt <> '0')";
        List<Map<String, Object>> attendanceItems = DbTools.getSqlToList(sql);

        // Scheme items are added only when a scheme applies. The scheme must have zt = 0, and the
        // date must fall within sxrq0..sxrq1, where a null bound is open. A scheme with sxrq0 set
        // and sxrq1 null applies from sxrq0 onward. An item can appear twice, once as general and
        // once through a scheme; scheme rows also carry famc.
        if (dataIds.size() > 0) {
            sql = "select b.id keyid,b.mc kqxm,c.mc famc,b.*  from uf_jcl_kq_kqfa_dt1 a left join uf_jcl_kq_kqxm b   on a.kqxm=b.id  left join uf_jcl_kq_kqfa c on a.mainid=c.id where mainid in ("
                    + String.join(",", dataIds) + ") and (b.xmzt is null or  b.xmzt <> '0') and c.zt = 0 and (c.sxrq0 is null or c.sxrq0 <= ?) and (c.sxrq1 is null or c.sxrq1 >= ?)";
            attendanceItems.addAll(DbTools.getSqlToList(sql, date, date));
        }

        return attendanceItems;
    }

    public static String updateAttendanceResultInfoStatus(List<Map<String, String>> empDateList, String status) {
        String errorMessage = "";
        // Names are resolved once for all non-blank empIds so that failure messages can show them.
        // If no entry has an empId, empIdToNameInfo receives an empty list and loads every
        // employee's name.
        List<String> empIdList = empDateList.stream().filter(f -> !"".equals(Util.null2String(f.get("empId")))).map(f -> f.get("empId")).collect(Collectors.toList());
        Map<String, String> empNameInfo = empIdToNameInfo(empIdList);
        String empId = "";
        String cqDate = "";
        String sql = "update uf_jcl_kq_cqjg set sjzt = ? where ygid = ? and rq = ?";
        for (Map<String, String> empDateInfo : empDateList) {
            empId = Util.null2String(empDateInfo.get("empId"));
            cqDate = Util.null2String(empDateInfo.get("cqDate"));
            // Entries missing either empId or cqDate are skipped without a message. Every other
            // entry gets its own update of sjzt.
            if (!"".equals(empId) && !"".equals(cqDate)) {
                if (!DbTools.update(sql, status, empId, cqDate)) {
                    // Each failed update appends the employee's name (or the id when no name was
                    // found), the date and a fixed failure text. An empty return therefore means
                    // every attempted update succeeded.
                    errorMessage += empNameInfo.getOrDefault(empId, empId) + "," + cqDate + "出勤结果数据状态更新失败；";
                }
            }
        }

        return errorMessage;
    }
}
