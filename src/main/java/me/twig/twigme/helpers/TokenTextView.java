package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One chosen contact shown as a token in ContactsCompletionView (layout contact_token).
 */
public class TokenTextView extends TextView {

    public TokenTextView(Context context) {
        super(context);
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
