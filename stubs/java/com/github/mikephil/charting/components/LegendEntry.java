package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's LegendEntry: one label of a custom legend.
 */
public class LegendEntry {

    public String label;
    public Legend.LegendForm form = Legend.LegendForm.DEFAULT;
    public int formColor;

    public LegendEntry() {
    }
}
