/*
 * Keeps the minimum and maximum with infinities as starting values, so the first update sets both.
 * hasData looks only at min, so it stays false until update or set puts in a finite minimum.
 */
package com.privilia.android.chinahiking.stats;

/**
 * The smallest and largest of the values seen so far.
 */
public class ValueRange {
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    public void update(double value) {
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public void set(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public boolean hasData() {
        return min != Double.POSITIVE_INFINITY;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
