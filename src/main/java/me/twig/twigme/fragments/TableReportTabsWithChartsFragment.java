/*
 * Fetches a table report from a URL, shows it in a tabbed pager with an optional Gantt timeline
 * page, and lets the user filter its rows by tapping value chips. onCreateView builds the progress
 * dialog and finds the views, and may call checkAndShowTableData, which fetches and parses the
 * response into tableModel and tableUIConfigModel and then calls setupTableWithCharts and
 * setupFilter. Tapping a chip restyles its row of chips and rebuilds every page from filterTable,
 * which narrows tableModel by each selected chip in turn. Table cells are flat row-major arrays
 * indexed by row times header count plus column, and getPos and getType resolve a header name
 * against tableModel. The Gantt page takes rows built from the chart's column mapping, serializes
 * them to URL-encoded JSON and embeds that in an HTML page for a WebViewFragment.
 */
package me.twig.twigme.fragments;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomTextView;
import me.twig.twigme.helpers.HackyViewPager;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.models.TableUIConfigModel;
import me.twig.twigme.providers.TableDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class TableReportTabsWithChartsFragment extends Fragment {
    /**
     * Tab description that supplies the fetch URL, HTTP method, JSON body and the title used for
     * the Gantt page.
     */
    TableReportTabsModel.TableReportTab tableReportTab;
    /**
     * When non-null, it is sent with the fetch as a JSON "users" query parameter.
     */
    String userContext;
    /**
     * Full, unfiltered table. It stays null until a fetch succeeds, and that null check is what
     * lets checkAndShowTableData fetch. getPos and getType read its headers, so they need it set.
     */
    TableModal tableModel;
	/**
	 * Chart and filter configuration, taken only from responses that wrap their payload in a
	 * "data" key.
	 */
	TableUIConfigModel tableUIConfigModel;
    /**
     * Replaced with a new instance on every setupTableWithCharts call.
     */
    PagerAdapter pagerAdapterTableWithCharts;
    TabLayout tabLayoutTableWithCharts;
    HackyViewPager viewPagerTablesWithCharts;
    /**
     * Holds one horizontal scrolling row of chips for each filter model, appended by setupFilter.
     */
    LinearLayout layFilter;
    /**
     * Gathers every chip made by createLabel across all filter rows. filterTable scans it in
     * creation order for selected chips.
     */
    ArrayList<CustomTextView> allFilterTextViews;
    ArrayList<CardModel> cardModels;
    /**
     * When true, onCreateView starts the fetch itself. Otherwise a caller must invoke
     * checkAndShowTableData.
     */
    boolean showDataInitially = false;

    /**
     * Tag of the leading "All" chip in each filter row. filterTable skips chips with this tag, so
     * selecting one puts no restriction on its column.
     */
    final String ALL_TAG = "ALL";
    /**
     * Passed to the pager on each rebuild. When false, filter rebuilds also set the pager's
     * height-after-filter flag.
     */
    boolean autoHeight = false;

	/**
	 * Side markers returned by getType. Cell readers treat "left" as the left arrays and any other
	 * value, including the "" for an unknown header, as the right arrays.
	 */
	static final String RIGHT_TYPE = "right";
	static final String LEFT_TYPE = "left";
	/**
	 * Created in initVariables and shown and hidden around the fetch through showScanProgress.
	 */
	private TransparentProgressDialog transparentProgressDialog;

    /**
     * No-argument constructor used by the framework. createInstance fills the configuration
     * afterwards.
     */
    public TableReportTabsWithChartsFragment() {

    }

    /**
     * Create a new instance of this fragment
     *
     * @return A new instance of fragment TableReportTabsWithChartsFragment.
     */
    public static TableReportTabsWithChartsFragment createInstance(TableReportTabsModel.TableReportTab tableReportTab, String replaceWithId, boolean showDataInitially, boolean autoHeight) {
        // The values go straight into fields on this instance rather than into an arguments
        // Bundle.
        TableReportTabsWithChartsFragment fragment = new TableReportTabsWithChartsFragment();
        fragment.tableReportTab = tableReportTab;
        fragment.userContext = replaceWithId;
        fragment.showDataInitially = showDataInitially;
        fragment.autoHeight = autoHeight;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_table_report_tabs_with_charts, container, false);
        // The dialog and views must exist before the fetch starts, because the fetch shows the
        // dialog and its callback fills these views.
        initVariables();
        initViews(rootView);
        if (showDataInitially)
            checkAndShowTableData();
        return rootView;
    }

    private void initVariables() {
		// The dialog cannot be cancelled, so it stays up until the fetch callback or onDestroyView dismisses it.
		transparentProgressDialog = new TransparentProgressDialog(getContext(), R.drawable.progress_dialog);
		transparentProgressDialog.setCancelable(false);
	}

    @Override
    public void onDestroyView() {
        // Closes a dialog still up while a fetch is pending, so it does not outlive the fragment's
        // view.
        if (transparentProgressDialog != null && transparentProgressDialog.isShowing())
            transparentProgressDialog.dismiss();
        super.onDestroyView();
    }

    private void initViews(View v) {
        // Filter row container, tab strip and pager. All three come from the inflated layout and
        // are reused on every rebuild.
        layFilter = (LinearLayout) v.findViewById(R.id.layFilter);
        tabLayoutTableWithCharts = (TabLayout) v.findViewById(R.id.tabLayoutTablesAndCharts);
        viewPagerTablesWithCharts = (HackyViewPager) v.findViewById(R.id.viewPagerTablesWithCharts);
    }

    /**
     * Fetches only while no table has been loaded, so repeated calls after a success do nothing.
     * The user context is sent as a URL-encoded JSON "users" query parameter, joined with "?" or
     * "&" depending on whether the URL already has a query.
     */
    public void checkAndShowTableData() {
        // tableModel is set only inside the success callback, so a second call made while a
        // request is still in flight starts another request.
        if (tableModel == null) {
            showScanProgress(true);
            String url = tableReportTab.getUrl();
            // Example: userContext "u1" becomes {"selected":"u1"}, which Uri.encode turns into
            // %7B%22selected%22%3A%22u1%22%7D before it is appended as the users value.
            if(userContext!=null) {
				Uri uri = Uri.parse(url);
				try {
					//pass the user context as "users" query parameter
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("selected", userContext);
					// The separator choice depends only on whether the parsed URL already has
					// named query parameters.
					if (uri.getQueryParameterNames().size() == 0) {
						url = url.concat("?users=").concat(Uri.encode(jsonObject.toString()));
					} else
						url = url.concat("&users=").concat(Uri.encode(jsonObject.toString()));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
            // The method and body come unchanged from the tab description. The result arrives in
            // either success or failure below.
            TwigmeAPI.fetch(getContext(), url, tableReportTab.getMethod(), tableReportTab.getJsondata(), false, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult result) {
                    // The dialog is hidden before the context check, so it closes even when the
                    // fragment has already left its screen.
                    showScanProgress(false);
                    // A fragment that has left its screen shows nothing.
                    if (getContext() == null)
                        return;
                    try {
                        // Two response shapes are handled: an object with a "data" key holding a
                        // TableDataSource, or a bare table at the top level.
                        JSONObject jB = new JSONObject(result.getResponseText());
						if(jB.has("data")){
							//check if response data contains table config
							TableDataSource tableDataSource = new Gson().fromJson(jB.getString("data"), TableDataSource.class);
							if(tableDataSource.onDemandActions != null && tableDataSource.onDemandActions.size() > 0){
								// Only the first on-demand action's data is parsed as the table.
								// Any others are ignored.
								tableModel = new Gson().fromJson(tableDataSource.onDemandActions.get(0).getData(), TableModal.class);
							}
							if(tableDataSource.tableUIConfig != null){
								tableUIConfigModel = tableDataSource.tableUIConfig;
							}

							// With a config but no table, setupTableWithCharts receives null and
							// builds no pages. setupFilter then does nothing because tableModel is
							// still null.
							if(tableModel!= null || tableUIConfigModel != null){
								setupTableWithCharts(tableModel, false);
								setupFilter();
							} else {
								// Neither a table nor a config was found, so the result's failure
								// message is shown.
								Utils.showToast(getContext(), result.getFailureMessage());
							}
						} else {
							// check if response data only contains table config
							tableModel = new Gson().fromJson(result.getResponseText(), TableModal.class);
							// Right headers and right cells are required, because every row count
							// in this class is derived from them.
							if (tableModel != null && tableModel.getRightHeaders() != null && tableModel.getRightCellsData() != null)
								setupTableWithCharts(tableModel, false);
						}

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse or setup exception ends here. The null message leaves the
                        // toast text to Utils.showToast.
                        Utils.showToast(getContext(), null);
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    showScanProgress(false);
                    if (getContext() == null)
                        return;
                    // Concatenating with "" turns a null failure message into the text "null"
                    // rather than passing null.
                    Utils.showToast(getContext(), "" + result.getFailureMessage());
                }
            });

        }
    }

    /**
     * Rebuilds every page from tableData. It is called with fromFilter false after a fetch and
     * with true after each chip tap, in which case tableData is the filtered copy from
     * filterTable.
     */
    public void setupTableWithCharts(TableModal tableData, boolean fromFilter) {
        // Old tabs and the old adapter are cleared first, so no page from the previous table
        // survives the rebuild.
        tabLayoutTableWithCharts.removeAllTabs();
        viewPagerTablesWithCharts.setAdapter(null);
        viewPagerTablesWithCharts.autoHeight = autoHeight;
        // Only filter rebuilds of a fixed-height pager set this flag. A first load leaves it
        // unchanged.
        if (fromFilter && !autoHeight)
            viewPagerTablesWithCharts.setGlobalHeightAfterFilter = true;

        // The listener is removed before setupWithViewPager and added back afterwards, so repeated
        // rebuilds never register it twice.
        tabLayoutTableWithCharts.removeOnTabSelectedListener(onTableTabSelectedListener);
        pagerAdapterTableWithCharts = new PagerAdapter(getChildFragmentManager());
        // With null data the adapter stays empty, count is 0, and the visibility block below is
        // skipped.
        if (tableData != null) {
        	// Chart mode: page 0 is the table with a grid icon and no title, followed by one web
        	// page for each chart whose type is exactly "gannt".
        	if(tableUIConfigModel != null && tableUIConfigModel.getTableUiChartsModels() != null){
        		//using charts
				pagerAdapterTableWithCharts.addFragment(TableReportTabFragment.createInstance(tableData), null, "ic_action_grid_on");

				for(TableUIConfigModel.TableUiChartsModel tableUiChartsModel:tableUIConfigModel.getTableUiChartsModels()) {
					// Any other chart type adds no page.
					if(tableUiChartsModel.getType().equals("gannt")) {
					    String ganntChartData = getGanntChartData(tableData, tableUiChartsModel.getChartMaps());
                        // The page gets the HTML built from this same tableData, so a filtered
                        // table yields a filtered chart. The title is empty when there is no tab
                        // description.
                        pagerAdapterTableWithCharts.addFragment(WebViewFragment.createInstance(null, ganntChartData, true, tableReportTab != null ? tableReportTab.getTitle() : "", true), null, "ic_action_view_list");
                    }
				}
			} else {
				// using only table UI
				pagerAdapterTableWithCharts.addFragment(TableReportTabFragment.createInstance(tableData), "Table", null);
			}
        }
        viewPagerTablesWithCharts.setAdapter(pagerAdapterTableWithCharts);
        // Each rebuild, including one after a filter tap, opens on the table page.
        viewPagerTablesWithCharts.setCurrentItem(0);
        // Tabs are made from the adapter's pages. In chart mode the titles are null, so the tabs
        // carry only the icons set below.
        tabLayoutTableWithCharts.setupWithViewPager(viewPagerTablesWithCharts);
        // The limit equals the page count, so with two pages both stay alive while the other is
        // shown.
        viewPagerTablesWithCharts.setOffscreenPageLimit(pagerAdapterTableWithCharts.getCount());
        tabLayoutTableWithCharts.addOnTabSelectedListener(onTableTabSelectedListener);

        if (pagerAdapterTableWithCharts.getCount() != 0) {
            tabLayoutTableWithCharts.setVisibility(View.VISIBLE);
            viewPagerTablesWithCharts.setVisibility(View.VISIBLE);
			tabLayoutTableWithCharts.setTabGravity(TabLayout.GRAVITY_FILL);
            // A single page needs no tab strip, so its height is set to 0 to hide it.
            if (pagerAdapterTableWithCharts.getCount() == 1) {

                ViewGroup.LayoutParams params = tabLayoutTableWithCharts.getLayoutParams();
                params.height = 0;
                tabLayoutTableWithCharts.setLayoutParams(params);
            }


			// The icon strings are mipmap resource names looked up at runtime.
			for (int i = 0; i < pagerAdapterTableWithCharts.getCount(); i++) {

				if (pagerAdapterTableWithCharts.getFragmentIconList(i) != null && pagerAdapterTableWithCharts.getFragmentIconList(i).trim().length() != 0) {
					int iconURLId = getContext().getResources().getIdentifier(pagerAdapterTableWithCharts.getFragmentIconList(i), "mipmap", getActivity().getPackageName());
					// An id of 0 means no resource has that name, and the tab is then left without
					// an icon. Found icons are tinted white.
					if (iconURLId != 0) {
						tabLayoutTableWithCharts.getTabAt(i).setIcon(ContextCompat.getDrawable(getActivity().getApplicationContext(), iconURLId));
						DrawableCompat.setTint(tabLayoutTableWithCharts.getTabAt(i).getIcon(), ContextCompat.getColor(getContext(), R.color.md_white_1000));
					}
				}

			}

        }
		// Only a MainActivity host provides a toolbar color. The method it calls has an empty
		// body.
		if(getActivity() instanceof MainActivity)
        	setTabPagerBackgroundColor((((MainActivity)getActivity()).toolbarBackGroundColor));
    }

	/**
	 * Builds one chip row per filter model and needs both the table and its config. Example: a
	 * column whose values are A, B, A gives the titles [A, B, A] and the map {A:[0,2], B:[1]}.
	 * After removing duplicates the chips read "All <header>", "A", "B".
	 */
	private void setupFilter() {
    	if(tableModel != null && tableUIConfigModel != null && tableUIConfigModel.getTableFilterModels() != null){
			layFilter.setVisibility(View.VISIBLE);
			for(TableUIConfigModel.TableFilterModel tableFilterModel:tableUIConfigModel.getTableFilterModels()){
				// The horizontal scroll lets a row hold more chips than fit across the screen.
				HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
				horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				LinearLayout linearLayout = new LinearLayout(getContext());
				LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutPara.gravity = Gravity.CENTER;

				linearLayout.setLayoutParams(layoutPara);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				horizontalScrollView.addView(linearLayout);

				// The header is resolved once to its side and column index in tableModel, and both
				// are reused for every row.
				String filterColumnHeader = tableFilterModel.getHeader();
				String filterColumnType = getType(tableFilterModel.getHeader());
				int filterColumnPosition = getPos(tableFilterModel.getHeader());
				ArrayList<String> allFilterTitles = new ArrayList<>();
				HashMap<String, ArrayList<Integer>> allFilterRows = new HashMap<>();
				// Row count is right cells divided by right headers. For example, 12 cells under 4
				// headers gives 3 rows.
				for (int i = 0; i < tableModel.getRightCellsData().length / tableModel.getRightHeaders().length; i++) {
					allFilterTitles.add(getTableRowFieldData(tableModel, filterColumnHeader, filterColumnPosition, filterColumnType, i, false));
					// The first time a value appears it starts a new index list. Later rows with
					// the same value are appended to that list.
					if(allFilterRows.get(allFilterTitles.get(i)) == null){
						ArrayList<Integer> row = new ArrayList<>();
						row.add(i);
						allFilterRows.put(allFilterTitles.get(i), row);
					}
					else {
						ArrayList<Integer> row = allFilterRows.get(allFilterTitles.get(i));
						row.add(i);
						allFilterRows.put(allFilterTitles.get(i), row);
					}
				}
				// A LinkedHashSet removes duplicate titles while keeping the order in which they
				// first appear, which sets the chip order.
				Set<String> filterTitles = new LinkedHashSet<>();
				filterTitles.addAll(allFilterTitles);
				allFilterTitles.clear();
				allFilterTitles.addAll(filterTitles);
				// The "All" chip is added only when the table has at least one row. It carries
				// ALL_TAG and no row list, and it starts out selected.
				if(allFilterTitles.size()>0)
					linearLayout.addView(createLabel(getContext().getResources().getString(R.string.all).concat(" ").concat(filterColumnHeader), null, ALL_TAG, filterColumnHeader ));
				for(String filterTitle: allFilterTitles){
					// Each chip keeps its row list, but filterTable computes its rows again
					// instead of reading it.
					linearLayout.addView(createLabel(filterTitle, allFilterRows.get(filterTitle), null, filterColumnHeader));
				}
				// Rows are appended, so each filter model adds one more row under layFilter.
				layFilter.addView(horizontalScrollView);
			}
		}
	}

	/**
	 * Builds one filter chip. A non-null tag makes it start selected and styled that way. Sizes
	 * are in dp scaled by pixel density.
	 */
	private TextView createLabel(String title, ArrayList<Integer> rowNumbers, String tag, String columnHeader) {

		LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutPara.gravity = Gravity.CENTER;
		// Margins are 5 dp on the top, right and bottom. For example, density 2 gives 10 px each.
		layoutPara.setMargins(0, (int)(5*Utils.getPixelDensity(getContext())), (int)(5*Utils.getPixelDensity(getContext())), (int)(5*Utils.getPixelDensity(getContext())));

		CustomTextView label = new CustomTextView(getContext());
		label.setLayoutParams(layoutPara);
		label.setPadding((int)(4*Utils.getPixelDensity(getContext())), (int)(2*Utils.getPixelDensity(getContext())), (int)(4*Utils.getPixelDensity(getContext())), (int)(2*Utils.getPixelDensity(getContext())));
		label.setMinWidth((int) (50 * Utils.getPixelDensity(getContext())));
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		label.setText(Utils.getValueFromHtml(title).toString());
		label.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
		// The row indices and column header are stored on the chip so that it carries its own
		// filter identity.
		label.setRowsForTitle(rowNumbers);
		label.setColumnHeader(columnHeader);


		// In this class only the "All" chip receives a tag, so each row opens with "All" selected
		// and white.
		if(tag != null){
			label.setSelected(true);
			label.setTag(tag);
			label.setBackground(makeDrawable(true));
			label.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			label.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			label.setBackground(makeDrawable(false));
			label.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
			label.setTypeface(Typeface.DEFAULT);
		}

		// A tap deselects the other chips in its own row only. Selections in other rows remain, so
		// filters on different columns combine.
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The cast holds because setupFilter adds only chips from createLabel to each row.
				CustomTextView customTextView = (CustomTextView) view;
				LinearLayout linearLayout = (LinearLayout) customTextView.getParent();
				for(int i=0; i<linearLayout.getChildCount();i++){
					if(view != linearLayout.getChildAt(i)){
						CustomTextView customTextView1 = (CustomTextView) linearLayout.getChildAt(i);
						customTextView1.setBackground(makeDrawable(false));
						customTextView1.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
						customTextView1.setTypeface(Typeface.DEFAULT);
						customTextView1.setSelected(false);
					}
				}
				customTextView.setSelected(true);
				customTextView.setBackground(makeDrawable(true));
				customTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
				customTextView.setTypeface(Typeface.DEFAULT_BOLD);
				// The whole pager is rebuilt from the table narrowed by every current selection.
				setupTableWithCharts(filterTable(), true );
			}
		});

		// Created on first use. It then grows with every chip from every row.
		if(allFilterTextViews == null)
			allFilterTextViews = new ArrayList<>();
		allFilterTextViews.add(label);
		return label;
	}

	/**
	 * Starts from the full table and narrows it once for each selected non-All chip. Example:
	 * statuses X, Y, X, Z with chip X give rows 0 and 2. If regions there are N, S and chip S is
	 * also selected, only the second of those two rows remains.
	 */
	private TableModal filterTable(){
		TableModal filteredTableModal = tableModel;
		if(allFilterTextViews!=null){
			// Chips are applied in creation order, so filters run row by row from the top.
			for(CustomTextView textView:allFilterTextViews){
				if(textView.isSelected()) {
					// "All" chips are skipped and leave the current table as it is.
					if(textView.getTag() != null && textView.getTag().toString().equals(ALL_TAG))
						continue;
					//get columnHeader, pos and type from textview
					String filterColumnHeader = textView.getColumnHeader();
					String filterColumnType = getType(textView.getColumnHeader());
					// Resolved against the full tableModel. The narrowed copies keep the same
					// headers, so the positions still apply.
					int filterColumnPosition = getPos(textView.getColumnHeader());
					ArrayList<String> allFilterTitles = new ArrayList<>();
					HashMap<String, ArrayList<Integer>> allFilterRows = new HashMap<>();
					// Row indices are computed against the current narrowed table, because
					// narrowing renumbers its rows.
					for (int i = 0; i < filteredTableModal.getRightCellsData().length / filteredTableModal.getRightHeaders().length; i++) {
						allFilterTitles.add(getTableRowFieldData(filteredTableModal, filterColumnHeader, filterColumnPosition, filterColumnType, i, false));
						// Keys are HTML-stripped the same way as the chip text, so the lookup by
						// text below can find them.
						if(allFilterRows.get(Utils.getValueFromHtml(allFilterTitles.get(i)).toString()) == null){
							ArrayList<Integer> row = new ArrayList<>();
							row.add(i);
							allFilterRows.put(Utils.getValueFromHtml(allFilterTitles.get(i)).toString(), row);
						}
						else {
							ArrayList<Integer> row = allFilterRows.get(Utils.getValueFromHtml(allFilterTitles.get(i)).toString());
							row.add(i);
							allFilterRows.put(Utils.getValueFromHtml(allFilterTitles.get(i)).toString(), row);
						}
					}
					Set<String> filterTitles = new HashSet<>();
					filterTitles.addAll(allFilterTitles);
					allFilterTitles.clear();
					allFilterTitles.addAll(filterTitles);
					// When no row in the narrowed table has the chip's text, the lookup gives null
					// and the result is an empty table.
					filteredTableModal = getFilterTableModel(filteredTableModal, allFilterRows.get(textView.getText().toString()));
					}
			}
		}
		return filteredTableModal;
	}

	/**
	 * Returns a new table with the same headers and only the listed rows, in list order. Example:
	 * right headers [H1, H2] and rows [0, 2] give the right cells c0, c1, c4, c5.
	 */
	private TableModal getFilterTableModel(TableModal originalTableModal, ArrayList<Integer> filterRows){
    	TableModal filterTableModal = new TableModal();
		filterTableModal.setLeftHeaders(originalTableModal.getLeftHeaders());
		filterTableModal.setRightHeaders(originalTableModal.getRightHeaders());
    	if(filterRows!=null) {
			for (int item : filterRows) {
				// Left cells are copied only when the source has left headers.
				if (originalTableModal.getLeftHeaders() != null && originalTableModal.getLeftHeaders().length != 0) {
					ArrayList<TableModal.TableCell> leftCells = new ArrayList<>();
					for(String cellHeader:filterTableModal.getLeftHeaders()){
						// Positions come from tableModel, which has the same headers as the source
						// table.
						int pos = getPos(cellHeader);
						leftCells.add(getTableRowCellData(originalTableModal, cellHeader, pos, LEFT_TYPE, item));
					}

					TableModal.TableCell[] leftData = new TableModal.TableCell[leftCells.size()];
					leftData = leftCells.toArray(leftData);
					if(filterTableModal.getLeftCellsData() == null){
						filterTableModal.setLeftCellsData(leftData);
					} else {
						// Each row's cells are appended after those of earlier rows, which keeps
						// the flat row-major layout.
						filterTableModal.setLeftCellsData(mergeArray(filterTableModal.getLeftCellsData(), leftData));
					}
				}
				if(originalTableModal.getRightHeaders()!= null && originalTableModal.getRightHeaders().length != 0){
					ArrayList<TableModal.TableCell> rightCells = new ArrayList<>();
					for(String cellHeader:filterTableModal.getRightHeaders()){
						int pos = getPos(cellHeader);
						rightCells.add(getTableRowCellData(originalTableModal, cellHeader, pos, RIGHT_TYPE, item));
					}
					TableModal.TableCell[] rightData = new TableModal.TableCell[rightCells.size()];
					rightData = rightCells.toArray(rightData);

					if(filterTableModal.getRightCellsData() == null){
						filterTableModal.setRightCellsData(rightData);
					} else {
						filterTableModal.setRightCellsData(mergeArray(filterTableModal.getRightCellsData(), rightData));
					}
				}
			}	
		} else {
			// A null row list gives zero rows. The left cells are set empty only when left headers
			// exist.
			if(originalTableModal.getLeftHeaders()!= null && originalTableModal.getLeftHeaders().length > 0){
				filterTableModal.setLeftCellsData(new TableModal.TableCell[0]);
			}
			// Empty right cells give a row count of 0 wherever rows are counted.
			filterTableModal.setRightCellsData(new TableModal.TableCell[0]);

		}
    	return filterTableModal;
	}

	/**
	 * Both gradient stops share one color, which gives a solid fill. Selected chips are white with
	 * a black border, unselected ones are primary with a white border, and both have a 4 dp corner
	 * radius and a 0.5 dp stroke.
	 */
	private GradientDrawable makeDrawable(boolean isSelected){
		GradientDrawable gdDefault;
		if(!isSelected) {

			int[] colors = {ContextCompat.getColor(getContext(), R.color.primary), ContextCompat.getColor(getContext(), R.color.primary)};
			gdDefault = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gdDefault.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
			// The int cast truncates the stroke width. For example, density 1.5 gives 0.75, which
			// becomes a 0 px stroke.
			gdDefault.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())),
					ContextCompat.getColor(getContext(), R.color.md_white_1000));
		} else {

			int[] colors = {ContextCompat.getColor(getContext(), R.color.md_white_1000), ContextCompat.getColor(getContext(), R.color.md_white_1000)};
			gdDefault = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gdDefault.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
			gdDefault.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())),
					ContextCompat.getColor(getContext(), R.color.black));
		}
		return gdDefault;

	}
	/**
	 * Returns a new array holding arrayOne's cells followed by arrayTwo's. Both must be non-null.
	 */
	private TableModal.TableCell[] mergeArray(TableModal.TableCell[] arrayOne, TableModal.TableCell[] arrayTwo) {
		List<TableModal.TableCell> mergedList = new ArrayList<TableModal.TableCell>(arrayOne.length + arrayTwo.length);
		Collections.addAll(mergedList, arrayOne);
		Collections.addAll(mergedList, arrayTwo);
		TableModal.TableCell[] out = new TableModal.TableCell[mergedList.size()];
			return mergedList.toArray(out);
	}
	/**
	 * Selecting a tab asks a table page to load its data. Chart pages are ignored.
	 */
	private TabLayout.OnTabSelectedListener onTableTabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			getDataForTab(tab.getPosition());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	};

    /**
     * getItem returns the instance stored when the page was added, not a fresh one.
     */
    private void getDataForTab(int position) {
        Fragment fragment = pagerAdapterTableWithCharts.getItem(position);
        if (fragment instanceof TableReportTabFragment) {
            TableReportTabFragment tableReportTabFragment = (TableReportTabFragment) fragment;
            tableReportTabFragment.checkAndShowTableData();
        }
    }

    /**
     * After detaching, reflection clears the support Fragment's private child manager field, so
     * the next attach starts with a new child manager. If the field is missing, the exception is
     * only printed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Class extends FragmentStatePagerAdapter to handle Screen Flipping for Tabs
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Three parallel lists indexed by page position. addFragment appends to all three at once,
         * so each index matches across them.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();
        private final List<String> fragmentIconList = new ArrayList<>();

        public PagerAdapter(FragmentManager manager) {
            super(manager);
            fragmentList.clear();
            fragmentTitleList.clear();
            fragmentIconList.clear();
        }

        /**
         * The title or the icon name may be null. Chart mode uses icons, and plain mode uses a
         * title.
         */
        public void addFragment(Fragment fragment, String title, String iconURL) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
            fragmentIconList.add(iconURL);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        public String getFragmentIconList(int position) {
            return fragmentIconList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE makes the pager treat every existing page as removed
            // whenever the data changes.
            return POSITION_NONE;
        }
    }

    /**
     * Display scan progress dialog
     */
    public synchronized void showScanProgressDialog(boolean doShow) {
        // Synchronized so a show and a dismiss from different callers do not interleave.
        if (doShow) {
        	transparentProgressDialog.show();
        } else {
			transparentProgressDialog.dismiss();
        }
    }

    /**
     * The only entry point used by the fetch code.
     */
    public synchronized void showScanProgress(boolean doShow) {
            showScanProgressDialog(doShow);
    }

	/**
	 * Column descriptor that resolves a mapped header to its index and side. A description is kept
	 * as one setting holding a list of settings.
	 */
	private class GanntChartSetting{
        String mHeaderName;
        String mType;
        int mPosition;
        /**
         * Filled only for the description mapping, with one entry per description column.
         */
        ArrayList<GanntChartSetting> ganntChartSettings;
        GanntChartDelay ganntChartDelay;

        GanntChartSetting(){

        }

        GanntChartSetting(String headerName, int position, String type){
            mHeaderName = headerName;
            mType = type;
            mPosition = position;
        }

        public String getmHeaderName() {
            return mHeaderName;
        }

        public void setmHeaderName(String mHeaderName) {
            this.mHeaderName = mHeaderName;
        }

        public String getmType() {
            return mType;
        }

        public void setmType(String mType) {
            this.mType = mType;
        }

        public int getmPosition() {
            return mPosition;
        }

        public void setmPosition(int mPosition) {
            this.mPosition = mPosition;
        }

        public ArrayList<GanntChartSetting> getGanntChartSettings() {
            return ganntChartSettings;
        }

        public void setGanntChartSettings(ArrayList<GanntChartSetting> ganntChartSettings) {
            this.ganntChartSettings = ganntChartSettings;
        }

        public GanntChartDelay getGanntChartDelay() {
            return ganntChartDelay;
        }

        public void setGanntChartDelay(GanntChartDelay ganntChartDelay) {
            this.ganntChartDelay = ganntChartDelay;
        }
    }

    /**
     * Groups the delay, start and end columns that calculateDelay reads for a single row.
     */
    private class GanntChartDelay{
	    GanntChartSetting delay;
	    GanntChartSetting startDate;
	    GanntChartSetting endDate;

        public GanntChartSetting getDelay() {
            return delay;
        }

        public void setDelay(GanntChartSetting delay) {
            this.delay = delay;
        }

        public GanntChartSetting getStartDate() {
            return startDate;
        }

        public void setStartDate(GanntChartSetting startDate) {
            this.startDate = startDate;
        }

        public GanntChartSetting getEndDate() {
            return endDate;
        }

        public void setEndDate(GanntChartSetting endDate) {
            this.endDate = endDate;
        }
    }

    /**
     * One Gantt bar. Its dates stay as the table's strings until serialization.
     */
    private class GanntChartRow{
		String uniqueId;
		String title;
		String startDate;
		String endDate;
		String description;
		/**
		 * -1 means unset for both duration and percentComplete. postProcessGanntArray writes null
		 * for that value.
		 */
		int duration = -1;
		String dependency;
		int percentComplete = -1;
		/**
		 * Non-zero only on the extra rows made by getDelayRow. It switches the bar label to
		 * "Delay=N".
		 */
		int delay = 0;
		String color;

		GanntChartRow(){
			
		}

		public GanntChartRow(String uniqueId, String title, String startDate, String endDate, String description, int duration, String dependency, int percentComplete){
			this.uniqueId = uniqueId;
			this.title = title;
			this.startDate = startDate;
			this.endDate = endDate;
			this.description = description;
			this.duration = duration;
			this.dependency = dependency;
			this.percentComplete = percentComplete;
		}

        public String getUniqueId() {
            return uniqueId;
        }

        public void setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getDependency() {
            return dependency;
        }

        public void setDependency(String dependency) {
            this.dependency = dependency;
        }

        public int getPercentComplete() {
            return percentComplete;
        }

        public void setPercentComplete(int percentComplete) {
            this.percentComplete = percentComplete;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

        /**
         * Returns "" unless both tableModel and the mapping exist. Otherwise each table row
         * becomes one bar, plus an optional delay bar, serialized and embedded in a Google Charts
         * timeline page.
         */
        private String getGanntChartData(TableModal tableModal, TableUIConfigModel.ChartMapModel chartMapModel){
        String ganntChartData = "";
            // The check is on the field tableModel, while the rows are read from the tableModal
            // argument.
            if(tableModel != null) {
                if(chartMapModel!=null) {
                    // The title, start and end columns are always mapped. Description, delay and
                    // status are optional.
                    GanntChartSetting ganntChartTitle = new GanntChartSetting(chartMapModel.getTitle(), getPos(chartMapModel.getTitle()), getType(chartMapModel.getTitle()));
                    GanntChartSetting ganntChartStartDate = new GanntChartSetting(chartMapModel.getStartDate(), getPos(chartMapModel.getStartDate()), getType(chartMapModel.getStartDate()));
                    GanntChartSetting ganntChartEndDate = new GanntChartSetting(chartMapModel.getEndDate(), getPos(chartMapModel.getEndDate()), getType(chartMapModel.getEndDate()));
                    GanntChartSetting ganntChartDescription = null;
                    GanntChartSetting ganntChartDelay = null;
                    if(chartMapModel.getDescription() != null && chartMapModel.getDescription().length>0){
                        ganntChartDescription = new GanntChartSetting();
                        for(String headerName:chartMapModel.getDescription()){
                            if(ganntChartDescription.getGanntChartSettings() == null)
                                ganntChartDescription.setGanntChartSettings(new ArrayList<TableReportTabsWithChartsFragment.GanntChartSetting>());
                            ganntChartDescription.getGanntChartSettings().add(new TableReportTabsWithChartsFragment.GanntChartSetting(headerName, getPos(headerName), getType(headerName)));
                        }
                    }

                    if(chartMapModel.getDelay()!= null){
                        ganntChartDelay = new GanntChartSetting(chartMapModel.getDelay(), getPos(chartMapModel.getDelay()), getType(chartMapModel.getDelay()));
                    }

                    GanntChartSetting status = null;
                    if(chartMapModel.getStatus() != null)
                        status = new GanntChartSetting(chartMapModel.getStatus(), getPos(chartMapModel.getStatus()), getType(chartMapModel.getStatus()));
                    ArrayList<GanntChartRow> ganntChartRowArray = new ArrayList<>();
                    // Same row-count rule as the filters: right cells divided by right headers.
                    for (int i = 0; i < tableModal.getRightCellsData().length / tableModal.getRightHeaders().length; i++) {
                        GanntChartRow ganntChartRow = new GanntChartRow();
                        ganntChartRow.setTitle(getTableRowFieldData(tableModal, ganntChartTitle.getmHeaderName(), ganntChartTitle.getmPosition(), ganntChartTitle.getmType(), i, false));
                        if(ganntChartDescription != null && ganntChartDescription.getGanntChartSettings()!=null && ganntChartDescription.getGanntChartSettings().size() > 0){
                            String description = "";
                            for(GanntChartSetting ganntChartSetting:ganntChartDescription.getGanntChartSettings()){
                                try {
                                    String descriptionField = getTableRowFieldData(tableModal, ganntChartSetting.getmHeaderName(), ganntChartSetting.getmPosition(), ganntChartSetting.getmType(), i, false);
                                    if (descriptionField != null)
                                        description = description.concat(ganntChartSetting.getmHeaderName().concat(":").concat(descriptionField).concat(" | "));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // The fields are joined as "H:v | ", and two characters are cut from
                            // the end. For example, "A:1 | B:2 | " becomes "A:1 | B:2 " with a
                            // trailing space.
                            if(description.trim().length()>0)
                                ganntChartRow.setDescription(description.substring(0, description.length()-2));
                        }
                        ganntChartRow.setStartDate(getTableRowFieldData(tableModal, ganntChartStartDate.getmHeaderName(),ganntChartStartDate.getmPosition(), ganntChartStartDate.getmType(), i, false));
                        ganntChartRow.setEndDate(getTableRowFieldData(tableModal, ganntChartEndDate.getmHeaderName(),ganntChartEndDate.getmPosition(), ganntChartEndDate.getmType(), i, false));
                        if(status != null)
                            ganntChartRow.setColor(getColorFromStatus(getTableRowFieldData(tableModal, status.getmHeaderName(),status.getmPosition(), status.getmType(), i, false)));
                        GanntChartRow delayRow = null;
                        if(ganntChartDelay!=null) {
                            try {
                                String delay = getTableRowFieldData(tableModal, ganntChartDelay.getmHeaderName(), ganntChartDelay.getmPosition(), ganntChartDelay.getmType(), i, false);
                                // Empty, "--" and "0" mean no delay. A value that is not an
                                // integer throws, is caught, and adds no extra bar.
                                if (delay != null && delay.trim().length() != 0 && !delay.trim().equals("--") && !delay.trim().equals("0")) {
                                    if (Integer.parseInt(delay) != 0)
                                        delayRow = getDelayRow(ganntChartRow, Integer.parseInt(delay));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // The delay bar goes right after its own row and has the same title, so
                        // groupByRowLabel draws it on the same line.
                        ganntChartRowArray.add(ganntChartRow);
                        if(delayRow != null)
                            ganntChartRowArray.add(delayRow);
                    }
                    // Reset here because postProcessGanntTimeLineArray appends to it instead of
                    // starting fresh.
                    colorRows = "";
                    String data = postProcessGanntTimeLineArray(ganntChartRowArray);
                    // Both branches produce the same page template. The encoded data is decoded
                    // and parsed in the page, and each row's date arrays are turned into
                    // JavaScript Dates, which take zero-based months.
                    if(status!=null)
                        return "<!DOCTYPE html>\n" +
                                "<html lang=\"en\">\n" +
                                "<head>\n" +
                                "    <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n" +
                                "    <script type=\"text/javascript\">\n" +
                                "        google.charts.load('current', {'packages':['timeline']});\n" +
                                "        google.charts.setOnLoadCallback(drawChart); \n"
                                + "        function drawChart() {\n" +
                                "            var url_string = window.location.href;\n" +
                                "            var url = new URL(url_string);\n" +
                                "            var urlData = JSON.parse(decodeURIComponent(\"" + data +
                                "\"));\n\n" +
                                "            var data = new google.visualization.DataTable(); \n" +
                                "            data.addColumn({ type: 'string', id:'RowLabel'});\n" +
                                "            data.addColumn({ type: 'string', id:'dummy bar label'});\n" +
                                "            data.addColumn({ type: 'string', id: 'Tooltip', role: 'tooltip', 'p': {'html': true} });\n" +
                                "            data.addColumn({ type: 'string', id: 'Style',  role: 'style'  });" +
                                "            data.addColumn({ type: 'date', id:'StartDate'});\n" +
                                "            data.addColumn({ type: 'date', id:'EndDate'});\n" +
                                "\n" +
                                "            urlData.forEach(function (dataRow) {\n" +
                                "                dataRow[4] = new Date(dataRow[4][0],dataRow[4][1],dataRow[4][2]);\n" +
                                "                dataRow[5] = new Date(dataRow[5][0],dataRow[5][1],dataRow[5][2]);\n" +
                                "                data.addRow(dataRow);\n" +
                                "            }); \n" +
                                "            var chart = new \t\t\tgoogle.visualization.Timeline(document.getElementById('chart_div')); \n"+
                                "            var options = { " +
                                "              timeline: { groupByRowLabel: true },"+
                                "\n             };\n" +
                                "            chart.draw(data,options);\n" +
                                "        }\n" +
                                "    </script>\n" +
                                "</head>\n" +
                                "<body>\n" +
                                "<div id=\"chart_div\" style=\"height: 100vh;\"></div>\n" +
                                "</body>\n" +
                                "</html>";
                    else
                        return "<!DOCTYPE html>\n" +
                                "<html lang=\"en\">\n" +
                                "<head>\n" +
                                "    <script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n" +
                                "    <script type=\"text/javascript\">\n" +
                                "        google.charts.load('current', {'packages':['timeline']});\n" +
                                "        google.charts.setOnLoadCallback(drawChart); \n"
                                + "        function drawChart() {\n" +
                                "            var url_string = window.location.href;\n" +
                                "            var url = new URL(url_string);\n" +
                                "            var urlData = JSON.parse(decodeURIComponent(\"" + data +
                                "\"));\n\n" +
                                "            var data = new google.visualization.DataTable(); \n" +
                                "            data.addColumn({ type: 'string', id:'RowLabel'});\n" +
                                "            data.addColumn({ type: 'string', id:'dummy bar label'});\n" +
                                "            data.addColumn({ type: 'string', id: 'Tooltip', role: 'tooltip', 'p': {'html': true} });\n" +
                                "            data.addColumn({ type: 'string', id: 'Style',  role: 'style'  });" +
                                "            data.addColumn({ type: 'date', id:'StartDate'});\n" +
                                "            data.addColumn({ type: 'date', id:'EndDate'});\n" +
                                "\n" +
                                "            urlData.forEach(function (dataRow) {\n" +
                                "                dataRow[4] = new Date(dataRow[4][0],dataRow[4][1],dataRow[4][2]);\n" +
                                "                dataRow[5] = new Date(dataRow[5][0],dataRow[5][1],dataRow[5][2]);\n" +
                                "                data.addRow(dataRow);\n" +
                                "            }); \n" +
                                "            var chart = new \t\t\tgoogle.visualization.Timeline(document.getElementById('chart_div')); \n"+
                                "            var options = { " +
                                "              timeline: { groupByRowLabel: true },"+
                                "\n             };\n" +
                                "            chart.draw(data,options);\n" +
                                "        }\n" +
                                "    </script>\n" +
                                "</head>\n" +
                                "<body>\n" +
                                "<div id=\"chart_div\" style=\"height: 100vh;\"></div>\n" +
                                "</body>\n" +
                                "</html>";
                }
            }
            // Reached only when tableModel or the mapping is null.
            return ganntChartData;
    }

    /**
     * Builds a bar that starts the day after the original end and lasts |delay| days. For example,
     * an end on day 10 with a delay of 3 gives days 11 to 13. Positive delays get one fixed color
     * and negative delays another.
     */
    private GanntChartRow getDelayRow(GanntChartRow originalRow, int delay){
        GanntChartRow ganntChartRow = null;
        try{
            GanntChartRow delayRow = new GanntChartRow();
            delayRow.setTitle(originalRow.getTitle());
            // findNextDate returns null for unparseable dates. Only a null end, checked below,
            // makes this method return null.
            delayRow.setStartDate(findNextDate(originalRow.getEndDate(), 1));
            // The tooltip reads as the localized delay word, "=", then the signed delay.
            delayRow.setDescription(getContext().getString(R.string.delay).concat("=").concat(String.valueOf(delay)));
            String nextEndDate = findNextDate(originalRow.getEndDate(), Math.abs(delay));
            // A null here means the end date was unparseable or in the two-digit-year form.
            if(nextEndDate == null)
                return null;
            delayRow.setEndDate(nextEndDate);
            // The caller never passes 0, so the branch that copies the original color is reached
            // only through other calls.
            if(delay>0)
                delayRow.setColor("#B71C1C");
            else if(delay<0)
                delayRow.setColor("#4CAF50");
            else
                delayRow.setColor(originalRow.getColor());
            delayRow.setDelay(delay);
            ganntChartRow = delayRow;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ganntChartRow;
    }

    /**
     * Accepts "yyyy-MM-dd" or "dd-MM-yyyy", either optionally followed by a space and a time. It
     * normalizes the date to yyyy-MM-dd, adds deltaDays and returns the result, or null on any
     * failure.
     */
    private String findNextDate(String date, int deltaDays){
        String ret = null;
        try{
            String tmp = date;
            String[] dateArr = tmp.split("-");
            // First and last parts of two digits each mean a two-digit year, which is rejected.
            if(dateArr[0].length()==2 && dateArr[2].length()==2)
                return null;
            // A four-digit first part is kept in order. Otherwise the parts are reversed, so
            // "31-01-YYYY" becomes "YYYY-01-31", and any time after a space is dropped.
            tmp = (dateArr[0].length()==4? dateArr[0].concat("-").concat(dateArr[1]).concat("-").concat(dateArr[2].split(" ")[0]):
                    dateArr[2].split(" ")[0].concat("-").concat(dateArr[1]).concat("-").concat(dateArr[0].split(" ")[0]));
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dt = null;
            Calendar dtCal = Calendar.getInstance();
            try {
                dt = df.parse(tmp);
                dtCal.setTime(dt);
                dtCal.add(Calendar.DATE, deltaDays);
                // Calendar handles rolling across month and year ends.
                ret = new SimpleDateFormat("yyyy-MM-dd").format(dtCal.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Maps a status, trimmed and upper-cased, to a hex color. Null, empty or unlisted statuses get
     * the default case.
     */
    private String getColorFromStatus(String status){
        String color = "";
        switch (status == null ? "" : status.trim().toUpperCase()){
            case "ACTIVE" : color = "#FFEB3B"; break;
            case "DELAYED" : color = "#EF9A9A"; break;
            case "COMPLETED" : color = "#4CAF50"; break;
            case "ESCALATED" : color = "#795548"; break;
            case "ASSIGNED" : color = "#2196F3"; break;
            case "NOT ASSIGNED" : color = "#2196F3"; break;
            default: color = "#E91E63"; break;
        }
        return color;
    }
    /**
     * The cell index is row times the side's header count plus pos. For example, 4 right headers,
     * row 2 and pos 1 give index 9. With getValue set, an empty title falls back to the cell's
     * numeric type value. Every call in this class passes false.
     */
    private String getTableRowFieldData(TableModal tableModal, String header, int pos, String type, int rowNumber, boolean getValue){
	    if(type.equals(LEFT_TYPE)){
	        // pos must come from getPos on the same side, or the index points at the wrong column.
	        int cellPos = rowNumber*tableModal.getLeftHeaders().length + pos;
	        if(getValue && (tableModal.getLeftCellsData()[cellPos].getTitle() == null || tableModal.getLeftCellsData()[cellPos].getTitle().trim().length()==0) && tableModal.getLeftCellsData()[cellPos].getExtraConfig()!=null && tableModal.getLeftCellsData()[cellPos].getExtraConfig().getTypeArgs() != null && tableModal.getLeftCellsData()[cellPos].getExtraConfig().getTypeArgs().getValue() != -1)
                return String.valueOf(tableModal.getLeftCellsData()[cellPos].getExtraConfig().getTypeArgs().getValue());
	        else
			    return tableModal.getLeftCellsData()[cellPos].getTitle();
		} else {
	        int cellPos = rowNumber*tableModal.getRightHeaders().length + pos;
            if(getValue && (tableModal.getRightCellsData()[cellPos].getTitle() == null || tableModal.getRightCellsData()[cellPos].getTitle().trim().length()==0) && tableModal.getRightCellsData()[cellPos].getExtraConfig()!=null && tableModal.getRightCellsData()[cellPos].getExtraConfig().getTypeArgs() != null && tableModal.getRightCellsData()[cellPos].getExtraConfig().getTypeArgs().getValue() != -1)
                return String.valueOf(tableModal.getRightCellsData()[cellPos].getExtraConfig().getTypeArgs().getValue());
            else
                return tableModal.getRightCellsData()[cellPos].getTitle();
		}
    }
    /**
     * Same indexing as getTableRowFieldData, but it returns the cell object so that
     * getFilterTableModel copies whole cells.
     */
    private TableModal.TableCell getTableRowCellData(TableModal tableModal, String header, int pos, String type, int rowNumber){
        if(type.equals(LEFT_TYPE)){
            int cellPos = rowNumber*tableModal.getLeftHeaders().length + pos;
            return tableModal.getLeftCellsData()[cellPos];
        } else {
            int cellPos = rowNumber*tableModal.getRightHeaders().length + pos;
            return tableModal.getRightCellsData()[cellPos];
        }
    }

    /**
     * Reset by getGanntChartData and filled by postProcessGanntTimeLineArray as a "colors: [...]"
     * string.
     */
    String colorRows="";
    /**
     * Serializes each bar as [label, bar label, tooltip, style, [y,m-1,d], [y,m-1,d]], with the
     * strings URL-encoded. Bars with missing or two-digit-year dates, or with a start after the
     * end, are logged and skipped. Returns "[r1,r2,...]", or "" when none remain.
     */
    private String postProcessGanntTimeLineArray(ArrayList<GanntChartRow> ganntChartRowData){
        String dataForWebView = "";
        StringBuilder dataArrForWebView = new StringBuilder();
        for(int i = 0; i < ganntChartRowData.size(); i++){
            GanntChartRow ganntChartRow = ganntChartRowData.get(i);
            StringBuilder stringBuilder = new StringBuilder();
            if(ganntChartRow.getTitle()!=null) {
                    // The title is HTML-stripped and quoted before encoding so that it parses as a
                    // JSON string in the page.
                    String tmpGanntChartRowTitle = "\"".concat(Utils.getValueFromHtml(ganntChartRow.getTitle()).toString()).concat("\"");
                    stringBuilder.append(Utils.URLEncodeString(tmpGanntChartRowTitle));
            } else {
                    stringBuilder.append(Utils.URLEncodeString("\"\""));
            }
            if(ganntChartRow.getDescription() != null && ganntChartRow.getDescription().trim().length()>0){
                String desc = "\"".concat(ganntChartRow.getDescription()).concat("\"");
                // Delay bars put "Delay=N" in the bar-label column. Other bars get null there and
                // only a tooltip.
                if(ganntChartRow.getDelay()!=0) {
                    String delay = "\"".concat("Delay=").concat(String.valueOf(ganntChartRow.getDelay())).concat("\"");
                    stringBuilder.append(",").append(Utils.URLEncodeString(delay)).append(",").append(Utils.URLEncodeString(desc));
                }
                else
                    stringBuilder.append(",null,").append(Utils.URLEncodeString(desc));
            }else {
                // Without a description both the bar label and the tooltip are null.
                stringBuilder.append(",null,").append("null");
            }
			if(ganntChartRow.getColor()!=null){
				// The style column takes the form " color: <hex>".
				String rowStyle = "\" color: ".concat(ganntChartRow.getColor()).concat("\"");
				stringBuilder.append(",").append(Utils.URLEncodeString(rowStyle));
			} else {
				stringBuilder.append(",null");
			}
            if(ganntChartRow.getStartDate() != null && ganntChartRow.getStartDate().trim().length()>0) {

                String[] dateArr = ganntChartRow.getStartDate().split("-");
                // This start date is rejected here, so this row contributes nothing.
                if(dateArr[0].length()==2 && dateArr[2].length()==2){
					Log.e("TwigMe", "Row skipped to show on gantt chart because of invalid start date ".concat(ganntChartRow.getStartDate()));
				} else {
					Date startDate;
					if (dateArr[0].length() == 4) {
						// The month is reduced by one for JavaScript Date. For example,
						// "YYYY-03-05" becomes [YYYY,2,5].
						stringBuilder.append(",[").append(dateArr[0]).append(",").append(String.valueOf(Integer.parseInt(dateArr[1]) - 1)).append(",").append(String.valueOf(Integer.parseInt(dateArr[2].split(" ")[0])).concat("]"));
						startDate = Utils.convertDateStringToDate(dateArr[0].concat("-").concat(dateArr[1]).concat("-").concat(dateArr[2].split(" ")[0]), "yyyy-MM-dd");
					} else {
						// Day-first dates are reversed into year, month minus one, and day.
						stringBuilder.append(",[").append(dateArr[2].split(" ")[0]).append(",").append(String.valueOf(Integer.parseInt(dateArr[1]) - 1)).append(",").append(String.valueOf(Integer.parseInt(dateArr[0])).concat("]"));
						startDate = Utils.convertDateStringToDate(dateArr[2].split(" ")[0].concat("-").concat(dateArr[1]).concat("-").concat(dateArr[0].split(" ")[0]), "yyyy-MM-dd");
					}

					if (ganntChartRow.getEndDate() != null && ganntChartRow.getEndDate().trim().length() > 0) {

						String[] dateArr2 = ganntChartRow.getEndDate().split("-");
						if (dateArr2[0].length() == 2 && dateArr2[2].length() == 2) {
							Log.e("TwigMe", "Row skipped to show on gantt chart because of invalid end date ".concat(ganntChartRow.getEndDate()));
						} else {
							Date endDate;
							if (dateArr2[0].length() == 4) {
								stringBuilder.append(",[").append(dateArr2[0]).append(",").append(String.valueOf(Integer.parseInt(dateArr2[1]) - 1)).append(",").append(String.valueOf(Integer.parseInt(dateArr2[2].split(" ")[0])).concat("]"));
								endDate = Utils.convertDateStringToDate(dateArr2[0].concat("-").concat(dateArr2[1]).concat("-").concat(dateArr2[2].split(" ")[0]), "yyyy-MM-dd");
							} else {
								stringBuilder.append(",[").append(dateArr2[2].split(" ")[0]).append(",").append(String.valueOf(Integer.parseInt(dateArr2[1]) - 1)).append(",").append(String.valueOf(Integer.parseInt(dateArr2[0])).concat("]"));
								endDate = Utils.convertDateStringToDate(dateArr2[2].split(" ")[0].concat("-").concat(dateArr2[1]).concat("-").concat(dateArr2[0].split(" ")[0]), "yyyy-MM-dd");
							}
							String dataInArray = "[".concat(stringBuilder.toString()).concat("]");
							// Equal dates are kept. If either date fails to convert and comes back
							// null, the row is kept too.
							if (startDate != null && endDate != null && startDate.after(endDate)) {
								//check if start date is before end date
								Log.e("TwigMe", "Row ".concat(String.valueOf(i)).concat(" skipped to show on gantt chart because of end date is before start date ").concat(dataInArray));
							} else {
								// Only rows that pass every check reach the returned data, each
								// followed by a comma that is trimmed at the end.
								dataForWebView = dataForWebView.concat(dataInArray).concat(",");
								dataArrForWebView.append("[".concat(stringBuilder.append(",").append(ganntChartRow.getColor()).toString()).concat("]")).append(",");
								// The color is added in the same order as the rows kept in the
								// data.
								colorRows = colorRows.concat("\'").concat(String.valueOf(ganntChartRow.getColor())).concat("\',");
							}

						}

					} else {
						Log.e("TwigMe", "Row skipped to show on gantt chart because of invalid end date ".concat(ganntChartRow.getEndDate()!=null?ganntChartRow.getEndDate():""));
					}
				}
			} else {
                Log.e("TwigMe", "Row skipped to show on gantt chart because of invalid start date ".concat(ganntChartRow.getStartDate()!=null?ganntChartRow.getStartDate():""));
            }
        }
        // Drops the last comma and wraps the rows in an outer array.
        if(dataForWebView.length()>0)
            dataForWebView = "[".concat(dataForWebView.substring(0, dataForWebView.length()-1)).concat("]");
        if(colorRows.length()>0)
			colorRows = "colors: [".concat(colorRows.substring(0, colorRows.length()-1)).concat("]");
        return dataForWebView;
    }

    /**
     * Builds rows as [id, name, description, start, end, duration, percent, dependency] with
     * months not shifted. Rows with a missing start or end, or a two-digit-year date, are skipped
     * with continue.
     */
    private String postProcessGanntArray(ArrayList<GanntChartRow> ganntChartRowData){
        String ganntChartData = "";
        for(GanntChartRow ganntChartRow:ganntChartRowData){
            StringBuilder stringBuilder = new StringBuilder();
            if(ganntChartRow.getUniqueId() != null) {
                // Spaces are removed from the id before it is quoted and encoded.
                String tmpGanntChartRowId = "\"".concat(ganntChartRow.getUniqueId().replaceAll(" ", "")).concat("\"");
                stringBuilder.append(Utils.URLEncodeString(tmpGanntChartRowId));
            }
            if(ganntChartRow.getTitle()!=null) {
                if(ganntChartRow.getUniqueId()== null || ganntChartRow.getUniqueId().trim().length()==0) {
                    // Without an id, one is made from the title without spaces plus the current
                    // time in milliseconds.
                    String tmpGanntChartRowTitle = "\"".concat(ganntChartRow.getTitle().replaceAll(" ", "")).concat(String.valueOf(System.currentTimeMillis())).concat("\"");
                    stringBuilder.append(Utils.URLEncodeString(tmpGanntChartRowTitle));
                }
                    String tmpGanntChartRowTitle = "\"".concat(Utils.getValueFromHtml(ganntChartRow.getTitle()).toString()).concat("\"");
                    stringBuilder.append(",").append(Utils.URLEncodeString(tmpGanntChartRowTitle));

            }
            if(ganntChartRow.getDescription() != null && ganntChartRow.getDescription().trim().length()>0){
                String tmpGanntChartRowDescription = "\"".concat(ganntChartRow.getDescription()).concat("\"");
                stringBuilder.append(",").append(Utils.URLEncodeString(tmpGanntChartRowDescription));
            }
            else
                stringBuilder.append(",null");
            if(ganntChartRow.getStartDate() != null && ganntChartRow.getStartDate().trim().length()>0) {
                String[] dateArr = ganntChartRow.getStartDate().split("-");
                if(dateArr[0].length()==2 && dateArr[2].length()==2)
					continue;
				// A four-digit first part is read as year-first. Otherwise the parts are reversed.
				if(dateArr[0].length()==4)
					stringBuilder.append(",[").append(dateArr[0]).append(",").append(String.valueOf(Integer.parseInt(dateArr[1]))).append(",").append(String.valueOf(Integer.parseInt(dateArr[2].split(" ")[0])).concat("]"));
				else
					stringBuilder.append(",[").append(dateArr[2]).append(",").append(String.valueOf(Integer.parseInt(dateArr[1]))).append(",").append(String.valueOf(Integer.parseInt(dateArr[0])).concat("]"));
            }else
            	continue;
            if(ganntChartRow.getEndDate() != null && ganntChartRow.getEndDate().trim().length()>0) {
                String[] dateArr2 = ganntChartRow.getEndDate().split("-");
				if(dateArr2[0].length()==2 && dateArr2[2].length()==2)
					continue;
				if(dateArr2[0].length()==4)
					stringBuilder.append(",[").append(dateArr2[0]).append(",").append(String.valueOf(Integer.parseInt(dateArr2[1]))).append(",").append(String.valueOf(Integer.parseInt(dateArr2[2].split(" ")[0])).concat("]"));
                else
					stringBuilder.append(",[").append(dateArr2[2]).append(",").append(String.valueOf(Integer.parseInt(dateArr2[1]))).append(",").append(String.valueOf(Integer.parseInt(dateArr2[0])).concat("]"));
            }else
            	continue;
            // -1 is written as null.
            if(ganntChartRow.getDuration()!=-1)
                stringBuilder.append(",").append(String.valueOf(ganntChartRow.getDuration()));
            else
                stringBuilder.append(",").append("null");
            if(ganntChartRow.getPercentComplete()!=-1)
                stringBuilder.append(",").append(String.valueOf(ganntChartRow.getPercentComplete()));
            else
                stringBuilder.append(",").append("null");
            if(ganntChartRow.getDependency() != null && ganntChartRow.getDependency().trim().length()>0){
                String tmpGanntChartRowDependency = "\"".concat(ganntChartRow.getDependency()).concat("\"");
                stringBuilder.append(",").append(Utils.URLEncodeString(tmpGanntChartRowDependency));
            }
            else
                stringBuilder.append(",").append("null");


            ganntChartData = ganntChartData.concat("[").concat(stringBuilder.toString()).concat("]");
            ganntChartData = ganntChartData.concat(",");
        }
        if(ganntChartData.length()>0)
            ganntChartData = "[".concat(ganntChartData.substring(0, ganntChartData.length()-1)).concat("]");
		return ganntChartData;
    }

    /**
     * Returns the header's index within the left headers, or else within the right headers, or -1.
     * A name present on both sides resolves to the left.
     */
    private int getPos(String headerName){
	    for(int i = 0; tableModel.getLeftHeaders() != null && i < tableModel.getLeftHeaders().length;i++){
	        if(headerName.equals(tableModel.getLeftHeaders()[i]))
	            return i;
        }
        // Right headers must be non-null, while left headers may be absent.
        for(int i = 0; i < tableModel.getRightHeaders().length; i++){
	        if(headerName.equals(tableModel.getRightHeaders()[i]))
	            return i;
        }
        return -1;
    }

    /**
     * Checks sides in the same order as getPos, so the side and the index always agree. An unknown
     * header gives "", which readers treat as the right side.
     */
    private String getType(String headerName){
        for(int i = 0; tableModel.getLeftHeaders() != null && i < tableModel.getLeftHeaders().length;i++){
            if(headerName.equals(tableModel.getLeftHeaders()[i]))
                return LEFT_TYPE;
        }
        for(int i = 0; i < tableModel.getRightHeaders().length; i++){
            if(headerName.equals(tableModel.getRightHeaders()[i]))
                return RIGHT_TYPE;
        }
        return "";
    }

    //this is for custom delay: compares the delay with the planned period in days
    private int calculateDelay(TableModal tableModal, GanntChartDelay ganntChartDelay, int rowNumber){
        int output = 0;
        try {
            // The delay cell must hold an integer, or the exception makes the result 0.
            int delay = Integer.parseInt(getTableRowFieldData(tableModal, ganntChartDelay.getDelay().getmHeaderName(), ganntChartDelay.getDelay().getmPosition(), ganntChartDelay.getDelay().getmType(), rowNumber, false));
            String startDate = getTableRowFieldData(tableModal, ganntChartDelay.getStartDate().getmHeaderName(), ganntChartDelay.getStartDate().getmPosition(), ganntChartDelay.getStartDate().getmType(), rowNumber, false);
            String endDate = getTableRowFieldData(tableModal, ganntChartDelay.getEndDate().getmHeaderName(), ganntChartDelay.getEndDate().getmPosition(), ganntChartDelay.getEndDate().getmType(), rowNumber, false);
            // Both dates are read as dd-MM-yyyy and converted to yyyy-MM-dd before parsing.
            startDate = Utils.convertDateTime(startDate, "dd-MM-yyyy", "yyyy-MM-dd");
            endDate = Utils.convertDateTime(endDate, "dd-MM-yyyy", "yyyy-MM-dd");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // A zero-day period makes the division below throw, and the method returns 0.
            int diff = (int) Utils.getDateDifference(simpleDateFormat.parse(startDate), simpleDateFormat.parse(endDate), "Days");
            // The division is between ints before widening, so the fraction is a whole number.
            // Delay 5 with diff 10 gives 15/10 = 1 and an output of 0. Delay -5 gives 5/10 = 0 and
            // an output of (0 - 1) * 100 = -100.
            float fraction = (delay + diff) / diff;
            // A fraction above 1 leaves the output at 0.
            if (fraction <= 1)
                output = (int) ((fraction - 1) * 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

	/**
	 * The body is empty, so the call from setupTableWithCharts changes nothing.
	 */
	public void setTabPagerBackgroundColor(int colorPrimary) {
    }
}
