package me.twig.form.controllers;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.twig.form.FormController;
import me.twig.twigme.R;
import me.twig.twigme.activities.SubmitFormActivity;
import me.twig.twigme.adapters.AutoCompleteTextViewAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text field whose suggestions come from a remote search described by metaData (Url, Method,
 * JsonData). The model holds the chosen suggestion's select value, or the typed text when
 * allowUserInput is set, otherwise null.
 */
public class AutoCompleteController extends LabeledFieldController implements Serializable {
    private final int editTextId = FormController.generateViewId();
    private int inputType;
    private String placeholder;
    private String linkedTo;
    private String columnName;
    private boolean useThisToSendNotification;
    private String existingValue;
    private String metaData;
    private AutoCompleteTextView autoCompleteEditText;
    private HashMap<Integer, JSONObject> autoCompleteTextViewMapping;
    private boolean isTyping;
    private boolean allowUserInput;
    private boolean isEditable = true;
    private Context context;
    private String title = null;
    private String subtitle = null;
    private String imgUrl = null;
    private String select = null;

    /**
     * Creates a new auto-complete controller.
     * @param context The context.
     * @param name The unique name of the model.
     * @param labelText The text of the label.
     * @param placeholder The hint text when the EditText is empty.
     * @param required If true, the {@link me.twig.form.FieldModel} using this
     *                 controller will be associated with a {@link me.twig.form.FieldValidator}
     *                 which will verify that this field contains some data.
     */
    public AutoCompleteController(Context context, String name, String labelText,
                       String placeholder, boolean required, String linkedTo, final String columnName,
                       boolean useThisToSendNotification, final String existingValue, final String metaData, final boolean allowUserInput) {
        super(context, name, labelText, required, metaData);
        this.context = context;
        this.placeholder = placeholder;
        this.autoCompleteTextViewMapping = new HashMap<>();
        this.isTyping = false;
        this.linkedTo = linkedTo;
        this.useThisToSendNotification = useThisToSendNotification;
        this.columnName = columnName;
        this.existingValue = existingValue;
        this.metaData = metaData;
        this.allowUserInput = allowUserInput;
    }

    /**
     * Gets the {@link EditText} that is managed by this controller.
     * @return The EditText.
     */
    public EditText getEditText() {
        return (EditText)getView().findViewById(editTextId);
    }

    /**
     * Gets the input type mask that is used for the underlying {@link EditText}.
     * @return An integer containing the bitwise mask which describes the input type.
     */
    public int getInputType() {
        return inputType;
    }

    /**
     * Sets a mask of bits for the {@link #inputType}.
     * @param mask The mask of bits to change.
     * @param value The value that the mask of bits should take.
     */
    private void setInputTypeMask(int mask, boolean value) {
        // Sets or clears only the bits in mask and leaves the others; the edit text is updated
        // only once its view exists, otherwise the mask waits in inputType.
        if(value) {
            inputType |= mask;
        } else {
            inputType &= ~mask;
        }
        if(isViewCreated())
            getEditText().setInputType(inputType);
    }

