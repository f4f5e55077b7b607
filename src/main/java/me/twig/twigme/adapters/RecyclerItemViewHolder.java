/*
 * Wraps a RecyclerView row together with its one TextView, so callers can set the row's text
 * without looking the view up again. newInstance finds that TextView by the itemTextView id.
 */
package me.twig.twigme.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import me.twig.twigme.R;

public class RecyclerItemViewHolder extends RecyclerView.ViewHolder {

    private final TextView mItemTextView;

    public RecyclerItemViewHolder(final View itemView, final TextView textView) {
        super(itemView);
        mItemTextView = textView;
    }

    public static RecyclerItemViewHolder newInstance(final View parent) {
        final TextView textView = (TextView) parent.findViewById(R.id.itemTextView);

        return new RecyclerItemViewHolder(parent, textView);
    }

    public void setItemText(final CharSequence text) {
        mItemTextView.setText(text);
    }
}
