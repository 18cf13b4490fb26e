// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.general;

/**
 * Stand-in for the host platform's value helpers.
 */
public class Util {

    /** null becomes "", anything else its toString(). */
    public static String null2String(Object o) {
        return o == null ? "" : o.toString();
    }

    /** The integer in s, or -1 when s holds none. */
    public static int getIntValue(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
