package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;

/**
 * Stand-in for MPAndroidChart's HorizontalBarChart: a BarChart turned on its side, x running
 * down the view and values to the right.
 */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float[] valuesToPixels(float x, float y, YAxis.AxisDependency axis) {
        float[] upright = super.valuesToPixels(x, y, axis);
        float xFraction = getWidth() == 0 ? 0f : upright[0] / getWidth();
        float yFraction = getHeight() == 0 ? 0f : (getHeight() - upright[1]) / getHeight();
        return new float[]{yFraction * getWidth(), xFraction * getHeight()};
    }
}
