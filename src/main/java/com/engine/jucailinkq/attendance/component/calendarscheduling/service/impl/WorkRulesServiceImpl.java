/*
 * Serves a calendar-style shift scheduling screen. It lists the shifts that apply to chosen
 * employees, builds a month grid of employees with their shift on each day, writes one shift onto
 * chosen employees and dates, and returns the calendar rows for a year. getDepartSchedule and
 * saveCalendarWork both treat UID 1 as seeing everyone. Every other caller is limited to the
 * people covered by the uf_ryqz group rows they manage, for the dates in question. The grid cells
 * line up with the columns from getCloumns through the date string used as the key. The three
 * lookup maps are loaded when the instance is built and are shared by every grid request it
 * serves.
 */
package com.engine.jucailinkq.attendance.component.calendarscheduling.service.impl;

import com.cloudstore.eccom.constant.WeaBoolAttr;
import com.cloudstore.eccom.pc.table.WeaTable;
import com.cloudstore.eccom.pc.table.WeaTableColumn;
import com.cloudstore.eccom.pc.table.WeaTableType;
import com.cloudstore.eccom.result.WeaResultMsg;
import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.component.calendarscheduling.service.WorkRulesService;
import com.engine.jucailinkq.attendance.component.persongroup.cmd.GetDatatableRecurrenceCmd;
import com.engine.jucailinkq.attendance.component.persongroup.commonutil.PersongroupCommonUtil;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.PersonGroupListTypeEnum;
import com.engine.jucailinkq.attendance.enums.RegularScheduleTypeEnum;
import com.engine.jucailinkq.common.exception.AttendanceRunTimeException;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.BaseBean;
import weaver.general.PageIdConst;
import weaver.general.TimeUtil;
import weaver.general.Util;

/**
 * Uses the inherited user for the caller's identity and the inherited commandExecutor to run the
 * per-employee schedule query.
 */
public class WorkRulesServiceImpl extends Service implements WorkRulesService {

    private static final Logger log = LoggerFactory.getLogger(WorkRulesServiceImpl.class);

    /**
     * Department lookup, filled once at construction, so departments added afterwards are not seen
     * by this instance; keyed by the raw departmentid value of a hrmresource row.
     */
    private Map<String, Object> departMentMap = PersongroupCommonUtil.getDepartMent();

    /**
     * Subcompany lookup, filled at construction and read with the raw subcompanyid1 value of each
     * grid row.
     */
    private Map<String, Object> subCompanyMap = PersongroupCommonUtil.getSubCompany();

    /**
     * Maps a shift id to an "&"-separated string that getDepartSchedule splits into title (part
     * 0), content (part 1) and color (part 2).
     */
    private Map<String, String> classesInformationMap = PersongroupCommonUtil.getClassesAndSimpleNameInformation();

