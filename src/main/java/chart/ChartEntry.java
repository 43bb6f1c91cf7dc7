package chart;

import com.github.mikephil.charting.data.Entry;

/**
 * A chart point with whole-number x (the row index) and y (the price).
 */
public class ChartEntry extends Entry {

    public ChartEntry(int x, int y) {
        super(x, y);
    }
}
