/*
 * A shared movement method that makes ClickableSpans in a TextView react to touch while keeping
 * arrow-key movement. A press on a span selects its text, and a release on it runs the span's
 * onClick. Touches that hit no span go to ArrowKeyMovementMethod.
 */
package me.twig.twigme.helpers;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomMovementMethod extends ArrowKeyMovementMethod {
    private static CustomMovementMethod sInstance;

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new CustomMovementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // These steps map view coordinates to text layout coordinates: padding is subtracted
            // and scroll is added. For example, a touch at x 100 with left padding 16 and scrollX
            // 0 gives x 84.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only spans covering the touched character offset are returned. If several overlap,
            // the first one is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                // When a span is hit, the event is consumed so the base method does not also move
                // the cursor.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
