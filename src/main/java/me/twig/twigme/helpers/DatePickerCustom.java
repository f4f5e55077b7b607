/*
 * Adds nothing to CustomEditText: each of its three constructors only passes its arguments to the
 * matching parent constructor, so the class differs from its parent in type alone.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;

public class DatePickerCustom extends CustomEditText {


    public DatePickerCustom(Context context) {
        super(context);
    }

    public DatePickerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePickerCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
