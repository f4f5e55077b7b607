/*
 * Shows report tabs in a ViewPager with its own TabLayout, optionally under a collapsible second
 * pager that holds one tab per card, and adds a filter menu item that queries the server again.
 * onCreateView picks the layout by whether card models were supplied. Both setup methods tear down
 * and rebuild their adapters, so they can run again after new data arrives. Applying the filter
 * dialog stores a copy of the search model, builds a request body and posts a runnable. That
 * runnable builds the query URL, fetches it, replaces the models from the response and rebuilds
 * the table tabs.
 */
package me.twig.twigme.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.ExpandCollapseCustomAnimation;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.helpers.HackyViewPager;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

/**
 * This fragment shows an optional pager of card tabs above a pager of table report tabs,
 * each with its own tab strip.
 */
public class TableReportPagerFragment extends Fragment {

  //region Private members

  TabLayout tabLayoutCards;
  HackyViewPager viewPagerCards;
  TabLayout tabLayoutTable;
  HackyViewPager viewPagerTable;
  private LinearLayout layTabCards;
  private ImageView imgExpandCollapse;
  View lineSeparator;
  /**
   * Tracks whether the card tab area is open. It starts true and is flipped on each
   * expand/collapse click, so a later rebuild of the card pager keeps the last state.
   */
  private boolean cardTabExpand = true;
  /**
   * Rebuilt from scratch by the two setup methods. pagerAdapterTable is also read by getDataForTab
   * to find the fragment behind a selected tab.
   */
  PagerAdapter pagerAdapterTable, pagerAdapterCards;

  /**
   * Kept so generatePageLevelMenu can clear and refill the menu after onCreateOptionsMenu has
   * handed it over.
   */
  private Menu menu;
  private MenuInflater menuInflater;

  Button btnFilter;
  private TextView txtFilterBadge;
  private ImageView imgFilterMenu;
  /**
   * The handler, runnable and animation below are created together in
   * setupFilterWithBadgeOnTopBar. They repeat the badge shake until stopFilterShakeAnimation
   * removes the pending runnable.
   */
  private Handler filterHandler;
  private Runnable filterRunnable;
  private Animation filterShake;

  private TransparentProgressDialog transparentProgressDialog;

  private String auto_complete_url, auto_complete_method;
  /**
   * Built only when a search model is present. It is posted from the filter dialog's apply
   * callback, which sets jsonObject first, so the runnable can send it as the request body.
   */
  private Runnable typingTimeout;
  private final int TYPING_TIMEOUT = 1000; // 1000ms = 1s
  private final Handler timeoutHandler = new Handler();
  boolean isSearchResult = false;

  private boolean isTyping = false;
  /**
   * Request body for the filter query, and the source of the searchQuery URL parameter. It is
   * replaced each time a filter is applied.
   */
  JSONObject jsonObject;

  public String bgImgUrl = null, toolbarbgimgurl = null;
  public String businesstagid = null;
  public String orgZviceID = null;

  /**
   * A non-null list selects the two-pager layout and the card tab strip. With null, only the table
   * pager is shown.
   */
  ArrayList<CardModel> cardModels;

  TableReportTabsModel tableReportTabsModel;

  String userContext;
  SearchFilterSortModel searchFilterSortModel;
  /**
   * Initial page of the card pager only; the table pager always opens on its first tab.
   */
  private int defaultTabSelectionNumber = 0;
  private boolean onRefreshRemoveTillTopAndThenRefresh = false;
  //endregion Private members

  //region Constructors

  /**
   * Instantiates a TableReportPagerFragment showing only the table tabs.
   */
  public static TableReportPagerFragment createInstance(TableReportTabsModel tableReportTabsModel, String userContext) {
    // cardModels stays null here, so onCreateView picks the table-only layout and no card strip is
    // built.
    TableReportPagerFragment f = new TableReportPagerFragment();
    f.tableReportTabsModel = tableReportTabsModel;
    f.userContext = userContext;
    return f;
  }

