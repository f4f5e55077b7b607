/*
 * Draws no bars in this stub; bar bounds come from the linear mapping of the base class.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart: bars upward from zero, barWidth wide in x units.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return mData;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) {
            throw new RuntimeException("You need to set data for the chart before grouping bars.");
        }
        mData.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    /** The bar of the entry, in pixels, into bounds (on the left axis). */
    public void getBarBounds(BarEntry e, RectF bounds) {
        float half = mData.getBarWidth() / 2f;
        float[] a = valuesToPixels(e.getX() - half, e.getY() >= 0 ? e.getY() : 0f, YAxis.AxisDependency.LEFT);
        float[] b = valuesToPixels(e.getX() + half, e.getY() >= 0 ? 0f : e.getY(), YAxis.AxisDependency.LEFT);
        bounds.set(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }

    @Override
    protected float xRangeExtra() {
        // Widens by half a bar on each side whether or not fitBars is set; the library widens only
        // when fitBars is on.
        return mData == null ? 0f : mData.getBarWidth() / 2f;
    }
}
