/*
 * Same as its parent CustomEditText apart from its type; the three constructors forward their
 * arguments unchanged.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;

public class DateTimePicker extends CustomEditText {

    public DateTimePicker(Context context) {
        super(context);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
