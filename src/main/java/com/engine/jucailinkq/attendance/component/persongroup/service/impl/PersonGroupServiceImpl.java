/*
 * Builds the list of personnel form fields a caller can choose from, and replaces the
 * applicable-organization rows of one record. getHrmCondition merges custom and standard field
 * definitions with a UNION and narrows them by field kind. It then adds a translated label, a
 * browser link and select options to each row, and drops two named fields.
 * saveApplicableOrganization deletes a record's rows in uf_jcl_syzz and batch-inserts the
 * submitted ones, building insert rows only when the delete reports success.
 */
package com.engine.jucailinkq.attendance.component.persongroup.service.impl;

import com.engine.core.impl.Service;
import com.engine.jucailinkq.attendance.component.persongroup.service.PersonGroupService;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.conn.RecordSet;
import weaver.general.Util;
import weaver.hrm.User;
import weaver.systeminfo.SystemEnv;

public class PersonGroupServiceImpl  extends Service implements PersonGroupService {

    private static final Logger log = LoggerFactory.getLogger(PersonGroupServiceImpl.class);
    /**
     * 从人力获取所选字段
     * @param params
     * @return
     */
    @Override
    public Map<String, Object> getHrmCondition(Map<String, Object> params, User user) {
        // fieldType picks the SQL filter: "0" keeps fieldhtmltype 3 with type 2, "1" keeps
        // fieldhtmltype 5, and "2" keeps everything except 3 and 5. Any other value, including a
        // missing one, adds no filter and returns every field.
        String type = Util.null2String(params.get("fieldType"));
        String condition = "";
        if ("0".equals(type)){
            condition = " and  fieldhtmltype='3' and type=2 ";
        }else if ("1".equals(type)){
            condition = " and fieldhtmltype = '5' ";
        }else if ("2".equals(type)){
            condition = " and fieldhtmltype <> '3' and fieldhtmltype <> '5' ";
        }
        Map<String, Object> data = Maps.newHashMap();
        // The custom half of the UNION supplies '1' as allowModify and 1 as allowhide so both
        // halves have the same columns. Only fields whose group has grouptype 1, -1 or 3 survive,
        // and condition is appended to this WHERE, which is why each filter starts with " and".
        String sql = "select * from (select t1.fieldid,t2.fieldname,t1.fieldlable,t1.ismand,t2.fielddbtype,t2.fieldhtmltype,t2.type, t1.dmlurl, t1.fieldorder, t1.isuse, t1.isModify,'1' as allowModify, t1.groupid, 1 as allowhide from cus_formfield t1, cus_formdict t2 where t1.fieldid=t2.id and t1.scope='HrmCustomFieldByInfoType' and (t1.scopeid='1' or t1.scopeid='-1' or t1.scopeid='3' )  UNION all   select fieldid, fieldname, fieldlabel ,ismand ,fielddbtype ,fieldhtmltype ,type , dmlurl,fieldorder ,isuse ,isModify ,allowModify, groupid, allowhide from hrm_formfield)  hrmallfield  where groupid in (select id from hrm_fieldgroup where (grouptype = '1' or grouptype = '-1' or grouptype = '3')) ";
        sql += condition + " order by hrmallfield.groupid, hrmallfield.fieldorder ";
        log.debug("sql :[{}]", sql);
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql);
        sql = "select fieldid,selectvalue,selectname from hrm_selectitem";
        List<Map<String, Object>> selectItemLists = DbTools.getSqlToList(sql);
        // Grouping by fieldid lets each field find its options with one map lookup; a row with a
        // null fieldid would throw here.
        Map<String, List<Map<String, Object>>> selectItemMap = selectItemLists.stream().collect(Collectors.groupingBy(e->e.get("fieldid").toString()));
        sql = "select fieldid,selectvalue,selectname from cus_selectitem";
        List<Map<String, Object>> custSelectItemLists = DbTools.getSqlToList(sql);
        Map<String, List<Map<String, Object>>> custSelectItemMap = custSelectItemLists.stream().collect(Collectors.groupingBy(e->e.get("fieldid").toString()));
        log.debug("selectItemMap : [{}]", selectItemMap);
        sql = "select type,linkurl from wf_browser_config ";
        List<Map<String, Object>> browserTypeLists = DbTools.getSqlToList(sql);
        Map<String, String> browserTypeMaps = Maps.newHashMap();
        // If two browser configs share a type, the later row's linkurl wins.
        for (Map<String, Object> browserType : browserTypeLists) {
            browserTypeMaps.put(Util.null2String(browserType.get("type")), Util.null2String(browserType.get("linkurl")));
        }
        log.debug("browserTypeMaps : [{}]", browserTypeMaps);
        // 过滤掉字段jobactivity,jobGroupId
        List<Map<String, Object>> needRemoveList = Lists.newArrayList();
        for(Map<String, Object> map : dataList){
            // fieldlable must parse as an integer; a null or non-numeric value throws and aborts
            // the whole call.
            Integer fieldlable = Integer.valueOf(map.get("fieldlable").toString());
            String fieldname = Util.null2String(map.get("fieldname"));
            String showName = SystemEnv.getHtmlLabelName(fieldlable, user.getLanguage());
            map.put("showName", showName);
            // linkurl is null for a field whose type has no browser config.
            map.put("linkurl", browserTypeMaps.get(map.get("type").toString()));
            map.put("selectItems", selectItemMap.get(map.get("fieldid").toString()));
            // Names containing "field" take their options from cus_selectitem instead, replacing
            // the value just set. For example "field12" gets custom options while "sex" keeps the
            // standard ones; a field with no options gets null.
            if (fieldname.contains("field")) {
                map.put("selectItems", custSelectItemMap.get(map.get("fieldid").toString()));
            }
            if (fieldname.equals("jobactivity") || fieldname.equals("jobGroupId")) {
                // Rows are collected and removed after the loop, because removing from dataList
                // inside this for-each would throw ConcurrentModificationException.
                needRemoveList.add(map);
            }
        }
        for (Map<String, Object> map : needRemoveList) {
            // remove(Object) matches by map equality and removes the first equal entry.
            dataList.remove(map);
        }
        log.info("PersonGroupServiceImpl dataList : [{}]", dataList);
        data.put("data", dataList);
        return data;
    }

    /**
     * 适用范围保存
     * @param params
     * @return
     */
    @Override
    public Map<String, Object> saveApplicableOrganization(Map<String, Object> params) {
        String billId = Util.null2String(params.get("billid"));
        String tableName = Util.null2String(params.get("tableName"));
        String modeId = Util.null2String(params.get("modeId"));
        String data = Util.null2String(params.get("data"));
        Map<String, Object> resultMap = Maps.newHashMap();
        // Each parsed entry is expected to carry dxlx, dx and aqjb, which become the first three
        // insert columns.
        List<Map<String, String>> dataList = Utils.resolveList_Map(data);
        String sql = "delete from uf_jcl_syzz where modeid=? and dataid =?";
        RecordSet rs = new RecordSet();
        // Deleting the record's existing rows first means a resave replaces them instead of adding
        // duplicates.
        boolean updateResult = DbTools.update(rs, sql, modeId, billId);
        List<List> addLists = new ArrayList<>();
        log.debug("updateResult : {}", updateResult);
        String inserSql = "insert into uf_jcl_syzz (dxlx,dx,aqjb,modeid,dataid) values (?,?,?,?,?)";
        // If the delete reports failure, addLists stays empty, so no rows are built and the batch
        // below gets an empty list.
        if (updateResult) {
            dataList.forEach(e->{
                ArrayList<Object> list = new ArrayList<>();
                list.add(e.get("dxlx"));
                list.add(e.get("dx"));
                list.add(e.get("aqjb"));
                list.add(modeId);
                list.add(billId);
                addLists.add(list);
            });
        }
        log.debug("insert data : [{}]", addLists);
        // The caller receives the batch insert's result, not the delete's.
        resultMap.put("result", rs.executeBatchSql(inserSql, addLists));
        return resultMap;
    }
}
