package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The view of one chosen contact in a ContactsCompletionView; the root of the contact_token
 * layout, so it needs the inflation constructor.
 */
public class TokenTextView extends TextView {

    public TokenTextView(Context context) {
        super(context);
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