    /**
     * 获取班次信息列表
     *
     * @param resourceIds 人员id，多个用逗号分隔
     * @return 列表数据
     */
    @Override
    public Map<String, Object> getWorkRulesList(String resourceIds) {
        // Takes only the result map of the table, so callers get exactly what WeaResultMsg
        // produced.
        Map<String, Object> resultMap = new HashMap<>(4);

        log.debug("getWorkRulesList : [{}]", resourceIds);

        // The form-mode id of uf_jcl_kq_bcxx is what getAllDataIds needs to find the shift records
        // linked to a person.
        String modeId = Utils.getFormmodeIdMap().get("uf_jcl_kq_bcxx");

        // A set, so a shift linked to several of the given people is listed once.
        Set<String> bcids = Sets.newHashSet();
        // Each comma-separated id is checked for today's date only (same start and end). An empty
        // resourceIds still runs once with an empty id.
        for (String resourceId : resourceIds.split(",")) {
            bcids.addAll(CommonUtil.getAllDataIds(resourceId, modeId,
                    DateUtil.getCurrentDate(), DateUtil.getCurrentDate()));
        }

        WeaTable table = new WeaTable();

        String pageId = "936b04850b7b478cafd59d1cf4cb9fc1";

        table.setPageID(pageId);

        // Adding the caller's UID keeps paging state per user, while the page size is read for the
        // same page and user.
        table.setPageUID(String.format("%s_%s", pageId, user.getUID()));

        String pageSize = PageIdConst.getPageSize(pageId, user.getUID());

        table.setPagesize(pageSize);

        String fields = "t.id, t.mc,t.jc,t.ys,t.bcsdxx";

        table.setBackfields(fields);

        String fromSql = " from uf_jcl_kq_bcxx t ";

        table.setSqlform(fromSql);

        // Starting from 1=2 means only the ORed clauses can match. For bcids {3,7} this gives
        // "where 1=2 or t.id in (3,7) or attendance_organization is null". Shifts with no
        // attendance_organization are always listed, even when no ids were found.
        String sqlWhere = " where 1=2 ";
        if (bcids.size() > 0) {
            sqlWhere += " or t.id in (" + String.join(",", bcids) + ")";
        }
        sqlWhere += " or attendance_organization is null";

        table.setSqlwhere(sqlWhere);

        table.setSqlprimarykey("id");

        table.getColumns().add(new WeaTableColumn("id").setDisplay(WeaBoolAttr.FALSE));

        table.getColumns().add(new WeaTableColumn("20%", "班次名称", "mc"));

        table.getColumns().add(new WeaTableColumn("20%", "简称", "jc"));

        table.getColumns().add(new WeaTableColumn("20%", "颜色", "ys"));

        table.getColumns().add(new WeaTableColumn("40%", "班次时间", "bcsdxx"));

        // Radio type lets the picker select exactly one shift.
        table.setTableType(WeaTableType.RADIO);

        // Starts as a failed result and is marked successful only after the table data has been
        // merged in.
        WeaResultMsg result = new WeaResultMsg(false);

        result.putAll(table.makeDataResult());

        result.success();

        resultMap.putAll(result.getResultMap());

        return resultMap;
    }

