/*
 * A TextView that carries the table or chart cell data callers attach to it, such as row, column,
 * parent table id, column header, border colour, chart entry and balance or total flags. It also
 * reports taps on its compound drawables. setCompoundDrawables records the four drawables.
 * onTouchEvent then checks each ACTION_DOWN against the bottom, top, left and right drawable, in
 * that order, and sends the first hit to the DrawableClickListener.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.models.ChartModel;
import me.twig.twigme.models.HorizontalTopFilterModel;

public class CustomTextView extends TextView {

    private ArrayList<Integer> rowsForTitle;
    String borderColor;
    boolean balanceType = false;
    boolean totalType = false;
    String parentTableId;
    private String columnHeader;
    int row, column;
    /**
     * Shadows the platform selection state: the overrides below read and write only this field,
     * and setSelected does not call super.
     */
    private boolean isSelected = false;
    private HorizontalTopFilterModel horizontalTopFilterModel;
    /**
     * -1 until a caller sets an index.
     */
    int cardInTabTableIndex = -1;
    ChartModel.ChartEntry chartEntry;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public int getCardInTabTableIndex() {
        return cardInTabTableIndex;
    }

    public void setCardInTabTableIndex(int cardInTabTableIndex) {
        this.cardInTabTableIndex = cardInTabTableIndex;
    }

    public ChartModel.ChartEntry getChartEntry() {
        return chartEntry;
    }

    public void setChartEntry(ChartModel.ChartEntry chartEntry) {
        this.chartEntry = chartEntry;
    }

    public HorizontalTopFilterModel getHorizontalTopFilterModel() {
        return horizontalTopFilterModel;
    }

    public void setHorizontalTopFilterModel(HorizontalTopFilterModel horizontalTopFilterModel) {
        this.horizontalTopFilterModel = horizontalTopFilterModel;
    }

    public String getColumnHeader() {
        return columnHeader;
    }

    public void setColumnHeader(String columnHeader) {
        this.columnHeader = columnHeader;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public ArrayList<Integer> getRowsForTitle() {
        return rowsForTitle;
    }

    public void setRowsForTitle(ArrayList<Integer> rowsForTitle) {
        this.rowsForTitle = rowsForTitle;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public boolean isBalanceType() {
        return balanceType;
    }

    public void setBalanceType(boolean balanceType) {
        this.balanceType = balanceType;
    }

    public boolean isTotalType() {
        return totalType;
    }

    public void setTotalType(boolean totalType) {
        this.totalType = totalType;
    }

    public String getParentTableId() {
        return parentTableId;
    }

    public void setParentTableId(String parentTableId) {
        this.parentTableId = parentTableId;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    private Drawable drawableLeft;
    private Drawable drawableRight;
    private Drawable drawableBottom;
    private Drawable drawableTop;
    /**
     * Coordinates of the last ACTION_DOWN in view pixels, read by hitsCentredDrawable and the left
     * and right checks.
     */
    int actionX, actionY;

    ArrayList<View> showMoreViews;

    /**
     * onDraw and onSizeChanged only delegate to TextView.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * A null argument clears the stored drawable for hit testing, matching the platform, so a
     * removed drawable no longer receives clicks.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        drawableLeft = left;
        drawableRight = right;
        drawableTop = top;
        drawableBottom = bottom;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Implemented by callers; onClick receives which of the four drawables was hit.
     */
    public interface DrawableClickListener {

        public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        public void onClick(DrawablePosition target);
    }

    /**
     * Only ACTION_DOWN is examined; every other action goes straight to TextView. Returning false
     * on ACTION_DOWN tells the platform this view does not take the rest of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionX = (int) event.getX();
                actionY = (int) event.getY();

                // Top edge of the bottom drawable: e.g. height 120, bottom padding 10 and a 24 px
                // drawable give 86.
                if (drawableBottom != null && hitsCentredDrawable(drawableBottom,
                        getHeight() - getPaddingBottom() - drawableBottom.getBounds().height())) {
                    if (clickListener != null) {
                        clickListener.onClick(DrawableClickListener.DrawablePosition.BOTTOM);
                    }
                    // Top and bottom hits still hand the event to TextView, unlike left and right
                    // hits.
                    return super.onTouchEvent(event);
                } else if (drawableTop != null && hitsCentredDrawable(drawableTop, getPaddingTop())) {
                    if (clickListener != null) {
                        clickListener.onClick(DrawableClickListener.DrawablePosition.TOP);
                    }
                    return super.onTouchEvent(event);
                }

                // The touch point is compared with the drawable's bounds directly, without any
                // padding offset.
                if (drawableLeft != null) {
                    Rect bounds = drawableLeft.getBounds();
                    int x, y;
                    // Enlarges the touch area around the left drawable
                    int extraTapArea = (int) (13 * getResources().getDisplayMetrics().density + 0.5);
                    x = actionX;
                    y = actionY;
                    // On a miss the point is moved up and left by the extra area. Each coordinate
                    // that would reach 0 or less is kept as it was, and y is then lowered to x if
                    // x is smaller. E.g. touch (30, 60) with an extra area of 26 gives (4, 34),
                    // then (4, 4).
                    if (!bounds.contains(actionX, actionY)) {

                        x = actionX - extraTapArea;
                        y = actionY - extraTapArea;

                        if (x <= 0) {
                            x = actionX;
                        }
                        if (y <= 0) {
                            y = actionY;
                        }

                        if (x < y) {
                            y = x;
                        }
                    }

                    // With no listener set, a hit is ignored and the touch goes on to the
                    // right-drawable check.
                    if (bounds.contains(x, y) && clickListener != null) {
                        clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
                        // The event object is rewritten to ACTION_CANCEL and false is returned, so
                        // TextView never handles this touch.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }

                if (drawableRight != null) {
                    Rect bounds = drawableRight.getBounds();
                    int x, y;
                    // Unlike the left side, this margin is 13 raw pixels, not scaled by density.
                    int extraTapArea = 13;

                    // x becomes the distance from the right edge, less the margin: width 300 and
                    // touch x 280 give 300 - 293 = 7. A result of 0 or less gets the 13 added
                    // back. y is the touch y less 13, or the raw y if that is 0 or less.
                    x = actionX + extraTapArea;
                    y = actionY - extraTapArea;

                    x = getWidth() - x;

                    if (x <= 0) {
                        x += extraTapArea;
                    }
                    if (y <= 0) {
                        y = actionY;
                    }

                    if (bounds.contains(x, y) && clickListener != null) {

                        clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                    // A missed right drawable ends the method here; without a right drawable,
                    // ACTION_DOWN falls into the default branch.
                    return super.onTouchEvent(event);
                }

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Tests a horizontally centred drawable. left is the start of the text area plus half the
     * spare width, and the touch is shifted by left and top into the drawable's bounds space. E.g.
     * width 200, compound paddings of 10 each and a 40 px drawable give hspace 180 and left 80, so
     * a touch at x 100 is tested at 20.
     */
    private boolean hitsCentredDrawable(Drawable drawable, int top) {
        Rect bounds = drawable.getBounds();
        int hspace = getWidth() - getCompoundPaddingRight() - getCompoundPaddingLeft();
        int left = getCompoundPaddingLeft() + (hspace - bounds.width()) / 2;
        return bounds.contains(actionX - left, actionY - top);
    }

    /**
     * Drops the drawable references before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableBottom = null;
        drawableLeft = null;
        drawableTop = null;

        super.finalize();
    }

    /**
     * Null until set; top and bottom hits are then still detected but not reported.
     */
    private DrawableClickListener clickListener;

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    public ArrayList<View> getShowMoreViews() {
        return showMoreViews;
    }

    public void setShowMoreViews(ArrayList<View> showMoreViews) {
        this.showMoreViews = showMoreViews;
    }
}
