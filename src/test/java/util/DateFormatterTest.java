/*
 * Checks that DateFormatter turns a Unix time in seconds, passed as a string, into a
 * Persian-calendar date, month-day and month name with Persian digits.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {
    // 2023-11-15 12:00 UTC, which is 24 Aban 1402.
    private static final String NOV_15_2023 = "1700049600";
    private final DateFormatter formatter = new DateFormatter();

    @Test
    public void epochSecondsGivePersianDateAndMonth() {
        // Month and day keep their leading zero, so month 8 shows as ۰۸.
        assertEquals("۱۴۰۲/۰۸/۲۴", formatter.formatDay(NOV_15_2023));
        // Week and daily chart labels keep the part after "yyyy/".
        assertEquals("۰۸/۲۴", formatter.timestampToDate(NOV_15_2023).substring(5));
        assertEquals("آبان", formatter.formatMonth(NOV_15_2023));
        // formatMonth and timestampToMonth give the same name for the same instant.
        assertEquals("آبان", formatter.timestampToMonth(NOV_15_2023));
    }
}
