package me.twig.twigme.helpers;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import me.twig.twigme.R;
import me.twig.twigme.models.SearchSuggestionModel;

/**
 * Drop-down list of an interaction form filled from the widget's own metadata (no server
 * search). It shows every entry on a tap, keeps the chosen SearchSuggestionModel, and offers a
 * clear icon once something is chosen.
 */
public class LocalAutoComplete extends AutoCompleteTextView {

    private SearchSuggestionModel searchSuggestionModel;
    private boolean hasDependency = false;
    // False while the text is set from code, so that change does not drop the chosen entry.
    private boolean afterTextChange = true;

    public LocalAutoComplete(Activity activity) {
        super(activity);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSearchSuggestionModel((SearchSuggestionModel) parent.getItemAtPosition(position));
                showClearButton();
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing over a chosen entry un-chooses it; a choice made from code stays.
                if (afterTextChange && searchSuggestionModel != null
                        && !s.toString().equals(searchSuggestionModel.getDisplayText())) {
                    searchSuggestionModel = null;
                    setTag(null);
                }
                afterTextChange = true;
            }
        });
    }

    public void setSearchSuggestionModel(SearchSuggestionModel searchSuggestionModel) {
        this.searchSuggestionModel = searchSuggestionModel;
        setTag(searchSuggestionModel == null ? null : searchSuggestionModel.getReturnObject());
    }

    public void setHasDependency(boolean hasDependency) {
        this.hasDependency = hasDependency;
    }

    public void setAfterTextChange(boolean afterTextChange) {
        this.afterTextChange = afterTextChange;
    }

    /**
     * Filters with an empty text, so the list holds every entry whatever the field shows.
     */
    public void manualFilterPerformShowAll() {
        performFiltering("", 0);
    }

    public void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
    }

    public void hideClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * A tap on the clear icon empties the field and the choice; any other tap opens the whole
     * list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            if (CustomEditText.findDrawable(this, event) == CustomEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                setText("");
                setSearchSuggestionModel(null);
                hideClearButton();
                return true;
            }
            manualFilterPerformShowAll();
            showDropDown();
        }
        return super.onTouchEvent(event);
    }
}
