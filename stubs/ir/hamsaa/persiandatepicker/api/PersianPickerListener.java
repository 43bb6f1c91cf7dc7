/*
 * Stand-in for the listener of the Persian date picker dialog (ir.hamsaa.persiandatepicker), which
 * is not served by any registry here.
 */
package ir.hamsaa.persiandatepicker.api;

/**
 * Told the date the user chose, or that the dialog closed without one.
 */
public interface PersianPickerListener {

    void onDateSelected(PersianPickerDate persianPickerDate);

    void onDismissed();
}
