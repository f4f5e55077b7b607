// Stand-in for the rich text editor's toolbar (1gravity Android-RTEditor RTToolbar), not served:
// bold, italic and underline buttons for the selection of the field RTManager joins it to.
package me.twig.rte.rteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class RTToolbar extends LinearLayout {

    Button bold;
    Button italic;
    Button underline;

    public RTToolbar(Context context) {
        this(context, null);
    }

    public RTToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bold = addButton(context, "B");
        italic = addButton(context, "I");
        underline = addButton(context, "U");
    }

    private Button addButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        addView(button);
        return button;
    }
}
