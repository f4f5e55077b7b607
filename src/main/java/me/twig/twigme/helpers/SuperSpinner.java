/*
 * A Spinner subclass that forwards the two standard constructors, so it can be created in code or
 * inflated from a layout.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SuperSpinner extends Spinner {
    public SuperSpinner(Context context) {
        super(context);
    }

    public SuperSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
