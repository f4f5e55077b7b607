// Stand-in for the rich text field (1gravity Android-RTEditor RTEditText), not served: it shows
// HTML as styled text and gives its styled text back as HTML.
package me.twig.rte.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

import me.twig.rte.rteditor.api.format.RTFormat;

public class RTEditText extends EditText {

    boolean richTextEditing;

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichTextEditing(boolean richTextEditing, String html) {
        this.richTextEditing = richTextEditing;
        setText(richTextEditing && html != null ? Html.fromHtml(html) : html);
    }

    public String getText(RTFormat format) {
        return Html.toHtml(getText());
    }
}