  public static TableReportPagerFragment createInstance(ArrayList<CardModel> cardModels,
                                                        TableReportTabsModel tableReportTabsModel, SearchFilterSortModel searchFilterSortModel,
                                                        String userContext, int defaultTabSelectionNumber,
                                                        boolean onRefreshRemoveTillTopAndThenRefresh) {
    // Passing a non-null cardModels list makes onCreateView inflate the layout with both the card
    // pager and the table pager.
    TableReportPagerFragment f = new TableReportPagerFragment();
    f.cardModels = cardModels;
    f.tableReportTabsModel = tableReportTabsModel;
    f.searchFilterSortModel = searchFilterSortModel;
    f.userContext = userContext;
    f.defaultTabSelectionNumber = defaultTabSelectionNumber;
    f.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    return f;
  }

  //endregion Constructors

  //region Overrides

  public TableReportPagerFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View head;
    // The layout choice sets which view fields get bound. In table-only mode the card pager fields
    // stay null.
    if (cardModels != null) {
      head = inflater.inflate(R.layout.fragment_table_report_pager, container, false);
      initViewPagerAndTabsViews(head);
    } else {
      head = inflater.inflate(R.layout.fragment_table_pager, container, false);
      initTableView(head);
    }

    // Runs after the pagers are built, so the background image URLs and org id read from arguments
    // are not yet set when the first gantt tabs are created.
    initVariables();
    initSearchAndFilterView(head);
    return head;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public void onStart() {
    super.onStart();

  }

  private void initVariables() {
    Bundle args = this.getArguments();
    if (args != null) {
      // The same "bgimgurl" argument fills both bgImgUrl and toolbarbgimgurl. A missing Bundle
      // leaves all four values null.
      bgImgUrl = args.getString("bgimgurl");
      toolbarbgimgurl = args.getString("bgimgurl");
      orgZviceID = args.getString("orgZviceID");
      businesstagid = args.getString("businesstagid");
    }
  }

  private void initSearchAndFilterView(View head) {
    btnFilter = (Button) head.findViewById(R.id.btnFilter);
    initSearchAndFilterVariables();
  }

