/*
 * Shows each sort option as a radio button in a list and lets a click decide the selection. A
 * click stores the button's checked state on its model, clears the selection flag on every other
 * model, then redraws the list from the models. After any click, only the clicked option can be
 * selected.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.SortModel;

public class SortElementAdapter extends ArrayAdapter<SortModel> {

    private final Context context;
    private final ArrayList<SortModel> sortModels;
    ViewHolder holder = null;

    public SortElementAdapter(Context context, ArrayList<SortModel> stringArrayList) {
        super(context, R.layout.adapter_filter_sort_elements, stringArrayList);
        this.context = context;
        this.sortModels = stringArrayList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder field is shared by every call, so it is reset here and then reassigned from
        // either a new row or a recycled one.
        holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated only when no recycled view is given; a recycled row already
        // carries its holder in its tag, which is set at the end of this method.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_filter_sort_elements, parent, false);
            holder = new ViewHolder();
            holder.radElement = (RadioButton) convertView.findViewById(R.id.radElement);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SortModel sortModel = sortModels.get(position);
        holder.radElement.setVisibility(View.VISIBLE);
        holder.radElement.setText(sortModel.getElementLabel());
        // The radio's own tag holds the option's value, while the holder sits on the row view's
        // tag.
        holder.radElement.setTag(sortModel.getValue());
        // The checked state is read from the model on every bind, so a recycled row never keeps
        // the check of the option it showed before.
        holder.radElement.setChecked(sortModel.getSelect());

        holder.radElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortModel.setSelect(((RadioButton) v).isChecked());
                setOtherRadioElementsUnSelect(position);
                // Redraws every row, so buttons whose models were just cleared now show as
                // unchecked.
                notifyDataSetChanged();
            }
        });

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Clears the selection flag of every model except the one at pos. For example, with three
     * models and pos 1, models 0 and 2 become unselected and model 1 keeps the state the click
     * gave it.
     */
    private void setOtherRadioElementsUnSelect(int pos) {
        for (int i = 0; i < sortModels.size(); i++) {
            if (i == pos)
                continue;

            SortModel sortModel = sortModels.get(i);
            sortModel.setSelect(false);
            sortModels.set(i, sortModel);
        }
    }

    private class ViewHolder {
        RadioButton radElement;
    }
}
