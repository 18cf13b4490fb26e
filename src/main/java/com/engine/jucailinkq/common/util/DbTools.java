/*
 * Wraps the platform RecordSet for queries and updates. getSqlToList does the reading, and
 * getSqlToListKeySmallLetter and getSqlToMap reuse it. The update overloads all end in the
 * RecordSet variant, which logs a failed statement and returns false. A failed query is logged and
 * gives the same empty list as a query with no rows.
 */
package com.engine.jucailinkq.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.conn.RecordSet;

/**
 * 数据库工具：查询结果为可修改的 List<Map>，key 为小写列名，值为字符串，NULL 为 null
 */
public class DbTools {

    private static final Logger log = LoggerFactory.getLogger(DbTools.class);

    /**
     * 查询列表
     *
     * @param sql    sql
     * @param params 参数
     * @return 数据
     */
    public static List<Map<String, Object>> getSqlToList(String sql, Object... params) {
        RecordSet rs = new RecordSet();
        List<Map<String, Object>> dataList = new ArrayList<>();
        if (!rs.executeQuery(sql, params)) {
            log.error("getSqlToList fail, sql : [{}], params : {}", sql, params);
            return dataList;
        }
        // Column names are read once. rs.getString takes 1-based positions, hence i + 1, and
        // columns ID and RQ become the keys id and rq.
        String[] columnNames = rs.getColumnName();
        while (rs.next()) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < columnNames.length; i++) {
                map.put(columnNames[i].toLowerCase(), rs.getString(i + 1));
            }
            dataList.add(map);
        }
        return dataList;
    }

    /**
     * 查询列表，key 为小写列名
     */
    public static List<Map<String, Object>> getSqlToListKeySmallLetter(String sql, Object... params) {
        return getSqlToList(sql, params);
    }

    /**
     * 查询第一条数据，没有数据时为空map
     */
    public static Map<String, Object> getSqlToMap(String sql, Object... params) {
        List<Map<String, Object>> dataList = getSqlToList(sql, params);
        // Only the first row is kept; the empty map is new on every call, so callers may fill it.
        return dataList.size() > 0 ? dataList.get(0) : new HashMap<>();
    }

    /**
     * 执行增删改
     */
    public static boolean update(String sql, Object... params) {
        return update(new RecordSet(), sql, params);
    }

    /**
     * 执行增删改，参数为list
     */
    public static boolean update(String sql, List<?> params) {
        return update(new RecordSet(), sql, params.toArray());
    }

    /**
     * 用指定的 RecordSet 执行增删改
     */
    public static boolean update(RecordSet rs, String sql, Object... params) {
        boolean result = rs.executeUpdate(sql, params);
        if (!result) {
            log.error("update fail, sql : [{}], params : {}", sql, params);
        }
        return result;
    }

    /**
     * 批量执行，每个内层list为一组参数
     */
    public static boolean updateBatch(String sql, List<List> params) {
        // Each inner list is one parameter row; unlike update, a failure here is returned without
        // logging.
        return new RecordSet().executeBatchSql(sql, params);
    }
}
