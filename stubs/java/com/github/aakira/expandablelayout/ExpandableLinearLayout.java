// Stand-in for aakira ExpandableLinearLayout, not served: a LinearLayout that starts closed (no
// height) and opens or closes on toggle(), telling its listener first.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    private ExpandableLayoutListenerAdapter listener;
    private boolean expanded = false;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    // The stand-in opens and closes at once
    public void setDuration(int duration) {
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }

    // Takes the children's size anew
    public void initLayout() {
        requestLayout();
    }

    public void toggle() {
        if (listener != null) {
            if (expanded) {
                listener.onPreClose();
            } else {
                listener.onPreOpen();
            }
        }
        expanded = !expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
