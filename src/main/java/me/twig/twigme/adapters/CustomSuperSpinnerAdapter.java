/*
 * Adapts a list of SuperSpinnerModel entries to spinner rows by inflating the given layout and
 * writing each entry's display text into its super_spinner_text view. The closed spinner and its
 * drop-down list use the same row.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.SuperSpinnerModel;

/**
 * Items of an interaction form's SuperSpinner: each row shows the entry's display text.
 */
public class CustomSuperSpinnerAdapter extends ArrayAdapter<SuperSpinnerModel> {

    private final int layoutResource;

    public CustomSuperSpinnerAdapter(Context context, int layoutResource, List<SuperSpinnerModel> superSpinnerModels) {
        super(context, layoutResource, superSpinnerModels);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its text is replaced, so the layout must
        // contain a TextView with the id super_spinner_text.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        ((TextView) v.findViewById(R.id.super_spinner_text)).setText(getItem(position).getDisplay_text());
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
