package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Edit text that reports taps on its compound drawables (clear, info, contact icons) through
 * DrawableClickListener, and remembers whether a top level search box still holds the text it was
 * set up with.
 */
public class CustomEditText extends EditText {

    private DrawableClickListener clickListener;
    // True from set-up until the user first types, so clearing the set-up text does not reset a
    // search that never ran.
    private boolean firstTimeTopLevelSearch = false;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface DrawableClickListener {

        public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        public void onClick(DrawablePosition target);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    public boolean isFirstTimeTopLevelSearch() {
        return firstTimeTopLevelSearch;
    }

    public void setFirstTimeTopLevelSearch(boolean firstTimeTopLevelSearch) {
        this.firstTimeTopLevelSearch = firstTimeTopLevelSearch;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Once the user has typed something, a later empty box is a cleared search.
        if (text != null && text.length() > 0 && hasFocus()) {
            firstTimeTopLevelSearch = false;
        }
    }

    /**
     * A tap that lands on a compound drawable goes to the listener and is not treated as a tap on
     * the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawableClickListener.DrawablePosition position = findDrawable(this, event);
            if (position != null) {
                clickListener.onClick(position);
                event.setAction(MotionEvent.ACTION_CANCEL);
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Which compound drawable of the view lies under the touch point, or null.
     */
    static DrawableClickListener.DrawablePosition findDrawable(EditText view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        Drawable[] drawables = view.getCompoundDrawables();
        Drawable left = drawables[0], top = drawables[1], right = drawables[2], bottom = drawables[3];
        if (right != null && x >= view.getWidth() - view.getPaddingRight() - right.getBounds().width()) {
            return DrawableClickListener.DrawablePosition.RIGHT;
        }
        if (left != null && x <= view.getPaddingLeft() + left.getBounds().width()) {
            return DrawableClickListener.DrawablePosition.LEFT;
        }
        if (top != null && y <= view.getPaddingTop() + top.getBounds().height()) {
            return DrawableClickListener.DrawablePosition.TOP;
        }
        if (bottom != null && y >= view.getHeight() - view.getPaddingBottom() - bottom.getBounds().height()) {
            return DrawableClickListener.DrawablePosition.BOTTOM;
        }
        return null;
    }
}
