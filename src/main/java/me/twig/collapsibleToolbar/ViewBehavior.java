package me.twig.collapsibleToolbar;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * Keeps the floating header at the bottom edge of the app bar while the bar collapses. With
 * fadeOnCollapse it also fades out as the bar closes, as the toolbar's own title takes over.
 */
public class ViewBehavior extends CoordinatorLayout.Behavior<HeaderView> {

    private boolean fadeOnCollapse;

    public ViewBehavior(Context context, boolean fadeOnCollapse) {
        this.fadeOnCollapse = fadeOnCollapse;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, HeaderView child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HeaderView child, View dependency) {
        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        child.setY(appBarLayout.getBottom() - child.getHeight());
        if (fadeOnCollapse && appBarLayout.getTotalScrollRange() > 0) {
            float collapsed = -appBarLayout.getTop() / (float) appBarLayout.getTotalScrollRange();
            child.setAlpha(1 - collapsed);
        }
        return true;
    }
}
