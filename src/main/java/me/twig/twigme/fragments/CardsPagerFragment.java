/*
 * Shows a tabbed pager of card pages, built from a JSON response that is either passed in directly
 * or fetched from a URL. onCreateView reads the arguments and either fetches
 * (fetchAndLoadDataFromAPI) or goes straight to setupPagerAndTabs, which parses the JSON, builds
 * one child fragment per element according to its page type, fills the inner PagerAdapter and
 * binds the TabLayout to it. Selecting a tab calls getDataForTab, which either marks a child to
 * load once its view exists or asks it to fetch now. cardsJsonMain holds the last JSON set up; it
 * is saved compressed across instance state and feeds the options menu actions.
 * initViewPagerAndTabsViews must run before setup or fetching, because both use tabLayout and
 * viewPager.
 */
package me.twig.twigme.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.HackyViewPager;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.providers.CardPagerTabDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

/**
 * Can also appear as a tab inside another instance of itself (page type 2), in which case the
 * parent pager drives its loading through loadDataInitially and fetchAndLoadDataFromAPI.
 */
public class CardsPagerFragment extends Fragment {

    /**
     * Replaced by a new adapter on every full rebuild in setupPagerAndTabs; getDataForTab and the
     * refresh path read children from whichever adapter is current.
     */
    PagerAdapter pagerAdapter;
    private boolean isLoaded = false;
    View rootView;
    private MenuInflater menuInflater;
    private Menu menu;
    TabLayout tabLayout;
    HackyViewPager viewPager;
    /**
     * Tab shown after a full setup. It comes from the response's activeTab, where -1 maps to 0, is
     * updated by onPageSelected, and can be set by the host through setActiveTab.
     */
    int activeTab = 0;
    ApiResponseCardPagerSource apiResponseSource = new ApiResponseCardPagerSource();
    private Context context;
    /**
     * These three fields hold the request for fetch-backed instances; a redirect response
     * overwrites all three before the next request.
     */
    String fetchAfterLoadUrl;
    String fetchAfterLoadMethod;
    String fetchAfterLoadJsonData;
    /**
     * When true and nothing has loaded yet, onCreateView fetches instead of building from cached
     * JSON. It is set by the factory or by a parent pager's getDataForTab before this fragment's
     * view exists.
     */
    boolean loadDataInitially = false;

    /**
     * Becomes true once inline data is set up or a fetched body parses; a parent pager checks it
     * through isDataLoadedInsideTab so it does not fetch twice.
     */
    boolean dataLoadedInsideTab = false;

    /**
     * Upper bound for the offscreen page limit. With 3 tabs the limit becomes 3, and with 8 tabs
     * it becomes 5.
     */
    int viewPagerCacheOffset = 5;

    /**
     * These fields are read from the arguments in onCreateView and passed on to any
     * NoResultsFoundFragment built later.
     */
    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String businesstagid = null;
    public String orgZviceID = null;
    /**
     * Last JSON handed to setupPagerAndTabs. It is also written to saved state and used to build
     * the page-level menu.
     */
    String cardsJsonMain;

    public CardsPagerFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the inline mode: with no "fetchAfterLoadUrl" in the arguments, onCreateView sets up
     * the tabs from "cardsJson" and marks the data as loaded.
     */
    public static CardsPagerFragment createInstance(String cardsJson, int numColumns, String bgimgurl, String toolbarbgimgurl, String orgZviceID, String title, Context context) {
        CardsPagerFragment fragment = new CardsPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("cardsJson", cardsJson);
        arguments.putString("bgimgurl", bgimgurl);
        arguments.putString("title", title);
        arguments.putInt("numColumns", numColumns);
        arguments.putString("bgimgurl", bgimgurl);
        arguments.putString("toolbarbgimgurl", toolbarbgimgurl);
        arguments.putString("orgZviceID", orgZviceID);
        fragment.setArguments(arguments);
        // The context is only stored on the instance and not in the arguments, so after the system
        // recreates the fragment it is taken from the host in onCreate.
        fragment.context = context;
        return fragment;
    }

