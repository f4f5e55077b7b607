/*
 * Adapts ItemTouchHelper gestures to a CustomizeCardAdapter. Drag moves between items of the same
 * view type go to onItemMove, swipes go to onItemDismiss, and the holder is told through
 * onItemSelected and onItemClear when a gesture starts and ends. In a grid, items can be dragged
 * in four directions and cannot be swiped. In any other layout manager they drag vertically and
 * swipe sideways, fading out as they go.
 */
package me.twig.twigme.helpers;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import me.twig.twigme.adapters.CustomizeCardAdapter;

public class CardItemTouchHelperCallback extends ItemTouchHelper.Callback{

    public static final float ALPHA_FULL = 1.0f;
    private final CustomizeCardAdapter mAdapter;

    public CardItemTouchHelperCallback (CustomizeCardAdapter adapter) {
        mAdapter = adapter;
    }

    @Override public int getMovementFlags(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder) {
        // Swipe is disabled in grids by a swipe flag of 0, even though isItemViewSwipeEnabled
        // returns true, so swiping only happens in non-grid layouts.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                    RecyclerView.ViewHolder target) {
        // Cards of different view types cannot swap places; returning false leaves the dragged
        // item where it was.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Notify the adapter of the move.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * The swipe direction in i is ignored, so a swipe either way dismisses the card.
     */
    @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
    @Override public boolean isLongPressDragEnabled() {
        return true;
    }
    @Override public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState,
                    isCurrentlyActive);
        }
    }

    @Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe notifies the holder; the end of the gesture is handled
        // in clearView. The adapter position is first mapped through getActualPosition.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof CustomizeCardAdapter.BaseCardViewHolder) {
                CustomizeCardAdapter.BaseCardViewHolder myViewHolder =
                        (CustomizeCardAdapter.BaseCardViewHolder) viewHolder;
                myViewHolder.onItemSelected(mAdapter.getActualPosition(viewHolder.getAdapterPosition()));
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override public void clearView (RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The alpha has to be restored because onChildDraw lowers it during a swipe, and a
        // recycled view would otherwise stay faded.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof CustomizeCardAdapter.BaseCardViewHolder) {
            CustomizeCardAdapter.BaseCardViewHolder myViewHolder =
                    (CustomizeCardAdapter.BaseCardViewHolder) viewHolder;
            myViewHolder.onItemClear();
        }
    }
    }
