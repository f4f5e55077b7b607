package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's ILineDataSet.
 */
public interface ILineDataSet extends IDataSet<Entry> {
}