    /**
     * 获取员工排班信息
     *
     * @param params 前端参数
     * @return 员工排班信息
     */
    @Override
    public Map<String, Object> getDepartSchedule(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>();

        // Expected as a year-month string, because "-01" and "-" plus the day count are appended
        // to it below.
        String dateTime = Util.null2String(params.get("dateTime"));

        // 每页多少条
        int pageSize = Integer.valueOf(Util.null2String(params.get("pageSize")));
        // 当前页
        int pageindex = Integer.valueOf(Util.null2String(params.get("pageindex")));
        // 根据组织架构查询的部门
        String deparmentId = Util.null2String(params.get("deparment"));
        // Each filter parameter becomes an empty string when it is absent, and empty filters are
        // skipped below.
        String subcompanyId = Util.null2String(params.get("subcompany"));
        String employeeIds = Util.null2String(params.get("employeeIds"));
        String username = Util.null2String(params.get("username"));
        String psersongroup = Util.null2String(params.get("psersongroup"));
        String userId = Util.null2String(user.getUID());
        // type is read but not used further in this method.
        String type = Util.null2String(params.get("type"));

        // Starting with 1=1 lets each filter be appended with " and". It also means conditions is
        // never empty, so the later checks for an empty string always pass.
        String conditions = " 1=1";
        if (!"".equals(subcompanyId)) {
            // Ids pass through Util.getIntValue so only a number is put into the SQL text.
            conditions += " and subcompanyid1=" + Util.getIntValue(subcompanyId);
        }
        if (!"".equals(deparmentId)) {
            conditions += " and departmentid=" + Util.getIntValue(deparmentId);
        }
        if (!"".equals(username)) {
            // Quotes in the name are doubled so the LIKE literal stays closed around the user's
            // text.
            conditions = conditions + " and lastname like '%" + username.replace("'", "''") + "%'";
        }
        // Stays null when no group is given. Otherwise it holds the group's members, narrowed to
        // those also in employeeIds. For example, group {1,2,3} with employeeIds "2,5" leaves {2}.
        Set<String> psersongroupUserIds = null;
        if ("".equals(psersongroup)) {
            if (!"".equals(employeeIds)) {
                // toIdList turns the raw id list into numbers before it is placed in the IN
                // clause.
                conditions = conditions + " and id in (" + toIdList(employeeIds) + ")";
            }
        } else {
            psersongroupUserIds = CommonUtil.getEmpGroupUserIds(psersongroup);

            if (!"".equals(employeeIds)) {
                Set<String> ids = Sets.newHashSet();

                for (String employeeId : employeeIds.split(",")) {
                    if (psersongroupUserIds.contains(employeeId)) {
                        ids.add(employeeId);
                    }
                }

                psersongroupUserIds = ids;
            }
        }

        List<Map<String, Object>> dataTable = Lists.newArrayList();

        // An empty intersection leaves dataTable empty, so a group filter with no matching people
        // returns no rows for a non-admin.
        if (psersongroupUserIds != null && psersongroupUserIds.size() > 0) {
            String querySql = "select id,subcompanyid1,departmentid,workcode,lastname from hrmresource where " + conditions + " and id in (";

            // Ids are queried in slices of 200. For example, 450 ids run three queries (200, 200
            // and 50), and their rows are concatenated.
            List<List<String>> userIdPartitions = Lists.partition(Lists.newArrayList(psersongroupUserIds), 200);

            for (List<String> userIdPartition : userIdPartitions) {
                String sql = querySql + String.join(",", userIdPartition) + ")";

                dataTable.addAll(DbTools.getSqlToList(sql));
            }
        }

        //设置每页第几行开始，第几行结束
        int startindex = ((pageindex - 1) * pageSize);
        // Zero-based slice bounds: page 2 with size 10 gives rows 10 up to, but not including, 20.
        int endindex = pageindex * pageSize;

        // The month length also sets how many day columns getCloumns builds.
        int monthDays = DateUtil.getDays(dateTime, 5);  //某年某月天数

        String startTime = dateTime + "-01";
        // monthDays is at least 28, so the day part is always two digits. A 30-day month gives
        // dateTime + "-30".
        String endTime = dateTime + "-" + monthDays;
        // The admin rows get no effectTime, so every one of their cells is later marked editable.
        // With a group, the admin keeps the group-based rows built above.
        if ("1".equals(userId)) {
            if ("".equals(psersongroup)) {
                //查询所有人
                String querySql = "select id,subcompanyid1,departmentid,workcode,lastname from hrmresource ";
                if (!conditions.equals("")) {
                    querySql += " where " + conditions;
                }
                dataTable = DbTools.getSqlToList(querySql);
            }
        } else {
            // Without a group, the non-admin starts from every person matching the conditions, and
            // the loop below then removes anyone not covered.
            if ("".equals(psersongroup)) {
                //查询所有人
                String querySql = "select id,subcompanyid1,departmentid,workcode,lastname from hrmresource ";
                if (!conditions.equals("")) {
                    querySql += " where " + conditions;
                }
                dataTable = DbTools.getSqlToList(querySql);
            }

            //通过排班人群分类读取被授权人可以管理的员工
            String sql = "select a.list_type,b.mainid,b.empid,b.filters,b.sqltj,b.bdate,b.edate from uf_ryqz a " +
                    "left join uf_ryqz_dt1 b on a.id=b.mainid  where a.userfor=5 and a.fzgly=?";
            //获取排班人群中的id，返回值为mainid  人员  filter
            List<Map<String, Object>> personnelGrouping = DbTools.getSqlToList(sql, userId);

            // Keep only group rows whose bdate..edate window overlaps the queried month (a group
            // without rows gives none). An empty edate means the row has no end.
            personnelGrouping = personnelGrouping.stream()
                    .filter(e -> e.get("bdate") != null && (DateUtil.getTime(endTime).compareTo(DateUtil.getTime(e.get("bdate").toString())) >= 0)
                            && (Util.null2String(e.get("edate")).equals("")
                            || DateUtil.getTime(startTime).compareTo(DateUtil.getTime(e.get("edate").toString())) <= 0)
                    )
                    .collect(Collectors.toList());
            // Maps an employee id to its "start,end" editable window. The caller is always present
            // with the whole month. A later row for the same employee overwrites an earlier one.
            Map<String, String> userIdMap = Maps.newHashMap();
            userIdMap.put(userId, startTime + "," + endTime);
            for (Map<String, Object> data : personnelGrouping) {
                String empid = Util.null2String(data.get("empid"));
                String filters = Util.null2String(data.get("filters"));
                String list_type = Util.null2String(data.get("list_type"));
                String bdate = Util.null2String(data.get("bdate"));
                String edate = Util.null2String(data.get("edate"));
                String sqltj = Util.null2String(data.get("sqltj"));

                String effectTime = "";

                // The window starts at the later of the month start and bdate. For a month
                // starting on the 1st with bdate on the 10th, the window starts on the 10th.
                if (DateUtil.getTime(startTime).compareTo(DateUtil.getTime(bdate)) >= 0) {
                    effectTime = startTime;
                } else {
                    effectTime = bdate;
                }

                // The window ends at the earlier of the month end and edate, or at the month end
                // when edate is empty. For a 30-day month with edate on the 20th, the window is
                // the 10th to the 20th.
                if (edate.equals("") || !(DateUtil.getTime(endTime).compareTo(DateUtil.getTime(edate)) > 0)) {
                    effectTime += "," + endTime;
                } else {
                    if (DateUtil.getTime(endTime).compareTo(DateUtil.getTime(edate)) > 0) {
                        effectTime += "," + edate;
                    }
                }

                // PERSON rows name one employee, CONDITION rows hold a WHERE fragment over
                // hrmresource, and list type "2" holds a full query whose id column gives the
                // employees.
                if (PersonGroupListTypeEnum.PERSON.getKey().equals(list_type)) {
                    if (!"".equals(empid)) {
                        userIdMap.put(empid, effectTime);
                    }
                } else if (PersonGroupListTypeEnum.CONDITION.getKey().equals(list_type)) {
                    if (!"".equals(filters)) {
                        // Full-width keyword letters are turned into ASCII before the fragment is
                        // run as SQL.
                        filters = filters.replace("ａｎｄ", "and");
                        filters = filters.replace("ｏｒ", "or");
                        sql = "select id,seclevel from hrmresource where 1=1 ";
                        // A fragment mentioning "field" refers to custom fields, so it needs the
                        // cus_fielddata join limited to scope HrmCustomFieldByInfoType.
                        if (filters.contains("field")) {
                            sql = "select a.id from hrmresource a left join cus_fielddata b on a.id=b.id where scope='HrmCustomFieldByInfoType' and " + filters;
                        } else {
                            sql += " and " + filters;
                        }
                        log.debug("getPersonnelGroupingByPerson filter sql : {}", sql);
                        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql);
                        for (Map<String, Object> dataMap : dataList) {
                            String hrmId = Util.null2String(dataMap.get("id"));
                            userIdMap.put(hrmId, effectTime);
                        }
                    }
                } else if ("2".equals(list_type)) {
                    if (!"".equals(sqltj)) {
                        // The same full-width replacements are applied, plus select and join,
                        // before the stored query is run unchanged.
                        sqltj = sqltj.replace("ｓｅｌｅｃｔ", "select");
                        sqltj = sqltj.replace("ａｎｄ", "and");
                        sqltj = sqltj.replace("ｏｒ", "or");
                        sqltj = sqltj.replace("ｊｏｉｎ", "join");
                        log.info("getPersonnelGroupingByPerson sqltj : [{}]", sqltj);
                        List<Map<String, Object>> dataList = DbTools.getSqlToList(sqltj);

                        for (Map<String, Object> dataMap : dataList) {

                            String hrmId = Util.null2String(dataMap.get("id"));
                            userIdMap.put(hrmId, effectTime);
                        }
                    }
                }
            }

            // Stepping i back after a removal keeps the row that shifted into slot i from being
            // skipped. Removing index 3 moves the old index 4 into 3, and it is checked next.
            for (int i = 0; i < dataTable.size(); i++) {
                Map<String, Object> map = dataTable.get(i);
                String id = Util.null2String(map.get("id"));
                if (userIdMap.get(id) == null) {
                    dataTable.remove(i);
                    i--;
                } else {
                    // Rows that are kept carry their window, which later decides each cell's edit
                    // flag.
                    map.put("effectTime", userIdMap.get(id));
                }
            }
        }

