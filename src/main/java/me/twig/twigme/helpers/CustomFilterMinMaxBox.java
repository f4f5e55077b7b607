/*
 * A plain EditText that stores filter settings for other code to read: a type code, an integer
 * min/max pair, a decimal min/max pair, a decimal flag and a flag for skipping after-text-changed
 * handling. It adds no input checking or drawing of its own, and onDraw only defers to EditText.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomFilterMinMaxBox extends EditText {

    private int type = 0;
    /**
     * Each bound starts at -1. Nothing in this class checks min against max or gives -1 a special
     * meaning.
     */
    private int minInt = -1;
    private int maxInt = -1;
    private double minDbl = -1.0;
    private double maxDbl = -1.0;

    /**
     * This flag is only stored. The class never reads it or switches between the int and double
     * pairs itself.
     */
    private boolean isDecimalType = false;
    /**
     * This flag is only stored and returned by its getter. No text-change listener is attached in
     * this class.
     */
    private boolean doNotPerformAfterTextChanged = false;

    public CustomFilterMinMaxBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomFilterMinMaxBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFilterMinMaxBox(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public boolean isDoNotPerformAfterTextChanged() {
        return doNotPerformAfterTextChanged;
    }

    public void setDoNotPerformAfterTextChanged(boolean doNotPerformAfterTextChanged) {
        this.doNotPerformAfterTextChanged = doNotPerformAfterTextChanged;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMinInt() {
        return minInt;
    }

    public void setMinInt(int minInt) {
        this.minInt = minInt;
    }

    public int getMaxInt() {
        return maxInt;
    }

    public void setMaxInt(int maxInt) {
        this.maxInt = maxInt;
    }

    public double getMinDbl() {
        return minDbl;
    }

    public void setMinDbl(double minDbl) {
        this.minDbl = minDbl;
    }

    public double getMaxDbl() {
        return maxDbl;
    }

    public void setMaxDbl(double maxDbl) {
        this.maxDbl = maxDbl;
    }

    public boolean isDecimalType() {
        return isDecimalType;
    }

    public void setDecimalType(boolean decimalType) {
        isDecimalType = decimalType;
    }

}
