/*
 * Collects a user's approved, uncancelled trip records around an analysis date, keeps those that
 * touch that day's schedule, and turns them into attendance results. execute reads userId,
 * analysisDate and a non-empty scheduleResult from params and loads the matching trip rows. It
 * then loads the attendance items named by their cclx, expanding items flagged sffzcx with their
 * active child items. Whole-day records (qtcc checked) become item durations under alldayEvection;
 * records with both times are deduplicated by identical span and turned into EVECTION schedule
 * segments. The returned map holds evectionList, evectionItems and evectionSchedule, and the
 * latter two are filled after being inserted.
 */
package com.engine.jucailinkq.attendance.attendanceanalysis.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;
import com.engine.jucailinkq.attendance.enums.AccountingUnitEnum;
import com.engine.jucailinkq.attendance.enums.CheckBoxEnum;
import com.engine.jucailinkq.attendance.enums.ClassSegmentTypeEnum;
import com.engine.jucailinkq.common.util.CommonUtil;
import com.engine.jucailinkq.common.util.DateUtil;
import com.engine.jucailinkq.common.util.DbTools;
import com.engine.jucailinkq.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 外勤相关
 */
public class GetEvectionCmd extends AbstractCommonCommand<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(GetEvectionCmd.class);

    /**
     * The map is kept in the inherited params field, which execute reads for userId, analysisDate
     * and scheduleResult.
     */
    public GetEvectionCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        // Returning null means this command supplies no business log context.
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> resultMap = Maps.newHashMap();//返回的结果集
        String userId = Util.null2String(params.get("userId"));
        String analysisDate = Util.null2String(params.get("analysisDate"));
        // scheduleResult must be non-empty: its first element supplies the start bound, edsc, bcxx
        // and bcsdxx, and its last element supplies the end bound, so an empty list makes get(0)
        // throw.
        List<Map<String, Object>> scheduleResult = (List) params.get("scheduleResult");
        // 出差数据 先只拿出差的出勤情况
        String sql = "select b.ccr,b.cclx,b.ksrq,b.jsrq,b.kssj,b.jssj,b.ccsc,b.qtcc,b.btcc,b.cxcc from uf_jcl_kq_ccjl a left join uf_jcl_kq_ccjl_dt1 b on a.id = b.mainid where b.ccr=? and b.ksrq<=? and b.jsrq>=? and (b.cxcc=0 or b.cxcc is null) and a.jlzt=1";
        // The date bounds come from analysisDate shifted by DateUtil, so records spanning
        // neighbouring days are fetched too and the stream below narrows them; only rows with
        // jlzt=1 on the header and cxcc 0 or null qualify.
        List<Map<String, Object>> evectionList = DbTools.getSqlToList(sql, userId, DateUtil.AfterDay(analysisDate, 1), DateUtil.beforeDay(analysisDate, 1));
        Map<String, Map<String, Object>> evectionItems = Maps.newHashMap();
        // firstKssj and lastJssj are the start of the first segment and the end of the last,
        // resolved by Utils for analysisDate; timed records are matched against this span.
        String firstKssj = Utils.getkssjTime(scheduleResult.get(0),analysisDate);
        String lastJssj = Utils.getjssjTime(scheduleResult.get(scheduleResult.size()-1),analysisDate);
        Set<String> cclxSet = Sets.newHashSet();
        // The filter also fills cclxSet as a side effect, so the set holds the type ids of exactly
        // the kept records.
        List<Map<String, Object>> haveEvectionList = evectionList.stream().filter(e -> {
            String kssj = e.get("ksrq") + " " + e.get("kssj");
            String jssj = e.get("jsrq") + " " + e.get("jssj");
            // A record with no start time counts only when it starts on analysisDate; date-only
            // records starting on another day fall through to return false.
            if (e.get("ksrq").equals(analysisDate) && "".equals(Util.null2String(e.get("kssj")))) {
                cclxSet.add(e.get("cclx").toString());
                return true;
            } else if (!"".equals(Util.null2String(e.get("kssj")))) {
                // Open-interval overlap test: with a schedule of 09:00–18:00, a record of
                // 17:00–20:00 is kept (17:00 < 18:00 and 20:00 > 09:00), while one of 18:00–20:00
                // is dropped because its start equals the schedule end.
                if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(lastJssj)) < 0
                        && DateUtil.getTime(jssj).compareTo(DateUtil.getTime(firstKssj)) > 0) {
                    cclxSet.add(e.get("cclx").toString());
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        log.debug("haveEvectionList : [{}]",haveEvectionList);
        List<Map<String, Object>> resultList = Lists.newArrayList();
        List<Map<String, Object>> evectionSchedule = Lists.newArrayList();
        // These collections are put into the result before being filled, so entries added later to
        // evectionItems and evectionSchedule appear in the returned map; the early return leaves
        // them empty and omits alldayEvection.
        resultMap.put("evectionList", haveEvectionList);
        resultMap.put("evectionItems", evectionItems);
        resultMap.put("evectionSchedule", evectionSchedule);
        if (cclxSet.size() == 0) {
            return resultMap;
        }

        // cclxSet is non-empty at this point, so the IN list always has at least one id.
        sql = "select * from uf_jcl_kq_kqxm where id in (" + String.join(",", cclxSet) + ")";
        List<Map<String, Object>> evectionItemList = DbTools.getSqlToList(sql);
        // 勾选了sffzcx的项目,要把其子项查询出来
        List<String> fatherItems = evectionItemList.stream().filter(e -> Util.null2String(e.get("sffzcx")).equals(CheckBoxEnum.CHECKED.getKey())).map(e -> e.get("id").toString()).collect(Collectors.toList());
        if (fatherItems.size() > 0) {
            // Child items are those whose sjxm points to a flagged parent and whose xmzt is null
            // or not '0'; keyid and kqxm alias id and mc for the item assembly done by CommonUtil.
            sql = "select id keyid,mc kqxm,a.* from uf_jcl_kq_kqxm a where  (xmzt is null or  xmzt <> '0') and a.sjxm in (" + String.join(",", fatherItems) + ")";
            List<Map<String, Object>> sonItemList = DbTools.getSqlToList(sql);
            Map<String, List<Map<String, Object>>> sonGroupMap = sonItemList.stream().collect(Collectors.groupingBy(e -> e.get("sjxm").toString()));
            for (Map<String, Object> evectionItem : evectionItemList) {
                if (CheckBoxEnum.CHECKED.getKey().equals(evectionItem.get("sffzcx"))) {
                    // A parent with no active children gets a null sonItems.
                    evectionItem.put("sonItems", sonGroupMap.get(evectionItem.get("id")));
                }
            }
        }
        // Grouping by id lets each trip record find its item through cclx; get(0) assumes an item
        // row exists for every kept cclx.
        Map<String, List<Map<String, Object>>> evectionItemGroupMap = evectionItemList.stream().collect(Collectors.groupingBy(e -> e.get("id").toString()));

        for (Map<String, Object> evectionData : haveEvectionList) {
            Map<String, Object> evectionItem = evectionItemGroupMap.get(evectionData.get("cclx")).get(0);
            String sffzcx = Util.null2String(evectionItem.get("sffzcx"));
            // Only whole-day records (qtcc checked) produce duration entries; the others only
            // register their item below.
            if (CheckBoxEnum.CHECKED.getKey().equals(evectionData.get("qtcc"))) {
                if (sffzcx.equals(CheckBoxEnum.CHECKED.getKey())) {
                    // For a parent item the day's minutes are split per segment type bdlx; each
                    // type with a child item assembled by CommonUtil yields one entry whose
                    // duration converts those minutes using the child's hsl and hsdw against edsc
                    // of the first segment.
                    Map<String, Object> proportionMap = Utils.getClassSegmentTimeProportion(scheduleResult,
                            analysisDate);
                    for (Map.Entry<String, Object> entry : proportionMap.entrySet()) {
                        String bdlx = entry.getKey();
                        int betweenTimes = Integer.valueOf(entry.getValue().toString());
                        Map<String, Object> item = CommonUtil.assembleAskForOrEvectionItem(evectionItem, bdlx);
                        if (item != null) {
                            Map<String, Object> itemMap = Maps.newHashMap();
                            itemMap.put("itemduration", Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))), Util.null2String(item.get("hsdw")), betweenTimes, AccountingUnitEnum.MINUTES, Double.valueOf(scheduleResult.get(0).get("edsc").toString())));
                            itemMap.put("item", item.get("keyid"));
                            resultList.add(itemMap);
                        }
                    }
                } else {
                    // Without child items the record is credited with the full edsc of the first
                    // segment under its own cclx.
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("item", evectionData.get("cclx"));
                    map.put("itemduration", scheduleResult.get(0).get("edsc"));
                    resultList.add(map);
                }
                // resultList is shared across records, so alldayEvection accumulates the entries
                // of every whole-day record and is re-put with the same list each time.
                resultMap.put("alldayEvection", resultList);   //外勤全天
            }
            // Keyed by cclx, so several records of the same type store a single item.
            evectionItems.put(evectionData.get("cclx").toString(), evectionItem);
        }

        // 有时间的才有外勤班次，只有日期的会在上面处理
        Map<String, List<Map<String, Object>>> evectionGroupMap = haveEvectionList.stream().
                filter(e -> !"".equals(Util.null2String(e.get("kssj")))
                        && !"".equals(Util.null2String(e.get("jssj"))))
                .collect(Collectors.groupingBy(e -> Util.null2String(e.get("ksrq"))
                        + Util.null2String(e.get("kssj")) + "&" + Util.null2String(e.get("jsrq")) + Util.null2String(e.get("jssj"))));
        // Records were grouped by the key ksrq+kssj&jsrq+jssj; for example start date D1 at 09:00
        // and end date D2 at 18:00 give D109:00&D218:00, so only records with identical spans
        // compete, and this list receives one winner per group.
        List<Map<String, Object>> filterEvectionList = Lists.newArrayList();

        // Groups come from a HashMap, so their order is arbitrary and evectionSchedule is not
        // sorted by time. Only the first two records of a group are compared; any further records
        // with the same span are dropped. A record whose item has jcbyxsyqjb checked wins when its
        // yxsydjb names the other record's cclx; otherwise the first record is kept.
        evectionGroupMap.entrySet().forEach(e -> {
            if (e.getValue().size() > 1) {
                // 有重复的
                Map<String, Object> beforeEvectionMap = e.getValue().get(0);
                Map<String, Object> beforeEvectionItem = evectionItemGroupMap.get(beforeEvectionMap.get("cclx")).get(0);
                String beforeJcbyxsyqjb = Util.null2String(beforeEvectionItem.get("jcbyxsyqjb"));
                String beforeyxsydjb = Util.null2String(beforeEvectionItem.get("yxsydjb"));

                Map<String, Object> afterEvectionMap = e.getValue().get(1);
                Map<String, Object> afterEvectionItem = evectionItemGroupMap.get(afterEvectionMap.get("cclx")).get(0);
                String afterJcbyxsyqjb = Util.null2String(afterEvectionItem.get("jcbyxsyqjb"));
                String afteryxsydjb = Util.null2String(afterEvectionItem.get("yxsydjb"));

                if (CheckBoxEnum.CHECKED.getKey().equals(beforeJcbyxsyqjb) && beforeyxsydjb.equals(afterEvectionMap.get("cclx"))) {
                    // 基准优先,要跟优先级别匹配
                    filterEvectionList.add(beforeEvectionMap);
                } else if (CheckBoxEnum.CHECKED.getKey().equals(afterJcbyxsyqjb) && afteryxsydjb.equals(beforeEvectionMap.get("cclx"))) {
                    // 基准优先,要跟优先级别匹配
                    filterEvectionList.add(afterEvectionMap);
                } else {
                    // 如果都不是匹配的基准优先，那么默认先向处理前面的
                    filterEvectionList.add(beforeEvectionMap);
                }
            } else if (e.getValue().size() == 1) {
                // 没有重叠的
                filterEvectionList.addAll(e.getValue());
            }
        });

        // Each surviving timed record becomes one EVECTION segment: class information and edsc are
        // copied from the first schedule segment, while the time window comes from the record
        // itself.
        for (Map<String, Object> evectionData : filterEvectionList) {
            Map<String, Object> evectionItem = evectionItemGroupMap.get(evectionData.get("cclx")).get(0);
            if (!"".equals(Util.null2String(evectionData.get("kssj"))) && !"".equals(Util.null2String(evectionData.get("jssj")))) {
                // 都有时间的
                Map<String, Object> evectionMap = new HashMap<String, Object>() {
                    {
                        put("bcxx", scheduleResult.get(0).get("bcxx"));
                        put("bcsdxx", scheduleResult.get(0).get("bcsdxx"));
                        put("edsc", scheduleResult.get(0).get("edsc"));
                        put("bdlx", ClassSegmentTypeEnum.EVECTION.getKey());
                        put("dtkssj", evectionData.get("ksrq") + " " + evectionData.get("kssj"));
                        put("dtjssj", evectionData.get("jsrq") + " " + evectionData.get("jssj"));
                        // ksdk and jsdk take the item's lgsbxydk and fgsbxydk settings, tqdkfzs
                        // and thdkfzs are fixed at 60 minutes, and the two hlfzs windows come from
                        // the item.
                        put("ksdk", evectionItem.get("lgsbxydk"));
                        put("jsdk", evectionItem.get("fgsbxydk"));
                        put("tqdkfzs", "60");
                        put("thdkfzs", "60");
                        put("tqlghlfzs", evectionItem.get("tqlghlfzs"));
                        put("thfghlfzs", evectionItem.get("thfghlfzs"));
                    }
                };
                evectionSchedule.add(evectionMap);
            }
        }
        // Callers always find evectionList, evectionItems and evectionSchedule; alldayEvection
        // exists only when a whole-day record was kept.
        return resultMap;
    }
}
