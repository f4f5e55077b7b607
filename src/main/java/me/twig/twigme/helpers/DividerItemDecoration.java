/*
 * Sets the gaps between RecyclerView items and draws into them. getItemOffsets reserves the space,
 * and onDraw paints the divider drawable across it. In list mode the space is the drawable's
 * intrinsic height or width; in GRID mode it is spacing pixels shared out between the columns.
 * Only the second constructor sets spanCount, showBorder and includeEdge.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lines between the items of a list (VERTICAL or HORIZONTAL, the theme's list divider), or, for
 * GRID, the flat card grid: a gap between the cells, drawn as a border around each cell when
 * showBorder is set; includeEdge puts the gap on the outer edges too.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Differs from LinearLayoutManager's VERTICAL and HORIZONTAL; any value that is neither GRID
     * nor VERTICAL is handled as horizontal.
     */
    public static final int GRID = 2;
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    private int orientation;
    private int spanCount = 1;
    private boolean showBorder = false;
    private boolean includeEdge = false;
    private int spacing;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
        // One density-independent pixel rounded down, never below 1; at density 2.625 this is 2
        // pixels.
        spacing = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    public DividerItemDecoration(Context context, int orientation, int spanCount, boolean showBorder, boolean includeEdge) {
        this(context, orientation);
        // At least 1, since getItemOffsets divides by it and takes the remainder by it.
        this.spanCount = Math.max(1, spanCount);
        this.showBorder = showBorder;
        this.includeEdge = includeEdge;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || (orientation == GRID && !showBorder)) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == GRID) {
                // Each border is the cell grown by spacing on every side, drawn as four strips
                // spacing wide, so a strip fills the gap up to the next cell.
                int left = child.getLeft() - spacing, top = child.getTop() - spacing;
                int right = child.getRight() + spacing, bottom = child.getBottom() + spacing;
                drawLine(c, left, top, right, top + spacing);
                drawLine(c, left, bottom - spacing, right, bottom);
                drawLine(c, left, top, left + spacing, bottom);
                drawLine(c, right - spacing, top, right, bottom);
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                // The line starts below the item's bottom margin and spans the list's inner width,
                // filling the space getItemOffsets left under the item.
                int top = child.getBottom() + params.bottomMargin;
                drawLine(c, parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                drawLine(c, left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
        }
    }

    private void drawLine(Canvas c, int left, int top, int right, int bottom) {
        divider.setBounds(left, top, right, bottom);
        divider.draw(c);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == GRID) {
            int position = parent.getChildAdapterPosition(view);
            // For example, position 7 in 3 columns is column 1.
            int column = position % spanCount;
            if (includeEdge) {
                // Every cell gets spacing + spacing / spanCount in all, and each gap adds up to
                // spacing; with spacing 3 and 3 columns the left/right pairs are 3/1, 2/2 and 1/3.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // The outer edges get nothing; with spacing 3 and 3 columns the pairs are 0/2, 1/1
                // and 2/0, so each gap between cells adds up to 3.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        } else if (divider != null && orientation == LinearLayoutManager.VERTICAL) {
            // Leaves room for one divider under each item; with no divider drawable, list items
            // get no offset.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else if (divider != null) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
