/*
 * Spinner that also tells its listener about programmatic selections, including re-selecting the
 * item already shown. The listener is kept in a field instead of being handed to the base Spinner,
 * so callbacks reach it only from the two setSelection overrides.
 */
package me.twig.form.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerWithItemChangeListener extends Spinner {

    AdapterView.OnItemSelectedListener listener;

    public SpinnerWithItemChangeListener(Context context) {
        super(context);
    }

    public SpinnerWithItemChangeListener(Context context, int mode) {
        super(context, mode);
    }

    public SpinnerWithItemChangeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerWithItemChangeListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpinnerWithItemChangeListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // Compared after the base call, so it fires whenever the requested position ends up
        // selected, with a null parent and view and an id of 0.
        if (position ==this.getSelectedItemPosition() && listener != null) {
            listener.onItemSelected(null, null, position, 0);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Read before the base call, so here only re-selecting the current position notifies.
        boolean sameSelected = position == this.getSelectedItemPosition();
        super.setSelection(position, animate);

        if (sameSelected && listener != null) {
            listener.onItemSelected(this, this.getSelectedView(), position, this.getSelectedItemId());
        }
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
