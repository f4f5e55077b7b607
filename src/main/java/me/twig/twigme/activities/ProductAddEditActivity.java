/*
 * Shows a form for adding or editing a product, driven by a JSON descriptor passed in the
 * launching Intent under "PRODUCT_WIDGETS". Typing in the category field schedules a suggestion
 * search once typing pauses. Picking a suggestion sets the category and fetches that category's
 * filter definitions. Those definitions are drawn as one labelled input row each inside
 * linDynamicFilter, and filterList always holds the definitions those rows were built from;
 * clearDynamicFilter resets the two together. On submit, required fields are checked, filter
 * values are read back by matching each view id to its field_name, and the result is posted to the
 * descriptor's URL and method. A successful response is returned to the caller as the "result"
 * extra with RESULT_OK.
 */
package me.twig.twigme.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.adapters.AutoCompleteTextViewAdapter;
import me.twig.twigme.adapters.ProductCategorySpinnerAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.MultiSelectionSpinner;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ProductCategoryModel;
import me.twig.twigme.models.ProductDataModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductAddEditActivity extends BaseActivity {
    /**
     * Descriptor parsed from the Intent in initParams. In edit mode it also carries the stored
     * name, description, brand, MRP, MSP, category and filter values. When the extra is absent
     * Gson yields null, and initVariables then wires up nothing.
     */
    ProductDataModel productWidgetDataSource;
    Toolbar toolbar;
    TextView toolbarTitle;
    ProgressBar toolbar_progress_spinner;

    EditText txt_product_name;
    EditText txt_product_desc;
    EditText txt_product_brand;
    EditText txt_product_mrp;
    EditText txt_product_msp;

    AutoCompleteTextView auto_complete_product_category;

    LinearLayout linDynamicFilter;

    CardView card_view_product_images;


    /**
     * Filter definitions behind the rows currently in linDynamicFilter. generateFilterDataForSave
     * walks this array to know which field_name values to look up among those rows.
     */
    private JSONArray filterList;
    List<ProductCategoryModel> categoryList = new ArrayList<>();
    private ProductCategorySpinnerAdapter adapterProductCategorySpinner;
    private TransparentProgressDialog transparentProgressDialog;
    private boolean categoryIsLoaded = false;
    private boolean didSomeChangesInForm = false;
    /**
     * A null categoryValue means no category is chosen, and submit refuses to save. Both fields
     * are cleared on every processed text change in the category field and set again by a
     * suggestion click or by a typed match at submit.
     */
    private String categoryName;
    private String categoryValue;
    /**
     * Suggestions from the latest search response. The item click listener and submit both index
     * or scan this list, so it must be the list the current adapter was built from.
     */
    private List<SearchSuggestionModel> mList;
    /**
     * Keyed by view id and holds the last raw search response received for that field.
     */
    private HashMap<Integer, JSONObject> autoCompleteTextViewMapping = new HashMap<>();
    private boolean isTyping = false;
    /**
     * Only used in edit mode. While true, the prefilled category text does not trigger search or
     * clearing. The first focus on the category field clears it.
     */
    private boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_product);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_progress_spinner = (ProgressBar) findViewById(R.id.progress_spinner);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        txt_product_name = (EditText) findViewById(R.id.txt_product_name);
        txt_product_desc = (EditText) findViewById(R.id.txt_product_desc);
        txt_product_brand = (EditText) findViewById(R.id.txt_product_brand);
        txt_product_mrp = (EditText) findViewById(R.id.txt_product_mrp);
        txt_product_msp = (EditText) findViewById(R.id.txt_product_msp);
        auto_complete_product_category = (AutoCompleteTextView) findViewById(R.id.auto_complete_product_category);
        linDynamicFilter = (LinearLayout) findViewById(R.id.linDynamicFilter);
        card_view_product_images = (CardView) findViewById(R.id.card_view_product_images);
        card_view_product_images.setVisibility(View.GONE);

        // Non-cancelable, so while a filter fetch or save is running the user cannot dismiss it.
        // showScanProgress opens and closes it around those requests.
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        // initParams must run first, because initVariables reads productWidgetDataSource and does
        // nothing when it is null.
        initParams();
        initVariables();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form_okay_cancel, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The okay action goes through submit's validation. It does not save directly.
            case R.id.menu_action_okay:
                submit();
                break;
            // The toolbar up arrow hides the keyboard and then follows the same confirm-or-leave
            // path as the back key.
            case android.R.id.home:
                Utils.hideKeyboard(this);
                onBack();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key never finishes directly. onBack decides whether to ask about unsaved
        // changes first.
        onBack();
    }

    /**
     * checkHasSomeChanges only tests whether any of the five text fields is non-blank. In edit
     * mode with a prefilled name, the dialog therefore appears even if nothing was touched. With
     * all five fields blank, the activity closes immediately with the slide transition.
     */
    private void onBack() {
        if (checkHasSomeChanges()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getApplicationContext().getResources()
                    .getString(R.string.alert));
            alertDialogBuilder.setMessage(getApplicationContext().getResources()
                    .getString(R.string.unsavedChanges));
            alertDialogBuilder.setNeutralButton(getApplicationContext().getResources()
                    .getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The "save" button runs submit. If validation fails, a toast explains why and the
            // activity stays open with the form intact. AlertDialog buttons close the dialog
            // themselves.
            alertDialogBuilder.setNegativeButton(getApplicationContext().getResources()
                    .getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    submit();
                }
            });
            // Discard leaves without saving and uses the same exit animation as the no-changes
            // path.
            alertDialogBuilder.setPositiveButton(getApplicationContext().getResources()
                    .getString(R.string.discard), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
            });
            // Not cancelable, so only the three buttons can close the dialog. Tapping outside or
            // pressing back does nothing.
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initParams() {
        Gson gson = new Gson();
        // Gson maps the JSON string onto ProductDataModel. Malformed JSON throws here, uncaught,
        // during onCreate.
        productWidgetDataSource = gson.fromJson(getIntent().getStringExtra("PRODUCT_WIDGETS")
                , ProductDataModel.class);
    }

    private void initVariables() {
        if (productWidgetDataSource != null) {
            categoryList = new ArrayList<>();
            // The threshold lets the dropdown filter an existing adapter from one character. A new
            // server search still needs more than one non-blank character, as checked in
            // onTextChanged.
            auto_complete_product_category.setThreshold(1);
            try {
                final ProductDataModel.AutoCompleteProductCategoryModel autoCompleteProductCategoryModel = productWidgetDataSource.auto_complete_category;
                final String url = autoCompleteProductCategoryModel.url;
                final String method = autoCompleteProductCategoryModel.method;
                JSONObject jsonData;
                // jsondata is an optional base request body. Without it, searches start from an
                // empty object.
                if (autoCompleteProductCategoryModel.jsondata != null)
                    jsonData = new JSONObject(autoCompleteProductCategoryModel.jsondata);
                else
                    jsonData = new JSONObject();
                // searchParams is the one body shared by every search. Each keystroke overwrites
                // its "searchQuery" key, and the callback serialises it only when it fires, so the
                // latest keyword is sent.
                final JSONObject searchParams = new JSONObject(jsonData.toString());

                // Suggestions are fetched only after typing pauses for a second
                final Handler timeoutHandler = new Handler();
                // Runs on the main thread through a Handler created here in onCreate. On success
                // it parses data.elements. Each element must have "title", "imgurl" and "select";
                // "subtitle" defaults to "". One element missing a required key throws and leaves
                // the adapter unchanged. mList has already been replaced by then.
                final Runnable timeoutCallback = new Runnable() {
                    public void run() {
                        isTyping = false;
                        toolbar_progress_spinner.setVisibility(View.VISIBLE);
                        TwigmeAPI.fetch(ProductAddEditActivity.this, url, method, searchParams.toString(), true, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult callResult) {
                                try {
                                    // The keyboard is hidden when results arrive so the dropdown
                                    // is not covered.
                                    Utils.hideKeyboard(ProductAddEditActivity.this);
                                    mList = new ArrayList<>();
                                    JSONObject mResponse = new JSONObject(callResult.getResponseText());
                                    JSONArray mJsonArray = mResponse.getJSONObject("data").getJSONArray("elements");
                                    for (int index = 0; index < mJsonArray.length(); index++) {
                                        JSONObject searcResult = mJsonArray.getJSONObject(index);
                                        String mTitle = searcResult.getString("title");
                                        String mSubtitle = searcResult.optString("subtitle", "");
                                        String mImgUrl = searcResult.getString("imgurl");
                                        String mSelect = searcResult.getString("select");
                                        SearchSuggestionModel searchSuggestionModel
                                                = new SearchSuggestionModel(mTitle, mSubtitle, mImgUrl, mSelect);
                                        mList.add(searchSuggestionModel);
                                    }
                                    if (autoCompleteTextViewMapping.containsKey(auto_complete_product_category.getId())) {
                                        autoCompleteTextViewMapping.remove(auto_complete_product_category.getId());
                                    }
                                    // Only the latest response is kept per field id.
                                    autoCompleteTextViewMapping.put(auto_complete_product_category.getId(), mResponse);
                                    // A fresh adapter is built from mList on every response, so
                                    // positions in the dropdown follow mList's order.
                                    AutoCompleteTextViewAdapter adapter1 = new AutoCompleteTextViewAdapter(
                                            ProductAddEditActivity.this,
                                            android.R.layout.simple_dropdown_item_1line,
                                            android.R.id.text1,
                                            mList
                                    );
                                    auto_complete_product_category.setAdapter(adapter1);
                                    // The dropdown is forced open, because results arrive after
                                    // the user has paused and no further typing would open it.
                                    if (!auto_complete_product_category.isPopupShowing()) {
                                        auto_complete_product_category.showDropDown();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Reached after the try as well as after the catch, so the toolbar
                                // spinner is hidden even when parsing fails.
                                toolbar_progress_spinner.setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult callResult) {
                                toolbar_progress_spinner.setVisibility(View.GONE);
                                // Concatenating with "" turns a null failure message into the text
                                // "null" rather than throwing.
                                Utils.showToast(getApplicationContext(), "" + callResult.getFailureMessage());
                            }
                        });
                    }
                };

                auto_complete_product_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        timeoutHandler.removeCallbacks(timeoutCallback);
                    }
                });

                auto_complete_product_category.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // In edit mode, setText with the stored category fires this listener.
                        // Returning before anything is cleared keeps the stored category and
                        // filter rows.
                        if (productWidgetDataSource.isEdit && isFirstTime)
                            return;
                        // Any other edit invalidates the chosen category. Its filter rows are
                        // removed, so stale filters can never be saved under a different category.
                        clearDynamicFilter();
                        categoryName = null;
                        categoryValue = null;
                        // Choosing a dropdown item replaces the text and fires this listener. The
                        // category is cleared above, but the item click listener runs afterwards
                        // and sets it again. Returning here stops a new search for the chosen
                        // title.
                        if (auto_complete_product_category.isPerformingCompletion())
                            return;
                        String mKeyword = s.toString();
                        // Debounce: each keystroke cancels the pending search and posts a new one
                        // a second later. For example, typing "sh", "sho" and "shoe" within a
                        // second sends a single request with searchQuery "shoe".
                        timeoutHandler.removeCallbacks(timeoutCallback);
                        // Trimmed length must be at least 2. "a" or " a " cancels any pending
                        // search without scheduling one.
                        if (mKeyword.trim().length() > 1) {
                            try {
                                searchParams.put("searchQuery", mKeyword);
                                timeoutHandler.postDelayed(timeoutCallback, 1000);
                                if (!isTyping)
                                    isTyping = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            isTyping = false;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                auto_complete_product_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        categoryName = ((HashMap<String, JSONObject>) auto_complete_product_category.getAdapter().getItem(position))
                                .get("title").toString();
                        categoryValue = ((HashMap<String, JSONObject>) auto_complete_product_category.getAdapter().getItem(position))
                                .get("select").toString();
                        fetchFilter(categoryValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Cancels a search that may still be pending, then reads the title and select
                // value from mList at the clicked position. It then loads the filter definitions
                // for that category value.
                auto_complete_product_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        timeoutHandler.removeCallbacks(timeoutCallback);
                        categoryName = mList.get(position).getTitle();
                        categoryValue = mList.get(position).getSelect();
                        fetchFilter(categoryValue);
                    }
                });
                auto_complete_product_category.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Index into the left, top, right, bottom array returned by
                        // getCompoundDrawables.
                        final int DRAWABLE_RIGHT = 2;

                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            // Index 2 of getCompoundDrawables is the right-hand drawable. An
                            // ACTION_UP whose X in the field falls within that drawable's width of the
                            // right edge counts as a tap on the clear icon. The event is consumed
                            // so the field does not also react to it.
                            Drawable rightDrawable = auto_complete_product_category.getCompoundDrawables()[DRAWABLE_RIGHT];
                            if (rightDrawable != null && event.getX() >= (auto_complete_product_category.getWidth() - rightDrawable.getBounds().width())) {
                                // Rows are cleared first. setText("") then fires onTextChanged,
                                // which also nulls the category, and the empty keyword schedules
                                // no search.
                                clearDynamicFilter();
                                auto_complete_product_category.setText("");
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // In edit mode, the first focus on the field discards the prefilled category and
                // its filter rows so a new one can be searched. isFirstTime is cleared before
                // setText, so the resulting change is handled normally; the empty keyword starts
                // no search.
                auto_complete_product_category.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && productWidgetDataSource.isEdit && isFirstTime) {
                            clearDynamicFilter();
                            isFirstTime = false;
                            auto_complete_product_category.setText("");
                        }
                    }
                });

            } catch (Exception e) {
                // Any exception during this setup lands here, such as a null
                // auto_complete_category. Listeners not attached before the failure stay
                // unattached, but the edit prefill below still runs.
                Log.e("TwigMe", "JSON syntax error");
            }

            // Precondition: in edit mode, category must be non-null, because its name and value
            // are read without a check. Null text fields become empty strings. The stored filter
            // is a bare JSON array, so createAndShow is told it is predefined.
            if (productWidgetDataSource.isEdit) {
                txt_product_name.setText((productWidgetDataSource.name != null) ? productWidgetDataSource.name : "");
                txt_product_desc.setText((productWidgetDataSource.description != null) ? productWidgetDataSource.description : "");
                txt_product_brand.setText((productWidgetDataSource.brand != null) ? productWidgetDataSource.brand : "");
                txt_product_mrp.setText((productWidgetDataSource.mrp != null) ? productWidgetDataSource.mrp : "");
                txt_product_msp.setText((productWidgetDataSource.msp != null) ? productWidgetDataSource.msp : "");
                categoryName = productWidgetDataSource.category.name;
                categoryValue = productWidgetDataSource.category.value;

                // This setText is ignored by onTextChanged because isFirstTime is still true.
                // categoryName and categoryValue keep the stored values.
                auto_complete_product_category.setText(categoryName);
                categoryIsLoaded = true;
                createAndShow(productWidgetDataSource.filter, true);
            }
        }
    }

    /**
     * Posts {"category": value} to the fixed category-filter URL while the blocking progress
     * dialog is shown. The dialog is dismissed on both success and failure. The response text goes
     * to createAndShow in its wrapped form, an object with a "filter" key.
     */
    private void fetchFilter(final String category) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("category", category);
            showScanProgress(true);
            TwigmeAPI.fetch(this, Constants.PRODUCT_GET_CATEGORY_FILTER_URL,
                    "POST", jsonObject.toString(), false, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult callResult) {
                            showScanProgress(false);
                            createAndShow(callResult.getResponseText(), false);
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult callResult) {
                            Utils.showToast(ProductAddEditActivity.this, "" + callResult.getFailureMessage());
                            Log.e("TwigMe", callResult.getFailureMessage());
                            showScanProgress(false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles two input forms. A server response is an object whose "filter" value is parsed as an
     * array. Predefined text is the array itself. Rows are always cleared first, so calls never
     * add to earlier rows. An empty array, or an object with no "filter" key, leaves the form with
     * no filter rows.
     */
    private void createAndShow(String text, boolean isPredefined) {
        try {
            clearDynamicFilter();
            if (!isPredefined) {
                JSONObject jsonObject = new JSONObject(text);
                if (jsonObject.has("filter")) {
                    // getString and a reparse accept either a JSON array or a string holding one.
                    // For {"filter":[{...},{...}]}, two rows are added.
                    filterList = new JSONArray(jsonObject.getString("filter"));
                    if (filterList.length() == 0) {
                        return;
                    }
                    for (int index = 0; index < filterList.length(); index++) {
                        View view = generateDynamicFilterView(filterList.getJSONObject(index));
                        linDynamicFilter.addView(view);
                    }
                }
            } else {
                filterList = new JSONArray(text);
                if (filterList.length() == 0) {
                    return;
                }
                for (int index = 0; index < filterList.length(); index++) {
                    View view = generateDynamicFilterView(filterList.getJSONObject(index));
                    linDynamicFilter.addView(view);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the rows and filterList together. generateFilterDataForSave reads filterList and
     * looks for matching views among the rows, so both must describe the same set.
     */
    private void clearDynamicFilter() {
        linDynamicFilter.removeAllViews();
        filterList = new JSONArray();
    }

    /**
     * Builds one row: a bold label "display: ", then one input. If "allowed_values" is present,
     * the input is a MultiSelectionSpinner, constructed with true for LITERAL data_type and false
     * otherwise. A DATE type gets a picker-only EditText. Any other type gets a typed EditText.
     * The input's view id is field_name parsed as an int, which is how its value is found at save
     * time. Any exception returns the row with whatever was added so far.
     */
    private View generateDynamicFilterView(JSONObject filterObject) {
        // Margin value will be used in multiples of 10
        final double convertPixelsToDp = getResources().getDisplayMetrics().density;

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        linearLayout.setPadding((int) (convertPixelsToDp * 10)
                , 0, (int) (convertPixelsToDp * 10), 0);

        try {
            TextView txtDynamicLabel = new TextView(this);
            txtDynamicLabel.setText(filterObject.getString("display").concat(": "));
            txtDynamicLabel.setTypeface(Typeface.DEFAULT_BOLD);
            linearLayout.addView(txtDynamicLabel);

            if (filterObject.has("allowed_values")) {
                if (filterObject.getString("data_type").toUpperCase().equalsIgnoreCase("LITERAL")) {
                    MultiSelectionSpinner multiSpinner = new MultiSelectionSpinner(this, true);
                    LinearLayout.LayoutParams layoutParams
                            = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, (int) (convertPixelsToDp * 25)
                    );
                    layoutParams.setMargins(0, (int) (convertPixelsToDp * 10)
                            , 0, (int) (convertPixelsToDp * 10));
                    multiSpinner.setLayoutParams(layoutParams);

                    // An empty allowed_values array returns a label-only row.
                    // generateFilterDataForSave then finds no view for that field_name and saves
                    // nothing for it.
                    final JSONArray jsonArray = new JSONArray(filterObject.getString("allowed_values"));
                    if (jsonArray.length() == 0) {
                        return linearLayout;
                    }
                    List<String> list = new ArrayList<>();
                    // The placeholder at position 0 shifts every option by one. With
                    // allowed_values ["S","M","L"] and selected_val "m", the list becomes [Please
                    // select, S, M, L]. "M" matches case-insensitively at index 1, so
                    // selectedPosition is 2. With no match it stays 0, and if values repeat, the
                    // last match wins.
                    list.add("Please select");
                    int selectedPosition = 0;
                    for (int index = 0; index < jsonArray.length(); index++) {
                        list.add(jsonArray.getString(index));
                        if (filterObject.has("selected_val")) {
                            if (jsonArray.getString(index).equalsIgnoreCase(
                                    filterObject.getString("selected_val"))) {
                                selectedPosition = index + 1;
                            }
                        }
                    }
                    multiSpinner.setItems(list);
                    multiSpinner.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
                        @Override
                        public void selectedIndices(List<Integer> indices) {
                        }

                        @Override
                        public void selectedStrings(List<String> strings) {
                        }
                    });

                    // field_name must parse as an int. A non-numeric name throws, is caught below,
                    // and leaves the row with only its label.
                    multiSpinner.setId(Integer.parseInt(filterObject.getString("field_name")));
                    linearLayout.addView(multiSpinner);
                    // The selection is applied after setItems, so the position refers to the list
                    // that includes the placeholder.
                    multiSpinner.setSelection(selectedPosition);
                } else {
                    // Same construction as the LITERAL branch. Only the constructor flag differs.
                    MultiSelectionSpinner multiSpinner = new MultiSelectionSpinner(this, false);
                    LinearLayout.LayoutParams layoutParams
                            = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, (int) (convertPixelsToDp * 25)
                    );
                    layoutParams.setMargins(0, (int) (convertPixelsToDp * 10)
                            , 0, (int) (convertPixelsToDp * 10));
                    multiSpinner.setLayoutParams(layoutParams);

                    final JSONArray jsonArray = new JSONArray(filterObject.getString("allowed_values"));
                    if (jsonArray.length() == 0) {
                        return linearLayout;
                    }
                    List<String> list = new ArrayList<>();
                    list.add("Please select");
                    int selectedPosition = 0;
                    for (int index = 0; index < jsonArray.length(); index++) {
                        list.add(jsonArray.getString(index));
                        if (filterObject.has("selected_val")) {
                            if (jsonArray.getString(index).equalsIgnoreCase(
                                    filterObject.getString("selected_val"))) {
                                selectedPosition = index + 1;
                            }
                        }
                    }
                    multiSpinner.setItems(list);
                    multiSpinner.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
                        @Override
                        public void selectedIndices(List<Integer> indices) {
                        }

                        @Override
                        public void selectedStrings(List<String> strings) {
                        }
                    });

                    multiSpinner.setId(Integer.parseInt(filterObject.getString("field_name")));
                    linearLayout.addView(multiSpinner);
                    multiSpinner.setSelection(selectedPosition);
                }
            } else {
                if (filterObject.getString("data_type").equalsIgnoreCase("DATE")) {
                    // Zero width with weight 1 makes the field take the row width left after the
                    // label. With no key listener, focus disabled and long-press disabled, its
                    // text changes only through the date picker.
                    final EditText dynamicEditTextDatePicker = new EditText(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, (int) (convertPixelsToDp * 10), 0,
                            (int) (convertPixelsToDp * 10));
                    params.weight = 1.0f;
                    params.gravity = Gravity.CENTER_VERTICAL;
                    dynamicEditTextDatePicker.setLayoutParams(params);
                    dynamicEditTextDatePicker.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.form_edit_text_box));
                    dynamicEditTextDatePicker.setFocusable(false);
                    dynamicEditTextDatePicker.setClickable(true);
                    dynamicEditTextDatePicker.setSingleLine(true);
                    dynamicEditTextDatePicker.setInputType(InputType.TYPE_CLASS_DATETIME);
                    dynamicEditTextDatePicker.setKeyListener(null);
                    dynamicEditTextDatePicker.setLongClickable(false);
                    dynamicEditTextDatePicker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePickerDialog(ProductAddEditActivity.this, dynamicEditTextDatePicker);
                        }
                    });
                    dynamicEditTextDatePicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                showDatePickerDialog(ProductAddEditActivity.this, dynamicEditTextDatePicker);
                            }
                        }
                    });
                    dynamicEditTextDatePicker.setId(Integer.parseInt(filterObject.getString("field_name")));
                    linearLayout.addView(dynamicEditTextDatePicker);

                    if (filterObject.has("selected_val")) {

                        // The stored value is shown as is. The picker later parses it through the
                        // Utils date helpers to preset the dialog.
                        dynamicEditTextDatePicker.setText(filterObject.getString("selected_val"));
                    }
                } else {
                    // Fills the row width. Its keyboard type comes from data_type through
                    // getInputType.
                    EditText editTextTag = new EditText(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, (int) (convertPixelsToDp * 10), 0, (int) (convertPixelsToDp * 10));
                    params.gravity = Gravity.CENTER_VERTICAL;
                    editTextTag.setLayoutParams(params);
                    editTextTag.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_edit_text_box));
                    editTextTag.setId(Integer.parseInt(filterObject.getString("field_name")));
                    editTextTag.setInputType(getInputType(
                            filterObject.getString("data_type").toUpperCase()));
                    // The suffix is drawn as a right-hand image in the field. If "suffix" is
                    // missing, the field has no right-hand image.
                    editTextTag.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            filterObject.has("suffix") ? writeOnDrawable(filterObject.getString("suffix")) : null, null);
                    linearLayout.addView(editTextTag);

                    if (filterObject.has("selected_val")) {
                        editTextTag.setText(filterObject.getString("selected_val"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linearLayout;
    }

    /**
     * The dialog opens on today's date, or on the date parsed from the field when the field has
     * text. The chosen date is written back in yyyy-MM-dd form. DatePicker and Calendar both
     * number months from 0, so monthOfYear is passed to Calendar unchanged.
     */
    private void showDatePickerDialog(final Context context, final EditText editText) {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
                calendar2.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.getDefault());
                editText.setText(dateFormatter.format(calendar2.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        if (editText.getText().length() > 0) {
            dateDialog.updateDate(Utils.getYearFromDateString(
                    editText.getText().toString()),
                    Utils.getMonthFromDateString(editText.getText().toString()),
                    Utils.getDayFromDateString(editText.getText().toString()));
        }

        dateDialog.show();
    }

    /**
     * Expects an upper-case type name; the caller upper-cases it. "INT" gives a numeric keyboard,
     * and "DOUBLE" adds the decimal flag, so "double" becomes a numeric keyboard that allows a
     * decimal point. Every other name, listed or not, gives plain text.
     */
    private int getInputType(String dataType) {
        int requiredInputType;
        switch (dataType) {
            case "INT":
                requiredInputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case "DOUBLE":
                requiredInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case "STRING":
            case "TEXT":
            case "LITERAL":
                requiredInputType = InputType.TYPE_CLASS_TEXT;
                break;
            default:
                requiredInputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        return requiredInputType;
    }

    /**
     * Public toggle for the shared blocking dialog used around the filter fetch and the save
     * request.
     */
    public void showScanProgress(boolean show) {
        if (show)
            transparentProgressDialog.show();
        else
            transparentProgressDialog.dismiss();
    }

    /**
     * Checks the fields in a fixed order. The first blank one, after trimming, gets a toast and
     * focus, and nothing is saved. A single tap therefore reports at most one missing field.
     */
    private void submit() {
        if (txt_product_name.getText().toString().trim().length() == 0) {
            Utils.showToast(getApplicationContext(), "Please enter product name");
            txt_product_name.requestFocus();
        } else if (txt_product_desc.getText().toString().trim().length() == 0) {
            Utils.showToast(getApplicationContext(), "Please enter product description");
            txt_product_desc.requestFocus();
        } else if (txt_product_brand.getText().toString().trim().length() == 0) {
            Utils.showToast(getApplicationContext(), "Please enter product brand");
            txt_product_brand.requestFocus();
        } else if (txt_product_mrp.getText().toString().trim().length() == 0) {
            Utils.showToast(getApplicationContext(), "Please enter product MRP");
            txt_product_mrp.requestFocus();
        } else if (txt_product_msp.getText().toString().trim().length() == 0) {
            Utils.showToast(getApplicationContext(), "Please enter product MSP");
            txt_product_msp.requestFocus();
        } else if (categoryValue == null) {
            // Remember a typed category that matches a suggestion; the user still has to submit again
            if (mList != null) {
                for (int index = 0; index < mList.size(); index++) {
                    if (auto_complete_product_category.getText().toString().trim().
                            equalsIgnoreCase(mList.get(index).getTitle())) {
                        categoryName = mList.get(index).getTitle();
                        categoryValue = mList.get(index).getSelect();
                        break;
                    }
                }
            }
            // The toast appears even when a match was just recorded. A matched category is set
            // without fetching its filters, so the next submit saves with no filter rows.
            Utils.showToast(getApplicationContext(), "Please select category");
        } else {
            goForSave();
        }
    }

    /**
     * MRP and MSP are sent as numbers. Non-numeric text throws in parseFloat, which is caught, so
     * no request is made and a message asks for valid values.
     */
    private void goForSave() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", txt_product_name.getText().toString().trim());
            jsonObject.put("desc", txt_product_desc.getText().toString().trim());
            jsonObject.put("brand", txt_product_brand.getText().toString().trim());
            // Values were checked non-blank in submit. "99.5" is sent as the number 99.5, while
            // "12abc" throws and takes the NumberFormatException branch below.
            jsonObject.put("mrp", Float.parseFloat(txt_product_mrp.getText().toString().trim()));
            jsonObject.put("msp", Float.parseFloat(txt_product_msp.getText().toString().trim()));
            jsonObject.put("category", categoryValue);
            // Built from the current rows. It is null if reading them failed.
            jsonObject.put("filter", generateFilterDataForSave());

            Log.e("TwigMe", jsonObject.toString());

            showScanProgress(true);
            // The target URL and HTTP method come from the descriptor, so the same code path
            // serves both add and edit.
            TwigmeAPI.fetch(this, productWidgetDataSource.url,
                    productWidgetDataSource.method,
                    jsonObject.toString(), false, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult callResult) {
                            showScanProgress(false);
                            Intent intent = new Intent();
                            // The raw server response is handed back to the caller. On failure the
                            // form stays open with a toast.
                            intent.putExtra("result", callResult.getResponseText());
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult callResult) {
                            showScanProgress(false);
                            Utils.showToast(getApplicationContext(), "" + callResult.getFailureMessage());
                        }
                    });

        } catch (NumberFormatException e) {
            Utils.showToast(getApplicationContext(), "Please enter valid MRP and MSP");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each definition in filterList, it scans the rows for a child whose view id, written as a
     * decimal string, equals field_name ignoring case. The first row containing a match ends the
     * scan for that definition. Every child of linDynamicFilter is assumed to be a LinearLayout
     * row. Any uncaught exception returns null instead of a partial object.
     */
    private JSONObject generateFilterDataForSave() {
        try {
            JSONObject jsonObjectFilter = new JSONObject();
            for (int index = 0; index < filterList.length(); index++) {
                String field_name = filterList.getJSONObject(index).getString("field_name");
                for (int i = 0; i < linDynamicFilter.getChildCount(); i++) {
                    boolean isBreak = false;
                    LinearLayout llContainer = (LinearLayout) linDynamicFilter.getChildAt(i);
                    for (int j = 0; j < llContainer.getChildCount(); j++) {
                        // Ids are compared in their Integer.toString form, so a field_name such as
                        // "12" matches the view whose id is 12.
                        if (field_name.equalsIgnoreCase(llContainer.getChildAt(j).getId() + "")) {
                            if (llContainer.getChildAt(j) instanceof EditText) {
                                try {
                                    if (filterList.getJSONObject(index).getString("data_type").
                                            equalsIgnoreCase("INT")) {
                                        // INT and DOUBLE fields are left out when blank. A value
                                        // that fails to parse is caught here, so only that field
                                        // is dropped and the rest are still collected. For
                                        // example, "40" in field "12" stores {"12":40}.
                                        if (((EditText) llContainer.getChildAt(j)).getText().toString().trim().length() > 0)
                                            jsonObjectFilter.put(field_name,
                                                    Integer.parseInt(((EditText) llContainer.getChildAt(j)).getText().toString()));
                                    } else if (filterList.getJSONObject(index).getString("data_type").
                                            equalsIgnoreCase("DOUBLE")) {
                                        if (((EditText) llContainer.getChildAt(j)).getText().toString().trim().length() > 0)
                                            jsonObjectFilter.put(field_name,
                                                    Double.parseDouble(((EditText) llContainer.getChildAt(j)).getText().toString()));
                                    } else {
                                        // Text and DATE fields are always stored, as trimmed text,
                                        // even when empty.
                                        jsonObjectFilter.put(field_name,
                                                ((EditText) llContainer.getChildAt(j)).getText().toString().trim());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A spinner still showing the placeholder contributes nothing. Any
                                // other selection is stored as the spinner's string form of the
                                // chosen items.
                                String strFilterValues = ((MultiSelectionSpinner) llContainer.getChildAt(j)).getSelectedItemsAsString();
                                if (!strFilterValues.equalsIgnoreCase("Please select")) {
                                    jsonObjectFilter.put(field_name, strFilterValues);
                                }

                            }
                            isBreak = true;
                        }
                    }
                    if (isBreak)
                        break;
                }
            }
            return jsonObjectFilter;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the suffix text onto a transparent bitmap for use as a right-hand compound drawable.
     * Width is 30dp plus 22 px per character, and height is 25dp. At density 2.0, "kg" gives a 104
     * x 50 px bitmap with 30 px blue text whose baseline is at y = 32.
     */
    public BitmapDrawable writeOnDrawable(String suffix) {
        Drawable originalDrawable = ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.form_edit_text_box);

        final double convertPixelsToDp = getResources().getDisplayMetrics().density;

        Bitmap bitmap = Bitmap.createBitmap(
                (int) (30 * convertPixelsToDp) + suffix.length() * 22,
                (int) (25 * convertPixelsToDp),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        originalDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        paint.setTextSize((int) (15 * convertPixelsToDp));
        canvas.drawText(suffix, 30, (int) (bitmap.getHeight() * 0.65), paint);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getApplicationContext().getResources(), bitmap);
        // Bounds are set to the intrinsic size so the drawable keeps the bitmap's measured size
        // when placed in the text field.
        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        return bitmapDrawable;
    }

    /**
     * Only the five fixed text fields count. Whitespace alone counts as empty, and the category
     * and filter rows are ignored.
     */
    private boolean checkHasSomeChanges() {
        if (txt_product_name.getText().toString().trim().length() != 0) {
            return true;
        } else if (txt_product_desc.getText().toString().trim().length() != 0) {
            return true;
        } else if (txt_product_brand.getText().toString().trim().length() != 0) {
            return true;
        } else if (txt_product_mrp.getText().toString().trim().length() != 0) {
            return true;
        } else return txt_product_msp.getText().toString().trim().length() != 0;
    }
}
