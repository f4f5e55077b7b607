package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.ContextModel;

/**
 * Items of the context (user tag) spinner: each row shows the tag title in R.id.usertagtitle.
 * Callers subclass it to colour the text of the closed spinner and of its drop-down.
 */
public class ContextSpinnerAdapter extends ArrayAdapter<ContextModel> {

    private final int layoutResource;

    public ContextSpinnerAdapter(Context context, int layoutResource, List<ContextModel> contextModels) {
        super(context, layoutResource, contextModels);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        ((TextView) v.findViewById(R.id.usertagtitle)).setText(getItem(position).getUsertagtitle());
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