  public void initSearchAndFilterVariables() {
    // The progress dialog is recreated on every call, including after each successful filter
    // query, and cannot be dismissed by the user.
    transparentProgressDialog = new TransparentProgressDialog(getContext(), R.drawable.progress_dialog);
    transparentProgressDialog.setCancelable(false);

    if (searchFilterSortModel != null) {
      auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
      auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();
      // Runs on the main thread after the apply callback posts it. It adds fns_filter, fns_sort
      // and searchQuery to the search URL in that order. Each step parses the current URL again so
      // that it starts with "?" if no parameters exist yet and "&" otherwise.
      typingTimeout = new Runnable() {

        @Override
        public void run() {
          isTyping = false;
          String url = auto_complete_url;
          Uri uri = Uri.parse(url);
          String searchQuery = searchFilterSortModel.getKeyValueTypeFilter();
          // Example: a URL with no query, filter "a b" and sort "name" becomes
          // url?fns_filter=a+b&fns_sort=name&searchQuery= when jsonObject has no searchQuery.
          // URLEncoder turns the space into "+".
          if (searchQuery != null) {
            try {
              if (uri.getQueryParameterNames().size() == 0) {
                // An encoding failure is printed and the parameter is left off; the request still
                // goes out.
                url = url.concat("?fns_filter=").concat(URLEncoder.encode(searchQuery, "UTF-8"));
              } else {
                url = url.concat("&fns_filter=").concat(URLEncoder.encode(searchQuery, "UTF-8"));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          String selectedSort = searchFilterSortModel.getSelectedSort();
          if (selectedSort != null) {
            Uri uri1 = Uri.parse(url);
            try {
              if (uri1.getQueryParameterNames().size() == 0) {
                url = url.concat("?fns_sort=").concat(URLEncoder.encode(selectedSort, "UTF-8"));
              } else {
                url = url.concat("&fns_sort=").concat(URLEncoder.encode(selectedSort, "UTF-8"));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          Uri uri2 = Uri.parse(url);

          // Unlike filter and sort, searchQuery is always appended, as an empty value when
          // jsonObject lacks that key.
          String searchquery = "";

          try {
            if (jsonObject != null && jsonObject.has("searchQuery")) {
              searchquery = jsonObject.getString("searchQuery");
            }
            if (uri2.getQueryParameterNames().size() == 0) {
              url = url.concat("?searchQuery=").concat(URLEncoder.encode(searchquery, "UTF-8"));
            } else {
              url = url.concat("&searchQuery=").concat(URLEncoder.encode(searchquery, "UTF-8"));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          showScanProgress(true);
          // The same jsonObject is sent as the body with the method named by the search model.
          TwigmeAPI.fetch(getContext(), url, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
              showScanProgress(false);
              try {
                // The order matters: the response updates the search and table models first, then
                // the runnable is rebuilt against the new search URL, then the table tabs are
                // rebuilt from the new table model.
                refreshVariables(result.getResponseText());
                initSearchAndFilterVariables();
                setupPagerAndTabsForTables();

                Utils.hideKeyboard(getActivity());
                if (getActivity() instanceof MainActivity) {
                  ((MainActivity) getActivity()).expandToolBar(false);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
              showScanProgress(false);
              // On failure the progress dialog is closed and the message is shown. The current
              // tabs and models are left as they were.
              Utils.showToast(getContext(), "" + result.getFailureMessage());
            }
          });

        }
      };
    }
  }

  private void initViewPagerAndTabsViews(View view) {
    layTabCards = (LinearLayout) view.findViewById(R.id.layTabCards);
    tabLayoutCards = (TabLayout) view.findViewById(R.id.tabLayoutCards);
    viewPagerCards = (HackyViewPager) view.findViewById(R.id.viewPagerCards);
    imgExpandCollapse = (ImageView) view.findViewById(R.id.imgExpandCollapse);
    tabLayoutTable = (TabLayout) view.findViewById(R.id.tabLayoutTable);
    viewPagerTable = (HackyViewPager) view.findViewById(R.id.viewPagerTable);
    lineSeparator = view.findViewById(R.id.lineSeparator);
    // Card tabs are built before table tabs. Both setups end by applying the toolbar color to the
    // table tab strip.
    setupPagerAndTabsForCards();
    setupPagerAndTabsForTables();
  }

  private void initCardView(View view) {
    layTabCards = (LinearLayout) view.findViewById(R.id.layTabCards);
    tabLayoutCards = (TabLayout) view.findViewById(R.id.tabLayoutCards);
    viewPagerCards = (HackyViewPager) view.findViewById(R.id.viewPagerCards);
    imgExpandCollapse = (ImageView) view.findViewById(R.id.imgExpandCollapse);
    lineSeparator = view.findViewById(R.id.lineSeparator);
    setupPagerAndTabsForCards();
  }

  private void initTableView(View view) {
    tabLayoutTable = (TabLayout) view.findViewById(R.id.tabLayoutTable);
    viewPagerTable = (HackyViewPager) view.findViewById(R.id.viewPagerTable);
    setupPagerAndTabsForTables();
  }

  public void setTabPagerBackgroundColor(int color) {
    // Example: a color of 0xFF3F51B5 is applied as is. Only the exact value -1 is treated as "no
    // color".
    if (color != -1) { // skip when color is -1.
      tabLayoutTable.setBackgroundColor(color);
    }
  }

  public void setupPagerAndTabsForCards() {
    // Clearing the tabs and the adapter first lets this method run more than once without stale
    // pages or duplicate tabs.
    tabLayoutCards.removeAllTabs();
    viewPagerCards.setAdapter(null);
    viewPagerCards.autoHeight = false;


    if (cardModels == null) {
      tabLayoutCards.setVisibility(View.GONE);
      viewPagerCards.setVisibility(View.GONE);
      lineSeparator.setVisibility(View.GONE);
      return;
    } else {
      lineSeparator.setVisibility(View.VISIBLE);
      tabLayoutCards.setVisibility(View.VISIBLE);
      viewPagerCards.setVisibility(View.VISIBLE);
    }

    final int defaultSelectionIndex = defaultTabSelectionNumber;

    pagerAdapterCards = new PagerAdapter(getChildFragmentManager());
    try {
      //Building one tab per card.
      for (CardModel cardModel : cardModels) {
        // Null entries are skipped. The index stored on each card is the adapter count before the
        // add, so cards get 0, 1, 2... in tab order with no gaps for skipped entries.
        if (cardModel != null) {
          String tabTitle = cardModel.getTitle();
          // The title moves from the card to the tab label, so the card inside the page does not
          // show it a second time.
          cardModel.setTitle(null);
          cardModel.setCardInTabTableIndex(pagerAdapterCards.getCount());

          ApiResponseCardListSource ac = new ApiResponseCardListSource();
          CardListDataSource cds = new CardListDataSource();

          // Each tab shows a one-element list wrapped in a fresh response object, so every page
          // gets its own data source.
          cds.elements = new LinkedList<>();
          cds.elements.add(cardModel);
          ac.data = cds;

          pagerAdapterCards.addFragment(CardsListFragment.createInstance(ac, true, true), tabTitle);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      // An exception ends the loop. Tabs added before it are kept and shown.
      Log.e("TwigMe", "" + e.getMessage());
    }

    viewPagerCards.setAdapter(pagerAdapterCards);
    // The initial page is set before setupWithViewPager, so the strip opens on
    // defaultTabSelectionNumber rather than tab 0.
    viewPagerCards.setCurrentItem(defaultSelectionIndex);
    tabLayoutCards.setupWithViewPager(viewPagerCards);

    // Keeping as many offscreen pages as there are tabs means every card page stays alive once
    // created, and no page is rebuilt when the user swipes back.
    viewPagerCards.setOffscreenPageLimit(pagerAdapterCards.getCount());
    if (getActivity() instanceof MainActivity) {
      setTabPagerBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
    }

    // Expand and Collapse card tabs
    imgExpandCollapse.setVisibility(View.VISIBLE);
    View.OnClickListener expand_collapse = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The icon changes when the animation ends, but cardTabExpand flips at once. A second tap
        // during an animation therefore starts the opposite animation.
        if (!cardTabExpand) {
          //Expand
          ExpandCollapseCustomAnimation expandCollapseAnimation = new ExpandCollapseCustomAnimation(layTabCards, 500, 0);
          expandCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              imgExpandCollapse.setImageResource(R.mipmap.ic_action_expand_less);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
          layTabCards.startAnimation(expandCollapseAnimation);

        } else {
          //Collapse
          ExpandCollapseCustomAnimation expandCollapseAnimation = new ExpandCollapseCustomAnimation(layTabCards, 500, 1);
          expandCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              imgExpandCollapse.setImageResource(R.mipmap.ic_action_expand_more);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
          layTabCards.startAnimation(expandCollapseAnimation);
        }
        cardTabExpand = !cardTabExpand;
      }
    };

    imgExpandCollapse.setOnClickListener(expand_collapse);
    // On a rebuild while collapsed, the area is hidden with no animation and the icon is left as
    // set by the last collapse.
    if (!cardTabExpand) {
      //Collapse
      layTabCards.setVisibility(View.GONE);
    } else {
      imgExpandCollapse.setImageResource(R.mipmap.ic_action_expand_less);
    }
  }

  public void setupPagerAndTabsForTables() {
    // Like the card setup, this clears the old state so it can run again after a filter query.
    tabLayoutTable.removeAllTabs();
    viewPagerTable.setAdapter(null);
    // Swiping is turned off, so pages change only through the tab strip, which is what triggers
    // the listener that loads data.
    viewPagerTable.setEnableSwipe(false); // Scrollable disabled.
    if (cardModels != null) {
      viewPagerTable.autoHeight = false;
    }

    // Removing the listener first keeps exactly one registration across rebuilds. The listener is
    // also detached while setupWithViewPager selects the first tab, so that selection does not
    // load data.
    tabLayoutTable.removeOnTabSelectedListener(onTableTabSelectedListener);

    pagerAdapterTable = new PagerAdapter(getChildFragmentManager());
    try {
      //Building tabs with charts inside them.
      for (TableReportTabsModel.TableReportTab currTab : tableReportTabsModel.getTableReportTabs()) {
        if (currTab != null) {
          // True only for the first tab actually added. Null or unknown-type entries before it do
          // not count.
          boolean isFirstTab = pagerAdapterTable.getCount() == 0;

          // A missing type is treated as "table". The last argument is false when the card pager
          // is present and true in table-only mode.
          if (currTab.getType() == null || currTab.getType().equals("table")) {
            if (cardModels != null) {
              pagerAdapterTable.addFragment(TableReportTabsWithChartsFragment.createInstance(currTab, userContext, isFirstTab, false), currTab.getTitle());
            } else {
              pagerAdapterTable.addFragment(TableReportTabsWithChartsFragment.createInstance(currTab, userContext, isFirstTab, true), currTab.getTitle());
            }
          } else if (currTab.getType().equals("gantt")) {
            pagerAdapterTable.addFragment(GanntViewFragment.createInstance(currTab.getUrl(), currTab.getMethod(), currTab.getJsondata(), isFirstTab, false, false, bgImgUrl, toolbarbgimgurl, orgZviceID), currTab.getTitle());
          }
        }
      }
    } catch (Exception e) {
      // A null table model or a failing entry lands here. The pager is still set up with the tabs
      // added so far, possibly none.
      e.printStackTrace();
      Log.e("TwigMe", "" + e.getMessage());
    }

    viewPagerTable.setAdapter(pagerAdapterTable);
    viewPagerTable.setCurrentItem(0);
    tabLayoutTable.setupWithViewPager(viewPagerTable);

    // All table pages stay alive once created, so a loaded tab keeps its data when the user
    // switches away and back.
    viewPagerTable.setOffscreenPageLimit(pagerAdapterTable.getCount());
    tabLayoutTable.addOnTabSelectedListener(onTableTabSelectedListener);
    if (getActivity() instanceof MainActivity) {
      setTabPagerBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
    }
  }

  /**
   * Parses the response's "data" object with Gson. It replaces only the models that are present,
   * so a response without searchAndFilter keeps the old search model. A parse error is printed and
   * both fields stay unchanged.
   */
  public void refreshVariables(String rawdata) {
    try {
      // This local variable hides the jsonObject field, so the request body is not touched here.
      JSONObject jsonObject = new JSONObject(rawdata);
      if (jsonObject.has("data")) {
        Gson g = new Gson();
        CardListDataSource apiResponseCardListSourceData = g.fromJson(jsonObject.getString("data"), CardListDataSource.class);

        if (apiResponseCardListSourceData != null) {
          if (apiResponseCardListSourceData.searchAndFilter != null) {
            searchFilterSortModel = apiResponseCardListSourceData.searchAndFilter;
          }
          if (apiResponseCardListSourceData.table != null) {
            tableReportTabsModel = apiResponseCardListSourceData.table;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only selection matters here: reselecting the current tab does nothing, and so does leaving a
   * tab.
   */
  private TabLayout.OnTabSelectedListener onTableTabSelectedListener = new TabLayout.OnTabSelectedListener() {

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      int pos = tab.getPosition();

      // Fetch and display data for the selected tab.
      getDataForTab(pos);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
  };

  private void getDataForTab(int pos) {
    // getItem returns the instance stored in the adapter's list, so the calls below reach the same
    // fragment the pager shows.
    Fragment fragment = pagerAdapterTable.getItem(pos);
    if (fragment instanceof TableReportTabsWithChartsFragment) {

      TableReportTabsWithChartsFragment tableReportTabsWithChartsFragment = (TableReportTabsWithChartsFragment) fragment;
      tableReportTabsWithChartsFragment.checkAndShowTableData();
    } else if (fragment instanceof GanntViewFragment) {

      GanntViewFragment chartsViewFragment = (GanntViewFragment) fragment;

      // While tableFixHeaders is still null, this only sets loadDataInitially and starts no fetch.
      if (chartsViewFragment.tableFixHeaders == null) {
        chartsViewFragment.loadDataInitially = true;
      } else {
        // Once built, a gantt tab fetches only the first time it is selected. Later selections
        // reuse the data it already loaded.
        if (!chartsViewFragment.isDataLoadedInsideGantt()) { // load data only if not already loaded
          chartsViewFragment.fetchAndLoadDataFromAPI();
        }
      }
    }
  }

  private void enableSwipeToRefresh(boolean enable) {
    // Only a MainActivity host is told to change swipe-to-refresh; for any other host this does
    // nothing.
    Activity a = getActivity();
    if (a instanceof MainActivity) {
      ((MainActivity) a).enableSwipeToRefresh(enable);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    try {
      // Clears the support Fragment's private child manager field by reflection, so a later attach
      // starts with a new one. If the field is not found or cannot be set, the exception is
      // printed and detach carries on.
      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
      childFragmentManager.setAccessible(true);
      childFragmentManager.set(this, null);

    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  /**
   * Both methods are synchronized on this fragment. They show or dismiss the dialog made in
   * initSearchAndFilterVariables, so that method must have run first.
   */
  public synchronized void showScanProgressDialog(boolean isVisible) {
    if (isVisible) {
      transparentProgressDialog.show();
    } else {
      transparentProgressDialog.dismiss();
    }
  }

  public synchronized void showScanProgress(boolean isVisible) {
    showScanProgressDialog(isVisible);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    // The menu is saved before the activity check, so generatePageLevelMenu and the filter badge
    // setup can work on it later.
    this.menu = menu; // Save off local reference of menu variable (for updating icons in other methods)
    super.onCreateOptionsMenu(menu, menuInflater);

    // Only build the page level menu in the context of the main activity.
    if (getActivity() instanceof MainActivity) {
      menu.clear();
      menuInflater.inflate(R.menu.menu_main, menu);
      this.menuInflater = menuInflater;
      // Reads "cardsJson" from the arguments; a null value means only the fixed items are shown,
      // with no action items.
      String cardsJson = getArguments().getString("cardsJson");
      generatePageLevelMenu(cardsJson);
    }
  }

  private void generatePageLevelMenu(String cardsJson) {
    // Clears and refills the menu again. Then only refresh, plus filter when a search model
    // exists, stays visible among the fixed items.
    menu.clear();
    menuInflater.inflate(R.menu.menu_main, menu);
    menu.findItem(R.id.action_progress).setVisible(false);
    menu.findItem(R.id.action_map_view).setVisible(false);
    menu.findItem(R.id.action_search).setVisible(false);
    menu.findItem(R.id.action_me).setVisible(false);
    menu.findItem(R.id.action_refresh).setVisible(true);
    if (searchFilterSortModel != null) {
      setupFilterWithBadgeOnTopBar(menu);
    }

    if (cardsJson != null) {
      Gson g = new Gson();
      ApiResponseCardListSource ac = g.fromJson(cardsJson, ApiResponseCardListSource.class);
      if (ac != null) {
        if (ac.data != null && ac.data.actions != null) {

          // Each action becomes a menu item titled by the action and handled by its own
          // MenuItemActionsListener, added after the inflated items in list order.
          for (int i = 0; i < ac.data.actions.size(); i++) {
            InputWidgetDataSource action = ac.data.actions.get(i);
            menu.add(action.title)
                .setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), ac.data.actions.get(i)));
          }
        }
      }
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Only the filter item is handled here; every other id goes to the default handling, which
    // returns false unless overridden.
    switch (id) {
      case R.id.action_filter: {
        showFilterPopUp();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  private void showFilterPopUp() {
    FilterSortDialog filterSortDialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
    filterSortDialog.setCancelable(true);
    final WindowManager.LayoutParams params = filterSortDialog.getWindow().getAttributes();
    // Dims the screen behind the dialog to 75% and centres the dialog.
    params.dimAmount = 0.75f;
    filterSortDialog.getWindow().setAttributes(params);
    filterSortDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    filterSortDialog.getWindow().setGravity(Gravity.CENTER);
    filterSortDialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
      @Override
      public void onApplyFilterPressed(SearchFilterSortModel searchFilterSortModel) {
        // The badge is updated from the dialog's model before it is copied.
        showAppliedFilterCountOnFilterBadge(searchFilterSortModel.getAppliedFilterCount());

        // A deep copy is stored, so later edits to the dialog's model object do not change the
        // search state sent in the query.
        TableReportPagerFragment.this.searchFilterSortModel = searchFilterSortModel.deepClone();
        try {
          // Both a null value and the literal text "null", in any letter case, give an empty JSON
          // body instead of a parse error.
          if (TableReportPagerFragment.this.searchFilterSortModel.getSearchModel().getJsondata() != null
              && !TableReportPagerFragment.this.searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
            jsonObject = new JSONObject(TableReportPagerFragment.this.searchFilterSortModel.getSearchModel().getJsondata());
          } else {
            jsonObject = new JSONObject();
          }

          // Runs the query after a 100 ms delay on the main thread. A JSON parse error skips the
          // query and leaves the previous body in place.
          timeoutHandler.postDelayed(typingTimeout, 100);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    filterSortDialog.show();
  }

  public void setupFilterWithBadgeOnTopBar(Menu menu) {
    // Tint menu icon
    Utils.tintMenuIcon(getContext(), menu.findItem(R.id.action_filter), R.color.md_white_1000);

    final MenuItem menuItem = menu.findItem(R.id.action_filter);
    // Set the menu item visible
    menuItem.setVisible(true);

    // The filter item uses a custom action view, so a tap on it would not reach
    // onOptionsItemSelected by itself. The click listener passes it on by hand.
    View actionView = menuItem.getActionView();
    txtFilterBadge = (TextView) actionView.findViewById(R.id.txt_filter_badge);
    imgFilterMenu = (ImageView) actionView.findViewById(R.id.img_filter_menu);

    actionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOptionsItemSelected(menuItem);
      }
    });

    filterHandler = new Handler();
    filterRunnable = new Runnable() {
      @Override
      public void run() {
        startFilterShakeAnimation();
      }
    };

    filterShake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
    filterShake.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        filterHandler.removeCallbacks(filterRunnable);
        // Each finished shake schedules the next one 5 s later. Removing callbacks first keeps at
        // most one shake pending, so the badge shakes about every 5 s plus the animation length
        // until stopped.
        filterHandler.postDelayed(filterRunnable, 5000);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  private void showAppliedFilterCountOnFilterBadge(int appliedFilterCount) {
    if (txtFilterBadge != null) {
      // Example: 0 hides the badge and stops the shake, 7 shows "7", and 150 shows "99+". Nothing
      // happens if the badge view was never bound.
      if (appliedFilterCount == 0) {
        txtFilterBadge.setVisibility(View.GONE);
        stopFilterShakeAnimation();
      } else {
        if (appliedFilterCount > 99) {
          txtFilterBadge.setText("99+");
        } else {
          txtFilterBadge.setText(String.valueOf(appliedFilterCount));
        }
        txtFilterBadge.setVisibility(View.VISIBLE);
        txtFilterBadge.requestLayout();
        startFilterShakeAnimation();
      }
    }
  }


  private void startFilterShakeAnimation() {
    // Needs imgFilterMenu and filterShake, which are set only by setupFilterWithBadgeOnTopBar.
    imgFilterMenu.startAnimation(filterShake);
  }

  private void stopFilterShakeAnimation() {
    // Removing the pending runnable first stops the 5 s cycle, and clearing the animation stops a
    // shake in progress.
    filterHandler.removeCallbacks(filterRunnable);
    imgFilterMenu.clearAnimation();
  }


  //endregion Overrides

  //region Getters/Setters


  public boolean isOnRefreshRemoveTillTopAndThenRefresh() {
    return onRefreshRemoveTillTopAndThenRefresh;
  }

  public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh) {
    this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
  }
  //endregion Getters/Setters

  class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments and titles are kept in parallel lists, so the same index gives a page and its tab
     * label.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
      super(fm);
      fragmentList.clear();
      fragmentTitleList.clear();
    }

    public void addFragment(Fragment fragment, String title) {
      fragmentList.add(fragment);
      fragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the stored instance rather than making a new one. The same object is handed to the
      // pager and to getDataForTab.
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

    @Override
    public int getItemPosition(Object object) {
      // Forces all pages to be recreated when the data set changes.
      return POSITION_NONE;
    }
  }
}
