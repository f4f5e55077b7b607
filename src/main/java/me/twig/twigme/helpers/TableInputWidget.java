/*
 * Builds a scrollable grid from a TableInputModel: each row of the model's table becomes a
 * TableRow whose cells are labels or styled edit fields, chosen by each cell's widget type. The
 * model must be set before createTableInputWidget runs, because that method reads it once and
 * builds every view in a single pass. When the model asks for it, an extra bold column is added to
 * every row, and an extra bottom row is added whose width matches the first non-empty row.
 * HorizontalScrollView accepts only one direct child, so the build is meant to run once per
 * widget.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.models.TableInputModel;

public class TableInputWidget extends HorizontalScrollView {

    /**
     * Kept from whichever constructor ran; createTableInputWidget builds every child view with it
     * and reads the display metrics from it.
     */
    private Context context = null;
    // model
    private TableInputModel tableInputModel;

    private boolean isEnable = true;

    private LinearLayout linearLayoutMain;
    private TableLayout tableLayout;

    /**
     * Screen density, read at the start of createTableInputWidget and used to turn dp sizes into
     * pixels.
     */
    double pixelDensity;

    /**
     * Every constructor keeps the context, so createTableInputWidget also works
     * on a widget inflated from XML.
     */
    public TableInputWidget(Context c) {
        super(c);
        this.context = c;
        // Only the widget built in code sets its own layout params; an inflated widget gets its
        // params from its parent during inflation.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public TableInputWidget(Context c, AttributeSet attr) {
        super(c, attr);
        this.context = c;
    }

    public TableInputWidget(Context c, AttributeSet attr, int defStyle) {
        super(c, attr, defStyle);
        this.context = c;
    }

    public TableInputModel getTableInputModel() {
        return tableInputModel;
    }

    public void setTableInputModel(TableInputModel tableInputModel) {
        this.tableInputModel = tableInputModel;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void createTableInputWidget() {
        pixelDensity = context.getResources().getDisplayMetrics().density;
        tableLayout = new TableLayout(context);
        tableLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableLayout.setWeightSum(1);
        addView(tableLayout);

        if(tableInputModel != null) {
            // One params object (weight 1, 2dp margins on every side) is shared by every cell,
            // total cell and bottom-row cell, so changing it later would change them all.
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            rowParams.setMargins((int)(2 * pixelDensity), (int)(2 * pixelDensity), (int)(2 * pixelDensity), (int)(2 * pixelDensity));
            // Column count for the bottom row, set once from the first row that yields a nonzero
            // value: the row's cell count, plus one when the total column is shown. For example, a
            // first row of 3 cells with showTotal gives 4, and later rows never change it.
            int rowColNo = 0;
            for (int rowNo = 0; rowNo < tableInputModel.getTable().length; rowNo++) {
                TableRow tableRow = new TableRow(context);
                tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tableRow.setGravity(Gravity.CENTER);
                tableRow.setWeightSum(1);
                if(rowColNo == 0) {
                    rowColNo = tableInputModel.getTable()[rowNo].length;
                    if (tableInputModel.getShowTotal())
                        rowColNo = rowColNo + 1;
                }
                // A cell whose widget type is neither "label" nor "editText" adds no view, so that
                // row ends up shorter than its neighbours.
                for (TableInputModel.TableCell rowCol : tableInputModel.getTable()[rowNo]) {
                    if (rowCol.getWidgetType().equals("label")) {
                        TextView tv = new TextView(context);
                        tv.setLayoutParams(rowParams);
                        tv.setMaxWidth((int) (150 * pixelDensity));
                        tv.setText(rowCol.getValue());
                        // First-row labels are styled as headers only when showHeader is on;
                        // otherwise row 0 looks like any other row.
                        if(tableInputModel.getShowHeader() && rowNo == 0) {
                            tv.setTypeface(Typeface.DEFAULT_BOLD);
                            tv.setGravity(Gravity.CENTER);
                        }
                        tableRow.addView(tv);
                    }
                    else if (rowCol.getWidgetType().equals("editText")) {
                        CustomEditText et = new CustomEditText(context);
                        et.setLayoutParams(rowParams);
                        // A null value becomes an empty field instead of being passed to setText.
                        et.setText((rowCol.getValue() == null) ? "" : rowCol.getValue());
                        et.setBackground(ContextCompat.getDrawable(context, R.drawable.edit_text_box_interaction_light_round));
                        // Only "int" and "float" cells get numeric keyboards and centred text; a
                        // null or any other input type keeps the field's default text input.
                        // "float" adds the decimal flag so a point can be typed.
                        if (rowCol.getInputType() != null && (rowCol.getInputType().equals("int") || rowCol.getInputType().equals("float"))) {
                            et.setGravity(Gravity.CENTER);
                            if (rowCol.getInputType().equals("float"))
                                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            else
                                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                            et.setSingleLine(false);
                            et.setMaxLines(1);
                        }
                        tableRow.addView(et);
                    }
                }
                // The extra column's caption appears only in row 0; every other row gets an empty
                // bold centred cell, which keeps the column count equal across rows.
                if(tableInputModel.getShowTotal()) {
                    TextView tv = new TextView(context);
                    tv.setLayoutParams(rowParams);
                    if (rowNo == 0)
                        tv.setText(context.getResources().getString(R.string.tableInputBalanceText));
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setGravity(Gravity.CENTER);
                    tableRow.addView(tv);
                }
                tableLayout.addView(tableRow);
            }
            // The bottom row has rowColNo cells, all empty except the first, which holds the
            // caption. If every row was empty and no total column is shown, rowColNo is still 0
            // and this row has no cells.
            if(tableInputModel.getShowBalance()) {
                TableRow tableRow = new TableRow(context);
                tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tableRow.setGravity(Gravity.CENTER);
                tableRow.setWeightSum(1);
                for(int colNo = 0; colNo < rowColNo; colNo++) {
                    TextView tv = new TextView(context);
                    tv.setLayoutParams(rowParams);
                    tv.setMaxWidth((int) (150 * pixelDensity));
                    if(colNo == 0) {
                        tv.setText(context.getResources().getString(R.string.tableInputTotalText));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    tableRow.addView(tv);
                }
                tableLayout.addView(tableRow);
            }
        }
    }

}
