/*
 * Shows filter options in a list, each as a check box when its type is CheckBox in any letter case
 * and as a radio button otherwise. Rows reuse their views through a holder kept in the row's tag.
 * A click writes the new state into the model, redraws the list and reports it to the optional
 * callback, saying whether it came from a radio button. Choosing a radio first clears every other
 * element and reports each of them as unselected.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.FilterElementsModel;

public class FilterElementAdapter extends ArrayAdapter<FilterElementsModel> {

    private final Context context;
    private final ArrayList<FilterElementsModel> filterElementsModels;
    FilterElementClickListener callback;
    /**
     * Reset on every getView call; it only holds the holder of the row being built.
     */
    ViewHolder holder = null;

    public FilterElementAdapter(Context context, ArrayList<FilterElementsModel> elements) {
        super(context, R.layout.adapter_filter_sort_elements, elements);
        this.context = context;
        this.filterElementsModels = elements;
    }

    public void setCallback(FilterElementClickListener listener) {
        this.callback = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row looks its views up once; a recycled row gets its holder back from the tag set
        // at the end of this method.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_filter_sort_elements, parent, false);
            holder = new ViewHolder();
            holder.chkElement = (CheckBox) convertView.findViewById(R.id.chkElement);
            holder.radElement = (RadioButton) convertView.findViewById(R.id.radElement);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FilterElementsModel filterElementsModel = filterElementsModels.get(position);

        // The type must be non-null; any value other than CheckBox is drawn as a radio button.
        if (filterElementsModel.getType().equalsIgnoreCase("CheckBox")) {
            holder.chkElement.setVisibility(View.VISIBLE);
            holder.radElement.setVisibility(View.GONE);

            holder.chkElement.setText(filterElementsModel.getElementLabel());
            // Each control carries the element's value as its tag.
            holder.chkElement.setTag(filterElementsModel.getValue());
            holder.chkElement.setChecked(filterElementsModel.getSelect());

            holder.chkElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterElementsModel.setSelect(((CheckBox) view).isChecked());
                    notifyDataSetChanged();
                    if (callback != null)
                        callback.onFilterElementClickListener(filterElementsModel, ((CheckBox) view).isChecked(), false);
                }
            });

        } else {
            holder.chkElement.setVisibility(View.GONE);
            holder.radElement.setVisibility(View.VISIBLE);

            holder.radElement.setText(filterElementsModel.getElementLabel());
            holder.radElement.setTag(filterElementsModel.getValue());
            holder.radElement.setChecked(filterElementsModel.getSelect());

            holder.radElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterElementsModel.setSelect(((RadioButton) view).isChecked());
                    // Every other element is cleared, check boxes included, before the clicked one
                    // is reported.
                    setOtherRadioElementsUnSelect(position);
                    notifyDataSetChanged();

                    if (callback != null)
                        callback.onFilterElementClickListener(filterElementsModel, ((RadioButton) view).isChecked(), true);
                }
            });

        }

        convertView.setTag(holder);
        return convertView;
    }


    private void setOtherRadioElementsUnSelect(int selectedPosition) {

        // Clears every element except the one at the selected index and fires the callback with
        // false for each, so listeners hear about the cleared elements first.
        for (int i = 0; i < filterElementsModels.size(); i++) {
            if (i == selectedPosition)
                continue;
            FilterElementsModel model = filterElementsModels.get(i);
            model.setSelect(false);
            // Writes back the same object at the same index, so the list keeps its order and size.
            filterElementsModels.set(i, model);

            if (callback != null)
                callback.onFilterElementClickListener(model, false, true);
        }
    }


    private class ViewHolder {
        CheckBox chkElement;
        RadioButton radElement;
    }


    /**
     * isRadio tells the listener which kind of control changed, and selected is that control's new
     * checked state.
     */
    public interface FilterElementClickListener {

        void onFilterElementClickListener(FilterElementsModel elementsModel, boolean selected, boolean isRadio);
    }


}
