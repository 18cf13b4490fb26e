// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.general;

import java.time.LocalDate;

/**
 * Stand-in for the host platform's time helpers.
 */
public class TimeUtil {

    /** Day of week of a yyyy-MM-dd date: 0 Sunday, 1 Monday ... 6 Saturday; -1 for a date that does not parse. */
    public static int getDayOfWeek(String date) {
        try {
            return LocalDate.parse(date.trim()).getDayOfWeek().getValue() % 7;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
