package me.twig.twigme.providers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a help page: drawn scaled about its centre by the factor the pager sets, so the page
 * beside the current one looks smaller.
 */
public class HelpLinearLayout extends LinearLayout {

    private float scale = 1.0f;

    public HelpLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleBoth(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
    }
}
