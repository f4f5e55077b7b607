/*
 * Only stores legend settings; nothing is laid out or drawn in this stub.
 */
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: the settings and custom entries of a chart's legend.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    private LegendEntry[] customEntries;
    private LegendForm form = LegendForm.SQUARE;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private boolean wordWrapEnabled;
    private float formSize = 8f;
    private float xEntrySpace = 6f;

    /** The entries drawn instead of those computed from the data; null slots are skipped. */
    public void setCustom(LegendEntry[] entries) {
        this.customEntries = entries;
    }

    public LegendEntry[] getEntries() {
        // With no custom entries this stub gives an empty array, while the library fills its
        // entries from the chart's data sets.
        return customEntries == null ? new LegendEntry[0] : customEntries;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        this.horizontalAlignment = value;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        this.verticalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        this.orientation = value;
    }

    public void setDrawInside(boolean value) {
        this.drawInside = value;
    }

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }

    public void setFormSize(float size) {
        this.formSize = size;
    }

    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }
}
