/*
 * Builds a progress bar in indeterminate mode, for showing ongoing work whose amount is unknown.
 */
package me.twig.twigme.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ProgressBar;

public class LoadingProgressBar extends ProgressBar {

    private AnimationDrawable animation;
    
    public LoadingProgressBar(Context context) {
        super(context);
    }
    
    /**
     * Returns the bar typed as ProgressBar, already set to indeterminate.
     */
    public static ProgressBar init(Context c) {
        LoadingProgressBar indeterminateProgressBar = new LoadingProgressBar(c);
        indeterminateProgressBar.setIndeterminate(true);
        return indeterminateProgressBar;
    }
    
}