    /**
     * Builds the fetch mode. loadDataInitially is kept only in the field, so it decides whether
     * onCreateView requests the data at once or waits for the tab to be selected.
     */
    public static CardsPagerFragment createInstance(String fetchAfterLoadUrl, String fetchAfterLoadMethod, String fetchAfterLoadJsonData, int numColumns, String bgimgurl, String toolbarbgimgurl, String orgZviceID, int index, boolean loadDataInitially, Context context) {
        CardsPagerFragment fragment = new CardsPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("fetchAfterLoadUrl", fetchAfterLoadUrl);
        arguments.putString("fetchAfterLoadMethod", fetchAfterLoadMethod);
        arguments.putString("fetchAfterLoadJsonData", fetchAfterLoadJsonData);
        arguments.putString("bgimgurl", bgimgurl);
        arguments.putInt("numColumns", numColumns);
        arguments.putString("bgimgurl", bgimgurl);
        arguments.putString("toolbarbgimgurl", toolbarbgimgurl);
        arguments.putString("orgZviceID", orgZviceID);
        arguments.putInt("index", index);
        fragment.setArguments(arguments);
        fragment.context = context;
        fragment.loadDataInitially = loadDataInitially;
        return fragment;
    }

    /**
     * Saves cardsJsonMain as gzipped bytes. If gzip throws, the exception is printed and the key
     * is not written, so onCreate later finds no bytes and skips the restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putByteArray("cardsJsonMain", Utils.gzip(this.cardsJsonMain));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) { context = getContext(); }
        // The restored JSON matters only in fetch mode. In inline mode onCreateView replaces
        // cardsJsonMain with the "cardsJson" argument.
        if (savedInstanceState != null && savedInstanceState.getByteArray("cardsJsonMain") != null) {
            try {
                this.cardsJsonMain = Utils.ungzip(savedInstanceState.getByteArray("cardsJsonMain"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Needed so onCreateOptionsMenu is called, which stores the menu and inflater that
        // generatePageLevelMenu depends on.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cards_pager, container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The views are looked up first, because both setupPagerAndTabs and
            // fetchAndLoadDataFromAPI use tabLayout and viewPager right away.
            initViewPagerAndTabsViews(rootView);
            fetchAfterLoadUrl = arguments.getString("fetchAfterLoadUrl");
            fetchAfterLoadMethod = arguments.getString("fetchAfterLoadMethod");
            fetchAfterLoadJsonData = arguments.getString("fetchAfterLoadJsonData");
            // In fetch mode cardsJsonMain keeps whatever onCreate restored, or null; in inline
            // mode it is taken from the arguments.
            cardsJsonMain = fetchAfterLoadUrl == null ? arguments.getString("cardsJson") : this.cardsJsonMain;
            bgImgUrl = arguments.getString("bgimgurl");
            toolbarbgimgurl = arguments.getString("toolbarbgimgurl");
            toolBarThemeData = arguments.getString("toolBarThemeData");
            orgZviceID = arguments.getString("orgZviceID");
            if (fetchAfterLoadUrl != null) {
                // A restored or recreated fetch-backed page that was not asked to load builds from
                // cardsJsonMain. If that is null, Gson returns null, no elements are added, and
                // the pager is left empty.
                if (loadDataInitially && !dataLoadedInsideTab) {
                    fetchAndLoadDataFromAPI();
                } else {
                    setupPagerAndTabs(false, false, cardsJsonMain, arguments.getString("bgimgurl"), arguments.getString("toolbarbgimgurl"), arguments.getString("orgZviceID"), arguments.getInt("numColumns"), false, -1);
                }
            } else {
                setupPagerAndTabs(false, false, arguments.getString("cardsJson"), arguments.getString("bgimgurl"), arguments.getString("toolbarbgimgurl"), arguments.getString("orgZviceID"), arguments.getInt("numColumns"), false, -1);
                // Inline data needs no request, so it counts as loaded at once.
                dataLoadedInsideTab = true;
            }
        }
        isLoaded = true;
        return rootView;
    }

    /**
     * Hides the tabs until the response arrives. When the host is MainActivity it adds the
     * selected context as a "users" query parameter: "/cards" becomes
     * "/cards?users={"selected":…}", while "/cards?x=1" gets "&users=…". If building that
     * parameter fails, the exception is printed and the plain URL is requested.
     */
    public void fetchAndLoadDataFromAPI() {
        tabLayout.setVisibility(View.GONE);
        String requestUrl = fetchAfterLoadUrl;
        if(getActivity() instanceof MainActivity) {
            try {
                JSONObject userProfile = new JSONObject();
                userProfile.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());
                if(Uri.parse(fetchAfterLoadUrl).getQueryParameterNames().size() == 0) {
                    // The parameter is added to a local copy, so fetchAfterLoadUrl keeps its
                    // value between calls.
                    requestUrl = fetchAfterLoadUrl.concat("?users=").concat(userProfile.toString());
                } else {
                    requestUrl = fetchAfterLoadUrl.concat("&users=").concat(userProfile.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        TwigmeAPI.fetch(context, requestUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    // The flag is set once the body has parsed, so a response that fails to parse
                    // does not count as loaded and getDataForTab can fetch it again.
                    JSONObject jsonObject = new JSONObject(result.getResponseText());
                    dataLoadedInsideTab = true;
                    // A redirect replaces the stored request, with the JSON data set to null when
                    // "redirect_json_data" is absent, and fetches again. Each redirect costs one
                    // more request, and nothing limits how many follow.
                    if(jsonObject.has("is_redirect") && jsonObject.getBoolean("is_redirect") == true) {
                        fetchAfterLoadUrl = jsonObject.getString("redirect_url");
                        fetchAfterLoadMethod = jsonObject.getString("redirect_method");
                        fetchAfterLoadJsonData = jsonObject.has("redirect_json_data") ? jsonObject.getString("redirect_json_data") : null;
                        fetchAndLoadDataFromAPI();
                    } else {
                        // The pager is built with null image URLs and two columns, and
                        // recreateMenu is false because the menu is rebuilt from the same text on
                        // the next line.
                        setupPagerAndTabs(false, false, result.getResponseText(), null, null, null, 2, false, -1);
                        generatePageLevelMenu(result.getResponseText());
                        Utils.hideKeyboard(getActivity());
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).expandToolBar(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // Prefixing "" turns a null failure message into the text "null" rather than
                // throwing.
                Utils.showToast(getContext(), "" + result.getFailureMessage());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Keeps the menu and inflater in fields. Until this has run, generatePageLevelMenu throws on
     * the null menu, prints the exception and changes nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        this.menuInflater = inflater;
        Bundle arguments = getArguments();
        // The menu is built from cardsJsonMain when it is set, else from the "cardsJson" argument.
        // Fetch-backed pages rebuild it again once their data arrives.
        generatePageLevelMenu(cardsJsonMain != null ? cardsJsonMain : arguments.getString("cardsJson"));
    }

    /**
     * Rebuilds the menu from scratch each time: clears it, inflates the base menu, hides three
     * fixed items, and lets MainActivity attach its search view. It then parses the JSON as a card
     * list source and adds one item per entry in data.actions, in order, each with its own
     * MenuItemActionsListener. Any parse or lookup failure is printed, which can leave the menu
     * partly built.
     */
    private void generatePageLevelMenu(String jsonString) {
        try {
            menu.clear();
            menuInflater.inflate(R.menu.menu_main, menu);
            MenuItem sync = menu.findItem(R.id.action_progress);
            sync.setVisible(false);
            MenuItem mapView = menu.findItem(R.id.action_map_view);
            mapView.setVisible(false);
            MenuItem me = menu.findItem(R.id.action_me);
            me.setVisible(false);
            if(getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSearchViewMenu(menu);
            }
            if (jsonString != null) {
                ApiResponseCardListSource cardListSrc = new Gson().fromJson(jsonString, ApiResponseCardListSource.class);
                if (cardListSrc != null && cardListSrc.data != null && cardListSrc.data.actions != null) {
                    for (int i = 0;  i < cardListSrc.data.actions.size(); i++) {
                        InputWidgetDataSource inputWidgetDataSource = cardListSrc.data.actions.get(i);
                        menu.add(inputWidgetDataSource.title).setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), cardListSrc.data.actions.get(i)));
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void initViewPagerAndTabsViews(View rootView) {
        // These lookups assume the layout holds both views. The tabs start hidden and are shown
        // again by setupPagerAndTabs.
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        viewPager = (HackyViewPager) rootView.findViewById(R.id.viewPager);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Only a change of selection loads data; reselecting the current tab does nothing.
     */
    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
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
     * Works in two modes. With refreshTabsAndPage false it tears down and rebuilds every tab from
     * cardsJson. With it true it keeps the adapter and only pushes cardsJson into the list or grid
     * child at index hasNewResult, where -1 means none. cardsJson becomes cardsJsonMain in both
     * modes. Any exception is logged by message only, and the toolbar colour is still applied
     * afterwards.
     */
    public void setupPagerAndTabs(boolean recreateMenu, boolean refreshTabsAndPage, String cardsJson, String bgimgurl, String toolbarbgimgurl, String orgZviceID, int numColumns, boolean downSync, int hasNewResult) {
        this.cardsJsonMain = cardsJson;
        if (recreateMenu) {
            generatePageLevelMenu(cardsJson);
        }
        tabLayout.setVisibility(View.VISIBLE);
        // The old selection listener is removed here because it is added again after the rebuild;
        // without this it would fire twice per tab change.
        if (!refreshTabsAndPage) {
            tabLayout.removeAllTabs();
            viewPager.setAdapter(null);
            tabLayout.removeOnTabSelectedListener(onTabSelectedListener);
            pagerAdapter = new PagerAdapter(getChildFragmentManager());
        }
        try {
            if(!refreshTabsAndPage) {
                Gson gson = new Gson();
                apiResponseSource = gson.fromJson(cardsJson, ApiResponseCardPagerSource.class);
                // If the response has no elements, the empty adapter is still attached below,
                // which leaves the tabs visible but blank.
                if (apiResponseSource != null && apiResponseSource.data != null && apiResponseSource.data.elements != null && apiResponseSource.data.elements.length > 0) {
                    if (!recreateMenu) {
                        //Set active Tab
                        activeTab = apiResponseSource.data.activeTab != -1 ? apiResponseSource.data.activeTab  : 0;
                    }
                    if (apiResponseSource.data.elements.length < viewPagerCacheOffset) {
                        viewPager.setOffscreenPageLimit(apiResponseSource.data.elements.length);
                    } else {
                        viewPager.setOffscreenPageLimit(viewPagerCacheOffset);
                    }
                    for (int i = 0; i < apiResponseSource.data.elements.length; i++) {
                        // Only the first tab is told to load on creation; the others load when
                        // selected, through getDataForTab.
                        boolean loadDataInitial = false;
                        if(i == 0) {
                            loadDataInitial = true;
                        }
                        // The element's own page type wins, then the response-level pagetype. If
                        // both are -1, the tab becomes a list page. Type 6 gives a grid, 14 a
                        // GanntViewFragment, 2 a nested pager, and 1 or any other value a list.
                        int pageType = apiResponseSource.data.elements[i].getPageType();
                        if(pageType == -1) {
                            pageType = apiResponseSource.pagetype;
                        }
                        if(pageType != -1) {
                            switch (pageType) {
                                case 1 :
                                default:
                                    createListTypePage(cardsJson, apiResponseSource.data.elements[i], bgimgurl, toolbarbgimgurl, orgZviceID, i, loadDataInitial);
                                    break;
                                case 6 :
                                    // With no URL, a tab with inline elements gets the whole
                                    // cardsJson plus its index i; a tab with no elements gets a
                                    // no-results page. With a URL, the child fetches its own data.
                                    if(apiResponseSource.data.elements[i].getUrl() == null) {
                                        if (apiResponseSource.data.elements[i].elements != null && apiResponseSource.data.elements[i].elements.size() > 0) {
                                            pagerAdapter.addFragment(CardsGridFragment.createInstance(cardsJson, false, false, apiResponseSource.data.elements[i].getNumcolumns(), bgimgurl, toolbarbgimgurl, orgZviceID, i), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                        } else {
                                            pagerAdapter.addFragment(showNoResultFoundFragment(cardsJson), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                        }
                                    } else {
                                        pagerAdapter.addFragment(CardsGridFragment.createInstance(apiResponseSource.data.elements[i].getUrl(), apiResponseSource.data.elements[i].getMethod(), apiResponseSource.data.elements[i].getJsonData(), false, false, apiResponseSource.data.elements[i].getNumcolumns(), bgimgurl, toolbarbgimgurl, orgZviceID, i, loadDataInitial, context), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                    }
                                    break;
                                case 14 :
                                    if(apiResponseSource.data.elements[i].getUrl() == null) {
                                        if (apiResponseSource.data.elements[i].elements != null && apiResponseSource.data.elements[i].elements.size() > 0) {
                                            // Unlike the list and grid pages, the inline Gantt
                                            // page is given the whole cardsJson with no tab index.
                                            pagerAdapter.addFragment(GanntViewFragment.createInstance(cardsJson, false, false, bgimgurl, toolbarbgimgurl, orgZviceID), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                        } else {
                                            pagerAdapter.addFragment(showNoResultFoundFragment(cardsJson), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                        }
                                    } else {
                                        pagerAdapter.addFragment(GanntViewFragment.createInstance(apiResponseSource.data.elements[i].getUrl(), apiResponseSource.data.elements[i].getMethod(), apiResponseSource.data.elements[i].getJsonData(), loadDataInitial, false, false, bgimgurl, toolbarbgimgurl, orgZviceID), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                    }
                                    break;
                                case 2 :
                                    if (apiResponseSource.data.elements[i].getUrl() == null) {
                                        // For example, if element i is {"elements":[A,B]}, the
                                        // nested pager receives {"data":{"elements":[A,B]}} and
                                        // shows A and B as its own tabs.
                                        if (apiResponseSource.data.elements[i].elements != null && apiResponseSource.data.elements[i].elements.size() > 0) {
                                            // A nested pager with inline data is given this
                                            // element's elements as its tabs, and a null title.
                                            pagerAdapter.addFragment(createInstance("{\"data\":{\"elements\":" + new JSONObject(cardsJson).getJSONObject("data").getJSONArray("elements").getJSONObject(i).getJSONArray("elements") + "}}", numColumns, bgimgurl, toolbarbgimgurl, orgZviceID, null, context), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                        } else {
                                            pagerAdapter.addFragment(showNoResultFoundFragment(cardsJson), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                        }
                                    } else {
                                        // A nested fetch-backed pager gets loadDataInitial, so
                                        // only a nested pager in the first tab requests its data
                                        // when created.
                                        pagerAdapter.addFragment(createInstance(apiResponseSource.data.elements[i].getUrl(), apiResponseSource.data.elements[i].getMethod(), apiResponseSource.data.elements[i].getJsonData(), apiResponseSource.data.elements[i].getNumcolumns(), bgimgurl, toolbarbgimgurl, orgZviceID, i, loadDataInitial, context), apiResponseSource.data.elements[i].getTitle(), apiResponseSource.data.elements[i].getIcon());
                                    }
                                    break;
                            }
                        } else {
                            createListTypePage(cardsJson, apiResponseSource.data.elements[i], bgimgurl, toolbarbgimgurl, orgZviceID, i, loadDataInitial);
                        }
                    }
                }
                viewPager.setAdapter(pagerAdapter);
                // This creates one tab per adapter page, titled through getPageTitle.
                tabLayout.setupWithViewPager(viewPager);

                // Each non-blank icon name is looked up as a mipmap resource in the app package.
                // An id of 0 means no such resource, and the tab keeps no icon; a found icon is
                // tinted white.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    if(pagerAdapter.getFragmentIconList(i) != null && pagerAdapter.getFragmentIconList(i).trim().length() != 0) {
                        int drawableId = getContext().getResources().getIdentifier(pagerAdapter.getFragmentIconList(i), "mipmap", getActivity().getPackageName());
                        if (drawableId != 0) {
                            tabLayout.getTabAt(i).setIcon(ContextCompat.getDrawable(getActivity().getApplicationContext(), drawableId));
                            DrawableCompat.setTint(tabLayout.getTabAt(i).getIcon(), ContextCompat.getColor(getContext(), R.color.md_white_1000));
                        }
                    }
                }
                // A new page-change listener is added on each full rebuild.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        activeTab = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // A Gantt page always turns swipe-to-refresh off. Other pages turn it off
                        // while dragging or settling and back on when idle.
                        try {
                            if (((PagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem()) instanceof GanntViewFragment) {
                                enableSwipeToRefresh(false);
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (state != ViewPager.SCROLL_STATE_IDLE) {
                            ((MainActivity) getActivity()).enableSwipeToRefresh(false);
                        } else {
                            ((MainActivity) getActivity()).enableSwipeToRefresh(true);
                        }
                    }
                });
                // The selection listener is added only after the tabs exist, so building them does
                // not trigger getDataForTab. setCurrentItem then fires it only when activeTab
                // differs from the current page; tab 0 instead relies on loadDataInitial.
                tabLayout.addOnTabSelectedListener(onTabSelectedListener);
                viewPager.setCurrentItem(activeTab);
            } else {
                // On refresh, only list and grid children receive the new JSON. Pager, Gantt and
                // no-results children at that index are left as they are.
                if(hasNewResult != -1) {
                    android.support.v4.app.Fragment fragment = pagerAdapter.getItem(hasNewResult);
                    if (fragment instanceof CardsListFragment) {
                        ((CardsListFragment) fragment).initializeCards(cardsJson, true, true, downSync);
                    } else if (fragment instanceof CardsGridFragment) {
                        ((CardsGridFragment) fragment).initializeCards(numColumns, cardsJson, true, true, downSync);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("TwigMe", "" + ex.getMessage());
        }
        // Applied only when the host is MainActivity. setTabPagerBackgroundColor ignores -1.
        if(getActivity() instanceof  MainActivity) {
            setTabPagerBackgroundColor(((MainActivity)getActivity()).toolbarBackGroundColor);
        }
    }

    /**
     * Chooses between an inline list (the whole cardsJson plus the tab position), a no-results
     * page when the tab has no elements, and a fetch-backed list. When
     * Constants.IS_WORKFLOW_TYPE_BUSINESS is set, fetch-backed lists are forced into timeline
     * view.
     */
    private void createListTypePage(String cardsJson, CardPagerTabDataSource tabData, String bgimgurl, String toolbarbgimgurl, String orgZviceID, int position, boolean loadDataInitial) {
        if(tabData.getUrl() == null) {
            if (tabData.elements != null && tabData.elements.size() > 0) {
                pagerAdapter.addFragment(CardsListFragment.createInstance(cardsJson, false, false, tabData.getNumcolumns(), bgimgurl, toolbarbgimgurl, orgZviceID, position), tabData.getTitle(), tabData.getIcon());
            } else {
                pagerAdapter.addFragment(showNoResultFoundFragment(cardsJson), tabData.getTitle(), tabData.getIcon());
            }
        } else {
            if (Constants.IS_WORKFLOW_TYPE_BUSINESS){
                tabData.setTimeLineView(true);
            }
            pagerAdapter.addFragment(CardsListFragment.createInstance(tabData.getUrl(), tabData.getMethod(), tabData.getJsonData(), false, false, tabData.getNumcolumns(), bgimgurl, toolbarbgimgurl, orgZviceID, position, loadDataInitial, tabData.isTimeLineView(), context), tabData.getTitle(), tabData.getIcon());
        }
    }

    /**
     * Keeps three parallel lists, kept the same length by addFragment, all indexed by tab
     * position. getItem returns the instance already built rather than a new one, so callers can
     * cast it and inspect its state.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        private final List<android.support.v4.app.Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();
        private final List<String> fragmentIconList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentList.clear();
            fragmentTitleList.clear();
            fragmentIconList.clear();
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title, String icon) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
            fragmentIconList.add(icon);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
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
            // refresh all fragments when data set changed
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * If the child's view does not exist yet (its recycler, tabLayout or tableFixHeaders is null),
     * the child is flagged to load when created. List and grid children get the flag through their
     * argument bundle, while pager and Gantt children have a field set. If the view exists, the
     * child fetches only when it reports nothing loaded. Swipe-to-refresh is on for all of these
     * except Gantt, and a no-results page changes nothing.
     */
    private void getDataForTab(int position) {
        android.support.v4.app.Fragment fragment =  pagerAdapter.getItem(position);
        if(fragment instanceof  CardsListFragment) {
            enableSwipeToRefresh(true);
            if(((CardsListFragment) fragment).cardsRecyclerView == null) {
                Bundle bundle = fragment.getArguments();
                bundle.putBoolean("loadDataInitially", true);
                fragment.setArguments(bundle);
            } else {
                if(((CardsListFragment) fragment).isDataLoadedInsideList() == false) {
                    ((CardsListFragment) fragment).fetchAndLoadDataFromAPI();
                }
            }
        } else if(fragment instanceof CardsGridFragment) {
            enableSwipeToRefresh(true);
            if(((CardsGridFragment) fragment).cardsRecyclerView == null) {
                Bundle bundle = fragment.getArguments();
                bundle.putBoolean("loadDataInitially", true);
                fragment.setArguments(bundle);
            } else {
                if(((CardsGridFragment) fragment).isDataLoadedInsideList() == false) {
                    ((CardsGridFragment) fragment).fetchAndLoadDataFromAPI();
                }
            }
        } else if(fragment instanceof CardsPagerFragment) {
            enableSwipeToRefresh(true);
            if(((CardsPagerFragment)fragment).tabLayout == null) {
                ((CardsPagerFragment)fragment).loadDataInitially = true;
            } else {
                if(((CardsPagerFragment)fragment).isDataLoadedInsideTab() == false) {
                    ((CardsPagerFragment)fragment).fetchAndLoadDataFromAPI();
                }
            }
        } else if(fragment instanceof GanntViewFragment) {
            enableSwipeToRefresh(false);
            if(((GanntViewFragment)fragment).tableFixHeaders == null) {
                ((GanntViewFragment) fragment).loadDataInitially = true;
            } else {
                if(((GanntViewFragment)fragment).isDataLoadedInsideGantt() == false) {
                    ((GanntViewFragment)fragment).fetchAndLoadDataFromAPI();
                }
            }
        }
    }

    /**
     * Does nothing unless the host is MainActivity.
     */
    private void enableSwipeToRefresh(boolean enable) {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).enableSwipeToRefresh(enable);
        }
    }

    /**
     * Uses reflection to set the support Fragment's private "mChildFragmentManager" field to null
     * after detaching. If the field cannot be found or set, the exception is printed and detach
     * carries on.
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
     * -1 means no colour was chosen, so the tab bar keeps its current background.
     */
    public void setTabPagerBackgroundColor(int backGroundColor) {
        if(backGroundColor != -1) {
            tabLayout.setBackgroundColor(backGroundColor);
        }
    }

    public int getActiveTab() {
        return activeTab;
    }

    public void setActiveTab(int activeTab) {
        this.activeTab = activeTab;
    }

    /**
     * A parent pager's getDataForTab reads this to decide whether this nested pager still needs to
     * fetch.
     */
    public boolean isDataLoadedInsideTab() {
        return dataLoadedInsideTab;
    }

    public void setDataLoadedInsideTab(boolean dataLoadedInsideTab) {
        this.dataLoadedInsideTab = dataLoadedInsideTab;
    }

    /**
     * Takes the image, theme and id values from this instance's fields rather than from
     * setupPagerAndTabs' parameters. So in fetch mode, where the response is set up with null
     * image URLs, the no-results page still gets the URLs read from the arguments.
     */
    private NoResultsFoundFragment showNoResultFoundFragment(String cardsJson) {
        NoResultsFoundFragment noResultsFoundFragment = new NoResultsFoundFragment();
        Bundle arguments = new Bundle();
        arguments.putString("cardsJson", cardsJson);
        arguments.putString("bgimgurl", bgImgUrl);
        arguments.putString("toolbarbgimgurl", toolbarbgimgurl);
        arguments.putString("toolBarThemeData", toolBarThemeData);
        arguments.putString("orgZviceID", businesstagid);
        noResultsFoundFragment.setArguments(arguments);
        return noResultsFoundFragment;
    }
}
