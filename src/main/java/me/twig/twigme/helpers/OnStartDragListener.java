/*
 * Callback used to start dragging the given RecyclerView row.
 */
package me.twig.twigme.helpers;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
