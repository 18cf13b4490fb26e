// Stand-in for the host platform (see README.md, "The stand-in host").
package com.cloudstore.eccom.pc.table;

import weaver.conn.RecordSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's list table: a query given in parts (backfields, from, where, primary key)
 * and its columns. makeDataResult runs the query (ordered by the primary key) and returns every row with the
 * columns and the total count (the stand-in has no call for later pages, so the list is whole).
 */
public class WeaTable {

    private String pageID;

    private String pageUID;

    private String pagesize;

    private String backfields;

    private String sqlform;

    private String sqlwhere = "";

    private String sqlprimarykey;

    private WeaTableType tableType = WeaTableType.NONE;

    private final List<WeaTableColumn> columns = new ArrayList<>();

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public void setPageUID(String pageUID) {
        this.pageUID = pageUID;
    }

    public void setPagesize(String pagesize) {
        this.pagesize = pagesize;
    }

    public void setBackfields(String backfields) {
        this.backfields = backfields;
    }

    public void setSqlform(String sqlform) {
        this.sqlform = sqlform;
    }

    public void setSqlwhere(String sqlwhere) {
        this.sqlwhere = sqlwhere;
    }

    public void setSqlprimarykey(String sqlprimarykey) {
        this.sqlprimarykey = sqlprimarykey;
    }

    public void setTableType(WeaTableType tableType) {
        this.tableType = tableType;
    }

    public List<WeaTableColumn> getColumns() {
        return columns;
    }

    public Map<String, Object> makeDataResult() {
        String sql = "select " + backfields + " " + sqlform + " " + sqlwhere;
        if (sqlprimarykey != null && !sqlprimarykey.isEmpty()) {
            sql += " order by " + sqlprimarykey;
        }
        RecordSet rs = new RecordSet();
        if (!rs.executeQuery(sql)) {
            throw new IllegalStateException("list table query failed: " + sql);
        }
        List<Map<String, Object>> datas = new ArrayList<>();
        String[] names = rs.getColumnName();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String name : names) {
                row.put(name, rs.getString(name));
            }
            datas.add(row);
        }
        List<Map<String, Object>> columnList = new ArrayList<>();
        for (WeaTableColumn column : columns) {
            columnList.add(column.toMap());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pageID", pageID);
        result.put("pageUID", pageUID);
        result.put("pagesize", pagesize);
        result.put("tableType", tableType.name());
        result.put("primarykey", sqlprimarykey);
        result.put("columns", columnList);
        result.put("datas", datas);
        result.put("count", rs.getCounts());
        return result;
    }
}
