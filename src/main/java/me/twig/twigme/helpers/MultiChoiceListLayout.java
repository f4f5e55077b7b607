/*
 * A LinearLayout subclass that adds no behaviour of its own; each of its three constructors only
 * forwards its arguments to the matching LinearLayout constructor.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MultiChoiceListLayout extends LinearLayout {
    public MultiChoiceListLayout(Context context) {
        super(context);
    }

    public MultiChoiceListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiChoiceListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
