package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's ChartData: the data sets a chart shows, and the value text
 * settings common to them.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<T> dataSets;
    private float valueTextSize = 9f;
    private int valueTextColor = 0xff000000;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return null;
        }
        return dataSets.get(index);
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    /** Smallest and largest x and y over all entries: {xMin, xMax, yMin, yMax}; NaN when empty. */
    public float[] getBounds() {
        float[] b = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                b[0] = Float.isNaN(b[0]) ? e.getX() : Math.min(b[0], e.getX());
                b[1] = Float.isNaN(b[1]) ? e.getX() : Math.max(b[1], e.getX());
                b[2] = Float.isNaN(b[2]) ? e.getY() : Math.min(b[2], e.getY());
                b[3] = Float.isNaN(b[3]) ? e.getY() : Math.max(b[3], e.getY());
            }
        }
        return b;
    }
}
