/*
 * Shows a two-tab dialog, Filter and Sort, over a SearchFilterSortModel, and hands the edited
 * model to a FilterSortDialogListener when Apply is pressed. On Filter the user picks sections and
 * their elements, or sets a numeric range with a two-thumb slider and paired min/max boxes; on
 * Sort the user picks one sort order. onCreate builds the tabs and binds the views in
 * initElements, which then fills both tabs through initFilter and initSort when a model is
 * present. Each selection change edits the model held in searchFilterSortModel and is mirrored as
 * a row of removable chips in laySelectedFilter; element clicks, range changes and chip taps all
 * go through addInToSelectedFilterView, removeFromSelectedFilterView and unSelectFilterElements.
 * Range sections are recognised by an element type of "Range", compared case-insensitively, and
 * currRangeSectionIndex records which section the range controls are currently editing.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.adapters.FilterElementAdapter;
import me.twig.twigme.adapters.FilterSectionsListAdapter;
import me.twig.twigme.adapters.SortElementAdapter;
import me.twig.twigme.models.FilterElementsModel;
import me.twig.twigme.models.FilterModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.SortModel;
import me.twig.twigme.util.Utils;

/**
 * The dialog is itself the click callback handed to each FilterElementAdapter it creates for a
 * non-range section.
 */
public class FilterSortDialog extends Dialog implements FilterElementAdapter.FilterElementClickListener {

    @Override
    public void onFilterElementClickListener(FilterElementsModel item, boolean isChecked, boolean isRequiredAddinSelectedView) {

        if (isChecked) {
            if (isRequiredAddinSelectedView) {
                if (!checkAlreadyAdded(item)) {
                    addInToSelectedFilterView(item);
                }
            } else {
                addInToSelectedFilterView(item);
            }
        } else {
            removeFromSelectedFilterView(item);
        }
    }

    /**
     * Must be supplied through setCallback before Apply can be pressed, because the Apply click
     * handler calls it without a null check.
     */
    public interface FilterSortDialogListener {
        /**
         * If positive button is pressed then this function will be call with filter and sort list
         * @param searchFilterSortModel this searchFilterSortModel has filter and sort list
         */
        void onApplyFilterPressed(SearchFilterSortModel searchFilterSortModel);
    }

    /**
     * Holds two tabs whose indices are given by tabFilter and tabSort.
     */
    private TabHost tabHost;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Holds one chip TextView for each selected element, with the newest chip at index 0. Each
     * chip's tag is the FilterElementsModel it stands for, and the lookup methods cast that tag
     * back.
     */
    private LinearLayout laySelectedFilter;
    /**
     * Shown and hidden together with the chip strip by setVisibilitySelectedFilter.
     */
    private View viewLine;
    private ListView lstSections;
    private ListView lstElements;
    private FilterSectionsListAdapter filterSectionsListAdapter;
    /**
     * Stays null until a non-range section is opened, and is replaced each time one is opened.
     */
    private FilterElementAdapter filterElementAdapter;
    private ListView lstSort;
    private SortElementAdapter sortElementAdapter;
    private Button btnApplyFilter;
    private Button btnClearFilter;

    /**
     * The working model, set from deepClone() in the constructor. Every tab edits it in place, and
     * it is what onApplyFilterPressed receives.
     */
    private SearchFilterSortModel searchFilterSortModel;

    private TextView txtFilterTitle;
    private TextView txtSortTitle;

    /**
     * These indices match the order in which initElements adds the tabs: Filter first (0), then
     * Sort (1).
     */
    private int tabFilter = 0;
    private int tabSort = 1;
    FilterSortDialogListener callback;
    Activity activity;

    /**
     * Constructor
     * @param activity Context of activity
     * @param otherSearchFilterSortModel Filter Values
     */
    public FilterSortDialog(Activity activity, SearchFilterSortModel otherSearchFilterSortModel) {
        super(activity, R.style.custom_information_dialog_theme);
        setCancelable(false);
        setOnCancelListener(null);
        this.activity = activity;
        // The argument must be non-null, because deepClone is called on it.
        this.searchFilterSortModel = otherSearchFilterSortModel.deepClone();
    }

    /**
     * Set listener for when positive button pressed
     * @param callback listener when positive button pressed
     */
    public void setCallback(FilterSortDialogListener callback) {
        this.callback = callback;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, as Android requires for window
        // features. The translucent flags let the layout draw behind the status and navigation
        // bars. initElements must run after setContentView because it looks up every view by id.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.custom_filter_and_sort_dialog);
        initElements();
    }

