// Stand-in for the rich text editor's manager (1gravity Android-RTEditor RTManager), not served:
// the toolbar's buttons style the selected text of the focused rich text field.
package me.twig.rte.rteditor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.twig.rte.rteditor.api.RTApi;

public class RTManager {

    private RTApi rtApi;
    private List<RTEditText> editors = new ArrayList<>();

    public RTManager(RTApi rtApi, Bundle savedInstanceState) {
        this.rtApi = rtApi;
    }

    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        editor.richTextEditing = useRichTextEditing;
        editors.add(editor);
    }

    public void registerToolbar(ViewGroup toolbarContainer, RTToolbar toolbar) {
        // This stub ignores toolbarContainer and wires only bold, italic and underline buttons to
        // span the selection.
        toolbar.bold.setOnClickListener(styleListener(Typeface.BOLD));
        toolbar.italic.setOnClickListener(styleListener(Typeface.ITALIC));
        toolbar.underline.setOnClickListener(styleListener(UNDERLINE));
    }

    private static final int UNDERLINE = -1;

    private View.OnClickListener styleListener(final int style) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (RTEditText editor : editors) {
                    int start = editor.getSelectionStart();
                    int end = editor.getSelectionEnd();
                    if (editor.richTextEditing && (editor.hasFocus() || editors.size() == 1) && start < end) {
                        Object span = style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style);
                        editor.getText().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        };
    }
}
