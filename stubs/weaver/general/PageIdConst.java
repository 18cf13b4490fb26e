// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.general;

/**
 * Stand-in for the host platform's per-user page-size settings. The stand-in keeps no per-user settings,
 * so every table page gets the host's default size.
 */
public class PageIdConst {

    public static final String DEFAULT_PAGE_SIZE = "10";

    public static String getPageSize(String pageId, int userId) {
        return DEFAULT_PAGE_SIZE;
    }
}
