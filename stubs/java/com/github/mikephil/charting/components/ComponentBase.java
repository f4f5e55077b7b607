package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's ComponentBase: what every chart part (axis, legend,
 * description) has.
 */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
