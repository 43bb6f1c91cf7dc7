/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (MPAndroidChart is
 * not served by any registry here): the x axis of a chart and how its labels read.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

/**
 * The x axis. Without a formatter its labels are the x values themselves.
 */
public class XAxis {

    private IndexAxisValueFormatter valueFormatter;

    public IndexAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IndexAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
