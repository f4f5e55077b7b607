package me.twig.libs.tablefixheaders;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the TableFixHeaders library's adapter: gives the cells of a table whose first row
 * (row -1) and first column (column -1) stay in place while the body scrolls.
 */
public interface TableAdapter {

    /** Body rows, without the header row. */
    int getRowCount();

    /** Body columns, without the fixed first column. */
    int getColumnCount();

    /** The cell at row, column; -1 for the header row or the fixed column. */
    View getView(int row, int column, View convertView, ViewGroup parent);
}