    /**
     * Checks whether this EditText is configured for multi-line display.
     * @return True if the EditText is multi-line, otherwise false if the
     * EditText is single-line.
     */
    public boolean isMultiLine() {
        return (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    }

    /**
     * Changes the state that the EditText is in by setting the state to multi-line.
     * @param set If set to true the EditText will be multi-line, otherwise single-line.
     */
    public void setMultiLine(boolean set) {
        setInputTypeMask(InputType.TYPE_TEXT_FLAG_MULTI_LINE, set);
    }

    /**
     * Checks whether this EditText is configured such that it hides input (such as
     * when entering a password).
     * @return True if input is hidden, else false.
     */
    public boolean isSecureEntry() {
        return (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
    }

    /**
     * Sets whether the EditText should be rendered in a manner that hides
     * its input (for example when entering a password).
     * @param set If set to true, the input will be hidden. Otherwise the input will
     *            be displayed normally.
     */
    public void setSecureEntry(boolean set) {
        setInputTypeMask(InputType.TYPE_TEXT_VARIATION_PASSWORD, set);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    protected View createFieldView() {
        autoCompleteEditText = new AutoCompleteTextView(getContext());
        autoCompleteEditText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.form_edit_text_box));
        autoCompleteEditText.setThreshold(1); // Minimum number of character to start search
        autoCompleteEditText.setId(editTextId);
        autoCompleteEditText.setInputType(autoCompleteEditText.getInputType() | inputType);
        if(placeholder!= null)
            if (!placeholder.equals("null"))
                autoCompleteEditText.setHint(placeholder);
        // Clears the model first so a field with no prefill starts out empty.
        getModel().setValue(getName(), null);

        try{
            // A null or unparsable metaData throws into the outer catch, which skips every
            // listener below, leaving a plain text field that never writes the model.
            JSONObject jsonObject = new JSONObject(metaData);
            // If metaData.SelectedAutoComplete has data then override default data binding
            if (jsonObject.has("SelectedAutoComplete")) {
                if (jsonObject.getJSONObject("SelectedAutoComplete") != null) {

                    List<SearchSuggestionModel> searchSuggestionModels = new ArrayList<>();

                    JSONObject selectedAutoCompleteJsonObject = jsonObject.getJSONObject("SelectedAutoComplete");

                    title = (selectedAutoCompleteJsonObject.has("title")) ? selectedAutoCompleteJsonObject.getString("title") : null;
                    subtitle = (selectedAutoCompleteJsonObject.has("subtitle")) ? selectedAutoCompleteJsonObject.getString("subtitle") : null;
                    imgUrl = (selectedAutoCompleteJsonObject.has("imgurl")) ? selectedAutoCompleteJsonObject.getString("imgurl") : null;
                    select = (selectedAutoCompleteJsonObject.has("select")) ? selectedAutoCompleteJsonObject.getString("select") : null;

                    // A bound title or select counts as a prior selection; the literal "null" is
                    // treated the same as absent.
                    if ((title == null || title.equals("null")) && (select == null || select.equals("null"))) {
                        // If neither title nor select is bound then prepopulate with the existing value
                        if (existingValue != null && !existingValue.equals("null")) {
                            autoCompleteEditText.setText(existingValue);
                            getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                        }

                    } else {
                        // select binding is prepopulated
                        searchSuggestionModels.add(new SearchSuggestionModel(title, subtitle, imgUrl, select));

                        if (autoCompleteTextViewMapping.containsKey(autoCompleteEditText.getId())) {
                            autoCompleteTextViewMapping.remove(autoCompleteEditText.getId());
                        }

                        // The whole metaData object is stored against this view's id, replacing
                        // any earlier entry, and is later replaced by a search response.
                        autoCompleteTextViewMapping.put(autoCompleteEditText.getId(), jsonObject);

                        AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(getContext(),
                                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModels);

                        autoCompleteEditText.setAdapter(adapter);
                        autoCompleteEditText.setText(title);
                        // The visible text is the title while the model holds the select value;
                        // setText fires the text watcher only if listeners were already added,
                        // which they are not yet.
                        getModel().setValue(getName(), select);
                    }
                }
            } else if (existingValue != null && !existingValue.equals("null")) {
                autoCompleteEditText.setText(existingValue);
                getModel().setValue(getName(), autoCompleteEditText.getText().toString());
            }

            // Url, Method and JsonData are required; a missing key throws here and no search is
            // ever wired up.
            final String url = jsonObject.getString("Url");
            final String method = jsonObject.getString("Method");
            final JSONObject jsonObj = jsonObject.getJSONObject("JsonData");

            final Handler timeoutHandler = new Handler();

            // Runs one search with the current jsonObj, which already holds the latest
            // searchQuery. context must be a SubmitFormActivity or the cast throws.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    isTyping = false;
                    ((SubmitFormActivity) context).showHideProgressBar(true);

                    TwigmeAPI.fetch(getContext(), url, method, jsonObj.toString(), true, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult callResult) {
                            try {
                                List<SearchSuggestionModel> searchSuggestionModels = new ArrayList<>();
                                JSONObject responseObject = new JSONObject(callResult.getResponseText());
                                // Each element must have title, subtitle, imgurl and select; one
                                // missing key throws, dropping the whole result and leaving the
                                // old adapter.
                                JSONArray jsonArraySearchSuggestions = responseObject.getJSONObject("data").getJSONArray("elements");

                                // An empty result still replaces the adapter below, so old
                                // suggestions disappear.
                                if (jsonArraySearchSuggestions.length() == 0) {
                                    // Show no result found toast
                                    Utils.showToast(context, context.getResources().getString(R.string.noResultFound));
                                } else {
                                    for(int i = 0; i < jsonArraySearchSuggestions.length(); i++) {
                                        JSONObject jsonObject = jsonArraySearchSuggestions.getJSONObject(i);
                                        String title = jsonObject.getString("title");
                                        String subtitle = jsonObject.getString("subtitle");
                                        String imgurl = jsonObject.getString("imgurl");
                                        String select = jsonObject.getString("select");

                                        SearchSuggestionModel searchSuggestionModel = new SearchSuggestionModel(title, subtitle, imgurl, select);
                                        searchSuggestionModels.add(searchSuggestionModel);
                                    }
                                }

                                if (autoCompleteTextViewMapping.containsKey(autoCompleteEditText.getId())) {
                                    autoCompleteTextViewMapping.remove(autoCompleteEditText.getId());
                                }

                                autoCompleteTextViewMapping.put(autoCompleteEditText.getId(), responseObject);

                                AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(getContext(),
                                        android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModels);

                                autoCompleteEditText.setAdapter(adapter);
                                if (!autoCompleteEditText.isPopupShowing())
                                    autoCompleteEditText.showDropDown();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ((SubmitFormActivity) context).showHideProgressBar(false);
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult callResult) {
                            // Hide progress bar
                            ((SubmitFormActivity) context).showHideProgressBar(false);
                            // Generate toast
                            Utils.showToast(getContext(), callResult.getFailureMessage() + "");
                            // Update model with any user input value unless a suggestion is selected
                            if (select == null) {
                                if (allowUserInput) {
                                    getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                                } else {
                                    getModel().setValue(getName(), null);
                                }
                            }
                        }
                    });
                }
            };

