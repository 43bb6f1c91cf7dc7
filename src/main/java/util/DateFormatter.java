package util;

import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;

import java.util.Date;

/**
 * Dates for display: the server's date text with Persian digits, and epoch seconds as solar
 * hijri dates ("۱۴۰۲/۰۸/۲۴") or month names ("آبان").
 */
public class DateFormatter {
    private static final ULocale PERSIAN = new ULocale("fa_IR@calendar=persian");

    private PriceFormatter digits = new PriceFormatter();

    /**
     * The date text as sent, with Persian digits.
     */
    public String format(String date) {
        return digits.localizeDigits(date);
    }

    public String formatDate(String date) {
        return format(date);
    }

    /**
     * Epoch seconds as "yyyy/MM/dd" in the Persian calendar, always 10 characters.
     */
    public String formatDay(String epochSeconds) {
        return persian("yyyy/MM/dd", epochSeconds);
    }

    public String timestampToDate(String epochSeconds) {
        return formatDay(epochSeconds);
    }

    /**
     * Epoch seconds as the Persian month's name.
     */
    public String formatMonth(String epochSeconds) {
        return persian("MMMM", epochSeconds);
    }

    public String timestampToMonth(String epochSeconds) {
        return formatMonth(epochSeconds);
    }

    private String persian(String pattern, String epochSeconds) {
        Date date = new Date(Long.parseLong(epochSeconds) * 1000L);
        return digits.localizeDigits(new SimpleDateFormat(pattern, PERSIAN).format(date));
    }
}
