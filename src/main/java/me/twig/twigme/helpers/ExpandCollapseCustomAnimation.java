/*
 * Animates a view's layout height between 0 and its natural measured height, setting the layout
 * params and requesting a layout on each frame. The constructor measures the view and, when
 * expanding, shows it at height 0 before the first frame.
 */
package me.twig.twigme.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Grows a view from nothing to its full height (type 0, expand) or shrinks it away (type 1,
 * collapse) over the given duration; a collapsed view ends GONE.
 */
public class ExpandCollapseCustomAnimation extends Animation {

    private View animatedView;
    private int endHeight;
    private int type;

    public ExpandCollapseCustomAnimation(View view, int duration, int type) {
        setDuration(duration);
        animatedView = view;
        this.type = type;
        // Measures at the parent's current width with an unbounded height to get the natural
        // height, so the parent must already be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        endHeight = view.getMeasuredHeight();
        if (type == 0) {
            animatedView.getLayoutParams().height = 0;
            animatedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // With endHeight 200 and time 0.25, expanding gives 50 and collapsing gives 150.
            animatedView.getLayoutParams().height = type == 0
                    ? (int) (endHeight * interpolatedTime)
                    : endHeight - (int) (endHeight * interpolatedTime);
            animatedView.requestLayout();
        } else if (type == 0) {
            // Ending at WRAP_CONTENT rather than the measured pixels lets the view resize when its
            // content later changes.
            animatedView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            animatedView.requestLayout();
        } else {
            animatedView.getLayoutParams().height = 0;
            animatedView.setVisibility(View.GONE);
            animatedView.requestLayout();
        }
    }
}
