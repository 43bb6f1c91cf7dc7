/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (MPAndroidChart is not
 * served by any registry here): one point of a chart series.
 */
package com.github.mikephil.charting.data;

/**
 * A point: its place on the x axis and its value.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
