// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.systeminfo;

import weaver.conn.RecordSet;

/**
 * Stand-in for the host platform's multi-language labels, read from the label table htmllabelinfo.
 */
public class SystemEnv {

    /** The label's text in the language, or "" when there is none. */
    public static String getHtmlLabelName(int labelId, int languageId) {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select labelname from htmllabelinfo where indexid = ? and languageid = ?", labelId, languageId);
        if (!rs.next() || rs.getString("labelname") == null) {
            return "";
        }
        return rs.getString("labelname");
    }
}
