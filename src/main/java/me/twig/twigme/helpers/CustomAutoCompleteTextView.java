package me.twig.twigme.helpers;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * Auto complete field of an interaction form: reports taps on its compound drawables (the clear
 * icon) through DrawableClickListener, and can skip the suggestion search that setting its text
 * from a default value would start.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    private DrawableClickListener clickListener;
    private boolean performInitialAutoSearch = true;

    public CustomAutoCompleteTextView(Activity activity) {
        super(activity);
    }

    public interface DrawableClickListener {

        public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        public void onClick(DrawablePosition target);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * False skips the next filtering only, the one the text set right after this call starts.
     */
    public void setPerformInitialAutoSearch(boolean performInitialAutoSearch) {
        this.performInitialAutoSearch = performInitialAutoSearch;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (!performInitialAutoSearch) {
            performInitialAutoSearch = true;
            return;
        }
        super.performFiltering(text, keyCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            CustomEditText.DrawableClickListener.DrawablePosition position = CustomEditText.findDrawable(this, event);
            if (position != null) {
                clickListener.onClick(DrawableClickListener.DrawablePosition.valueOf(position.name()));
                event.setAction(MotionEvent.ACTION_CANCEL);
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
