package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Play services' SignInButton: a frame holding the label as a child
 * TextView. Sign-in itself is not offered here; the button only shows and takes clicks.
 */
public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    private final TextView label;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        label = new TextView(context);
        addView(label);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int buttonSize) {
        label.setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : buttonSize == SIZE_ICON_ONLY ? "G" : "Sign in");
    }
}
