/*
 * Stand-in for ir.hamsaa.persiandatepicker.PersianDatePickerDialog, which is not served by any
 * registry here: a dialog to pick a year, month and day of the Persian calendar.
 */
package ir.hamsaa.persiandatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.icu.text.DateFormatSymbols;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import java.util.Date;

/**
 * Three wheels (day, month by name, year from the minimum to the maximum year) that start at
 * today's date, under a title that shows the chosen date. The positive button hands the date to
 * the listener; closing the dialog any other way tells the listener it was dismissed.
 */
public class PersianDatePickerDialog {

    private static final ULocale PERSIAN = new ULocale("fa_IR@calendar=persian");

    private final Context context;
    private String positiveButton = "تایید";
    private String negativeButton = "انصراف";
    private int minYear = 1300;
    private int maxYear = today().get(Calendar.YEAR);
    private int titleType = 2;
    private Integer actionTextColor;
    private Integer pickerBackgroundColor;
    private PersianPickerListener listener;

    public PersianDatePickerDialog(Context context) {
        this.context = context;
    }

    public PersianDatePickerDialog setPositiveButtonString(String text) {
        positiveButton = text;
        return this;
    }

    public PersianDatePickerDialog setNegativeButton(String text) {
        negativeButton = text;
        return this;
    }

    public PersianDatePickerDialog setMaxYear(int year) {
        maxYear = year;
        return this;
    }

    public PersianDatePickerDialog setMinYear(int year) {
        minYear = year;
        return this;
    }

    /** 0: no title; 1: day, month and year; 2: the weekday too. */
    public PersianDatePickerDialog setTitleType(int titleType) {
        this.titleType = titleType;
        return this;
    }

    /** The colour of the buttons' text. */
    public PersianDatePickerDialog setActionTextColor(int color) {
        actionTextColor = color;
        return this;
    }

    /** The background colour of the wheels. */
    public PersianDatePickerDialog setPickerBackgroundColor(int color) {
        pickerBackgroundColor = color;
        return this;
    }

    public PersianDatePickerDialog setListener(PersianPickerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Today in the Persian calendar, from the system clock. */
    private static Calendar today() {
        Calendar calendar = Calendar.getInstance(PERSIAN);
        calendar.setTime(new Date());
        return calendar;
    }

    public void show() {
        Calendar calendar = today();
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        if (titleType != 0) {
            layout.addView(title);
        }

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        if (pickerBackgroundColor != null) {
            wheels.setBackgroundColor(pickerBackgroundColor);
        }
        NumberPicker day = new NumberPicker(context);
        NumberPicker month = new NumberPicker(context);
        NumberPicker year = new NumberPicker(context);
        for (NumberPicker picker : new NumberPicker[]{day, month, year}) {
            picker.setWrapSelectorWheel(false);
            if (pickerBackgroundColor != null && Build.VERSION.SDK_INT >= 29) {
                picker.setTextColor(Color.luminance(pickerBackgroundColor) < 0.5f ? Color.WHITE : Color.BLACK);
            }
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(wheels);

        year.setMinValue(minYear);
        year.setMaxValue(maxYear);
        year.setValue(Math.max(minYear, Math.min(maxYear, calendar.get(Calendar.YEAR))));
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setDisplayedValues(new DateFormatSymbols(calendar, PERSIAN).getMonths());
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        day.setMinValue(1);
        Runnable update = () -> {
            calendar.clear();
            calendar.set(year.getValue(), month.getValue() - 1, 1);
            day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, day.getValue());
            title.setText(new SimpleDateFormat(titleType == 1 ? "d MMMM y" : "EEEE d MMMM y", PERSIAN)
                    .format(calendar.getTime()));
        };
        day.setMaxValue(31);
        day.setValue(today);
        update.run();
        NumberPicker.OnValueChangeListener onChange = (picker, oldValue, newValue) -> update.run();
        day.setOnValueChangedListener(onChange);
        month.setOnValueChangedListener(onChange);
        year.setOnValueChangedListener(onChange);

        boolean[] selected = {false};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(positiveButton, (d, which) -> {
                    selected[0] = true;
                    if (listener != null) {
                        listener.onDateSelected(new PersianPickerDate(year.getValue(), month.getValue(), day.getValue()));
                    }
                })
                .setNegativeButton(negativeButton, null)
                .setOnDismissListener(d -> {
                    if (!selected[0] && listener != null) {
                        listener.onDismissed();
                    }
                })
                .create();
        dialog.show();
        if (actionTextColor != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(actionTextColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(actionTextColor);
        }
    }
}
