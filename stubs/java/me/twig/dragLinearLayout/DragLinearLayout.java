// Stand-in for the reorderable list layout (jmedeisis DragLinearLayout), not served: a long press
// on a child's handle picks the child up, and dragging it past a neighbour's middle swaps the two.
package me.twig.dragLinearLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;
    private View draggedView;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    public void setContainerScrollView(ScrollView containerScrollView) {
        // Used only to keep the scroll view off the touch; the library also scrolls it when a drag
        // nears its edges, which never happens here.
        this.containerScrollView = containerScrollView;
    }

    public void setViewDraggable(final View child, View dragHandle) {
        dragHandle.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                draggedView = child;
                child.setAlpha(0.5f);
                // The scroll view must not take the drag for a scroll
                if (containerScrollView != null) {
                    containerScrollView.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return draggedView != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedView == null) {
            return super.onTouchEvent(event);
        }
        // The child does not follow the finger here: it stays in its slot and jumps one place per
        // swap, without the library's animation.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int position = indexOfChild(draggedView);
            float y = event.getY();
            if (position > 0 && y < middleOf(getChildAt(position - 1))) {
                swap(position, position - 1);
            } else if (position < getChildCount() - 1 && y > middleOf(getChildAt(position + 1))) {
                swap(position, position + 1);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            draggedView.setAlpha(1f);
            draggedView = null;
        }
        return true;
    }

    private float middleOf(View view) {
        return (view.getTop() + view.getBottom()) / 2f;
    }

    private void swap(int position, int otherPosition) {
        View other = getChildAt(otherPosition);
        removeView(draggedView);
        addView(draggedView, otherPosition);
        if (swapListener != null) {
            swapListener.onSwap(draggedView, position, other, otherPosition);
        }
    }
}
