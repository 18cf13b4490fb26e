// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.hrm.company;

import weaver.conn.RecordSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host platform's department cache: the parent chain of a department from
 * hrmdepartment.supdepid.
 */
public class DepartmentComInfo {

    /**
     * pdeptids followed by ",parent,grandparent,..." of departmentId, nearest first; nothing is added for a
     * top-level or unknown department.
     */
    public static String getAllParentDepartId(String departmentId, String pdeptids) {
        StringBuilder result = new StringBuilder(pdeptids == null ? "" : pdeptids);
        Set<String> seen = new HashSet<>();
        String current = departmentId;
        RecordSet rs = new RecordSet();
        while (current != null && !current.isEmpty() && seen.add(current)) {
            rs.executeQuery("select supdepid from hrmdepartment where id = ?", current);
            String parent = rs.next() ? rs.getString("supdepid") : null;
            if (parent == null || parent.isEmpty() || "0".equals(parent) || seen.contains(parent)) {
                break;
            }
            result.append(',').append(parent);
            current = parent;
        }
        return result.toString();
    }
}