    /**
     * Builds both tabs from the same tab_filter_sort indicator layout and wires the tab colour
     * switching. It then binds every view field, fills the tabs, and attaches the Clear and Apply
     * buttons. Views are bound before initFilter and initSort because those methods and the range
     * code use them.
     */
    private void initElements() {
        tabHost = (TabHost) findViewById(R.id.tabsFilterAndSort);
        tabHost.setup();

        // Tab Filter
        TabHost.TabSpec specFilter = tabHost.newTabSpec("Filter_Tab");
        specFilter.setContent(R.id.tab_filter);
        // The tab widget is passed as the parent so the indicator gets suitable layout params, but
        // attachToRoot is false because addTab attaches it.
        View tabviewFilter = LayoutInflater.from(getContext()).inflate(R.layout.tab_filter_sort, tabHost.getTabWidget(), false);
        txtFilterTitle = (TextView) tabviewFilter.findViewById(R.id.title);
        txtFilterTitle.setText("Filter");
        ImageView imgviewFilter = (ImageView) tabviewFilter.findViewById(R.id.icon);
        imgviewFilter.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_filter_funnel));
        imgviewFilter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        specFilter.setIndicator(tabviewFilter);
        tabHost.addTab(specFilter);

        // Tab Sort
        TabHost.TabSpec specSort = tabHost.newTabSpec("Sort_Tab");
        specSort.setContent(R.id.tab_sort);
        View tabviewSort = LayoutInflater.from(getContext()).inflate(R.layout.tab_filter_sort, tabHost.getTabWidget(), false);
        txtSortTitle = (TextView) tabviewSort.findViewById(R.id.title);
        txtSortTitle.setText("Sort");
        ImageView imgviewSort = (ImageView) tabviewSort.findViewById(R.id.icon);
        imgviewSort.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_sort));
        imgviewSort.setScaleType(ImageView.ScaleType.FIT_CENTER);
        specSort.setIndicator(tabviewSort);
        tabHost.addTab(specSort);

        // On each tab switch, every indicator is reset to colorPrimary and the current one is
        // painted white. The active title turns dark grey and the other turns white; for example,
        // choosing index 1 gives Sort dark grey on white and Filter white on colorPrimary.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.colorPrimary);
                }

                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.color.md_white_1000);

                if(tabHost.getCurrentTab() == tabFilter)
                {
                    txtSortTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                    txtFilterTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
                }else
                {
                    txtFilterTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                    txtSortTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
                }
            }
        });

        // The first addTab already made tab 0 current, so this call does not fire the change
        // listener. For that reason the initial backgrounds and title colour are set by hand
        // below.
        tabHost.setCurrentTab(tabFilter);
        tabHost.getTabWidget().getChildAt(tabFilter).setBackgroundResource(R.color.md_white_1000);
        tabHost.getTabWidget().getChildAt(tabSort).setBackgroundResource(R.color.colorPrimary);

        // Only the current tab's title is darkened here; the other title keeps the colour from its
        // layout.
        if(tabHost.getCurrentTab() == tabFilter)
        {
            txtFilterTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
        }else
        {
            txtSortTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
        }

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        laySelectedFilter = (LinearLayout) findViewById(R.id.laySelectedFilter);
        viewLine = findViewById(R.id.viewLine);
        lstSections = (ListView) findViewById(R.id.lstSections);
        lstElements = (ListView) findViewById(R.id.lstElements);
        rangeElement = (LinearLayout) findViewById(R.id.rangeElement);
        txtRangeLabel = (TextView) findViewById(R.id.txtRangeLabel);
        rangeSeekBar = (MultiSlider) findViewById(R.id.rangeSeekBar);
        txtMin = (TextView) findViewById(R.id.txtMin);
        txtMax = (TextView) findViewById(R.id.txtMax);
        edtTxtMin = (CustomFilterMinMaxBox) findViewById(R.id.edtTxtMin);
        edtTxtMax = (CustomFilterMinMaxBox) findViewById(R.id.edtTxtMax);
        lstSort = (ListView) findViewById(R.id.lstSort);
        btnApplyFilter = (Button) findViewById(R.id.btnApplyFilter);
        btnClearFilter = (Button) findViewById(R.id.btnClearFilter);

        // With no model, neither tab is filled and both lists stay empty.
        if(searchFilterSortModel != null)
        {
            initFilter();
            initSort();
        }

        btnClearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               clearAllFilter();
            }
        });

        btnApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the working model as it stands, including any partial
                // range edits, and the dialog then closes.
                callback.onApplyFilterPressed(searchFilterSortModel);
                dismiss();
            }
        });

    }

    /**
     * Toggles the chip scroller, the chip layout and the divider line together so they never
     * disagree.
     */
    private void setVisibilitySelectedFilter(boolean visibility)
    {
        if(visibility) {
            horizontalScrollView.setVisibility(View.VISIBLE);
            laySelectedFilter.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }else
        {
            horizontalScrollView.setVisibility(View.GONE);
            laySelectedFilter.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
    }

    /**
     * Clears only the tab that is showing. On Filter it drops every chip, unselects every section
     * and element, blanks the current range values, detaches the element list and hides the range
     * panel. On Sort it unselects every option.
     */
    private void clearAllFilter()
    {
        if(tabHost.getCurrentTab() == tabFilter)
        {
            // A null filter list means initFilter hid the Filter tab, so there is nothing to
            // clear.
            if(searchFilterSortModel.getFilterModel() == null)
            {
                return;
            }
            laySelectedFilter.removeAllViews();
            setVisibilitySelectedFilter(false);

            for (int i = 0; i <searchFilterSortModel.getFilterModel().size(); i++){

                FilterModel filterModel = searchFilterSortModel.getFilterModel().get(i);
                filterModel.setSelect(false);
                filterModel.setHasInnerSelected(false);

                for (int k = 0; k < filterModel.getFilterElements().size(); k++){

                    FilterElementsModel filterElementsModel = filterModel.getFilterElements().get(k);
                    filterElementsModel.setSelect(false);
                    // Range elements also lose their stored bounds. The next time the section
                    // opens, getSelect is false, so processRangeElement falls back to
                    // setDefaultForRangeElement.
                    if(filterElementsModel.getType().equalsIgnoreCase("Range"))
                    {
                        filterElementsModel.setCurrMinVal("");
                        filterElementsModel.setCurrMaxVal("");
                    }
                    filterModel.getFilterElements().set(k, filterElementsModel);
                }

                searchFilterSortModel.getFilterModel().set(i, filterModel);
                // Redraws the sections without highlight. Detaching the element list ensures
                // nothing from the old selection stays on screen.
                filterSectionsListAdapter.notifyDataSetChanged();
                lstElements.setAdapter(null);
                rangeElement.setVisibility(View.GONE);
            }
        }else
        {
            // On the Sort tab, every option is unselected and the list redraws to show none
            // chosen.
            for (int i = 0; i < searchFilterSortModel.getSortModel().size(); i++) {

                SortModel sortModel = searchFilterSortModel.getSortModel().get(i);
                sortModel.setSelect(false);
                searchFilterSortModel.getSortModel().set(i, sortModel);
                sortElementAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the Filter tab indicator when there are no sections. Otherwise it binds the sections
     * and restores the saved state: first the chips for elements already selected, then the panel
     * for the section already marked selected.
     */
    private void initFilter()
    {
        if(searchFilterSortModel.getFilterModel() == null)
        {
            tabHost.getTabWidget().getChildAt(tabFilter).setVisibility(View.GONE);
        }else
        {
            tabHost.getTabWidget().getChildAt(tabFilter).setVisibility(View.VISIBLE);
            setVisibilitySelectedFilter(false);
            filterSectionsListAdapter = new FilterSectionsListAdapter(getContext(), searchFilterSortModel.getFilterModel());
            lstSections.setAdapter(filterSectionsListAdapter);

            lstSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    FilterModel filterModel = (FilterModel)parent.getItemAtPosition(position);
                    filterModel.setSelect(true);
                    searchFilterSortModel.getFilterModel().set(position, filterModel);
                    setOtherRowsUnSelect(position);
                    filterSectionsListAdapter.notifyDataSetChanged();

                    if(rangeTypeElement(((FilterModel)parent.getItemAtPosition(position)).getFilterElements()))
                    {
                        // currRangeSectionIndex tells setRangeDataAndCreateTopBarView which
                        // section to write to. Both thumb flags are turned off before
                        // processRangeElement moves the thumbs in code, so the next change
                        // reported for each thumb only re-arms its flag and does not record range
                        // data.
                        currRangeSectionIndex = position;
                        lstElements.setVisibility(View.GONE);
                        rangeElement.setVisibility(View.VISIBLE);
                        rangeElementLeftThumbOnChangeListenerEnable(false);
                        rangeElementRightThumbOnChangeListenerEnable(false);
                        processRangeElement(((FilterModel)parent.getItemAtPosition(position)).getFilterElements());
                    }else
                    {
                        // -1 marks that no range section is open.
                        currRangeSectionIndex = -1;
                        lstElements.setVisibility(View.VISIBLE);
                        rangeElement.setVisibility(View.GONE);
                        // A fresh adapter is created for the tapped section's elements, with this
                        // dialog receiving its check events.
                        filterElementAdapter = new FilterElementAdapter(getContext(), ((FilterModel)parent.getItemAtPosition(position)).getFilterElements());
                        filterElementAdapter.setCallback(FilterSortDialog.this);
                        lstElements.setAdapter(filterElementAdapter);
                    }
                }
            });

            // The chips are rebuilt before the open section's panel is restored, so chips reflect
            // every selected element from the model.
            checkAndAddSelectedFilter();
            setCurrentFilterElementIfAny();
        }
    }

    /**
     * While a flag is false, the next value change from that thumb is swallowed and sets the flag
     * back to true. The flags are turned off just before thumbs are moved in code.
     */
    private boolean rangeElementLeftThumbOnChangeListenerEnabled = false;
    private boolean rangeElementRightThumbOnChangeListenerEnabled = false;

    private void rangeElementLeftThumbOnChangeListenerEnable(boolean enabled)
    {
        rangeElementLeftThumbOnChangeListenerEnabled = enabled;
    }

    private void rangeElementRightThumbOnChangeListenerEnable(boolean enabled)
    {
        rangeElementRightThumbOnChangeListenerEnabled = enabled;
    }

    /**
     * Returns true as soon as any element's type equals Range, ignoring case. An empty list gives
     * false, and each element's type must be non-null.
     */
    private boolean rangeTypeElement(ArrayList<FilterElementsModel> filterElementsModels)
    {
        boolean isRangeElement = false;

        for(FilterElementsModel filterElementsModel : filterElementsModels)
        {
            if(filterElementsModel.getType().equalsIgnoreCase("Range"))
            {
                isRangeElement = true;
                break;
            }
        }

        return isRangeElement;
    }

    private LinearLayout rangeElement;
    private TextView txtRangeLabel;
    private MultiSlider rangeSeekBar;
    private TextView txtMin;
    private TextView txtMax;
    private CustomFilterMinMaxBox edtTxtMin;
    private CustomFilterMinMaxBox edtTxtMax;
    /**
     * -1 while no range section is open; otherwise it is the section index used by
     * setRangeDataAndCreateTopBarView.
     */
    private int currRangeSectionIndex = -1;
    /**
     * Kept in fields so each call to processRangeElement can detach the previous watcher before
     * adding a new one.
     */
    private TextWatcher minWatcher;
    private TextWatcher maxWatcher;

    /**
     * Configures the shared range panel from element 0 only. It needs both min and max to differ
     * from -1; otherwise it shows the invalid-range toast. It then sets the slider bounds,
     * restores the saved values or the defaults, and links the boxes, the thumbs and the model
     * through two watchers and a slider listener.
     */
    private void processRangeElement(ArrayList<FilterElementsModel> filterElementsModels) {

        if (filterElementsModels != null && filterElementsModels.size() > 0) {

            final FilterElementsModel filterElementsModel = filterElementsModels.get(0);

            if (filterElementsModel != null && filterElementsModel.getMin() != -1 && filterElementsModel.getMax() != -1) {

                rangeSeekBar.setVisibility(View.VISIBLE);

                edtTxtMin.setType(0);
                edtTxtMax.setType(1);

                if (filterElementsModel.getElementLabel() != null) {
                    txtRangeLabel.setVisibility(View.VISIBLE);
                    txtRangeLabel.setText(filterElementsModel.getElementLabel());
                } else {
                    txtRangeLabel.setVisibility(View.GONE);
                }

                if (filterElementsModel.getMinLbl() != null) {
                    txtMin.setVisibility(View.VISIBLE);
                    txtMin.setText(filterElementsModel.getMinLbl());
                } else {
                    txtMin.setVisibility(View.GONE);
                }

                if (filterElementsModel.getMaxLbl() != null) {
                    txtMax.setVisibility(View.VISIBLE);
                    txtMax.setText(filterElementsModel.getMaxLbl());
                } else {
                    txtMax.setVisibility(View.GONE);
                }

                // The slider and boxes work in whole numbers. Whenever Utils.checkDoubleIsInteger
                // rejects either bound (for example, a max of 2500.5), the panel is hidden and a
                // toast explains why.
                if(!Utils.checkDoubleIsInteger(filterElementsModel.getMin()) || !Utils.checkDoubleIsInteger(filterElementsModel.getMax()))
                {
                    rangeElement.setVisibility(View.GONE);
                    Utils.showToast(getContext(), getContext().getString(R.string.decimalValuesNotSupportedInRangeElement));
                }else
                {
                    edtTxtMin.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edtTxtMin.setDecimalType(false);
                    // The min box is bounded below by the section min cast to int; for example,
                    // 100.0 becomes 100.
                    edtTxtMin.setMinInt((int)filterElementsModel.getMin());

                    if(edtTxtMin.isDecimalType() || !Utils.checkDoubleIsInteger(filterElementsModel.getMax()))
                    {
                        edtTxtMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        edtTxtMax.setDecimalType(true);
                        edtTxtMax.setMaxDbl(filterElementsModel.getMax());
                    }else
                    {
                        edtTxtMax.setInputType(InputType.TYPE_CLASS_NUMBER);
                        edtTxtMax.setDecimalType(false);
                        // For a max of 5000.0, the box is bounded above by 5000. The empty-text
                        // fallback in the max watcher also reads this value.
                        edtTxtMax.setMaxInt((int)filterElementsModel.getMax());
                    }

                    final double rangeMin = filterElementsModel.getMin();
                    final double rangeMax = filterElementsModel.getMax();
                    // These casts lose nothing because both bounds passed the integer check above.
                    // For example, bounds of 100.0 and 5000.0 give a slider from 100 to 5000.
                    rangeSeekBar.setMax((int) rangeMax);
                    rangeSeekBar.setMin((int) rangeMin);
                    // A selected element restores its thumbs and boxes from the current values,
                    // which are stored as text. Integer.parseInt needs whole-number text, which is
                    // what setRangeDataAndCreateTopBarView writes. An empty value leaves that
                    // thumb and box as they are.
                    if (filterElementsModel.getSelect()) {

                        if (filterElementsModel.getCurrMaxVal() != null && filterElementsModel.getCurrMaxVal().length() > 0) {
                            rangeSeekBar.getThumb(1).setValue(Integer.parseInt(filterElementsModel.getCurrMaxVal()));
                            edtTxtMax.setText(filterElementsModel.getCurrMaxVal());
                        }

                        if (filterElementsModel.getCurrMinVal() != null && filterElementsModel.getCurrMinVal().length() > 0) {
                            rangeSeekBar.getThumb(0).setValue(Integer.parseInt(filterElementsModel.getCurrMinVal()));
                            edtTxtMin.setText(filterElementsModel.getCurrMinVal());
                        }
                    } else {
                        // An unselected element shows its defaults instead.
                        setDefaultForRangeElement(filterElementsModel);
                    }

                    // The previous watcher is removed before a new one is added, so each box keeps
                    // a single watcher.
                    if (minWatcher != null) {
                        edtTxtMin.removeTextChangedListener(minWatcher);
                    }
                    minWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The flag is consumed once: the callback fired by the flagged setText
                            // is skipped, and the flag is cleared for the next real edit.
                            if(edtTxtMin.isDoNotPerformAfterTextChanged())
                            {
                                edtTxtMin.setDoNotPerformAfterTextChanged(false);
                            }else
                            {
                                try {
                                    if(getCurrentFocus() == edtTxtMin) {
                                        if (s.toString().length() > 0) {
                                            rangeSeekBar.getThumb(0).setValue(Integer.parseInt(s.toString()));
                                        }else
                                        {
                                            rangeSeekBar.getThumb(0).setValue(edtTxtMin.getMinInt());
                                        }
                                        // Each box edit rewrites the section's stored range from
                                        // both thumbs and replaces its chip.
                                        setRangeDataAndCreateTopBarView(rangeSeekBar.getThumb(0).getValue(), rangeSeekBar.getThumb(1).getValue());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    };
                    edtTxtMin.addTextChangedListener(minWatcher);

                    if (maxWatcher != null) {
                        edtTxtMax.removeTextChangedListener(maxWatcher);
                    }
                    maxWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if(edtTxtMax.isDoNotPerformAfterTextChanged())
                            {
                                edtTxtMax.setDoNotPerformAfterTextChanged(false);
                            }else
                            {
                                try {
                                    if(getCurrentFocus() == edtTxtMax) {
                                        if (s.toString().length() > 0) {
                                            rangeSeekBar.getThumb(1).setValue(Integer.parseInt(s.toString()));
                                        }else
                                        {
                                            rangeSeekBar.getThumb(1).setValue(edtTxtMax.getMaxInt());
                                        }
                                        setRangeDataAndCreateTopBarView(rangeSeekBar.getThumb(0).getValue(), rangeSeekBar.getThumb(1).getValue());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    };
                    edtTxtMax.addTextChangedListener(maxWatcher);

                    // Setting the listener again on each call replaces the previous one, so only
                    // one listener links the thumbs to the boxes.
                    rangeSeekBar.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                        @Override
                        public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                            // The first change of each thumb after (re)initialisation only re-enables its listener
                            if(thumbIndex == 0 && !rangeElementLeftThumbOnChangeListenerEnabled)
                            {
                                rangeElementLeftThumbOnChangeListenerEnable(true);
                            }else if(thumbIndex == 1 && !rangeElementRightThumbOnChangeListenerEnabled)
                            {
                                rangeElementRightThumbOnChangeListenerEnable(true);
                            }else
                            {
                                // The box being set is flagged before setText so that the watcher
                                // triggered by this programmatic change skips its update;
                                // otherwise the box would push the same value back into the thumb
                                // and recurse.
                                if(thumbIndex == 0)
                                {
                                    edtTxtMin.setDoNotPerformAfterTextChanged(true);
                                    edtTxtMin.setText(String.valueOf(value));
                                } else
                                {
                                    edtTxtMax.setDoNotPerformAfterTextChanged(true);
                                    edtTxtMax.setText(String.valueOf(value));
                                }
                                // For example, with bounds 100..5000 and the thumbs at 500 and
                                // 5000, the section stores 500 and 5000 as its current values and
                                // gets a fresh chip.
                                setRangeDataAndCreateTopBarView(rangeSeekBar.getThumb(0).getValue(), rangeSeekBar.getThumb(1).getValue());
                            }
                        }
                    });
                }

            } else {
                Utils.showToast(getContext(), getContext().getString(R.string.filterInvalidPriceRange));
            }
        }
    }

    /**
     * Flags and unfocuses both boxes first, so the watchers ignore the setText calls below. Each
     * box shows defMin or defMax when that value is not -1, and otherwise the box's own bound. The
     * integer defaults are then used to move the thumbs; if neither is set, the thumbs go to the
     * element's min and max.
     */
    private void setDefaultForRangeElement(FilterElementsModel filterElementsModel)
    {
        edtTxtMin.setDoNotPerformAfterTextChanged(true);
        edtTxtMax.setDoNotPerformAfterTextChanged(true);

        edtTxtMin.clearFocus();
        edtTxtMax.clearFocus();

        // These stay -1 unless an integer default is read below, and only then do they drive the
        // thumbs. Defaults taken through the decimal branches set only the box text.
        int defMin = -1;
        int defMax = -1;

        if (filterElementsModel.getDefMin() == -1) {

            if(edtTxtMin.isDecimalType())
            {
                edtTxtMin.setText(Double.toString(edtTxtMin.getMinDbl()));
            }else
            {
                edtTxtMin.setText(Integer.toString(edtTxtMin.getMinInt()));
            }
        }else
        {
            if(!edtTxtMin.isDecimalType())
            {
                defMin = (int)filterElementsModel.getDefMin();
                edtTxtMin.setText(Integer.toString(defMin));
            }else
            {
                edtTxtMin.setText(Double.toString(filterElementsModel.getDefMin()));
            }
        }

        if (filterElementsModel.getDefMax() == -1) {

            if(edtTxtMax.isDecimalType())
            {
                edtTxtMax.setText(Double.toString(edtTxtMax.getMaxDbl()));
            }else
            {
                edtTxtMax.setText(Integer.toString(edtTxtMax.getMaxInt()));
            }
        }else
        {
            if(!edtTxtMax.isDecimalType())
            {
                defMax = (int)filterElementsModel.getDefMax();
                edtTxtMax.setText(Integer.toString(defMax));
            }else
            {
                edtTxtMax.setText(Double.toString(filterElementsModel.getDefMax()));
            }
        }

        // Example: with bounds 100..5000, defMin 200 and defMax -1, the boxes show 200 and 5000.
        // Thumb 0 moves to 200, and thumb 1 is not moved in this branch.
        if(defMin == -1 && defMax == -1)
        {
            if(filterElementsModel.getMin() != -1)
            {
                rangeSeekBar.getThumb(0).setValue((int)filterElementsModel.getMin());
            }
            if(filterElementsModel.getMax() != -1)
            {
                rangeSeekBar.getThumb(1).setValue((int)filterElementsModel.getMax());
            }
        }else
        {
            if(defMin != -1)
            {
                rangeSeekBar.getThumb(0).setValue(defMin);
            }
            if(defMax != -1)
            {
                rangeSeekBar.getThumb(1).setValue(defMax);
            }
        }
    }

    /**
     * Writes the thumb values into element 0 of the section at currRangeSectionIndex, which must
     * be a valid index. The old chip is removed by element id first. If the values equal the full
     * bounds (100 and 5000 for bounds 100..5000), the range counts as unset: values are blanked,
     * the element and section are unselected, and no chip is added.
     */
    private void setRangeDataAndCreateTopBarView(Number min, Number max)
    {
        FilterModel filterModel = filterSectionsListAdapter.getItem(currRangeSectionIndex);
        FilterElementsModel filterElementsModel = filterModel.getFilterElements().get(0);
        removeFromSelectedFilterView(filterElementsModel);

        if(filterElementsModel.getMin() == min.doubleValue() && filterElementsModel.getMax() == max.doubleValue())
        {
            filterElementsModel.setCurrMinVal("");
            filterElementsModel.setCurrMaxVal("");
            filterElementsModel.setSelect(false);
            filterModel.setSelect(false);
        } else {
            filterElementsModel.setCurrMinVal(String.valueOf(min));
            filterElementsModel.setCurrMaxVal(String.valueOf(max));
            filterElementsModel.setSelect(true);
            // A new element id is set on each change, after the old chip was removed by the
            // previous id. The new chip and any later unselect then match on this id.
            filterElementsModel.setElementId(System.currentTimeMillis());
            filterModel.setSelect(true);
            addInToSelectedFilterView(filterElementsModel);
        }

        filterModel.getFilterElements().set(0, filterElementsModel);
        searchFilterSortModel.getFilterModel().set(currRangeSectionIndex, filterModel);
    }

    /**
     * Unselects every section except the one at index, keeping at most one highlighted row.
     */
    private void setOtherRowsUnSelect(int index)
    {
        for (int i = 0; i < filterSectionsListAdapter.getCount(); i++) {

            if (i != index) {
                FilterModel filterModel = filterSectionsListAdapter.getItem(i);
                filterModel.setSelect(false);
                searchFilterSortModel.getFilterModel().set(i, filterModel);
            }
        }
    }

    /**
     * Hides the Sort tab indicator when there are no sort options; otherwise it binds them to the
     * sort list.
     */
    private void initSort()
    {
        if(searchFilterSortModel.getSortModel() == null)
        {
            tabHost.getTabWidget().getChildAt(tabSort).setVisibility(View.GONE);
        }else
        {
            tabHost.getTabWidget().getChildAt(tabSort).setVisibility(View.VISIBLE);
            sortElementAdapter = new SortElementAdapter(getContext(), searchFilterSortModel.getSortModel());
            lstSort.setAdapter(sortElementAdapter);
            lstSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // One sort order applies at a time, so the earlier choice is cleared.
                    for (SortModel other : searchFilterSortModel.getSortModel()) {
                        other.setSelect(false);
                    }
                    SortModel sortModel = (SortModel)parent.getItemAtPosition(position);
                    sortModel.setSelect(true);
                    searchFilterSortModel.getSortModel().set(position, sortModel);
                    sortElementAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Compares the value and label of non-range chips, ignoring case. Range chips are skipped here
     * because they are matched by element id elsewhere. Every child of laySelectedFilter is
     * expected to be a TextView tagged with a FilterElementsModel.
     */
    private boolean checkAlreadyAdded(FilterElementsModel filterElementsModel)
    {
        for(int i = 0; i < laySelectedFilter.getChildCount(); i++)
        {
            FilterElementsModel current = (FilterElementsModel) ((TextView)laySelectedFilter.getChildAt(i)).getTag();

            if(!current.getType().equalsIgnoreCase("Range")) {
                if (current.getValue().equalsIgnoreCase(filterElementsModel.getValue())
                        && current.getElementLabel().equalsIgnoreCase(filterElementsModel.getElementLabel())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the chip strip from every selected element in every section. Because each chip is
     * inserted at index 0, the last element visited ends up first.
     */
    private void checkAndAddSelectedFilter()
    {
        laySelectedFilter.removeAllViews();
        setVisibilitySelectedFilter(false);

        for (int i = 0; i < searchFilterSortModel.getFilterModel().size(); i++) {

            FilterModel filterModel = searchFilterSortModel.getFilterModel().get(i);

            for (int k = 0; k < filterModel.getFilterElements().size(); k++) {

                FilterElementsModel filterElementsModel = filterModel.getFilterElements().get(k);
                if(filterElementsModel.getSelect())
                {
                    addInToSelectedFilterView(filterElementsModel);
                }
            }
        }
    }

    /**
     * Opens the first section whose select flag is set, so a reopened dialog shows the same panel
     * as before. Here a range section is recognised by element 0 alone. The thumb flags keep their
     * current values, which are false from their field initialisers on the first call.
     */
    private void setCurrentFilterElementIfAny()
    {
        for(int i = 0; i < searchFilterSortModel.getFilterModel().size(); i++)
        {
            FilterModel filterModel = searchFilterSortModel.getFilterModel().get(i);

            if(filterModel.getSelect())
            {
                if(filterModel.getFilterElements() != null && filterModel.getFilterElements().size() > 0
                        && filterModel.getFilterElements().get(0).getType().equalsIgnoreCase("Range"))
                {
                    currRangeSectionIndex = i;
                    lstElements.setVisibility(View.GONE);
                    rangeElement.setVisibility(View.VISIBLE);
                    processRangeElement(filterModel.getFilterElements());
                }else
                {
                    currRangeSectionIndex = -1;
                    lstElements.setVisibility(View.VISIBLE);
                    rangeElement.setVisibility(View.GONE);
                    filterElementAdapter = new FilterElementAdapter(getContext(), filterModel.getFilterElements());
                    filterElementAdapter.setCallback(FilterSortDialog.this);
                    lstElements.setAdapter(filterElementAdapter);
                }

                break;
            }
        }
    }

    private void addInToSelectedFilterView(final FilterElementsModel filterElementsModel)
    {
        // The strip becomes visible when the first chip arrives.
        if(laySelectedFilter.getChildCount() == 0)
        {
            setVisibilitySelectedFilter(true);
        }

        final CustomTextView textView = new CustomTextView(getContext());

        if(filterElementsModel.getType().equalsIgnoreCase("Range"))
        {
            // A range chip reads min label, current min, " - ", max label, current max; for
            // example, labels "$" and values 500 and 3000 give "$500 - $3000". A missing label is
            // replaced by nothing.
            textView.setText((filterElementsModel.getMinLbl() != null ? filterElementsModel.getMinLbl() : "").concat(filterElementsModel.getCurrMinVal()).concat(" - ").concat
                    (filterElementsModel.getMaxLbl() != null ? filterElementsModel.getMaxLbl() : "").concat(filterElementsModel.getCurrMaxVal()));
        }else
        {
            textView.setText(filterElementsModel.getElementLabel());
        }

        textView.setTag(filterElementsModel);
        textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);

        // Pixel sizes come from dp multiplied by density. At density 2.0, the 10dp margin becomes
        // 20px, the padding 4px and the elevation 6px.
        double scale = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins((int) (scale * 10), 0, 0, 0);
        textView.setPadding((int) (scale * 2), (int) (scale * 2), (int) (scale * 2), (int) (scale * 2));
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
        // setElevation is available only from API 21, so older devices get a flat chip.
        if (Build.VERSION.SDK_INT >= 21) {
            textView.setElevation((int) (scale * 3));
        }
        textView.setLayoutParams(layoutParams);
        laySelectedFilter.addView(textView, 0);

        // Tapping the chip's right-hand close icon removes the chip and unselects its element in
        // the model. The strip is hidden once the last chip is gone.
        textView.setDrawableClickListener(new CustomTextView.DrawableClickListener() {

            @Override
            public void onClick(CustomTextView.DrawableClickListener.DrawablePosition target) {

                switch (target) {
                    case RIGHT:
                        laySelectedFilter.removeView(textView);
                        unSelectFilterElements((FilterElementsModel)textView.getTag());

                        if(laySelectedFilter.getChildCount() == 0)
                        {
                            setVisibilitySelectedFilter(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Range elements are matched by element id, and other elements by value and label ignoring
     * case. Only the first matching chip is removed before returning, and the strip is hidden when
     * it becomes empty.
     */
    private void removeFromSelectedFilterView(FilterElementsModel filterElementsModel)
    {
        for(int i = 0; i < laySelectedFilter.getChildCount(); i++)
        {
            FilterElementsModel current = (FilterElementsModel) ((TextView)laySelectedFilter.getChildAt(i)).getTag();

            if(filterElementsModel.getType().equalsIgnoreCase("Range"))
            {
                if(current.getElementId() == filterElementsModel.getElementId())
                {
                    laySelectedFilter.removeView(laySelectedFilter.getChildAt(i));

                    if(laySelectedFilter.getChildCount() == 0)
                    {
                        setVisibilitySelectedFilter(false);
                    }

                    return;
                }

            }else
            {
                if(current.getValue().equalsIgnoreCase(filterElementsModel.getValue())
                        && current.getElementLabel().equalsIgnoreCase(filterElementsModel.getElementLabel()))
                {
                    laySelectedFilter.removeView(laySelectedFilter.getChildAt(i));

                    if(laySelectedFilter.getChildCount() == 0)
                    {
                        setVisibilitySelectedFilter(false);
                    }

                    return;
                }

            }
        }
    }

    private void unSelectFilterElements(FilterElementsModel filterElementsModel)
    {
        // Searches every section for the chip's element. The break leaves only the inner loop, so
        // a matching element in each further section is unselected too.
        for(int i = 0; i <searchFilterSortModel.getFilterModel().size(); i++) {

            FilterModel filterModel = searchFilterSortModel.getFilterModel().get(i);

            for (int k = 0; k < filterModel.getFilterElements().size(); k++) {

                FilterElementsModel filterElementsModel_ = filterModel.getFilterElements().get(k);

                if(filterElementsModel_.getType().equalsIgnoreCase("Range")) {

                    if (filterElementsModel_.getElementId() == filterElementsModel.getElementId()) {
                        filterElementsModel_.setSelect(false);
                        filterElementsModel_.setCurrMinVal("");
                        filterElementsModel_.setCurrMaxVal("");
                        filterModel.getFilterElements().set(k, filterElementsModel_);
                        // The thumb flags are turned off before setDefaultForRangeElement moves
                        // the thumbs, so the slider listener does not store those defaults as a
                        // new selection.
                        rangeElementLeftThumbOnChangeListenerEnable(false);
                        rangeElementRightThumbOnChangeListenerEnable(false);
                        searchFilterSortModel.getFilterModel().set(i, filterModel);
                        filterSectionsListAdapter.notifyDataSetChanged();
                        // The shared range panel is reset to this element's defaults, whichever
                        // section it currently shows.
                        setDefaultForRangeElement(filterElementsModel_);
                        break;
                    }
                }else
                {
                    if(filterElementsModel_.getValue().equalsIgnoreCase(filterElementsModel.getValue())
                            && filterElementsModel_.getElementLabel().equalsIgnoreCase(filterElementsModel.getElementLabel()))
                    {
                        filterElementsModel_.setSelect(false);
                        filterModel.getFilterElements().set(k, filterElementsModel_);
                        searchFilterSortModel.getFilterModel().set(i, filterModel);
                        filterSectionsListAdapter.notifyDataSetChanged();
                        // An element list adapter exists only once a non-range section has been
                        // shown.
                        if (filterElementAdapter != null) {
                            filterElementAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        }

    }

}
