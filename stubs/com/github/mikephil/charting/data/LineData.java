/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (MPAndroidChart is not
 * served by any registry here): the lines that a line chart shows.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * The lines of one chart, drawn in this order.
 */
public class LineData {

    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
