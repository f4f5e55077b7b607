/*
 * Stacks two single-line text views built in code, title over subtitle, and cuts long text of
 * either with an ellipsis. The subtitle line starts hidden and shows once setSubTitle gets a
 * non-null text. The color setter tints both lines together.
 */
package me.twig.collapsibleToolbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Page title with a subtitle below it, shown in the toolbar and floating over the collapsing
 * header. A null subtitle hides its line.
 */
public class HeaderView extends LinearLayout {

    private TextView title;
    private TextView subTitle;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title);

        subTitle = new TextView(context);
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subTitle.setSingleLine(true);
        subTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden from the start, so a page that never sets a subtitle gives that line no space.
        subTitle.setVisibility(View.GONE);
        addView(subTitle);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setSubTitle(String text) {
        subTitle.setText(text);
        // An empty string still shows the line; only null hides it, and GONE takes no room.
        subTitle.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    public String getSubTitle() {
        // Returns the last text even while the line is hidden; after a null subtitle it is empty.
        return subTitle.getText().toString();
    }

    public void setTitleSubtitleColor(int color) {
        title.setTextColor(color);
        subTitle.setTextColor(color);
    }
}
