/*
 * Shows a list of FormDataSourceFieldModel entries in a spinner. Each row comes from a layout the
 * caller chooses, and one TextView in it shows the entry's display name. The closed spinner and
 * its drop-down list both go through getCustomView, so they look the same. Each row keeps a
 * SpinnerHolder as its tag, so a recycled row skips the findViewById lookup.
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
import me.twig.twigme.models.FormDataSourceFieldModel;

//Spinner Helper
public class FormDataSourceFieldsSpinnerAdapter extends ArrayAdapter<FormDataSourceFieldModel> {

    /**
     * This must be an Activity, because getCustomView casts it to one to get the layout inflater.
     */
    Context context;
    /**
     * This layout is inflated for every new row and must contain the
     * spinner_form_display_source_field_displayName TextView.
     */
    int layoutResID;
    /**
     * This is the same list given to the superclass, and positions index it directly, so it must
     * match the count the adapter reports.
     */
    List<FormDataSourceFieldModel> formDataSourceFieldModels;

    public FormDataSourceFieldsSpinnerAdapter(Context context, int layoutResourceId,
                                              int textViewResourceId, List<FormDataSourceFieldModel> objects) {
        super(context, layoutResourceId, textViewResourceId, objects);
        this.context = context;
        this.layoutResID = layoutResourceId;
        this.formDataSourceFieldModels = objects;
    }

    public FormDataSourceFieldsSpinnerAdapter(Context context, int layoutResourceId,
                                              List<FormDataSourceFieldModel> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResID = layoutResourceId;
        this.formDataSourceFieldModels = objects;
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

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);

            holder = new SpinnerHolder();
            holder.displayName = (TextView) row
                    .findViewById(R.id.spinner_form_display_source_field_displayName);

            row.setTag(holder);
        } else {
            holder = (SpinnerHolder) row.getTag();
        }

        FormDataSourceFieldModel data = formDataSourceFieldModels.get(position);
        holder.displayName.setText(data.getDisplayName());
        return row;
    }


    private static class SpinnerHolder {

        TextView displayName;
    }
}
