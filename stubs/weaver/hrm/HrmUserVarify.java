// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.hrm;

import weaver.conn.RecordSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host platform's sign-in check: the signed-in person's id comes in the request header
 * "userid" and is loaded from hrmresource. No header, or no such person: no user (null).
 */
public class HrmUserVarify {

    public static final String USER_HEADER = "userid";

    public static User getUser(HttpServletRequest request, HttpServletResponse response) {
        String header = request.getHeader(USER_HEADER);
        if (header == null || !header.trim().matches("\\d+")) {
            return null;
        }
        RecordSet rs = new RecordSet();
        rs.executeQuery("select id from hrmresource where id = ?", Integer.valueOf(header.trim()));
        if (!rs.next()) {
            return null;
        }
        return new User(Integer.parseInt(rs.getString("id")));
    }
}
