/*
 * Slides a FloatingActionsMenu down and out of view in step with an AppBarLayout as the app bar
 * scrolls off, scaling the offset by how far the bar has moved relative to the toolbar height.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.util.Utils;

public class ScrollingFAMBehavior extends CoordinatorLayout.Behavior<FloatingActionsMenu> {

    private int toolbarHeight;

    /**
     * CoordinatorLayout builds the behavior reflectively from a layout attribute through this
     * constructor. The toolbar height is read once here and reused for every change.
     */
    @SuppressWarnings("unused")
    public ScrollingFAMBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        toolbarHeight = Utils.getToolbarHeight(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            // Example: a menu 100 px tall with a 16 px bottom margin, a toolbar of 56 px and the
            // bar at y = -28 gives -(116) × (-0.5) = 58, so the menu moves down 58 px. At y = -56
            // it moves the full 116 px.
            child.setTranslationY(-(child.getHeight() + fabBottomMargin) * (dependency.getY() / toolbarHeight));
        }

        return true;
    }
}
