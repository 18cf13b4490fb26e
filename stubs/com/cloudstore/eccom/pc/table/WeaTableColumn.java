// Stand-in for the host platform (see README.md, "The stand-in host").
package com.cloudstore.eccom.pc.table;

import com.cloudstore.eccom.constant.WeaBoolAttr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's list-table column: width, title, the result column it shows, shown or not.
 */
public class WeaTableColumn {

    private final String width;

    private final String text;

    private final String column;

    private WeaBoolAttr display = WeaBoolAttr.TRUE;

    public WeaTableColumn(String column) {
        this(null, null, column);
    }

    public WeaTableColumn(String width, String text, String column) {
        this.width = width;
        this.text = text;
        this.column = column;
    }

    public WeaTableColumn setDisplay(WeaBoolAttr display) {
        this.display = display;
        return this;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("column", column);
        map.put("text", text);
        map.put("width", width);
        map.put("display", display == WeaBoolAttr.TRUE);
        return map;
    }
}
