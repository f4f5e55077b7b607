package me.twig.libs.table;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.models.TableModal;

/**
 * Shows a TableModal: the left columns stay in place and the right columns scroll sideways, both
 * under their bold header row; the whole table scrolls up and down. A side without headers is
 * left out.
 */
public class Table extends ScrollView {

    public Table(Context context, TableModal tableModal) {
        super(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        addView(layout);

        if (tableModal.getLeftHeaders() != null && tableModal.getLeftHeaders().length > 0)
            layout.addView(makeTable(tableModal.getLeftHeaders(), tableModal.getLeftCellsData()));

        if (tableModal.getRightHeaders() != null && tableModal.getRightHeaders().length > 0) {
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
            horizontalScrollView.addView(makeTable(tableModal.getRightHeaders(), tableModal.getRightCellsData()));
            layout.addView(horizontalScrollView);
        }
    }

    private TableLayout makeTable(String[] headers, TableModal.TableCell[] cells) {
        TableLayout tableLayout = new TableLayout(getContext());

        TableRow headerRow = new TableRow(getContext());
        for (String header : headers) {
            TextView textView = makeCell(header);
            textView.setTypeface(null, Typeface.BOLD);
            headerRow.addView(textView);
        }
        tableLayout.addView(headerRow);

        if (cells != null) {
            TableRow row = null;
            for (int i = 0; i < cells.length; i++) {
                if (i % headers.length == 0) {
                    row = new TableRow(getContext());
                    tableLayout.addView(row);
                }
                row.addView(makeCell(cells[i] != null ? cells[i].getTitle() : ""));
            }
        }
        return tableLayout;
    }

    private TextView makeCell(String text) {
        TextView textView = new TextView(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.table_cell_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        return textView;
    }
}
