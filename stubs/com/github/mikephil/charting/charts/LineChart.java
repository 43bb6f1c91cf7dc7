/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (MPAndroidChart is
 * not served by any registry here): a view that draws the lines of its data.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws a legend of the lines' names on top, the lowest, middle and highest values on the left
 * with grid lines, every line of the data with a dot at each point, and the x axis labels below.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float pad = 6 * density;
        paint.setTextSize(11 * density);
        paint.setStyle(Paint.Style.FILL);
        float textHeight = paint.getFontSpacing();

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry entry : set.getValues()) {
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                    yMin = Math.min(yMin, entry.getY());
                    yMax = Math.max(yMax, entry.getY());
                }
            }
        }
        if (xMin > xMax) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (yMin == yMax) {
            yMin -= 1;
            yMax += 1;
        }
        if (xMin == xMax) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }

        // legend
        float legendX = pad;
        paint.setTextAlign(Paint.Align.LEFT);
        // In this stub the legend runs along the top, unlike MPAndroidChart, whose legend sits at
        // the bottom left by default.
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(legendX, pad + textHeight * 0.3f, legendX + textHeight * 0.6f, pad + textHeight * 0.9f, paint);
            legendX += textHeight;
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), legendX, pad + textHeight * 0.9f, paint);
            legendX += paint.measureText(set.getLabel()) + 2 * pad;
        }

        // In this stub only the left side has value labels, three of them, and the range ends
        // exactly at the data. MPAndroidChart by default draws axes on both sides with about six
        // labels and adds space above and below the data.
        String[] yLabels = {label(yMin), label((yMin + yMax) / 2), label(yMax)};
        float yLabelWidth = 0;
        for (String yLabel : yLabels) {
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(yLabel));
        }
        int first = (int) Math.ceil(xMin);
        int last = (int) Math.floor(xMax);
        float xLabelWidth = 0;
        for (int i = first; i <= last; i++) {
            xLabelWidth = Math.max(xLabelWidth, paint.measureText(xLabel(i)));
        }
        float left = Math.max(2 * pad + yLabelWidth, pad + xLabelWidth / 2);
        float right = getWidth() - pad - xLabelWidth / 2;
        float top = 3 * pad + textHeight;
        float bottom = getHeight() - 2 * pad - textHeight;
        float xScale = (right - left) / (xMax - xMin);
        float yScale = (bottom - top) / (yMax - yMin);

        // values on the left and grid lines
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStrokeWidth(1);
        for (int i = 0; i < yLabels.length; i++) {
            float y = bottom - (bottom - top) * i / 2;
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(yLabels[i], left - pad, y + textHeight / 3, paint);
        }

        // x axis labels, leaving out as many as needed to keep them apart
        int step = Math.max(1, (int) Math.ceil((xLabelWidth + pad) * (last - first + 1) / (right - left)));
        // In this stub the x labels always go below the plot, unlike MPAndroidChart, which puts
        // the x axis at the top unless its position is set.
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = first; i <= last; i += step) {
            canvas.drawText(xLabel(i), left + (i - xMin) * xScale, getHeight() - pad, paint);
        }

        // the lines
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getValues().size(); i++) {
                Entry entry = set.getValues().get(i);
                float x = left + (entry.getX() - xMin) * xScale;
                float y = bottom - (entry.getY() - yMin) * yScale;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry entry : set.getValues()) {
                canvas.drawCircle(left + (entry.getX() - xMin) * xScale,
                        bottom - (entry.getY() - yMin) * yScale, 3 * density, paint);
            }
        }
    }

    private String label(float value) {
        return String.valueOf(Math.round(value));
    }

    private String xLabel(int x) {
        return xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getFormattedValue(x) : String.valueOf(x);
    }
}
