/*
 * An edit field type with no behaviour beyond CustomEditText; each constructor passes its
 * arguments straight to the matching parent constructor.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;

public class TimePickerCustom extends CustomEditText {
    public TimePickerCustom(Context c) {
        super(c);
    }

    public TimePickerCustom(Context c, AttributeSet attr) {
        super(c, attr);
    }

    public TimePickerCustom(Context c, AttributeSet attr, int defStyle) {
        super(c, attr, defStyle);
    }
}
