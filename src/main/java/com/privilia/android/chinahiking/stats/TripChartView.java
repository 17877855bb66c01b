/*
 * Plots track points as elevation and speed over x, on a chart that is zoomLevel view-widths wide
 * and scrolled with scrollTo. addDataPoints stores every point and feeds its non-NaN values to
 * each AxisScale. onDraw works out the x range from the points, updates both ranges, fills each
 * scale's Path and then calls that scale's draw. The scroll is kept between 0 and width ×
 * (zoomLevel − 1), so at zoom 1 the chart cannot move.
 */
package com.privilia.android.chinahiking.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Chart of a track: elevation (filled) and speed over distance or time. Each data point is
 * {x, elevation, speed}; NaN values are left out. Zoom widens the chart, dragging scrolls it.
 */
public class TripChartView extends View {
    /**
     * At most ten view widths of chart.
     */
    private static final int MAX_ZOOM = 10;
    /**
     * Stores the arrays it is given by reference; index 0 is x, 1 is elevation and 2 is speed.
     */
    private final ArrayList<double[]> points = new ArrayList<double[]>();
    private AxisScale elevationScale;
    private AxisScale speedScale;
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean metric;
    private int zoomLevel = 1;
    private boolean showPointer;
    private float lastTouchX;

    public TripChartView(Context context, boolean metric) {
        super(context);
        this.metric = metric;
        createScales(context);
        pointerPaint.setColor(0xffff4500);
    }

    private void createScales(Context context) {
        elevationScale = new AxisScale(context, -1000, 30000,
                new int[] {5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000},
                0xff3cb371, 0xffb22222, android.R.color.holo_green_light, android.R.color.holo_green_dark);
        speedScale = new AxisScale(context, 0, 2000,
                new int[] {1, 2, 5, 10, 20, 50, 100, 200, 400},
                0xff1e90ff, 0xffb22222, android.R.color.transparent, android.R.color.holo_blue_dark);
    }

    /**
     * A point with NaN values is still stored, so its x still counts in the range; only its
     * non-NaN values reach the scales.
     */
    public void addDataPoints(ArrayList<double[]> dataPoints) {
        for (double[] point : dataPoints) {
            points.add(point);
            if (!Double.isNaN(point[1])) elevationScale.addValue(point[1]);
            if (!Double.isNaN(point[2])) speedScale.addValue(point[2]);
        }
    }

    /**
     * New scales drop the ranges of the old data; the scroll is left as it is, and resetScroll
     * resets it.
     */
    public void reset() {
        points.clear();
        createScales(getContext());
        zoomLevel = 1;
        invalidate();
    }

    public void resetScroll() {
        scrollTo(0, 0);
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_ZOOM;
    }

    public boolean canZoomOut() {
        return zoomLevel > 1;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoomLevel++;
            invalidate();
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomLevel--;
            // Clamps the scroll to the narrower chart. For example, with width 400 going from zoom
            // 3 to 2, a scroll of 700 becomes min(700, 400) = 400.
            scrollTo(Math.min(getScrollX(), getWidth() * (zoomLevel - 1)), 0);
            invalidate();
        }
    }

    public void setShowPointer(boolean show) {
        showPointer = show;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left scrolls right. With lastTouchX 300 and an event at 250, the scroll
                // grows by 50.
                int x = getScrollX() + (int) (lastTouchX - event.getX());
                lastTouchX = event.getX();
                scrollTo(Math.max(0, Math.min(x, getWidth() * (zoomLevel - 1))), 0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before layout gives the view a size, or when there is no data.
        if (points.isEmpty() || getWidth() == 0 || getHeight() == 0) return;
        double minX = Double.NaN, maxX = Double.NaN;
        for (double[] point : points) {
            if (Double.isNaN(point[0])) continue;
            if (Double.isNaN(minX) || point[0] < minX) minX = point[0];
            if (Double.isNaN(maxX) || point[0] > maxX) maxX = point[0];
        }
        if (Double.isNaN(minX)) return;
        // When every x is equal, a span of 1 avoids dividing by zero, and all points sit at the
        // left edge.
        double spanX = maxX > minX ? maxX - minX : 1;
        float chartWidth = getWidth() * zoomLevel;
        elevationScale.updateRange();
        speedScale.updateRange();
        fillPath(elevationScale, 1, minX, spanX, chartWidth, true);
        fillPath(speedScale, 2, minX, spanX, chartWidth, false);
        elevationScale.draw(canvas);
        speedScale.draw(canvas);
        // The labels are offset by getScrollX, so they stay at the visible left and right edges as
        // the chart scrolls.
        canvas.drawText(elevationScale.getWidestLabel(), getScrollX() + 4,
                elevationScale.getLeftLabelPaint().getTextSize(), elevationScale.getLeftLabelPaint());
        canvas.drawText(speedScale.getWidestLabel(), getScrollX() + getWidth() - 4,
                speedScale.getRightLabelPaint().getTextSize(), speedScale.getRightLabelPaint());
        if (showPointer) {
            // Only the last stored point is marked, and only when both its x and its elevation are
            // known.
            double[] last = points.get(points.size() - 1);
            if (!Double.isNaN(last[0]) && !Double.isNaN(last[1])) {
                canvas.drawCircle(x(last[0], minX, spanX, chartWidth), y(elevationScale, last[1]), 6, pointerPaint);
            }
        }
    }

    /**
     * Points missing x or this value are skipped, so the path joins straight across the gap. When
     * closed, the path drops to the bottom at the last x and returns to the first x, which
     * encloses the area under the curve.
     */
    private void fillPath(AxisScale scale, int index, double minX, double spanX, float chartWidth, boolean closed) {
        Path path = scale.getPath();
        path.reset();
        float firstX = 0, lastX = 0;
        boolean started = false;
        for (double[] point : points) {
            if (Double.isNaN(point[0]) || Double.isNaN(point[index])) continue;
            lastX = x(point[0], minX, spanX, chartWidth);
            float py = y(scale, point[index]);
            if (!started) {
                path.moveTo(lastX, py);
                firstX = lastX;
                started = true;
            } else {
                path.lineTo(lastX, py);
            }
        }
        if (started && closed) {
            path.lineTo(lastX, getHeight());
            path.lineTo(firstX, getHeight());
            path.close();
        }
    }

    private float x(double value, double minX, double spanX, float chartWidth) {
        // With minX 0, spanX 1000 and chartWidth 800, a value of 250 maps to 200.
        return (float) ((value - minX) / spanX * chartWidth);
    }

    private float y(AxisScale scale, double value) {
        double span = scale.getMaxValue() - scale.getMinValue();
        // Inverted, so the scale minimum sits at the bottom. With height 300 and a range of 0 to
        // 100, a value of 25 maps to 300 − 75 = 225.
        return (float) (getHeight() - (value - scale.getMinValue()) / span * getHeight());
    }
}