        // The count covers all filtered rows, before paging, so the front end can compute the page
        // total.
        int total = dataTable.size();
        resultMap.put("count", total);

        // Clamping keeps subList in range. With 25 rows and size 10, page 3 becomes 20..25, and
        // page 4 becomes 25..25, an empty page.
        if (endindex > total) {
            endindex = total;
        }
        if (startindex < 0) {
            startindex = 0;
        }
        if (startindex > endindex) {
            startindex = endindex;
        }

        // subList is a view over the filtered list, used only for iteration below.
        dataTable = dataTable.subList(startindex, endindex);
        // One parameter map is reused for every employee; only pbdx changes. A pageSize of 31 on
        // page 1 covers the longest month in one call.
        Map<String, Object> param = Maps.newHashMap();
        param.put("tableName", params.get("tableName"));
        param.put("startDate", startTime);
        param.put("endDate", endTime);
        param.put("pblx", "0");
        param.put("current", "1");
        param.put("pageSize", "31");
        param.put("recurrence", "1");

        List<Map<String, Object>> datas = Lists.newArrayList();
        for (Map<String, Object> map : dataTable) {
            String id = map.get("id").toString();
            String effectTime = Util.null2String(map.get("effectTime"));
            String startEffectTime = "";
            String endEffectTime = "";
            // An empty window means there is no limit: all of that employee's cells stay editable.
            if (!"".equals(effectTime)) {
                startEffectTime = effectTime.split(",")[0];
                endEffectTime = effectTime.split(",")[1];
            }
            Map<String, Object> data = Maps.newHashMap();
            data.put("workcode", map.get("workcode"));
            data.put("resourceId", id);
            data.put("lastname", map.get("lastname"));
            data.put("subcompanyId", map.get("subcompanyid1"));
            data.put("subcompany", subCompanyMap.get(map.get("subcompanyid1")));
            data.put("departmentId", map.get("departmentid"));
            data.put("department", departMentMap.get(map.get("departmentid")));

            param.put("pbdx", id);
            // Runs one schedule query per employee on the page, so the cost grows with pageSize.
            Map<String, Object> result = commandExecutor.execute(new GetDatatableRecurrenceCmd(param));
            List<Map<String, Object>> dataTableList = (List<Map<String, Object>>) result.get("dataTableList");

            dataTableList = Utils.getSchedulingList(dataTableList);

            log.debug("dataTableList : [{}]", dataTableList);

            for (Map<String, Object> scheduleMap : dataTableList) {
                String bcrq = Util.null2String(scheduleMap.get("bcrq"));
                String bcxx = Util.null2String(scheduleMap.get("bcxx"));
                if (!"".equals(bcxx)) {
                    // A shift string with fewer than three "&" parts leaves the missing title,
                    // content or color empty.
                    String[] strArr = classesInformationMap.get(bcxx).split("&");
                    final String content = strArr.length > 1 ? strArr[1] : "";
                    final String title = strArr.length > 0 ? strArr[0] : "";
                    final String color = strArr.length > 2 ? strArr[2] : "";
                    if (!"".equals(effectTime)) {
                        // Both ends are inclusive, so a shift dated exactly on the window start or
                        // end stays editable. Dates outside the window are sent as read-only.
                        if ((DateUtil.getTime(bcrq).compareTo(DateUtil.getTime(startEffectTime)) >= 0) &&
                                DateUtil.getTime(bcrq).compareTo(DateUtil.getTime(endEffectTime)) <= 0) {
                            // 该日期在有效时间范围内

                            data.put(bcrq, new HashMap() {{
                                put("content", content);
                                put("title", title);
                                put("id", bcxx);
                                put("edit", true);
                                put("color", color);
                            }});
                        } else {
                            //不在有效时间范围内
                            data.put(bcrq, new HashMap() {{
                                put("content", content);
                                put("title", title);
                                put("id", bcxx);
                                put("edit", false);
                                put("color", color);
                            }});
                        }
                    } else {
                        data.put(bcrq, new HashMap() {{
                            put("content", content);
                            put("title", title);
                            put("id", bcxx);
                            put("edit", true);
                            put("color", color);
                        }});
                    }
                }
            }

            // Each row holds the employee fields plus one entry per scheduled date, keyed by the
            // same date string that getCloumns uses as the dataIndex.
            datas.add(data);
        }

