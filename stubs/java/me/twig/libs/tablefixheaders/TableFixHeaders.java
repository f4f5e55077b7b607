/*
 * setAdapter adds every cell row by row, header row and fixed column included, so child i sits at
 * row i / columns and column i % columns; onMeasure, onLayout and the drawing order all rely on
 * that order.
 */
package me.twig.libs.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the TableFixHeaders library's view: a grid of the adapter's cells, each column as
 * wide and each row as high as its largest cell. Dragging scrolls the body; the header row stays
 * on top and the first column on the left.
 */
public class TableFixHeaders extends ViewGroup {

    private TableAdapter adapter;
    private int[] widths = new int[0];
    private int[] heights = new int[0];
    private int scrollX;
    private int scrollY;
    private float lastX;
    private float lastY;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public TableAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(TableAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        scrollX = 0;
        scrollY = 0;
        if (adapter != null) {
            for (int row = -1; row < adapter.getRowCount(); row++) {
                for (int column = -1; column < adapter.getColumnCount(); column++) {
                    // This stub creates every cell at once with a null convertView, while the
                    // library creates only the visible cells and recycles them as they scroll.
                    addView(adapter.getView(row, column, null, this));
                }
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = adapter == null ? 0 : adapter.getRowCount() + 1;
        int columns = adapter == null ? 0 : adapter.getColumnCount() + 1;
        widths = new int[columns];
        heights = new int[rows];
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            widths[i % columns] = Math.max(widths[i % columns], child.getMeasuredWidth());
            heights[i / columns] = Math.max(heights[i / columns], child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(sum(widths), widthMeasureSpec), resolveSize(sum(heights), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = widths.length;
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / columns;
            int column = i % columns;
            int left = offset(widths, column) - (column > 0 ? scrollX : 0);
            int top = offset(heights, row) - (row > 0 ? scrollY : 0);
            View child = getChildAt(i);
            child.layout(left, top, left + widths[column], top + heights[row]);
        }
    }

    /** Body cells first, so the headers are drawn over the body that scrolls under them. */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        int columns = Math.max(1, widths.length);
        int bodyCount = 0;
        for (int i = 0; i < childCount; i++) {
            if (i / columns > 0 && i % columns > 0 && bodyCount++ == drawingPosition) {
                return i;
            }
        }
        int header = bodyCount;
        for (int i = 0; i < childCount; i++) {
            if ((i / columns == 0 || i % columns == 0) && header++ == drawingPosition) {
                return i;
            }
        }
        return drawingPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int maxX = Math.max(0, sum(widths) - getWidth());
            int maxY = Math.max(0, sum(heights) - getHeight());
            scrollX = Math.max(0, Math.min(maxX, scrollX + (int) (lastX - event.getX())));
            scrollY = Math.max(0, Math.min(maxY, scrollY + (int) (lastY - event.getY())));
            lastX = event.getX();
            lastY = event.getY();
            requestLayout();
        }
        return true;
    }

    private static int offset(int[] sizes, int index) {
        int total = 0;
        for (int i = 0; i < index; i++) {
            total += sizes[i];
        }
        return total;
    }

    private static int sum(int[] sizes) {
        return offset(sizes, sizes.length);
    }
}