            autoCompleteEditText.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked suggestion's select value goes to the model and its fields are
                    // kept for the getters; the pending search is cancelled so the completion text
                    // does not search again.
                    SearchSuggestionModel searchSuggestionModel = (SearchSuggestionModel) autoCompleteEditText.getAdapter().getItem(position);
                    // Set value in the model
                    getModel().setValue(getName(), searchSuggestionModel.getSelect());

                    title = searchSuggestionModel.getTitle();
                    subtitle = searchSuggestionModel.getSubtitle();
                    imgUrl = searchSuggestionModel.getImgurl();
                    select = searchSuggestionModel.getSelect();
                    timeoutHandler.removeCallbacks(r);
                }
            });

            autoCompleteEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Every text change first resets the model, so a previously selected value is
                    // lost as soon as the user edits the text.
                    if (allowUserInput) {
                        getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                    } else {
                        getModel().setValue(getName(), null);
                    }
                    // Clear the selected suggestion if s is empty
                    if (s.toString().length() == 0) {
                        title = subtitle = imgUrl = select = null;
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Text set by picking a suggestion must not start a new search or undo the
                    // selection.
                    if (autoCompleteEditText.isPerformingCompletion()) {
                        // An item has been selected from the list. Ignore.
                        return;
                    }

                    String searchQuery = s.toString();
                    timeoutHandler.removeCallbacks(r);

                    // Searches only for 2 or more non-blank characters. Each keystroke cancels the
                    // pending run and reschedules it 1000 ms later, so typing "abc" quickly sends
                    // one request for "abc".
                    if (searchQuery.trim().length() > 1) {
                        try {

                            // updating autocomplete serialized object
                            jsonObj.put("searchQuery",searchQuery);

                            timeoutHandler.postDelayed(r, 1000);

                            if (!isTyping) {
                                isTyping = true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        isTyping = false;
                        // Update model with user input value
                        if (allowUserInput) {
                            getModel().setValue(getName(), autoCompleteEditText.getText().toString());
                        } else {
                            getModel().setValue(getName(), null);
                        }
                    }
                }

            });
        } catch (Exception e) {
            Log.e("TwigMe", "JSON syntax error");
        }

        // Parsed separately so IsEditable still applies when the search configuration above
        // failed.
        if (metaData != null) {
            if (metaData.trim().length() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject(metaData);
                    if (jsonObject.has("IsEditable")) {
                        isEditable = jsonObject.getBoolean("IsEditable");
                        autoCompleteEditText.setEnabled(jsonObject.getBoolean("IsEditable")); // Toggle edit text access
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return autoCompleteEditText;
    }

    /**
     * @return linkedTo
     */
    public String getLinkedTo() {
        return linkedTo;
    }

    /**
     * @return linkedColumnName
     */
    public String getLinkedColumnName() {
        return columnName;
    }

    /**
     * @return metaData
     */
    public String getMetaData() {
        return metaData;
    }

    /**
     * @return useThisToSendNotification
     */
    public boolean getUseThisToSendNotification() {
        return useThisToSendNotification;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSelect() {
        return select;
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    @Override
    public void refresh() {
    }
}
