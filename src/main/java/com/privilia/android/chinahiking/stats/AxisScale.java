/*
 * Computes a five-division integer scale for a chart axis from the values fed to it, and holds the
 * paints and path used to draw it. Values go into a ValueRange through addValue; updateRange then
 * picks a step from the given options and sets the lowest and highest labels as multiples of it.
 * Callers read the bounds, step, paints and formatted labels to lay out the axis, build the shape
 * in the shared path from getPath, and draw it filled and stroked with draw.
 */
package com.privilia.android.chinahiking.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.NumberFormat;

public class AxisScale {
    private boolean enabled;
    private final Paint fillPaint;
    private final NumberFormat fmt;
    private final Paint leftLabelPaint;
    /**
     * These defaults give a 0 to 5 scale with step 1 until updateRange runs; step is initialised
     * first, because maxValue is computed from it.
     */
    private int step = 1;
    private int maxValue = (this.step * 5);
    private int minValue;
    /**
     * Floor for the scale: a smaller observed minimum is raised to this value before a step is
     * chosen.
     */
    private final int minimum;
    private final int negativeColor;
    /**
     * Cap applied to the observed maximum before a step is chosen.
     */
    private final int maxDivisions;
    /**
     * Candidate steps are tried in array order; the first one that covers the range is chosen, and
     * the last one is used when none does.
     */
    private final int[] stepOptions;
    private final int positiveColor;
    private final Path path;

    public int getColor(boolean positive) {
        return positive ? this.positiveColor : this.negativeColor;
    }

    private final Paint rightLabelPaint;
    private final Paint strokePaint;
    private final ValueRange valueRange;

    public AxisScale(Context context, int minimum, int maxDivisions, int[] stepOptions, int positiveColor, int negativeColor, int fillColorRes, int strokeColorRes) {
        this.enabled = true;
        this.minimum = minimum;
        this.maxDivisions = maxDivisions;
        this.stepOptions = stepOptions;
        this.positiveColor = positiveColor;
        this.negativeColor = negativeColor;
        (this.fillPaint = new Paint()).setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(context.getResources().getColor(fillColorRes));
        this.fillPaint.setAntiAlias(true);
        (this.strokePaint = new Paint()).setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(context.getResources().getColor(strokeColorRes));
        this.strokePaint.setAntiAlias(true);
        // Text sizes are given in dp and scaled to pixels by the display density; for example, 14
        // at density 2 gives 28 px.
        final float density = context.getResources().getDisplayMetrics().density;
        (this.leftLabelPaint = new Paint(this.strokePaint)).setTextSize(density * 14.0f);
        this.leftLabelPaint.setTextAlign(Paint.Align.LEFT);
        (this.rightLabelPaint = new Paint(this.strokePaint)).setTextSize(density * 12.0f);
        this.rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        this.strokePaint.setStrokeWidth(2.0f);
        this.valueRange = new ValueRange();
        this.fmt = NumberFormat.getIntegerInstance();
        this.path = new Path();
    }

    /**
     * Returns the first option for which five steps, starting at min rounded down to that option,
     * reach max. For example, with options {1,5,10}, min 12 and max 40: 1 < 5.6 fails; 5 floors
     * min to 10 and 5 < 6 fails; 10 floors min to 10 and 10 >= 6 passes. With no match, the last
     * option is returned, and an empty array throws.
     */
    private int chooseStep(final double min, final double max) {
        final int[] stepOptions = this.stepOptions;
        for (int length = stepOptions.length, i = 0; i < length; ++i) {
            final int option = stepOptions[i];
            final int rounded = roundDownToMultiple(min, option);
            final double optionValue = option;
            final double roundedValue = rounded;
            if (optionValue >= (max - roundedValue) / 5.0) {
                return option;
            }
        }
        final int[] stepOptions2 = this.stepOptions;
        return stepOptions2[stepOptions2.length - 1];
    }

    /**
     * Floors value to a multiple: the int cast truncates toward zero, so for negatives the product
     * can land above value and is stepped down once. For example, -7 with multiple 5 gives -5,
     * which is above -7, so the result is -10; 7 gives 5.
     */
    private int roundDownToMultiple(final double value, final int multiple) {
        final double divisor = multiple;
        final int rounded = (int)(value / divisor) * multiple;
        int result;
        if (rounded > value) {
            result = rounded - multiple;
        }
        else {
            result = rounded;
        }
        return result;
    }

    public void addValue(final double value) {
        this.valueRange.update(value);
    }

    public void draw(final Canvas canvas) {
        // The fill is drawn first so that the stroke outline stays on top of it.
        canvas.drawPath(this.path, this.fillPaint);
        canvas.drawPath(this.path, this.strokePaint);
    }

    public String formatLabel(final int i) {
        return this.fmt.format(i);
    }

    public Paint getLeftLabelPaint() {
        return this.leftLabelPaint;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public Path getPath() {
        return this.path;
    }

    public Paint getRightLabelPaint() {
        return this.rightLabelPaint;
    }

    public int getStep() {
        return this.step;
    }

    /**
     * Width is judged by character count, and a tie goes to the min label.
     */
    public String getWidestLabel() {
        final String format = this.fmt.format(this.getMinValue());
        final String format2 = this.fmt.format(this.getMaxValue());
        String s;
        if (format.length() < format2.length()) {
            s = format2;
        }
        else {
            s = format;
        }
        return s;
    }

    public boolean hasValues() {
        return this.valueRange.hasData();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * With no data the range defaults to 0 to 1. The low end is raised to minimum and the high end
     * capped at maxDivisions; minValue is then floored to the chosen step, and maxValue is set
     * five steps above it. For example, minimum 0, cap 100, values 12 to 40 and options {1,5,10}
     * give step 10, min 10 and max 60.
     */
    public void updateRange() {
        double low;
        if (this.hasValues()) {
            low = this.valueRange.getMin();
        }
        else {
            low = 0.0;
        }
        double high;
        if (this.hasValues()) {
            high = this.valueRange.getMax();
        }
        else {
            high = 1.0;
        }
        final double max = Math.max(low, this.minimum);
        // Despite its name, max holds the raised low end of the data here.
        final int step = this.chooseStep(max, Math.min(high, this.maxDivisions));
        this.step = step;
        this.minValue = this.roundDownToMultiple(max, step);
        this.maxValue = this.minValue + this.step * 5;
    }
}
