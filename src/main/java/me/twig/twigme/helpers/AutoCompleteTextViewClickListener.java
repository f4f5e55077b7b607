/*
 * Wraps another item-click listener and forwards each click to it unchanged except for the view
 * argument, where the AutoCompleteTextView given at construction replaces the clicked row view.
 */
package me.twig.twigme.helpers;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewClickListener implements AdapterView.OnItemClickListener {
    AutoCompleteTextView mAutoComplete;
    AdapterView.OnItemClickListener mOriginalListener;

    public AutoCompleteTextViewClickListener(AutoCompleteTextView mAutoComplete, AdapterView.OnItemClickListener listener) {
        this.mAutoComplete = mAutoComplete;
        this.mOriginalListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.mOriginalListener.onItemClick(parent, mAutoComplete, position, id);
    }
}
