package util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.zalromex.R;

import java.util.ArrayList;

/**
 * Puts the lowest, average and highest price series into a line chart, with the given labels on
 * the x axis (label i under x value i). The work is done in the constructor.
 */
public class ChartBuilder {

    public ChartBuilder(Context context, LineChart chart, ArrayList<Entry> minEntries,
                        ArrayList<Entry> avgEntries, ArrayList<Entry> maxEntries, ArrayList<String> labels) {
        LineDataSet minSet = new LineDataSet(minEntries, "کمترین");
        minSet.setColor(ContextCompat.getColor(context, R.color.greenPriceColor));
        LineDataSet avgSet = new LineDataSet(avgEntries, "میانگین");
        avgSet.setColor(ContextCompat.getColor(context, R.color.main_color));
        LineDataSet maxSet = new LineDataSet(maxEntries, "بیشترین");
        maxSet.setColor(ContextCompat.getColor(context, R.color.redPriceColor));

        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
        chart.setData(new LineData(minSet, avgSet, maxSet));
        chart.invalidate();
    }
}
