package me.twig.twigme.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.SearchSuggestionModel;

/**
 * Suggestions of an auto-complete field, from the server (title/subtitle) or from a widget's
 * metadata (displayText). The filter keeps the suggestions whose text contains what was typed,
 * ignoring case; an empty text keeps them all. A chosen suggestion puts its text in the field.
 */
public class AutoCompleteTextViewAdapter extends ArrayAdapter<SearchSuggestionModel> implements Filterable {

    private final List<SearchSuggestionModel> allSuggestions;
    private List<SearchSuggestionModel> shownSuggestions;
    private final int textViewResourceId;

    public AutoCompleteTextViewAdapter(Context context, int resource, int textViewResourceId, List<SearchSuggestionModel> suggestions) {
        super(context, resource, textViewResourceId, suggestions);
        this.allSuggestions = new ArrayList<>(suggestions);
        this.shownSuggestions = allSuggestions;
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * Metadata entries carry a display text, server results a title.
     */
    private static String getText(SearchSuggestionModel suggestion) {
        return suggestion.getDisplayText() != null ? suggestion.getDisplayText() : suggestion.getTitle();
    }

    @Override
    public int getCount() {
        return shownSuggestions.size();
    }

    @Override
    public SearchSuggestionModel getItem(int position) {
        return shownSuggestions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        ((TextView) v.findViewById(textViewResourceId)).setText(getText(getItem(position)));
        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                List<SearchSuggestionModel> matches = new ArrayList<>();
                for (SearchSuggestionModel suggestion : allSuggestions) {
                    String text = getText(suggestion);
                    if (typed.length() == 0 || (text != null && text.toLowerCase().contains(typed))
                            || (suggestion.getSubtitle() != null && suggestion.getSubtitle().toLowerCase().contains(typed))) {
                        matches.add(suggestion);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownSuggestions = (List<SearchSuggestionModel>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return getText((SearchSuggestionModel) resultValue);
            }
        };
    }
}