        resultMap.put("datas", datas);
        resultMap.put("columns", getCloumns(monthDays, startTime));
        // The page size and index are echoed back as received, not the clamped slice bounds.
        resultMap.put("pagesize", pageSize);
        resultMap.put("pageindex", pageindex);

        return resultMap;
    }

    /**
     * Trims each comma-separated part, drops blanks and passes the rest through Util.getIntValue.
     * For example, "5, 12,,7" becomes "5,12,7".
     */
    private static String toIdList(String ids) {
        return Arrays.stream(ids.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> String.valueOf(Util.getIntValue(s)))
                .collect(Collectors.joining(","));
    }

    /**
     * Builds four fixed left columns whose width and display come from the jclAttendance
     * properties, then one column per day of the month, starting at startTime.
     */
    public List<Map<String, Object>> getCloumns(int monthDays, String startTime) {
        //列表栏每列的属性
        BaseBean bb = new BaseBean();
        // The properties are read on every call, so changes to them take effect without rebuilding
        // the service.
        String numberWidth = bb.getPropValue("jclAttendance", "numberWidth");
        String numberDisplay = bb.getPropValue("jclAttendance", "numberDisplay");
        String nameWidth = bb.getPropValue("jclAttendance", "nameWidth");
        String nameDisplay = bb.getPropValue("jclAttendance", "nameDisplay");
        String subcompantWidth = bb.getPropValue("jclAttendance", "subcompanyWidth");
        String subcompanyDisplay = bb.getPropValue("jclAttendance", "subcompanyDisplay");
        String departmentWidth = bb.getPropValue("jclAttendance", "departmentWidth");
        String departmentDisplay = bb.getPropValue("jclAttendance", "departmentDisplay");
        String classWidth = bb.getPropValue("jclAttendance", "classWidth");

        List<Map<String, Object>> cloumns = Lists.newArrayList();
        cloumns.add(new HashMap() {{
            put("title", "编号");//标题
            put("width", numberWidth);//宽度
            put("dataIndex", "workcode");//字段
            put("key", "workcode");//键值
            put("fixed", "left");//浮动居左
            put("align", "center");//字体居中
            put("display", numberDisplay);//是否展示 false true
        }});
        cloumns.add(new HashMap() {{
            put("title", "姓名");
            put("width", nameWidth);
            put("dataIndex", "lastname");
            put("key", "lastname");
            put("fixed", "left");
            put("align", "center");
            put("display", nameDisplay);
        }});
        cloumns.add(new HashMap() {{
            put("title", "分部");
            put("width", subcompantWidth);
            put("dataIndex", "subcompany");
            put("key", "subcompany");
            put("fixed", "left");
            put("align", "center");
            put("display", subcompanyDisplay);
        }});
        cloumns.add(new HashMap() {{
            put("title", "部门");
            put("width", departmentWidth);
            put("dataIndex", "department");
            put("key", "department");
            put("fixed", "left");
            put("align", "center");
            put("display", departmentDisplay);
        }});

        // i runs from 0 to monthDays - 1. The visible day number and the key are i + 1, so they
        // start at 1.
        for (int i = 0; i < monthDays; i++) {
            Map<String, Object> map = Maps.newHashMap();

            // dayWeek 0 and 6 carry the 日 and 六 labels and are drawn in red; 1 to 5 are drawn in
            // black. Any other value keeps the plain day number set below.
            int dayWeek = TimeUtil.getDayOfWeek(DateUtil.AfterDay(startTime, i));

            String titleContext = i + 1 + "";

            if (dayWeek == 0) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: red;" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">日</div>" + "</div>";
            } else if (dayWeek == 1) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: rgb(0, 0, 0);" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">一</div>" + "</div>";
            } else if (dayWeek == 2) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: rgb(0, 0, 0);" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">二</div>" + "</div>";
            } else if (dayWeek == 3) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: rgb(0, 0, 0);" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">三</div>" + "</div>";
            } else if (dayWeek == 4) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: rgb(0, 0, 0);" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">四</div>" + "</div>";
            } else if (dayWeek == 5) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: rgb(0, 0, 0);" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">五</div>" + "</div>";
            } else if (dayWeek == 6) {
                titleContext = "<div class=" + "\"dh\" style=" + "\"color: red;" + "\">" + "<div class=" + "\"d\">" + (i + 1) + "</div>" + "<div class=" + "\"w\">六</div>" + "</div>";
            }

            map.put("title", titleContext);
            // The date string is the key that getDepartSchedule uses for each cell, which is how a
            // shift lands in its day column.
            map.put("dataIndex", DateUtil.AfterDay(startTime, i));
            map.put("key", i + 1);
            map.put("width", classWidth);
            // Every day column gets the same configured width and is always displayed.
            map.put("isCalendar", 0);
            map.put("display", "true");

            cloumns.add(map);
        }
        return cloumns;
    }

    /**
     * Writes one uf_pbjg scheduling row for each (employee, date) pair the caller may manage. An
     * empty bcxx writes rows with a null shift, which clears the day.
     */
    @Override
    public Map<String, Object> saveCalendarWork(Map<String, Object> params) {
        String bcxxId = Util.null2String(params.get("bcxx"));
        String resourceIds = Util.null2String(params.get("resourceIds"));
        String dateArrs = Util.null2String(params.get("date"));

        Map<String, Object> resultMap = Maps.newHashMap();

        List<String> resourceList = Arrays.asList(resourceIds.split(","));
        List<String> dateList = Arrays.asList(dateArrs.split(","));

        String formmodeid = Utils.getFormmodeIdMap().get("uf_pbjg");

        List<Map<String, Object>> schedulingResults = Lists.newArrayList();

        // The shift is read once, and its first row supplies sfxx and bcsdxx for every pair.
        String sql = "select id,sfxx,bcsdxx from uf_jcl_kq_bcxx where id = ?";
        List<Map<String, Object>> list = Lists.newArrayList();
        Set<String> userIds = Sets.newHashSet();
        if (!"".equals(bcxxId)) {
            list = DbTools.getSqlToList(sql, bcxxId);
        }

        //非管理员要先筛选一层
        for (String date : dateList) {
            List<String> beContainIds = null;
            // Non-admins are filtered again for each date, because group windows depend on the
            // date.
            if (user.getUID() == 1) {
                beContainIds = resourceList;
            } else {
                beContainIds = getHaveResourceIds(String.valueOf(user.getUID()), resourceList, date);
            }
            for (String resourceId : beContainIds) {
                Map<String, Object> map = Maps.newHashMap();
                map.put("dx", resourceId);
                map.put("dxlx", "0");
                // An empty rqlx means the employee has no calendar day for that date. Such pairs
                // are not inserted and are only collected in userIds.
                map.put("rqlx", CommonUtil.getRqlx(resourceId, date));
                map.put("pbtj", RegularScheduleTypeEnum.CALENDAR.getKey());
                map.put("bcrq", date);
                if ("".equals(bcxxId)) {
                    map.put("sfxx", null);
                    map.put("bcsdxx", null);
                    map.put("bcxx", null);
                } else {
                    // An empty sfxx is stored as the UNCHECKED value so the flag always has a
                    // value.
                    map.put("sfxx", Util.null2String(list.get(0).get("sfxx")).equals("") ? CheckBoxEnum.UNCHECKED.getValue() : Util.null2String(list.get(0).get("sfxx")));
                    map.put("bcsdxx", list.get(0).get("bcsdxx"));
                    map.put("bcxx", bcxxId);
                }
                map.put("sfdkpp", CheckBoxEnum.UNCHECKED.getKey());
                map.put("pbrq", DateUtil.getCurrentDate());
                // Keeps only the "HH:mm" part after the space as the scheduling time.
                map.put("pbsj", DateUtil.getCurrentTime("yyyy-MM-dd HH:mm").split(" ")[1]);
                if (!"".equals(map.get("rqlx"))) {
                    schedulingResults.add(map);
                } else {
                    userIds.add(resourceId);
                }
            }
        }

        // The insert runs before the check for missing calendars, so rows for people who have a
        // calendar remain saved even when the exception below is thrown.
        resultMap.put("result", PersongroupCommonUtil.insertSchedulingResults(schedulingResults, formmodeid));

        // A false insert result is reported as an exception rather than returned in the map.
        if (!(boolean) resultMap.get("result")) {
            throw new AttendanceRunTimeException("插入数据失败，请检查修改班次人员是否有对应的企业日历");
        }

        // Any pair skipped for a missing calendar turns the whole call into an exception after the
        // other rows are written.
        if (userIds.size() > 0) {
            throw new AttendanceRunTimeException("部分人员更新失败，请检查修改班次人员是否有对应的企业日历");
        }

        return resultMap;
    }

    /**
     * Returns the given ids that the user may manage on the date. The user always counts as
     * managing themselves, and the input order is kept.
     */
    public List<String> getHaveResourceIds(String userId, List<String> resourceIds, String date) {
        String sql = "select a.list_type,b.mainid,b.empid,b.filters,b.bdate,b.edate,b.sqltj from uf_ryqz a " +
                "left join uf_ryqz_dt1 b on a.id=b.mainid  where a.userfor=5 and a.fzgly=?";

        List<Map<String, Object>> personnelGrouping = DbTools.getSqlToList(sql, userId);
        // Only group rows whose bdate..edate window contains the date are used (a group without
        // rows gives none). An empty edate means the row has no end.
        personnelGrouping = personnelGrouping.stream()
                .filter(e -> e.get("bdate") != null && (DateUtil.getTime(date).compareTo(DateUtil.getTime(e.get("bdate").toString())) >= 0)
                        && (Util.null2String(e.get("edate")).equals("") ||
                        DateUtil.getTime(date).compareTo(DateUtil.getTime(e.get("edate").toString())) <= 0)
                )
                .collect(Collectors.toList());

        // The group utility turns the group rows still in window into a set of employee ids.
        Set<String> userIds = PersongroupCommonUtil.getUserIdsByPersonnelGrouping(personnelGrouping);
        userIds.add(userId);

        List<String> beContainIds = Lists.newArrayList();

        for (String resourceId : resourceIds) {
            if (userIds.contains(resourceId)) {
                beContainIds.add(resourceId);
            }
        }

        log.debug("be contain userIds : [{}]", beContainIds);

        return beContainIds;
    }

    /**
     * Returns the calendar rows of year nd that belong to one calendar name id.
     */
    @Override
    public Map<String, Object> queryDefaultCalendar(Map<String, Object> params) {
        Map<String, Object> resultMap = Maps.newHashMap();

        String nd = Util.null2String(params.get("nd"));

        // The left join keeps day rows without a matching name; their id reads as an empty string.
        String sql = "select a.rq,a.nlrq,a.mc,b.id from uf_jcl_kq_rlxx a left join uf_jcl_kq_rlmc b on a.rlmc=b.id where nd=?";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, nd);

        String id = "";
        // After the loop, id is the last non-empty id met. When no row has one, it stays empty and
        // the rows without a name are returned.
        for (Map<String, Object> map : dataList) {
            if (!Util.null2String(map.get("id")).equals("")) {
                id = Util.null2String(map.get("id"));
            }
        }

        // Rows are grouped by id so only the chosen calendar's rows are returned. If the year has
        // no rows, data is null.
        Map<String, List<Map<String, Object>>> dataGroupBy = dataList.stream().collect(Collectors.groupingBy(e -> {
            return Util.null2String(e.get("id"));
        }));

        resultMap.put("data", dataGroupBy.get(id));

        return resultMap;
    }
}
