/*
 * Stand-in for the date that the Persian date picker dialog (ir.hamsaa.persiandatepicker) hands
 * its listener; the library is not served by any registry here.
 */
package ir.hamsaa.persiandatepicker.api;

/**
 * A date of the Persian (solar hijri) calendar; the month runs from 1 to 12.
 */
public class PersianPickerDate {

    private final int year;
    private final int month;
    private final int day;

    public PersianPickerDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getPersianYear() {
        return year;
    }

    public int getPersianMonth() {
        return month;
    }

    public int getPersianDay() {
        return day;
    }
}
