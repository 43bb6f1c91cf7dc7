/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.IndexAxisValueFormatter
 * (MPAndroidChart is not served by any registry here): axis labels taken from a list by index.
 */
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Labels the x value i with the i-th text of the list, and other values with nothing.
 */
public class IndexAxisValueFormatter {

    private final List<String> values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = new ArrayList<>(values);
    }

    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }
}
