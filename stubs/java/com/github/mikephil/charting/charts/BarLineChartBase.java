package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase: a chart on x and y axes. Values map to pixels
 * linearly from the axis range (set on the axis, else the data's) onto the view.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean pinchZoom;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground;
    private boolean highlightPerDragEnabled = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    /** The view is not zoomed here, so there is nothing to move; it is drawn again. */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        invalidate();
    }

    /** Pixel position of an entry's value on the given axis. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        if (e == null) {
            return null;
        }
        float[] px = valuesToPixels(e.getX(), e.getY(), axis);
        return MPPointF.getInstance(px[0], px[1]);
    }

    /** Data x-range widened by what the bars take each side; none for lines. */
    protected float xRangeExtra() {
        return 0f;
    }

    /** {x, y} in pixels of the value (x, y) on the given y axis. */
    protected float[] valuesToPixels(float x, float y, YAxis.AxisDependency axis) {
        float[] bounds = mData == null ? new float[]{0, 1, 0, 1} : mData.getBounds();
        float xMin = pick(getXAxis().getAxisMinimum(), bounds[0] - xRangeExtra(), 0f);
        float xMax = pick(getXAxis().getAxisMaximum(), bounds[1] + xRangeExtra(), 1f);
        YAxis yAxis = getAxis(axis);
        float yMin = pick(yAxis.getAxisMinimum(), Math.min(0f, bounds[2]), 0f);
        float yMax = pick(yAxis.getAxisMaximum(), bounds[3], 1f);
        yMax += (yMax - yMin) * yAxis.getSpaceTop() / 100f;
        float px = (xMax == xMin) ? 0f : (x - xMin) / (xMax - xMin) * getWidth();
        float py = (yMax == yMin) ? getHeight() : getHeight() - (y - yMin) / (yMax - yMin) * getHeight();
        return new float[]{px, py};
    }

    private static float pick(float set, float fromData, float fallback) {
        if (!Float.isNaN(set)) {
            return set;
        }
        return Float.isNaN(fromData) ? fallback : fromData;
    }
}
