/*
 * Feeds FormDataSourceModel entries to a spinner, one row each, showing the entry's display name
 * in a layout chosen by the caller. getView and getDropDownView both hand off to getCustomView, so
 * the collapsed selection and the open list share one row design. A recycled row gets its TextView
 * from its SpinnerHolder tag instead of another findViewById.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.FormDataSourceModel;

//Spinner Helper
public class FormDataSourceSpinnerAdapter extends ArrayAdapter<FormDataSourceModel> {

    /**
     * getCustomView casts this to Activity to reach its layout inflater, so any other kind of
     * Context fails there.
     */
    Context context;
    int layoutResID;
    List<FormDataSourceModel> formDataSourceModels;

    public FormDataSourceSpinnerAdapter(Context context, int layoutResourceId,
                                        int textViewResourceId, List<FormDataSourceModel> objects) {
        super(context, layoutResourceId, textViewResourceId, objects);
        this.context = context;
        this.layoutResID = layoutResourceId;
        this.formDataSourceModels = objects;
    }

    public FormDataSourceSpinnerAdapter(Context context, int layoutResourceId,
                                        List<FormDataSourceModel> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResID = layoutResourceId;
        this.formDataSourceModels = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {


        View row = convertView;
        SpinnerHolder holder;

        // A null convertView means no row can be reused. Inflate without attaching, because the
        // spinner attaches the returned view itself, and cache the TextView in a new holder.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);

            holder = new SpinnerHolder();
            holder.displayName = (TextView) row
                    .findViewById(R.id.spinner_form_display_source_displayName);

            row.setTag(holder);
        } else {
            holder = (SpinnerHolder) row.getTag();
        }

        FormDataSourceModel data = formDataSourceModels.get(position);
        holder.displayName.setText(data.getDisplayName());
        return row;
    }


    private static class SpinnerHolder {

        TextView displayName;
    }
}
