/*
 * Shows a server-described list of cards in a RecyclerView grid, with optional horizontal filter
 * tabs, a search box, a filter-and-sort dialog, page menu actions and a background image. The
 * static factories put their settings into the arguments bundle, and onCreateView reads them back.
 * It then either requests the list from fetchAfterLoadUrl or parses the JSON it was handed,
 * through the flat-list or the pager-tab variant of initializeCards. initializeCards turns each
 * JSON element into a CardModel, adds it to the shared CardAdapter and to cardArrayListMain, and
 * may write offline copies or build filter tabs whose clicks reload the list through
 * filterListFromHorizontalFilter. cardsJsonMain holds the JSON of the list on screen; search, tab
 * loads and state saving all read or replace it, so it must be set before
 * setupDecorationAndSearchFilterSort runs.
 */
package me.twig.twigme.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.CustomTextView;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskForm;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.helpers.ProjectTaskFormUrls;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.HorizontalTopFilterModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.models.WFMetadataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Most behaviour is driven by package-visible fields that the factories, onCreateView and the
 * network callbacks set, so the order in which they run decides what each later step sees.
 */
public class CardsListFragment extends Fragment {
    RecyclerView cardsRecyclerView;
    /**
     * The grid manager last installed by setLayoutManagerForRecyclerView;
     * getCurrentVisiblePosition reads it, and a null value means no position is remembered.
     */
    GridLayoutManager mLayoutManager;
    /**
     * Created in onCreateView before any JSON is parsed; both initializeCards variants return
     * early while it is null, and every list change goes through add, removeAll or removeNextCard
     * on it.
     */
    CardAdapter cardAdapter;
    /**
     * Set only by the first factory; initializeCards falls back to it when the JSON it is given
     * parses to null, which Gson does for a null string.
     */
    ApiResponseCardListSource apiResponseCardListSource;
    /**
     * Bundle key under which the layout manager's scroll state is saved and restored.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";
    /**
     * cardsJsonMain is the JSON the visible list was built from, reused to rebuild the list after
     * a search is cleared and to read the search settings; the three fetchAfterLoad fields
     * describe the request that loads the list and are replaced when the server answers with a
     * redirect.
     */
    String cardsJsonMain, fetchAfterLoadUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData;
    private Context context;
    /**
     * First fully visible card position remembered before a same-page rebuild; -1 means nothing
     * was recorded and scrollToLastVisibleCard then does nothing.
     */
    int visiblePosition = -1;
    /**
     * Grid span count; every full-width card spans this many columns and other cards span one.
     */
    int numColumns = 2;
    /**
     * Both flags start from the global flat-layout constant; a custom theme in the response can
     * switch isFlatLayout on but nothing shown here switches it off again.
     */
    boolean showActions = me.twig.twigme.api.Constants.isFlatLayout;
    boolean isFlatLayout = me.twig.twigme.api.Constants.isFlatLayout, showFlatLayoutWithBorder = true;
    private Menu menu;
    private MenuInflater menuInflater;
    /**
     * Index into the pager JSON's elements array; -1 means the fragment is not a pager tab and the
     * flat parser is used.
     */
    int tabPageNumber = -1;
    /**
     * Copied from the arguments in onCreateView and left public so the host activity can read
     * them.
     */
    public String bgImgUrl = null, toolbarbgimgurl = null, toolBarThemeData = null, businesstagid = null, orgZviceID = null;
    public boolean showFavPromptOnExit = false;
    private LinearLayout hScrollFilterLayout;
    private HorizontalScrollView hScrollFilter;
    LinearLayout laySearchFilterSort;
    CustomEditText txt_search;
    ProgressBar progress_spinner;
    private String auto_complete_url, auto_complete_method;
    JSONObject jsonObject;
    /**
     * The tab labels currently in hScrollFilterLayout; getCurrentlySelectTabFilter scans it for
     * the selected one, and it stays null until the first set of tabs is built.
     */
    ArrayList<CustomTextView> allFilterTextViews;
    private Button btnFilterAndSort;
    private LinearLayout layNoResultFound;
    private TextView no_results_pri_text, no_results_sec_text;
    /**
     * cardArrayListMain mirrors the cards added to the adapter by the last initializeCards call,
     * dummy card included; in-app search copies the matches into cardArrayListTemp and shows only
     * those.
     */
    ArrayList<CardModel> cardArrayListTemp;
    ArrayList<CardModel> cardArrayListMain;
    /**
     * Search, filter and sort settings read from cardsJsonMain by initSearchFilterSortVariables;
     * null hides the whole search bar.
     */
    SearchFilterSortModel searchFilterSortModel;
    /**
     * True while the adapter shows a search or tab result; clearing the search box rebuilds the
     * full list from cardsJsonMain only when this is set.
     */
    boolean isSearchResult = false;
    private boolean isTyping = false;
    /**
     * Debounce delay: each keystroke cancels the pending typingTimeout and posts it again, so the
     * search runs once typing pauses this long.
     */
    private final int TYPING_TIMEOUT = 1000; // Timeout in millis
    private final Handler timeoutHandler = new Handler();
    private Runnable typingTimeout;
    /**
     * Kept in a field because Picasso holds Target instances only weakly, so a local target could
     * be collected before the bitmap arrives.
     */
    Target backgroundImageTarget;
    /**
     * pageContext values "myProjects" and "myTasks" make initializeCards build its own filter tabs
     * from pageContextURL when the response has none.
     */
    private String pageContext, pageContextURL;
    boolean loadDataInitially = false, samePage = false, retainState = false, dataLoadedInsideList = false, isWorkflowTaskView = false, isTimeLineView = false, isOfTypeWrapHeight = false, doNotChangeMenu = false;
    /**
     * Set once filter tabs exist; it stops initializeCards from building the built-in tabs again
     * when a tab's own load calls back into it.
     */
    public boolean horizontalFilterMade = false;

    public boolean isCurrentScreenHasOfflineData() {
        return currentScreenHasOfflineData;
    }

    public void setCurrentScreenHasOfflineData(boolean currentScreenHasOfflineData) {
        this.currentScreenHasOfflineData = currentScreenHasOfflineData;
    }

    /**
     * True while the list shows a cached response from the offline database; a successful network
     * response for the selected tab sets it back to false.
     */
    private boolean currentScreenHasOfflineData = false;

    /**
     * URL of the selected filter tab, used as the key for per-card offline entries; when null, the
     * activity's current URL is used instead.
     */
    private String currentTabURL = null;
    /**
     * Cached response for the selected tab, or null; both network callbacks read it later to
     * decide between refreshing, prompting or falling back.
     */
    String offline_response = null;

    public String getCurrentTabURL() {
        return currentTabURL;
    }

    public void setCurrentTabURL(String currentTabURL) {
        this.currentTabURL = currentTabURL;
    }

    /**
     * Builds a fragment around an already parsed response without an arguments bundle, so
     * onCreateView skips the argument block and goes straight to initializeCards, which falls back
     * to this source because cardsJsonMain is null.
     */
    public static CardsListFragment createInstance(ApiResponseCardListSource apiResponseCardListSource, boolean isOfTypeWrapHeight, boolean doNotChangeMenu) {

        CardsListFragment fragment = new CardsListFragment();
        fragment.apiResponseCardListSource = apiResponseCardListSource;
        fragment.isOfTypeWrapHeight = isOfTypeWrapHeight;
        fragment.doNotChangeMenu = doNotChangeMenu;
        // Card actions are always shown for this variant, overriding the flat-layout default.
        fragment.showActions = true;
        return fragment;
    }

    /**
     * Pager-tab variant: "index" selects which tab of the pager JSON this fragment shows, and
     * numColumns is left for onCreateView to default to 2.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int tabPageNumber) {

        CardsListFragment fragment = new CardsListFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("index", tabPageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the pager-tab variant, plus the column count, both background image URLs and the org
     * id.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String bgImgUrlToolbar, String orgZviceID, int tabPageNumber) {

        CardsListFragment fragment = new CardsListFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numColumns);
        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", bgImgUrlToolbar);
        args.putString("orgZviceID", orgZviceID);
        args.putInt("index", tabPageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deferred-load variant: the list comes from fetchAfterLoadUrl; with loadDataInitially false
     * the caller must call fetchAndLoadDataFromAPI itself. The context is stored on the instance
     * and used for the request in preference to the activity.
     */
    public static CardsListFragment createInstance(String fetchAfterLoadUrl, String fetchAfterLoadMethod, String fetchAfterLoadJsonData, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String bgImgUrlToolbar, String orgZviceID, int tabPageNumber, boolean loadDataInitially, boolean isTimeLineView, Context context) {

        CardsListFragment fragment = new CardsListFragment();
        Bundle args = new Bundle();
        args.putString("fetchAfterLoadUrl", fetchAfterLoadUrl);
        args.putString("fetchAfterLoadMethod", fetchAfterLoadMethod);
        args.putString("fetchAfterLoadJsonData", fetchAfterLoadJsonData);
        args.putBoolean("loadDataInitially", loadDataInitially);
        args.putBoolean("isTimeLineView", isTimeLineView);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numColumns);
        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", bgImgUrlToolbar);
        args.putString("orgZviceID", orgZviceID);
        args.putInt("index", tabPageNumber);
        fragment.setArguments(args);
        fragment.context = context;
        return fragment;
    }

    /**
     * No "index" is stored here, so onCreateView reads tabPageNumber as -1 and the flat parser is
     * used.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String bgImgUrlToolbar, String toolBarThemeData, String orgZviceID) {

        CardsListFragment fragment = new CardsListFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numColumns);
        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", bgImgUrlToolbar);
        args.putString("toolBarThemeData", toolBarThemeData);
        args.putString("orgZviceID", orgZviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With doNotChangeMenu the host's menu is left as it is, which lets an embedded list sit
        // inside another screen without replacing its menu.
        if (doNotChangeMenu) {
            return;
        }
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);

        // Cleared first so items added by a previous fragment or an earlier call do not pile up
        // before the base menu is inflated again.
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        this.menuInflater = inflater;
        Bundle args = getArguments();
        // Page-level actions are only read from a cardsJson argument here; pages loaded by fetch
        // get theirs when initializeCards runs with samePage set.
        if (args != null) {
            String cardsJson = args.getString("cardsJson");
            if (cardsJson != null) {
                generatePageLevelMenu(cardsJson);
            }
        }
    }

    /**
     * Rebuilds the toolbar menu for a page: inflates the base menu, sets the fixed items'
     * visibility, then adds one item per action in data.actions and, when configured, icon items
     * for cards titled "new" or containing "config". It does nothing until onCreateOptionsMenu has
     * stored the menu and inflater.
     */
    private void generatePageLevelMenu(String cardsJson) {
        if (doNotChangeMenu) {
            return;
        }
        if (this.menu == null) {
            return;
        }
        this.menu.clear();
        this.menuInflater.inflate(R.menu.menu_main, this.menu);
        this.menu.findItem(R.id.action_progress).setVisible(false);
        this.menu.findItem(R.id.action_map_view).setVisible(false);
        this.menu.findItem(R.id.action_me).setVisible(false);
        this.menu.findItem(R.id.action_scan_qr).setVisible((Constants.SHOW_QR_ON_MENU));
        if (getActivity() instanceof MainActivity) {
            // The search item is only shown on the app's dashboard screen.
            if (((MainActivity) getActivity()).isDashBoardOfApp()) {
                this.menu.findItem(R.id.action_search).setVisible(true);
            } else {
                this.menu.findItem(R.id.action_search).setVisible(false);
            }
            ((MainActivity) getActivity()).setSearchViewMenu(menu);
            if (me.twig.twigme.api.Constants.NOTIFICATION_ON_TOP_BAR) {
                ((MainActivity) getActivity()).setupNotificationOnTopBar(menu, businesstagid);
            }
        }

        if (cardsJson != null) {
            try {
                // Any parse or null failure from here on is caught below, so the menu keeps
                // whatever items were added before it.
                ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
                if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.actions != null) {
                    for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++) {
                        InputWidgetDataSource inputWidgetDataSource = apiResponseCardListSource.data.actions.get(i);
                        // Each action becomes a text-only menu item whose click is handled by a
                        // MenuItemActionsListener for that action.
                        this.menu.add(inputWidgetDataSource.title).setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), apiResponseCardListSource.data.actions.get(i)));
                    }
                }
                if (me.twig.twigme.api.Constants.NEW_CARD_ON_TOPBAR || me.twig.twigme.api.Constants.CONFIG_CARD_ON_TOPBAR) {
                    // data.elements is read without a null check; a response with actions but no
                    // elements throws here and the catch ends the loop.
                    for (int i = 0; i < apiResponseCardListSource.data.elements.size(); i++) {
                        // "new" must equal the trimmed title, while "config" only has to appear in
                        // it; the element index i becomes the menu item id.
                        if (checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.newString), false)) {
                            addMenuFromCardOnTopBar(apiResponseCardListSource.data.elements.get(i), i, R.mipmap.ic_action_add_circle_outline);
                        }
                        if (checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.config), true)) {
                            addMenuFromCardOnTopBar(apiResponseCardListSource.data.elements.get(i), i, R.mipmap.ic_action_settings);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Only fetched pages store their JSON in the saved state, gzipped by
            // onSaveInstanceState; a decompression failure leaves cardsJsonMain null.
            if (savedInstanceState.getByteArray("cardsJsonMain") != null) {
                try {
                    cardsJsonMain = Utils.ungzip(savedInstanceState.getByteArray("cardsJsonMain"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Restored so a recreated fetched page rebuilds from the saved JSON instead of
            // fetching again.
            dataLoadedInsideList = savedInstanceState.getBoolean("dataLoadedInsideList", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
        // The wrap-height layout is used for lists embedded inside other screens; initializeCards
        // also skips the dummy card and shrinks chart cards for it.
        if (isOfTypeWrapHeight) {
            root = inflater.inflate(R.layout.fragment_cards_wrap_height, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_cards, container, false);
        }
        hScrollFilter = (HorizontalScrollView) root.findViewById(R.id.hScrollFilter);
        hScrollFilterLayout = (LinearLayout) root.findViewById(R.id.hScrollFilterLayout);
        laySearchFilterSort = (LinearLayout) root.findViewById(R.id.laySearchFilterSort);
        txt_search = (CustomEditText) root.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) root.findViewById(R.id.progress_spinner);
        btnFilterAndSort = (Button) root.findViewById(R.id.btnFilterAndSort);
        layNoResultFound = (LinearLayout) root.findViewById(R.id.layNoResultFound);
        no_results_pri_text = (TextView) root.findViewById(R.id.no_results_pri_text);
        no_results_sec_text = (TextView) root.findViewById(R.id.no_results_sec_text);

        cardsRecyclerView = (RecyclerView) root.findViewById(R.id.cards_recycler_view);
        cardsRecyclerView.setOnTouchListener(new RecyclerView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the RecyclerView still handle the touch and scroll; the
                // activity is only told to show its floating header.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });
        // Fixed size lets the RecyclerView skip relayout of its parent when items change.
        cardsRecyclerView.setHasFixedSize(true);

        Bundle args = getArguments();
        if (args != null) {
            numColumns = args.getInt("numColumns", 2);
            // A stored 0 becomes 2, for example numColumns 0 gives 2 while 3 stays 3; a missing
            // key already gives 2.
            numColumns = numColumns != 0 ? args.getInt("numColumns", 2) : 2;
            // When arguments exist, showActions defaults to true regardless of the flat-layout
            // constant used as the field's initial value.
            showActions = args.getBoolean("showActions", true);
        }

        cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);

        // Sets the loaded bitmap as the list background; the checks skip it when the view or
        // activity is already gone, and failures leave the background unchanged.
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null && cardsRecyclerView != null && getActivity() != null && getActivity().getResources() != null) {
                    cardsRecyclerView.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Bundle args1 = getArguments();
        if (args1 != null) {

            bgImgUrl = args1.getString("bgimgurl");
            if (bgImgUrl != null) {
                // Starts loading the background only when a URL was passed.
                checkAndShowBackgroundImage(bgImgUrl);
            }
            toolbarbgimgurl = args1.getString("toolbarbgimgurl");
            toolBarThemeData = args1.getString("toolBarThemeData");
            orgZviceID = args1.getString("orgZviceID");
            showFavPromptOnExit = args1.getBoolean("showFavPromptOnExit");
            businesstagid = args1.getString("businesstagid");
            tabPageNumber = args1.getInt("index", -1);
            fetchAfterLoadUrl = args1.getString("fetchAfterLoadUrl");
            // For fetched pages the cardsJson argument is ignored and the JSON restored in
            // onCreate, or null, is kept.
            cardsJsonMain = fetchAfterLoadUrl == null ? args1.getString("cardsJson") : cardsJsonMain;
            fetchAfterLoadMethod = args1.getString("fetchAfterLoadMethod");
            fetchAfterLoadJsonData = args1.getString("fetchAfterLoadJsonData");
            samePage = args1.getBoolean("samePage");
            retainState = args1.getBoolean("retainState");
            loadDataInitially = args1.getBoolean("loadDataInitially");
            isTimeLineView = args1.getBoolean("isTimeLineView", false);
            isWorkflowTaskView = args1.getBoolean("isWorkflowTaskView", false);
            pageContext = args1.getString("pageContext");
            pageContextURL = args1.getString("pageContextURL");
            // A fetched page not yet loaded gets an empty adapter and grid so the screen is ready
            // before the response arrives.
            if (!dataLoadedInsideList && fetchAfterLoadUrl != null) {
                cardsRecyclerView.setAdapter(cardAdapter);
                setLayoutManagerForRecyclerView(numColumns);
                if (loadDataInitially) {
                    fetchAndLoadDataFromAPI();
                }
            } else {
                // Call initialize cards
                if (tabPageNumber != -1 && !dataLoadedInsideList) {
                    initializeCards(cardsJsonMain, samePage, retainState, tabPageNumber, false);
                } else {
                    initializeCards(cardsJsonMain, samePage, retainState, false);
                }
                // Marks the list as built so the saved state records it.
                dataLoadedInsideList = true;
                setupDecorationAndSearchFilterSort();
            }
        }

        // The first factory's pre-parsed source is rendered here, because that path has no
        // arguments bundle to trigger the branch above.
        if (apiResponseCardListSource != null) {
            initializeCards(cardsJsonMain, false, false, false);
        }

        return root;
    }

    /**
     * Loads the list from fetchAfterLoadUrl with the user's selected context appended, follows
     * server redirects by replacing the request fields and calling itself again, and on a normal
     * response stores the JSON and rebuilds cards, search bar and filter button.
     */
    public void fetchAndLoadDataFromAPI() {
        String requestUrl = fetchAfterLoadUrl;
        if (getActivity() instanceof MainActivity) {
            try {
                JSONObject users = new JSONObject();
                users.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());
                Uri uri = Uri.parse(fetchAfterLoadUrl);
                // The selected-context JSON is added as a users parameter, starting with "?" or
                // "&" depending on whether the URL already has a query. Timeline views also get
                // light=true. They go on a local copy, so fetchAfterLoadUrl keeps its value between
                // calls.
                if (uri.getQueryParameterNames().size() == 0) {
                    requestUrl = fetchAfterLoadUrl.concat("?users=").concat(users.toString());
                    if (isTimeLineView) {
                        requestUrl = requestUrl.concat("&light=true");
                    }
                } else {
                    requestUrl = fetchAfterLoadUrl.concat("&users=").concat(users.toString());
                    if (isTimeLineView) {
                        requestUrl = requestUrl.concat("&light=true");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The context passed to the deferred factory takes priority over the activity; outside
        // MainActivity the URL is sent without the users parameter.
        TwigmeAPI.fetch(context == null ? getActivity() : context, requestUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult response) {
                try {
                    JSONObject responseJsonObject = new JSONObject(response.getResponseText());
                    // Set before the redirect check, so a redirect response also counts as loaded.
                    dataLoadedInsideList = true;
                    if (responseJsonObject.has("is_redirect") && responseJsonObject.getBoolean("is_redirect")) {
                        // A redirect replaces the stored request, so any later reload and the
                        // saved state use the redirected URL; missing redirect_json_data becomes
                        // null, and a response that keeps redirecting keeps issuing new requests.
                        fetchAfterLoadUrl = responseJsonObject.getString("redirect_url");
                        fetchAfterLoadMethod = responseJsonObject.getString("redirect_method");
                        fetchAfterLoadJsonData = responseJsonObject.has("redirect_json_data") ? responseJsonObject.getString("redirect_json_data") : null;
                        fetchAndLoadDataFromAPI();
                    } else {
                        // Stored before parsing so the search bar setup, search reset and state
                        // saving all work from this response.
                        cardsJsonMain = response.getResponseText();
                        initializeCards(response.getResponseText(), samePage, retainState, false);
                        setupDecorationAndSearchFilterSort();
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
            public void failure(TwigmeAPI.CallResult response) {
                // Only the spinner is hidden; the list keeps whatever it showed before and the
                // failure message is shown as a toast.
                progress_spinner.setVisibility(View.GONE);
                Utils.showToast(getContext(), "" + response.getFailureMessage());
            }
        });
    }

    /**
     * Runs after each list rebuild: adds the divider decoration for flat layouts, wires the
     * filter-and-sort dialog, then reads the search settings from cardsJsonMain and sets up the
     * search bar from them, in that order.
     */
    private void setupDecorationAndSearchFilterSort() {
        if (isFlatLayout) {
            cardsRecyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), 2, numColumns, showFlatLayoutWithBorder, false));
        }

        btnFilterAndSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog edits the model directly and returns it through the callback.
                final FilterSortDialog dialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
                dialog.setCancelable(true);
                WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();
                wlmp.dimAmount = 0.75f;
                dialog.getWindow().setAttributes(wlmp);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
                    @Override
                    public void onApplyFilterPressed(SearchFilterSortModel searchFilterSortModel) {
                        // A deep clone is kept so later edits to the dialog's model do not change
                        // the stored filter state.
                        CardsListFragment.this.searchFilterSortModel = searchFilterSortModel.deepClone();
                        try {

                            // A missing or literal "null" jsondata starts an empty request body,
                            // and the current search text is then added under searchQuery.
                            if (CardsListFragment.this.searchFilterSortModel.getSearchModel().getJsondata() != null && !CardsListFragment.this.searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                CardsListFragment.this.jsonObject = new JSONObject(CardsListFragment.this.searchFilterSortModel.getSearchModel().getJsondata());
                            } else {
                                CardsListFragment.this.jsonObject = new JSONObject();
                            }

                            CardsListFragment.this.jsonObject.put("searchQuery", txt_search.getText().toString());
                            // Runs the same search runnable as typing, after 100 ms instead of the
                            // typing delay; typingTimeout is created by
                            // initializeSearchFilterSortElements, which this method calls before
                            // the button can be pressed.
                            timeoutHandler.postDelayed(typingTimeout, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
            }
        });

        initSearchFilterSortVariables(tabPageNumber);
        initializeSearchFilterSortElements();
    }

    /**
     * Looks the RecyclerView up through the activity, returns when it is not there, and installs a
     * grid manager, short item animations and an adapter only if none is attached.
     */
    private void initViews() {
        cardsRecyclerView = (RecyclerView) getActivity().findViewById(R.id.cards_recycler_view);

        if (cardsRecyclerView == null) {
            return;
        }
        cardsRecyclerView.setHasFixedSize(true);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numColumns);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Full-width cards and adapter types 1 and 2 take the whole row, every other type
                // one cell; with 2 columns a type 1 card fills a row and two type 3 cards share
                // one.
                CardModel cardModel = cardAdapter.getItem(position);
                if (cardModel.isFullWidthCard()) {
                    return numColumns;
                }
                switch (cardAdapter.getCardType(cardModel)) {
                    case 1:
                        return numColumns;
                    case 2:
                        return numColumns;
                    case 3:
                        return 1;
                    case 4:
                        return 1;
                    case 5:
                        return 1;
                    case 6:
                        return 1;
                    case 7:
                        return 1;
                    case 9:
                        return 1;
                    case 11:
                        return 1;
                    case 12:
                        return 1;
                    case 13:
                        return 1;
                    case 15:
                        return 1;
                    default:
                        return 1;
                }
            }
        });

        cardsRecyclerView.setLayoutManager(gridLayoutManager);
        cardsRecyclerView.setItemAnimator(new SlideInUpAnimator());
        // Every animation phase lasts 10 ms, so list changes appear almost at once.
        cardsRecyclerView.getItemAnimator().setAddDuration(10);
        cardsRecyclerView.getItemAnimator().setRemoveDuration(10);
        cardsRecyclerView.getItemAnimator().setMoveDuration(10);
        cardsRecyclerView.getItemAnimator().setChangeDuration(10);

        // Replaces the adapter field only when the view has none, so an adapter already in use is
        // kept.
        if (cardsRecyclerView.getAdapter() == null) {
            cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);
            cardsRecyclerView.setAdapter(cardAdapter);
        }
    }

    /**
     * Flat-list parser: rebuilds or extends the grid from cardsJson, which may add filter tabs,
     * theme flags, offline entries and a trailing dummy card. isSearch clears the list and marks
     * it as a search result; samePage together with retainState appends a further page instead of
     * replacing the list.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainState, boolean isSearch) {
        // Each rebuild starts with the list visible and the no-results panel hidden.
        noResultFoundVisibility(false, null, null);
        if (samePage) {
            // Remembers the first fully visible card and refreshes the menu, so the same page
            // keeps its place and actions after the rebuild.
            getCurrentVisiblePosition();
            generatePageLevelMenu(cardsJson);
        }

        if (!retainState) {
            // A new layout manager resets scrolling; keeping the old one when retainState is set
            // lets appended pages continue below the current cards.
            setLayoutManagerForRecyclerView((numColumns));
        }
        boolean isAddDummyCard = isOfTypeWrapHeight ? false : true;

        if (cardAdapter == null) {
            return;
        }
        try {
            ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
            // If cardsJson parses to null the pre-parsed source from createInstance is used; if
            // that is also null the next line throws and the catch ends the call.
            apiResponseCardListSource = apiResponseCardListSource != null ? apiResponseCardListSource : this.apiResponseCardListSource;

            // Server-sent tabs are built and the cards of this same response are still added
            // below, unlike the built-in tabs, which return and leave the card list to the
            // selected tab's own load.
            if (apiResponseCardListSource.data.horizontalFilterArr != null) {
                setupHorizontalFilter(apiResponseCardListSource.data.horizontalFilterArr);
            } else if (pageContext != null && pageContext.equals("myProjects") && !horizontalFilterMade) {
                ArrayList<HorizontalTopFilterModel> horizontalFilterModels = new ArrayList<>();
                // The separator depends on whether pageContextURL already has a query: with none
                // the tab URL continues with "?filter=", with "a=1" present it continues with
                // "&filter=".
                String perams = "?";
                Uri uri = Uri.parse(pageContextURL);
                if (uri.getQueryParameterNames().size() > 0) {
                    perams = "&";
                }
                // Outside MainActivity no user context is appended to the tab URLs.
                String userContext = "";

                if (getActivity() instanceof MainActivity) {
                    userContext = "&".concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData()));
                }

                HorizontalTopFilterModel horizontalFilterModel = new HorizontalTopFilterModel();
                horizontalFilterModel.setLabel(this.getContext().getString(R.string.active));
                horizontalFilterModel.setValue("activeProject");

                // The Active tab asks for projects whose status is Active or Active (Delayed),
                // sent as URL-encoded JSON in the filter parameter.
                horizontalFilterModel.setUrl(pageContextURL.concat(perams)
                        .concat("filter=")
                        .concat(Utils.URLEncodeString("{\"status\":[\"Active\",\"Active (Delayed)\"]}"))
                        .concat(userContext)
                );

                horizontalFilterModel.setMethod("GET");
                horizontalFilterModels.add(horizontalFilterModel);

                horizontalFilterModel = new HorizontalTopFilterModel();

                horizontalFilterModel.setLabel(this.getContext().getString(R.string.completed));
                horizontalFilterModel.setValue("completedProject");
                horizontalFilterModel.setUrl(pageContextURL.concat(perams)
                        .concat("filter=")
                        .concat(Utils.URLEncodeString("{\"status\":[\"Completed\"]}"))
                        .concat(userContext)
                );
                horizontalFilterModel.setMethod("GET");
                horizontalFilterModels.add(horizontalFilterModel);

                // Builds the tabs and loads the first one; the return skips card building because
                // that load calls back into this method with horizontalFilterMade set.
                setupHorizontalFilter(horizontalFilterModels);
                return;
            } else if (pageContext != null && pageContext.equals("myTasks") && !horizontalFilterMade) {
                ArrayList<HorizontalTopFilterModel> horizontalFilterModels = new ArrayList<>();

                String perams = "?";
                Uri uri = Uri.parse(pageContextURL);
                if (uri.getQueryParameterNames().size() > 0) {
                    perams = "&";
                }
                String userContext = "";

                if (getActivity() instanceof MainActivity) {
                    userContext = "&".concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData()));
                }

                HorizontalTopFilterModel horizontalFilterModel = new HorizontalTopFilterModel();
                horizontalFilterModel.setLabel(this.getContext().getString(R.string.active));
                horizontalFilterModel.setValue("activeTask");
                horizontalFilterModel.setUrl(pageContextURL.concat(perams)
                        .concat("page=")
                        .concat(Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}"))
                        .concat(userContext)
                );
                horizontalFilterModel.setMethod("GET");
                horizontalFilterModels.add(horizontalFilterModel);

                horizontalFilterModel = new HorizontalTopFilterModel();
                horizontalFilterModel.setLabel(this.getContext().getString(R.string.upcoming));
                horizontalFilterModel.setValue("upcomingTask");
                horizontalFilterModel.setUrl(pageContextURL.concat(perams)
                        .concat("page=")
                        .concat(Utils.URLEncodeString("{\"status\":[\"Assigned\"]}"))
                        .concat(userContext)
                );
                horizontalFilterModel.setMethod("GET");
                horizontalFilterModels.add(horizontalFilterModel);

                horizontalFilterModel = new HorizontalTopFilterModel();
                horizontalFilterModel.setLabel(this.getContext().getString(R.string.completed));
                horizontalFilterModel.setValue("completedTask");
                horizontalFilterModel.setUrl(pageContextURL.concat(perams)
                        .concat("page=")
                        .concat(Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}"))
                        .concat(userContext)
                );
                horizontalFilterModel.setMethod("GET");
                horizontalFilterModels.add(horizontalFilterModel);

                setupHorizontalFilter(horizontalFilterModels);
                return;
            }
            // The response's custom theme can only turn the flat layout, the border and the
            // timeline view on; a false value leaves the current setting as it is.
            if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.custom_theme != null) {
                CustomThemeModel customThemeModel = apiResponseCardListSource.data.custom_theme;
                if (customThemeModel.isFlat()) {
                    isFlatLayout = true;
                }
                if (customThemeModel.isShowBorder()) {
                    showFlatLayoutWithBorder = true;
                }
                if (customThemeModel.isTimeLineView()) {
                    isTimeLineView = true;
                }
            }

            if (retainState) {
                // For appended pages the adapter is asked to drop its next card before the new
                // cards are added after the existing ones.
                cardAdapter.removeNextCard();
            }

            if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.elements != null) {
                if (!isSearch) {
                    // Load-more keeps the existing cards; any other non-search rebuild clears the
                    // adapter first.
                    if (retainState && samePage) {
                        // Load more scenario
                    } else {
                        // Fresh scenario
                        cardAdapter.removeAll();
                        // An empty list shows a project, task or generic message, but only when
                        // pageContext is set.
                        if (apiResponseCardListSource.data.elements.size() == 0 && this.pageContext != null) {
                            if (this.pageContext.equals("myProjects")) {
                                noResultFoundVisibility(true, getContext().getString(R.string.noProjectsFoundActive), null);
                            } else if (this.pageContext.equals("myTasks")) {
                                noResultFoundVisibility(true, getContext().getString(R.string.noTasksFoundTitle), null);
                            } else {
                                noResultFoundVisibility(true, getContext().getString(R.string.no_results_pri_text), null);
                            }
                        }
                    }
                } else {
                    // Search scenario
                    cardAdapter.removeAll();
                    isSearchResult = true;
                    if (apiResponseCardListSource.data.elements.size() == 0 && this.pageContext != null && this.pageContext.equals("myProjects")) {
                        noResultFoundVisibility(true, getContext().getString(R.string.noProjectsFoundTitle), null);
                    } else if (apiResponseCardListSource.data.elements.size() == 0 && this.pageContext != null && this.pageContext.equals("myTasks")) {
                        noResultFoundVisibility(true, getContext().getString(R.string.noTasksFoundTitle), null);
                    }
                }

                // Cards other than the entry and exit cards are collected here so the entry card
                // can be added first and the exit card last.
                ArrayList<CardModel> cardModels = new ArrayList<>();
                CardModel entryCard = null, exitCard = null;

                if (cardArrayListMain == null) {
                    cardArrayListMain = new ArrayList<>();
                } else {
                    // Reset on every call, so after a load-more only the newest page's cards are
                    // held for in-app search.
                    cardArrayListMain.clear();
                }

                // Offline prefetch URLs for project pages, gathered across all cards and handed to
                // one background task after the loop.
                ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetailsList = new ArrayList<>();

                for (int i = 0; i < apiResponseCardListSource.data.elements.size(); i++) {
                    if (me.twig.twigme.api.Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                        //Remove new card on top bar only if configured true in config
                        if (me.twig.twigme.api.Constants.NEW_CARD_ON_TOPBAR && checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.newString), false)) {
                            continue;
                        }
                        //Remove config card on top bar only if configured true in config
                        if (me.twig.twigme.api.Constants.CONFIG_CARD_ON_TOPBAR && checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.config), true)) {
                            continue;
                        }
                        //Remove title card ex title - Tasks in worflow
                        if (isWorkflowTaskView && apiResponseCardListSource.data.elements.get(i).getCardType().equals("formcard") && (!apiResponseCardListSource.data.elements.get(i).getTitle().toUpperCase().startsWith("ENTRY") && !apiResponseCardListSource.data.elements.get(i).getTitle().toUpperCase().startsWith("EXIT"))) {
                            continue;
                        }

                        //Add assign fetch url into Comment section of card text model converted to get tags url for safe side
                        if (isTimeLineView && apiResponseCardListSource.data.elements.get(i).getCardType().equals("textcard") && apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources() != null && apiResponseCardListSource.data.elements.get(i).getWfMetaData() != null) {
                            InputWidgetDataSource inputWidgetDataSource = new InputWidgetDataSource();
                            inputWidgetDataSource.setActionType("FETCH");
                            inputWidgetDataSource.setTitle("");
                            inputWidgetDataSource.setActionUrl(Constants.WORKFLOW_VIEW_TASKS.concat("isWorkFlowTasksView=true"));
                            inputWidgetDataSource.setMethod("POST");
                            inputWidgetDataSource.setCallOnCardClick("1");
                            inputWidgetDataSource.setVisibility(false);
                            try {
                                // Task tag and estimate are joined with a comma after removing the
                                // "estimate::" prefix; task "t1" with estimate "estimate::3d"
                                // gives "t1,3d", and a missing task tag gives ",3d".
                                String tagStr = "";
                                WFMetadataModel wfMetaDataModel = new Gson().fromJson(apiResponseCardListSource.data.elements.get(i).getWfMetaData(), WFMetadataModel.class);
                                if (wfMetaDataModel.getTags() != null) {
                                    if (wfMetaDataModel.getTags().getTask() != null) {
                                        tagStr = wfMetaDataModel.getTags().getTask();
                                    }
                                    if (wfMetaDataModel.getTags().getEstimate() != null) {
                                        tagStr = tagStr.concat(",").concat(wfMetaDataModel.getTags().getEstimate().replace("estimate::", ""));
                                    }
                                    JSONObject jsonData = new JSONObject();
                                    // The tag string is stored under the key the metadata names;
                                    // metadata without tags leaves the action with no data.
                                    jsonData.put(wfMetaDataModel.getTagsObjectKey(), tagStr);
                                    inputWidgetDataSource.setData(jsonData.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            InputWidgetDataSource[] inputWidgetDataSources = new InputWidgetDataSource[1];
                            inputWidgetDataSources[0] = inputWidgetDataSource;
                            // The card's own actions are replaced by this single action.
                            apiResponseCardListSource.data.elements.get(i).setInputWidgetDataSources(inputWidgetDataSources);
                        }
                    }

                    // A fresh CardModel is built for the adapter rather than adding the parsed
                    // element itself.
                    CardModel cardModel = new CardModel(apiResponseCardListSource.data.elements.get(i).getTagId(),
                            apiResponseCardListSource.data.elements.get(i).getCardType(),
                            apiResponseCardListSource.data.elements.get(i).getTitle(),
                            apiResponseCardListSource.data.elements.get(i).getTitleIcon(),
                            apiResponseCardListSource.data.elements.get(i).getSubTitle(),
                            apiResponseCardListSource.data.elements.get(i).getShowContent(),
                            apiResponseCardListSource.data.elements.get(i).getContent(),
                            apiResponseCardListSource.data.elements.get(i).getYouTubeUrl(),
                            apiResponseCardListSource.data.elements.get(i).getYouTubeThumbnailUrl(),
                            apiResponseCardListSource.data.elements.get(i).getVideoUrl(),
                            apiResponseCardListSource.data.elements.get(i).getImageThumbsUrls(),
                            apiResponseCardListSource.data.elements.get(i).getImageUrls(),
                            apiResponseCardListSource.data.elements.get(i).getUrl(),
                            apiResponseCardListSource.data.elements.get(i).getMethod(),
                            apiResponseCardListSource.data.elements.get(i).getCardsJsonUrl(),
                            apiResponseCardListSource.data.elements.get(i).getShowHeader(),
                            apiResponseCardListSource.data.elements.get(i).getBackgroundImageUrl(),
                            apiResponseCardListSource.data.elements.get(i).getLatLong(),
                            apiResponseCardListSource.data.elements.get(i).getAddress(),
                            apiResponseCardListSource.data.elements.get(i).getImageCaptions()
                    );

                    // Upcoming tasks and locked completed tasks get no actions
                    boolean found = false;
                    if (me.twig.twigme.api.Constants.IS_WORKFLOW_TYPE_BUSINESS && pageContext != null && pageContext.equals("myTasks")) {
                        // A business task page leaves a card without actions when the Upcoming tab
                        // is selected, or when the Completed tab is selected and the card's status
                        // is "locked" in any case.
                        for (CustomTextView view : allFilterTextViews) {
                            if (view.isSelected() && view.getText().toString().equals(getContext().getString(R.string.upcoming))) {
                                found = true;
                            } else if (view.isSelected() && view.getText().toString().equals(getContext().getString(R.string.completed)) && apiResponseCardListSource.data.elements.get(i).getCardMetaModel() != null && apiResponseCardListSource.data.elements.get(i).getCardMetaModel().getStatus() != null && apiResponseCardListSource.data.elements.get(i).getCardMetaModel().getStatus().equalsIgnoreCase("locked")) {
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        // Only cards that keep their actions get them copied here.
                        cardModel.setInputWidgetDataSources(apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources());

                        // Offline prefetch runs only when the response asks for it, on the
                        // projects page, and while the Active projects tab is selected.
                        if (apiResponseCardListSource.saveOffline && pageContext != null && pageContext.equals("myProjects") && getCurrentlySelectTabFilter() != null && (getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals("activeProject"))) {
                            ProjectTaskFormUrlDetails projectTaskFormUrlDetails = Utils.getOnClickProjectCardUrl(apiResponseCardListSource.data.elements.get(i), String.valueOf(apiResponseCardListSource.data.elements.get(i).getWid()));
                            if (projectTaskFormUrlDetails != null) {
                                String perams = "?";
                                String projectTaskFormUrl = projectTaskFormUrlDetails.getUrl();
                                Uri uri = Uri.parse(projectTaskFormUrlDetails.getUrl());
                                if (uri.getQueryParameterNames().size() > 0) {
                                    perams = "&";
                                }
                                String userContext = "";

                                if (getActivity() instanceof MainActivity) {
                                    // Here the user context starts with the same "?" or "&" chosen
                                    // for the project URL.
                                    userContext = perams.concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData()));
                                }
                                // The first entry is the project's own page URL with the user
                                // context added.
                                projectTaskFormUrlDetails.setUrl(projectTaskFormUrl.concat(userContext));
                                projectTaskFormUrlDetailsList.add(projectTaskFormUrlDetails);

                                // Project specific
                                projectTaskFormUrlDetails = new ProjectTaskFormUrlDetails(projectTaskFormUrl.concat(perams)
                                        .concat("page=")
                                        .concat(Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}")
                                                .concat(userContext)),
                                        projectTaskFormUrlDetails.getMethod(), projectTaskFormUrlDetails.getJsonData(), "tasksActive",
                                        projectTaskFormUrlDetails.getProjectId());
                                // Each project also gets URLs for its active, upcoming and
                                // completed task lists, reusing the method, JSON data and project
                                // id of the first entry and the status lists of the built-in task
                                // tabs.
                                projectTaskFormUrlDetailsList.add(projectTaskFormUrlDetails);


                                projectTaskFormUrlDetails = new ProjectTaskFormUrlDetails(projectTaskFormUrl.concat(perams)
                                        .concat("page=")
                                        .concat(Utils.URLEncodeString("{\"status\":[\"Assigned\"]}")
                                                .concat(userContext)),
                                        projectTaskFormUrlDetails.getMethod(), projectTaskFormUrlDetails.getJsonData(), "tasksUpcoming",
                                        projectTaskFormUrlDetails.getProjectId());
                                projectTaskFormUrlDetailsList.add(projectTaskFormUrlDetails);


                                projectTaskFormUrlDetails = new ProjectTaskFormUrlDetails(projectTaskFormUrl.concat(perams)
                                        .concat("page=")
                                        .concat(Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}")
                                                .concat(userContext)),
                                        projectTaskFormUrlDetails.getMethod(), projectTaskFormUrlDetails.getJsonData(), "tasksCompleted",
                                        projectTaskFormUrlDetails.getProjectId());
                                projectTaskFormUrlDetailsList.add(projectTaskFormUrlDetails);

                            }
                        }
                    }

                    cardModel.setWid(apiResponseCardListSource.data.elements.get(i).getWid());
                    cardModel.setImageActions(apiResponseCardListSource.data.elements.get(i).getImageActions());
                    cardModel.setShifted(apiResponseCardListSource.data.elements.get(i).isShifted());
                    cardModel.setValidity(apiResponseCardListSource.data.elements.get(i).getValidity());
                    cardModel.setFullWidthCard(apiResponseCardListSource.data.elements.get(i).isFullWidthCard());

                    cardModel.setCardIcon(apiResponseCardListSource.data.elements.get(i).getCardIcon());
                    cardModel.setCardColor(apiResponseCardListSource.data.elements.get(i).getCardColor());

                    cardModel.setCtUrl(apiResponseCardListSource.data.elements.get(i).getCtUrl());
                    cardModel.setCtMethod(apiResponseCardListSource.data.elements.get(i).getCtMethod());
                    cardModel.setCtJsonData(apiResponseCardListSource.data.elements.get(i).getCtJsonData());
                    // Flat layouts drop the margin so cards sit edge to edge; otherwise the
                    // server's margin is used.
                    if (isFlatLayout) {
                        cardModel.setMargin("0");
                    } else {
                        cardModel.setMargin(apiResponseCardListSource.data.elements.get(i).getMargin());
                    }

                    // Every card learns the page's timeline flag, including one switched on by the
                    // custom theme above.
                    cardModel.setInTimeLineView(isTimeLineView);

                    cardModel.setJsonData(apiResponseCardListSource.data.elements.get(i).getJsonData());
                    cardModel.setIsShowActions(showActions);
                    cardModel.setColumns(numColumns);
                    cardModel.setIsBusiness(apiResponseCardListSource.data.elements.get(i).getIsBusiness());
                    cardModel.setData(apiResponseCardListSource.data.elements.get(i).getData());
                    cardModel.setSamePage(samePage);
                    cardModel.setRetainState(retainState);
                    cardModel.setCardHeaderModel(apiResponseCardListSource.data.elements.get(i).getCardHeaderModel());
                    cardModel.setCardFooterModel(apiResponseCardListSource.data.elements.get(i).getCardFooterModel());
                    cardModel.setCarouselPlaceHolderMessage(apiResponseCardListSource.data.elements.get(i).getCarouselPlaceHolderMessage());
                    cardModel.setCarouselCardNumberOfVisibleColumns(apiResponseCardListSource.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                    cardModel.setCardPercentageWidth(apiResponseCardListSource.data.elements.get(i).getCardPercentageWidth());
                    cardModel.setCardPercentageHeight(apiResponseCardListSource.data.elements.get(i).getCardPercentageHeight());
                    cardModel.setGroupActions(apiResponseCardListSource.data.elements.get(i).getGroupActions());
                    cardModel.setLayoutType(apiResponseCardListSource.data.elements.get(i).getLayoutType());

                    cardModel.setLabels(apiResponseCardListSource.data.elements.get(i).getLabels());
                    cardModel.setQrData(apiResponseCardListSource.data.elements.get(i).getQrData());
                    cardModel.setCommentsSection(apiResponseCardListSource.data.elements.get(i).getCommentsSection());
                    cardModel.setLocTracCheckLastNPoints(apiResponseCardListSource.data.elements.get(i).getLocTracCheckLastNPoints());
                    cardModel.setSections(apiResponseCardListSource.data.elements.get(i).getSections());
                    cardModel.setMoreContent(apiResponseCardListSource.data.elements.get(i).getMoreContent());

                    cardModel.setUpperGroupActions(apiResponseCardListSource.data.elements.get(i).getUpperGroupActions());
                    cardModel.setLowerGroupActions(apiResponseCardListSource.data.elements.get(i).getLowerGroupActions());

                    cardModel.setTextCardHorizontal(apiResponseCardListSource.data.elements.get(i).isTextCardHorizontal());
                    cardModel.setlIndicatorColor(apiResponseCardListSource.data.elements.get(i).getlIndicatorColor());

                    cardModel.setTitleSize(apiResponseCardListSource.data.elements.get(i).getTitleSize());
                    cardModel.setChartData(apiResponseCardListSource.data.elements.get(i).getChartData());
                    cardModel.setCardInteraction(apiResponseCardListSource.data.elements.get(i).getCardInteraction());

                    cardModel.setVerticalActions(apiResponseCardListSource.data.elements.get(i).getVerticalActions());
                    cardModel.setVerticalActionsCardType(apiResponseCardListSource.data.elements.get(i).isVerticalActionsCardType());

                    cardModel.setvActionsDefVisible(apiResponseCardListSource.data.elements.get(i).getvActionsDefVisible());

                    cardModel.setToplndicatorColor(apiResponseCardListSource.data.elements.get(i).getToplndicatorColor());

                    cardModel.setExpandCollapseType(apiResponseCardListSource.data.elements.get(i).isExpandCollapseType());
                    cardModel.setCardExpand(apiResponseCardListSource.data.elements.get(i).isCardExpand());
                    cardModel.setTimeLineActive(apiResponseCardListSource.data.elements.get(i).getTimeLineActive());
                    cardModel.setShowMoreLessLowerCards(apiResponseCardListSource.data.elements.get(i).isShowMoreLessLowerCards());
                    cardModel.setWfMetaData(apiResponseCardListSource.data.elements.get(i).getWfMetaData());
                    cardModel.setCardInTabTableIndex(apiResponseCardListSource.data.elements.get(i).getCardInTabTableIndex());
                    cardModel.setWorkflowTaskView(isWorkflowTaskView);
                    cardModel.setSaveCardOffline(apiResponseCardListSource.data.elements.get(i).isSaveCardOffline());
                    cardModel.setCardId(apiResponseCardListSource.data.elements.get(i).getCardId());

                    // Chart cards in an embedded wrap-height list are told to use a reduced
                    // height.
                    if (isOfTypeWrapHeight) {
                        cardModel.setReduceChartCardHeight(true);
                    }
                    if (tabPageNumber != -1) {
                        cardModel.setTabPageNumber(tabPageNumber);
                    }
                    // A server-supplied nextcard means the list already ends with a paging card,
                    // so no dummy card is added.
                    if (cardModel.getCardType().equals("nextcard")) {
                        isAddDummyCard = false;
                    }
                    // Only carousel cards receive the page's flat-layout and border flags.
                    if (apiResponseCardListSource.data.elements.get(i).getCardType().equals("carouselcard")) {
                        cardModel.setFlatLayout(isFlatLayout);
                        cardModel.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                    }

                    // A response with one element shows it full width; with 2 columns that card
                    // spans both.
                    if (apiResponseCardListSource.data.elements.size() == 1) {
                        cardModel.setFullWidthCard(true);
                    }

                    // In the workflow task view the ENTRY and EXIT cards are held aside so they
                    // end up first and last whatever their place in the response.
                    if (me.twig.twigme.api.Constants.IS_WORKFLOW_TYPE_BUSINESS && isWorkflowTaskView && cardModel.getTitle() != null && cardModel.getTitle().toUpperCase().startsWith("ENTRY")) {
                        entryCard = cardModel;
                    } else if (me.twig.twigme.api.Constants.IS_WORKFLOW_TYPE_BUSINESS && isWorkflowTaskView && cardModel.getTitle() != null && cardModel.getTitle().toUpperCase().startsWith("EXIT")) {
                        exitCard = cardModel;
                    } else {
                        cardModels.add(cardModel);
                    }

                    // Offline card entries are keyed by the selected tab's URL, else by the
                    // activity's current URL; with neither, nothing is stored.
                    String tabUrl = null;
                    if (getCurrentTabURL() != null) {
                        tabUrl = getCurrentTabURL();
                    } else {
                        tabUrl = getPageURL();
                    }
                    String wid = String.valueOf(apiResponseCardListSource.data.elements.get(i).getCardId());
                    // Only cards flagged for offline use and with a positive card id are written.
                    if (cardModel.isSaveCardOffline() && tabUrl != null && apiResponseCardListSource.data.elements.get(i).getCardId() > 0) {
                        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getContext());
                        offlineDbHelper.open();
                        // A missing entry is created and an existing one updated with the card
                        // serialised as JSON.
                        if (offlineDbHelper.checkEntryAlreadyExists("table_card_interaction_offline_table", tabUrl, null, null, wid) <= 0) {
                            offlineDbHelper.createOfflineCardInteractionEntry(tabUrl, wid, getCardValue(cardModel), "", "", "");
                        } else {
                            offlineDbHelper.updateOfflineCardInteractionEntry(tabUrl, wid, getCardValue(cardModel), "", "", "");
                            // Checking for any data to sync
                            SyncDataModel syncDataModel = offlineDbHelper.getCardUnSyncDataInteractionEntry(tabUrl, wid);
                            // Unsynced offline data is attached to the card; while its retry count
                            // is below 5 the card's actions are removed, so a count of 2 hides
                            // them and a count of 5 keeps them.
                            if (syncDataModel != null) {
                                cardModel.setOfflineUnSyncDataOnCard(syncDataModel);
                                if (syncDataModel.getSyncRetryCount() < 5) {
                                    cardModel.setInputWidgetDataSources(null);
                                }
                            }
                        }
                        // The database is opened and closed again for each card written.
                        offlineDbHelper.close();
                    }
                }
                // Entry card first, collected cards in response order, exit card last, each also
                // mirrored into cardArrayListMain for in-app search.
                if (entryCard != null) {
                    cardAdapter.add(entryCard, -1);
                    cardArrayListMain.add(entryCard);
                }
                for (CardModel cardModel : cardModels) {
                    cardAdapter.add(cardModel, -1);
                    cardArrayListMain.add(cardModel);
                }
                if (exitCard != null) {
                    cardAdapter.add(exitCard, -1);
                    cardArrayListMain.add(exitCard);
                }

                if (projectTaskFormUrlDetailsList.size() > 0) {
                    ProjectTaskFormUrls projectTaskFormUrls = new ProjectTaskFormUrls(projectTaskFormUrlDetailsList);
                    OfflineStoreProjectTaskForm offlineStoreProjectTaskForm = new OfflineStoreProjectTaskForm(getContext());
                    // One background task stores all gathered project and task URLs.
                    offlineStoreProjectTaskForm.execute(projectTaskFormUrls);
                }
            } else {
                // A response without data or elements shows the no-results panel with its default
                // texts.
                noResultFoundVisibility(true, null, null);
            }

            // Adding dummy card
            if (isAddDummyCard && !me.twig.twigme.api.Constants.isFlatLayout) {
                CardModel nextCardModelTemp = getNewDummyCard();
                cardAdapter.add(nextCardModelTemp, -1);

                cardArrayListMain.add(nextCardModelTemp);

                cardAdapter.setLastCardIsDummyCard(true);
            }

            if (samePage) {
                // Scrolls back to the position recorded before the rebuild.
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            // Any exception stops the rebuild; cards added before it stay in the adapter.
            Log.e("TwigMe", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the activity's current URL when the host is MainActivity and the URL is set,
     * otherwise null.
     */
    private String getPageURL() {
        if (getActivity() instanceof MainActivity && MainActivity.getCurrentUrl() != null) {
            return MainActivity.getCurrentUrl();
        }
        return null;
    }

    /**
     * Stores the whole CardModel as Gson JSON, which is what offline entries hold as the card's
     * value.
     */
    private String getCardValue(CardModel cardModel) {
        return new Gson().toJson(cardModel);
    }

    /**
     * With status true the list is hidden and the panel shown; a non-blank pri replaces the title
     * and a non-blank sec the detail text. Without sec, task and project pages pick a detail
     * message from the selected tab. With status false both texts go back to their defaults.
     */
    private void noResultFoundVisibility(boolean status, String pri, String sec) {
        if (status) {
            layNoResultFound.setVisibility(View.VISIBLE);
            cardsRecyclerView.setVisibility(View.GONE);
            if (pri != null && pri.trim().length() > 0) {
                no_results_pri_text.setText(pri);
            }
            if (sec != null && sec.trim().length() > 0) {
                no_results_sec_text.setText(sec);
            } else if (this.pageContext != null && this.pageContext.equals("myTasks")) {
                CustomTextView selectedTab = getCurrentlySelectTabFilter();
                if (selectedTab != null) {
                    if (selectedTab.getHorizontalTopFilterModel().getValue().equals("activeTask")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundActive));
                    } else if (selectedTab.getHorizontalTopFilterModel().getValue().equals("upcomingTask")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundUpcoming));
                    } else if (selectedTab.getHorizontalTopFilterModel().getValue().equals("completedTask")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundCompleted));
                    }
                }
            } else if (this.pageContext != null && this.pageContext.equals("myProjects")) {
                CustomTextView selectedTab = getCurrentlySelectTabFilter();
                if (selectedTab != null) {
                    if (selectedTab.getHorizontalTopFilterModel().getValue().equals("activeProject")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noProjectsFoundActive));
                    } else if (selectedTab.getHorizontalTopFilterModel().getValue().equals("completedProject")) {
                        no_results_sec_text.setText(getContext().getString(R.string.noProjectsFoundCompleted));
                    }
                }
            }
        } else {
            layNoResultFound.setVisibility(View.GONE);
            cardsRecyclerView.setVisibility(View.VISIBLE);
            no_results_pri_text.setText(getContext().getString(R.string.no_results_pri_text));
            no_results_sec_text.setText(getContext().getString(R.string.no_results_sec_text));
        }
    }

    private void getCurrentVisiblePosition() {
        if (mLayoutManager != null) {
            // Needs the grid installed by setLayoutManagerForRecyclerView; before that
            // visiblePosition keeps its previous value.
            visiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
    }

    private void scrollToLastVisibleCard(int visiblePosition) {
        if (mLayoutManager != null && visiblePosition != -1) {
            cardsRecyclerView.scrollToPosition(visiblePosition);
        }
    }

    /**
     * Pager-tab parser: shows the cards of tab index from the pager JSON, with the same isSearch,
     * samePage and retainState rules as the flat parser, but without filter tabs, theme flags,
     * offline storage or entry and exit ordering.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainState, int index, boolean isSearch) {
        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(cardsJson);
        }
        if (!retainState) {
            setLayoutManagerForRecyclerView(numColumns);
        }

        // Unlike the flat parser, embedded wrap-height lists also get the dummy card here.
        boolean isAddDummyCard = true;

        if (cardAdapter == null) {
            return;
        }
        try {
            ApiResponseCardPagerSource apiResponseCardPagerSource = new Gson().fromJson(cardsJson, ApiResponseCardPagerSource.class);

            if (retainState) {
                cardAdapter.removeNextCard();
            }

            // A missing or empty tab skips card building; an index past the array end throws and
            // the catch ends the call, and the grid is still reinstalled after it.
            if (apiResponseCardPagerSource != null && apiResponseCardPagerSource.data != null && apiResponseCardPagerSource.data.elements != null && apiResponseCardPagerSource.data.elements.length > 0 && apiResponseCardPagerSource.data.elements[index] != null && apiResponseCardPagerSource.data.elements[index].elements.size() > 0) {
                if (!isSearch) {
                    // Load-more keeps the existing cards.
                    if (retainState && samePage) {

                    } else {
                        // Fresh scenario
                        cardAdapter.removeAll();
                    }
                } else {
                    // Search scenario
                    cardAdapter.removeAll();
                    isSearchResult = true;
                }

                // The tab's own element list, already parsed as CardModels, is copied into fresh
                // CardModels below.
                LinkedList<CardModel> elements = apiResponseCardPagerSource.data.elements[index].elements;

                if (cardArrayListMain == null) {
                    cardArrayListMain = new ArrayList<>();
                } else {
                    cardArrayListMain.clear();
                }

                for (int i = 0; i < elements.size(); i++) {

                    CardModel cardModel = new CardModel(elements.get(i).getTagId(),
                            elements.get(i).getCardType(),
                            elements.get(i).getTitle(),
                            elements.get(i).getTitleIcon(),
                            elements.get(i).getSubTitle(),
                            elements.get(i).getShowContent(),
                            elements.get(i).getContent(),
                            elements.get(i).getYouTubeUrl(),
                            elements.get(i).getYouTubeThumbnailUrl(),
                            elements.get(i).getVideoUrl(),
                            elements.get(i).getImageThumbsUrls(),
                            elements.get(i).getImageUrls(),
                            elements.get(i).getUrl(),
                            elements.get(i).getMethod(),
                            elements.get(i).getCardsJsonUrl(),
                            elements.get(i).getShowHeader(),
                            elements.get(i).getBackgroundImageUrl(),
                            elements.get(i).getLatLong(),
                            elements.get(i).getAddress(),
                            elements.get(i).getImageCaptions()
                    );
                    cardModel.setInputWidgetDataSources(elements.get(i).getInputWidgetDataSources());
                    cardModel.setImageActions(elements.get(i).getImageActions());
                    cardModel.setShifted(elements.get(i).isShifted());
                    cardModel.setValidity(elements.get(i).getValidity());
                    cardModel.setFullWidthCard(elements.get(i).isFullWidthCard());

                    cardModel.setCardIcon(elements.get(i).getCardIcon());
                    cardModel.setCardColor(elements.get(i).getCardColor());

                    cardModel.setCtUrl(elements.get(i).getCtUrl());
                    cardModel.setCtMethod(elements.get(i).getCtMethod());
                    cardModel.setCtJsonData(elements.get(i).getCtJsonData());
                    if (isFlatLayout) {
                        cardModel.setMargin("0");
                    } else {
                        cardModel.setMargin(elements.get(i).getMargin());
                    }
                    cardModel.setColumns(numColumns);
                    cardModel.setJsonData(elements.get(i).getJsonData());
                    cardModel.setIsBusiness(elements.get(i).getIsBusiness());
                    cardModel.setIsShowActions(showActions);
                    cardModel.setData(elements.get(i).getData());
                    cardModel.setSamePage(samePage);
                    cardModel.setRetainState(retainState);
                    cardModel.setCardHeaderModel(elements.get(i).getCardHeaderModel());
                    cardModel.setCardFooterModel(elements.get(i).getCardFooterModel());
                    cardModel.setCarouselPlaceHolderMessage(elements.get(i).getCarouselPlaceHolderMessage());
                    cardModel.setCarouselCardNumberOfVisibleColumns(elements.get(i).getCarouselCardNumberOfVisibleColumns());
                    cardModel.setCardPercentageWidth(elements.get(i).getCardPercentageWidth());
                    cardModel.setCardPercentageHeight(elements.get(i).getCardPercentageHeight());
                    cardModel.setGroupActions(elements.get(i).getGroupActions());
                    cardModel.setLayoutType(elements.get(i).getLayoutType());

                    cardModel.setLabels(elements.get(i).getLabels());
                    cardModel.setQrData(elements.get(i).getQrData());
                    cardModel.setCommentsSection(elements.get(i).getCommentsSection());
                    cardModel.setLocTracCheckLastNPoints(elements.get(i).getLocTracCheckLastNPoints());
                    cardModel.setSections(elements.get(i).getSections());
                    cardModel.setMoreContent(elements.get(i).getMoreContent());

                    cardModel.setUpperGroupActions(elements.get(i).getUpperGroupActions());
                    cardModel.setLowerGroupActions(elements.get(i).getLowerGroupActions());

                    cardModel.setTextCardHorizontal(elements.get(i).isTextCardHorizontal());
                    cardModel.setlIndicatorColor(elements.get(i).getlIndicatorColor());
                    cardModel.setToplndicatorColor(elements.get(i).getToplndicatorColor());

                    cardModel.setTitleSize(elements.get(i).getTitleSize());
                    cardModel.setChartData(elements.get(i).getChartData());
                    cardModel.setCardInteraction(elements.get(i).getCardInteraction());

                    cardModel.setVerticalActions(elements.get(i).getVerticalActions());
                    cardModel.setVerticalActionsCardType(elements.get(i).isVerticalActionsCardType());

                    cardModel.setvActionsDefVisible(elements.get(i).getvActionsDefVisible());

                    cardModel.setExpandCollapseType(elements.get(i).isExpandCollapseType());
                    cardModel.setCardExpand(elements.get(i).isCardExpand());
                    cardModel.setTimeLineActive(elements.get(i).getTimeLineActive());
                    cardModel.setShowMoreLessLowerCards(elements.get(i).isShowMoreLessLowerCards());
                    cardModel.setWfMetaData(elements.get(i).getWfMetaData());
                    cardModel.setCardInTabTableIndex(elements.get(i).getCardInTabTableIndex());

                    // Each card records which tab it came from.
                    if (index != -1) {
                        cardModel.setTabPageNumber(index);
                    }
                    // A nextcard from the server stands in for the dummy card.
                    if (cardModel.getCardType().equals("nextcard")) {
                        isAddDummyCard = false;
                    }
                    if (elements.get(i).getCardType().equals("carouselcard")) {
                        cardModel.setFlatLayout(isFlatLayout);
                        cardModel.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                    }

                    // A tab with a single card shows it full width.
                    if (elements.size() == 1) {
                        cardModel.setFullWidthCard(true);
                    }

                    cardAdapter.add(cardModel, -1);

                    cardArrayListMain.add(cardModel);

                }
            } else {
                // An empty or missing tab leaves the current cards in place and still appends a
                // dummy card.
                isAddDummyCard = true;
            }

            // Adding dummy card
            if (isAddDummyCard && !me.twig.twigme.api.Constants.isFlatLayout) {
                CardModel nextCardModelTemp = getNewDummyCard();
                cardAdapter.add(nextCardModelTemp, -1);

                cardArrayListMain.add(nextCardModelTemp);
            }

            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TwigMe", e.toString());
        }
        // A new grid is always installed at the end, even for load-more, and that happens after
        // the scroll restore above.
        setLayoutManagerForRecyclerView(numColumns);
    }

    /**
     * Installs a new grid with the given column count and sets the adapter on the view; the span
     * lookup captures columns, so a later change to numColumns only affects position -1.
     */
    private void setLayoutManagerForRecyclerView(int columns) {
        mLayoutManager = new GridLayoutManager(getActivity(), columns);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == -1) {
                    return numColumns;
                }
                // The span depends on the adapter's card type, read from the card at that
                // position.
                CardModel cardModel = cardAdapter.getItem(position);
                // Full-width cards and types 1 and 2 span all columns; with columns 3 a type 1
                // card takes a whole row and three type 4 cards share one.
                if (cardModel != null && cardModel.isFullWidthCard()) {
                    return columns;
                }
                switch (cardAdapter.getCardType(cardModel)) {
                    case 1:
                        return columns;
                    case 2:
                        return columns;
                    case 3:
                        return 1;
                    case 4:
                        return 1;
                    case 5:
                        return 1;
                    case 6:
                        return 1;
                    case 7:
                        return 1;
                    case 9:
                        return 1;
                    case 11:
                        return 1;
                    case 12:
                        return 1;
                    case 13:
                        return 1;
                    case 15:
                        return 1;
                    default:
                        return 1;
                }
            }
        });

        // The adapter is set before the layout manager so the span lookup has items to query.
        cardsRecyclerView.setAdapter(cardAdapter);
        cardsRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores the scroll state saved by onSaveInstanceState into the layout manager that
        // onCreateView installed.
        if (savedInstanceState != null) {
            Parcelable onSaveInstanceState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(onSaveInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (cardsRecyclerView != null) {
            // The layout manager's state is saved so the list reopens at the same scroll position.
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, cardsRecyclerView.getLayoutManager().onSaveInstanceState());
        }
        try {
            // Only fetched pages save their JSON, gzipped; other pages rebuild from their
            // arguments, and a gzip failure only skips this entry.
            if (fetchAfterLoadUrl != null) {
                outState.putByteArray("cardsJsonMain", Utils.gzip(cardsJsonMain));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putBoolean("dataLoadedInsideList", dataLoadedInsideList);
        super.onSaveInstanceState(outState);
    }

    /**
     * The dummy card: a full-width header card with single-space title and subtitle and no
     * content, added at the end of lists.
     */
    public CardModel getNewDummyCard() {
        CardModel nextCardModelTemp = new CardModel();
        nextCardModelTemp.setCardType("headercard");
        nextCardModelTemp.setTitle(" ");
        nextCardModelTemp.setSubTitle(" ");
        nextCardModelTemp.setContent(null);
        nextCardModelTemp.setShowHeader("true");
        nextCardModelTemp.setFullWidthCard(true);
        return nextCardModelTemp;
    }

    /// Checking the background image on and setting it
    private void checkAndShowBackgroundImage(String downloadImgUrl) {
        String downloaded_img_name = FilenameUtils.getName(downloadImgUrl);

        File ff = Environment.getExternalStorageDirectory();

        String packageName = getActivity().getApplicationContext().getPackageName();

        // Path of the app's own folder on external storage, images/BusinessBackgroundImageTemp,
        // the same folder the download task writes to.
        File downloaded_img = new File(ff.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp" + File.separator + downloaded_img_name);

        if (downloaded_img.exists()) {
            Uri uri = Uri.fromFile(new File(downloaded_img.getAbsolutePath()));
            Picasso.with(getActivity())
                    .load(uri)
                    .into(backgroundImageTarget);
        } else {
            // Without storage permission the image is shown from the network without being cached.
            if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadBusinessBackgroundImageForCache(getActivity()).execute(downloadImgUrl);
            } else {
                Picasso.with(getActivity())
                        .load(downloadImgUrl)
                        .into(backgroundImageTarget);
            }
        }
    }

    /**
     * Finds the search settings in cardsJsonMain, first under data.searchAndFilter, else on the
     * pager tab at tabPageNumber. The filter button is shown only when the settings include a
     * filter model. Any failure, such as null JSON or tabPageNumber -1 reaching the pager branch,
     * hides the button.
     */
    private void initSearchFilterSortVariables(int tabPageNumber) {
        try {
            // Cleared first, so JSON without search settings hides the search bar in
            // initializeSearchFilterSortElements.
            searchFilterSortModel = null;
            JSONObject jObject = new JSONObject(cardsJsonMain);
            if (jObject.has("data")) {
                CardListDataSource cardListDataSource = new Gson().fromJson(jObject.getString("data"), CardListDataSource.class);
                if (cardListDataSource != null && cardListDataSource.searchAndFilter != null) {
                    searchFilterSortModel = cardListDataSource.searchAndFilter;
                    if (this.searchFilterSortModel.getFilterModel() != null) {
                        btnFilterAndSort.setVisibility(View.VISIBLE);
                    } else {
                        btnFilterAndSort.setVisibility(View.GONE);
                    }
                } else {
                    ApiResponseCardPagerSource apiResponseCardPagerSource = new Gson().fromJson(cardsJsonMain, ApiResponseCardPagerSource.class);
                    if (apiResponseCardPagerSource != null && apiResponseCardPagerSource.data != null && apiResponseCardPagerSource.data.elements != null && apiResponseCardPagerSource.data.elements.length > 0 && apiResponseCardPagerSource.data.elements[tabPageNumber] != null && apiResponseCardPagerSource.data.elements[tabPageNumber].getSearchAndFilter() != null) {
                        searchFilterSortModel = apiResponseCardPagerSource.data.elements[tabPageNumber].getSearchAndFilter();
                        if (this.searchFilterSortModel.getFilterModel() != null) {
                            btnFilterAndSort.setVisibility(View.VISIBLE);
                        } else {
                            btnFilterAndSort.setVisibility(View.GONE);
                        }
                    } else {
                        btnFilterAndSort.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            btnFilterAndSort.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the tab strip with one label per model, selects the first and loads it at once; an
     * empty list leaves the current tabs in place.
     */
    private void setupHorizontalFilter(ArrayList<HorizontalTopFilterModel> horizontalTopFilterModels) {
        if (horizontalTopFilterModels.size() > 0) {
            hScrollFilter.setVisibility(View.VISIBLE);
            hScrollFilterLayout.removeAllViews();
            if (allFilterTextViews == null) {
                allFilterTextViews = new ArrayList<>();
            } else {
                allFilterTextViews.clear();
            }
            for (int i = 0; i < horizontalTopFilterModels.size(); i++) {
                // Only the first label added to an empty layout is created selected.
                hScrollFilterLayout.addView(createLabel(horizontalTopFilterModels.get(i), hScrollFilterLayout.getChildCount() == 0));
            }
            horizontalFilterMade = true;
            if (hScrollFilterLayout.getChildCount() > 0) {
                filterListFromHorizontalFilter();
            }
        }
    }

    /**
     * Creates one tab label sized in dp through the pixel density: at density 3 the minimum width
     * is 300 px and the margins are 6, 6, 6 and 3 px. A click selects it, clears the others and
     * reloads the list for it.
     */
    private TextView createLabel(HorizontalTopFilterModel horizontalTopFilterModel, boolean first) {
        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tparams.gravity = Gravity.CENTER;
        tparams.setMargins((int) (2.0f * Utils.getPixelDensity(getContext())), (int) (2.0f * Utils.getPixelDensity(getContext())), (int) (2.0f * Utils.getPixelDensity(getContext())), (int) (1.0f * Utils.getPixelDensity(getContext())));

        CustomTextView filterTextView = new CustomTextView(getContext());
        filterTextView.setLayoutParams(tparams);
        filterTextView.setPadding((int) (4.0f * Utils.getPixelDensity(getContext())), (int) (2.0f * Utils.getPixelDensity(getContext())), (int) (4.0f * Utils.getPixelDensity(getContext())), (int) (2.0f * Utils.getPixelDensity(getContext())));
        filterTextView.setMinWidth((int) (100.0f * Utils.getPixelDensity(getContext())));
        filterTextView.setGravity(Gravity.CENTER);
        filterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        filterTextView.setText(Utils.getValueFromHtml(horizontalTopFilterModel.getLabel()).toString());
        filterTextView.setHorizontalTopFilterModel(horizontalTopFilterModel);

        // Selected style: primary-filled background with white bold text; unselected: white
        // background with black normal text.
        if (first) {
            filterTextView.setSelected(true);
            filterTextView.setBackground(makeDrawable(false));
            filterTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
            filterTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            filterTextView.setBackground(makeDrawable(true));
            filterTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            filterTextView.setTypeface(Typeface.DEFAULT);
        }
        filterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomTextView view = (CustomTextView) v;

                // Tapping the already selected tab does nothing, so it is not reloaded.
                if (view.isSelected()) {
                    return;
                }
                LinearLayout lay = (LinearLayout) view.getParent();

                for (int i = 0; i < lay.getChildCount(); i++) {
                    if (v != lay.getChildAt(i)) {
                        // Every child of the tab strip is cast to CustomTextView, so the strip
                        // must only ever contain labels made here.
                        CustomTextView ttView = (CustomTextView) lay.getChildAt(i);
                        ttView.setBackground(makeDrawable(true));
                        ttView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        ttView.setTypeface(Typeface.DEFAULT);
                        ttView.setSelected(false);
                    }
                }
                view.setSelected(true);
                view.setBackground(makeDrawable(false));
                view.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                view.setTypeface(Typeface.DEFAULT_BOLD);

                // Loads the list for the newly selected tab.
                filterListFromHorizontalFilter();

            }
        });

        // allFilterTextViews must exist before this runs; setupHorizontalFilter creates it before
        // adding labels.
        allFilterTextViews.add(filterTextView);

        return filterTextView;
    }

    /**
     * clear false gives the selected look, a primary fill with white stroke; clear true gives a
     * white fill with black stroke. Both have 4 dp corners, and the 0.5 dp stroke is cast to int,
     * so density 1 gives 0 px and density 2 gives 1 px.
     */
    private GradientDrawable makeDrawable(boolean clear) {
        GradientDrawable bg = null;

        if (!clear) {
            int[] colors = {ContextCompat.getColor(getContext(), R.color.primary), ContextCompat.getColor(getContext(), R.color.primary)};
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            bg.setCornerRadius(4.0f * Utils.getPixelDensity(getContext()));
            bg.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.md_white_1000));
        } else {
            int[] colors = {ContextCompat.getColor(getContext(), R.color.md_white_1000), ContextCompat.getColor(getContext(), R.color.md_white_1000)};
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            bg.setCornerRadius(4.0f * Utils.getPixelDensity(getContext()));
            bg.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.black));
        }
        return bg;
    }

    /**
     * Returns the first selected label, or null when no tabs exist or none is selected.
     */
    private CustomTextView getCurrentlySelectTabFilter() {
        if (allFilterTextViews != null) {
            for (CustomTextView view : allFilterTextViews) {
                if (view.isSelected()) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Offline first, then network: a cached response for the selected tab is shown at once, and a
     * request for the tab's URL is then sent. A newer answer that differs is offered through a
     * snackbar, or shown directly when nothing was cached. On failure the cached data stays, or
     * the no-connection panel appears.
     */
    private void filterListFromHorizontalFilter() {
        CustomTextView view = getCurrentlySelectTabFilter();
        if (view != null) {
            if (view.isSelected()) {
                offline_response = null;
                OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getContext());
                offlineDbHelper.open();
                // GET requests pass false as the last lookup argument and other methods pass true.
                if (view.getHorizontalTopFilterModel().getMethod().equalsIgnoreCase("GET")) {
                    offline_response = offlineDbHelper.getOfflineEntry(view.getHorizontalTopFilterModel().getUrl(), view.getHorizontalTopFilterModel().getMethod(), view.getHorizontalTopFilterModel().getJsonData(), false);
                } else {
                    offline_response = offlineDbHelper.getOfflineEntry(view.getHorizontalTopFilterModel().getUrl(), view.getHorizontalTopFilterModel().getMethod(), view.getHorizontalTopFilterModel().getJsonData(), true);
                }
                offlineDbHelper.close();
                if (offline_response != null) {
                    cardsJsonMain = offline_response;
                    setCurrentTabURL(view.getHorizontalTopFilterModel().getUrl());
                    setCurrentScreenHasOfflineData(true);
                    // Tab loads go through the flat parser as a search result, so the list is
                    // replaced and a later empty search box rebuilds it from cardsJsonMain.
                    initializeCards(offline_response, true, false, true);
                    setupDecorationAndSearchFilterSort();
                }
                // Tells the request whether a cached entry already existed for this tab.
                boolean isSaveOfflineData = offline_response != null;
                APILocalHelper apiLocalHelper = new APILocalHelper();
                // The request carries the tab URL so its response can be matched against the tab
                // selected when it returns.
                apiLocalHelper.setHorizontalFilterClickUrl(view.getHorizontalTopFilterModel().getUrl());
                TwigmeAPI.fetch(getContext(), 1L, view.getHorizontalTopFilterModel().getUrl(), view.getHorizontalTopFilterModel().getMethod(),
                        view.getHorizontalTopFilterModel().getJsonData(), isSaveOfflineData, apiLocalHelper, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult response) {
                                progress_spinner.setVisibility(View.GONE);
                                setCurrentScreenHasOfflineData(false);
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissSnackBar(false);
                                }
                                try {
                                    // A response for a tab that is no longer selected is dropped,
                                    // so a slow earlier tab cannot overwrite a newer one.
                                    if (response.getApiLocalHelper() != null && getCurrentlySelectTabFilter() != null && response.getApiLocalHelper().getHorizontalFilterClickUrl() != null && !response.getApiLocalHelper().getHorizontalFilterClickUrl().equals(getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getUrl())) {
                                        return;
                                    }
                                    // Stored before the comparison, so later rebuilds use the
                                    // network data even if the user never confirms the snackbar.
                                    cardsJsonMain = response.getResponseText();
                                    if (offline_response != null) {
                                        if (getActivity() instanceof MainActivity) {
                                            // The user is only prompted when the network answer
                                            // differs from the cached one; confirming rebuilds
                                            // from the stored network JSON.
                                            if (!offline_response.contentEquals(cardsJsonMain)) {
                                                Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(), getResources().getString(R.string.snack_bar_offline_message), Snackbar.LENGTH_INDEFINITE)
                                                        .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                setCurrentScreenHasOfflineData(false);
                                                                initializeCards(cardsJsonMain, true, false, true);
                                                                setupDecorationAndSearchFilterSort();
                                                            }
                                                        });
                                                // The fixed duration of 5000 ms replaces the
                                                // indefinite length given when the snackbar was
                                                // made.
                                                snackbar.setDuration(5000);
                                                snackbar.show();
                                            }
                                        }
                                    } else {
                                        initializeCards(cardsJsonMain, true, false, true);
                                        setupDecorationAndSearchFilterSort();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult response) {
                                progress_spinner.setVisibility(View.GONE);
                                // A toast is shown only when no cached data was displayed; with
                                // cached data an offline-mode snackbar is shown instead.
                                if (offline_response == null) {
                                    Utils.showToast(getContext(), "" + response.getFailureMessage());
                                }

                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissSnackBar(false);
                                }
                                // cardsJsonMain falls back to the cached response, or null when
                                // there was none.
                                cardsJsonMain = offline_response;
                                if (cardsJsonMain != null) {
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 0);
                                    }
                                } else {
                                    // Both branches show the same no-connection texts.
                                    if (response.getFailureMessage() != null && (response.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message)) || response.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.not_connect_to_internet_or_slow)))) {
                                        noResultFoundVisibility(true, getResources().getString(R.string.no_internet_connection_message),
                                                getResources().getString(R.string.please_connect_to_internet)
                                                        .concat(getResources().getString(R.string.and)).concat(getResources().getString(R.string.swipe_down_to_refresh_screen)));
                                    } else {
                                        noResultFoundVisibility(true, getResources().getString(R.string.no_internet_connection_message),
                                                getResources().getString(R.string.please_connect_to_internet)
                                                        .concat(getResources().getString(R.string.and)).concat(getResources().getString(R.string.swipe_down_to_refresh_screen)));
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows the search bar when settings exist and creates typingTimeout, which either filters the
     * loaded cards in memory or sends the query with filters and sort to the server. It then wires
     * the text box so typing schedules that runnable, and an emptied box restores the full list.
     */
    private void initializeSearchFilterSortElements() {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setVisibility(View.VISIBLE);
            auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();

            typingTimeout = new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread through timeoutHandler, so it may touch the views
                    // directly.
                    isTyping = false;
                    progress_spinner.setVisibility(View.VISIBLE);
                    if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                        String query = "";
                        try {
                            // Lower-cased once; an empty query matches every card because
                            // contains("") is true.
                            query = jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery").toLowerCase() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cardAdapter != null && cardArrayListMain != null) {
                            if (cardArrayListTemp == null) {
                                cardArrayListTemp = new ArrayList<>();
                            } else {
                                cardArrayListTemp.clear();
                            }

                            // A card matches on title, subtitle or content, else on any label
                            // title; the break keeps a card from being added once per matching
                            // label.
                            for (int i = 0; i < cardArrayListMain.size(); i++) {
                                if ((cardArrayListMain.get(i).getTitle() != null && cardArrayListMain.get(i).getTitle().toLowerCase().contains(query)) ||
                                        (cardArrayListMain.get(i).getSubTitle() != null && cardArrayListMain.get(i).getSubTitle().toLowerCase().contains(query)) ||
                                        (cardArrayListMain.get(i).getContent() != null && cardArrayListMain.get(i).getContent().toLowerCase().contains(query))
                                        ) {
                                    cardArrayListTemp.add(cardArrayListMain.get(i));
                                } else if (cardArrayListMain.get(i).getLabels() != null) {
                                    for (LabelsModel labelsModel : cardArrayListMain.get(i).getLabels()) {
                                        if (labelsModel.getTitle() != null && labelsModel.getTitle().toLowerCase().contains(query)) {
                                            cardArrayListTemp.add(cardArrayListMain.get(i));
                                            break;
                                        }
                                    }
                                }
                            }
                            cardAdapter.removeAll();
                            // The toast reports the count: 0 gives "No search result found", 1
                            // gives "1 search result found" and 3 gives "3 search results found".
                            if (cardArrayListTemp.size() == 0) {
                                Utils.showToast(getContext(), "No search result found");
                            } else if (cardArrayListTemp.size() > 1) {
                                Utils.showToast(getContext(), cardArrayListTemp.size() + " search results found");
                            } else {
                                Utils.showToast(getContext(), cardArrayListTemp.size() + " search result found");
                            }
                            Utils.hideKeyboard(getActivity());
                            progress_spinner.setVisibility(View.GONE);
                            for (CardModel cardModel : cardArrayListTemp) {
                                cardAdapter.add(cardModel, -1);
                            }
                            isSearchResult = true;
                        }
                        progress_spinner.setVisibility(View.GONE);
                    } else {
                        // Each parameter re-parses the URL to choose "?" or "&": with a URL
                        // without a query, filter "k", sort "s" and text "ab" the request becomes
                        // ?fns_filter=k&fns_sort=s&searchQuery=ab, each value URL-encoded.
                        String filterUrl = auto_complete_url;
                        Uri uri = Uri.parse(filterUrl);

                        // getting filters
                        String keyValueStringFilter = searchFilterSortModel.getKeyValueTypeFilter();
                        if (keyValueStringFilter != null) {
                            try {
                                if (uri.getQueryParameterNames().size() == 0) {
                                    filterUrl = filterUrl.concat("?fns_filter=").concat(URLEncoder.encode(keyValueStringFilter, "UTF-8"));
                                } else {
                                    filterUrl = filterUrl.concat("&fns_filter=").concat(URLEncoder.encode(keyValueStringFilter, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // getting selected sorts
                        String selectedSort = searchFilterSortModel.getSelectedSort();
                        if (selectedSort != null) {
                            uri = Uri.parse(filterUrl);
                            try {

                                if (uri.getQueryParameterNames().size() == 0) {
                                    filterUrl = filterUrl.concat("?fns_sort=").concat(URLEncoder.encode(selectedSort, "UTF-8"));
                                } else {
                                    filterUrl = filterUrl.concat("&fns_sort=").concat(URLEncoder.encode(selectedSort, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        uri = Uri.parse(filterUrl);
                        try {
                            if (uri.getQueryParameterNames().size() == 0) {
                                filterUrl = filterUrl.concat("?searchQuery=").concat(URLEncoder.encode(jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery") : "", "UTF-8"));
                            } else {
                                filterUrl = filterUrl.concat("&searchQuery=").concat(URLEncoder.encode(jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery") : "", "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // jsonObject is also sent as the body; every path that posts this runnable
                        // sets it first.
                        TwigmeAPI.fetch(getContext(), filterUrl, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult response) {
                                try {
                                    // Server results replace the list through the flat parser as a
                                    // search result.
                                    initializeCards(response.getResponseText(), true, false, true);
                                    Utils.hideKeyboard(getActivity());
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).expandToolBar(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                progress_spinner.setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult response) {
                                progress_spinner.setVisibility(View.GONE);
                                Utils.showToast(getContext(), "" + response.getFailureMessage());
                            }
                        });
                    }
                }
            };

            try {
                // Cleared before the listener is attached, so resetting the box here does not
                // start a search.
                txt_search.setText("");
                txt_search.setFirstTimeTopLevelSearch(true);
                txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's search key is consumed without starting anything;
                        // searches are started by typing.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            return true;
                        }
                        return false;
                    }
                });

                if (searchFilterSortModel.getSearchModel().getHint() != null) {
                    txt_search.setHint(searchFilterSortModel.getSearchModel().getHint());
                }
                if (searchFilterSortModel.getSearchModel().getDefaultText() != null) {
                    // A default text from the settings is set before the watcher is added, so it
                    // does not start a search.
                    txt_search.setText(searchFilterSortModel.getSearchModel().getDefaultText());
                }
                txt_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change shows the clear icon; tapping it empties the box, which then
                        // runs the empty-query branch below.
                        txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                        txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {

                            public void onClick(DrawablePosition target) {
                                switch (target) {
                                    case RIGHT:
                                        //clear your text here
                                        txt_search.setText("");
                                        break;

                                    default:
                                        break;
                                }
                            }

                        });
                        String query = s.toString();
                        // Cancelling first is what debounces: typing "a", "b" and "c" within a
                        // second runs one search, one second after "c".
                        timeoutHandler.removeCallbacks(typingTimeout);
                        // In-app search starts on any non-blank text, while server search needs at
                        // least two non-blank characters, so "a" does nothing and "ab" searches.
                        if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                            if (query.trim().length() == 0) {
                                // An emptied box restores the full list only after a search has
                                // been shown.
                                if (!txt_search.isFirstTimeTopLevelSearch() && isSearchResult) {
                                    // Only a tab page built from pager JSON holds pager JSON; a
                                    // fetched page holds the flat list it fetched.
                                    if (tabPageNumber == -1 || fetchAfterLoadUrl != null) {
                                        initializeCards(cardsJsonMain, true, false, false);
                                    } else {
                                        initializeCards(cardsJsonMain, true, false, tabPageNumber, false);
                                    }
                                    isSearchResult = false;
                                    Utils.hideKeyboard(getActivity());
                                }
                            } else {
                                try {
                                    // In-app search only needs the query itself in jsonObject.
                                    jsonObject = new JSONObject();
                                    jsonObject.put("searchQuery", query);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                if (!isTyping) {
                                    isTyping = true;
                                }
                            }
                        } else {
                            if (query.trim().length() > 1) {
                                try {

                                    // Server search starts from the settings' jsondata, treating a
                                    // missing or literal "null" value as an empty object, and adds
                                    // the query to it.
                                    if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                        jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                    } else {
                                        jsonObject = new JSONObject();
                                    }

                                    jsonObject.put("searchQuery", query);
                                    timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                    if (!isTyping) {
                                        isTyping = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A single character cancels typing without searching; an empty
                                // box restores the full list if a search result is shown.
                                isTyping = false;
                                if (query.trim().length() == 0 && isSearchResult) {
                                    // A tab page built from pager JSON is rebuilt through the pager
                                    // parser at its index. Other pages, fetched ones included, use
                                    // the flat list parser.
                                    if (tabPageNumber == -1 || fetchAfterLoadUrl != null) {
                                        initializeCards(cardsJsonMain, true, false, false);
                                    } else {
                                        initializeCards(cardsJsonMain, true, false, tabPageNumber, false);
                                    }
                                    isSearchResult = false;
                                    Utils.hideKeyboard(getActivity());
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

            } catch (Exception e) {
                Log.e("TwigMe", "JSON syntax error");
            }
            if (getActivity() instanceof MainActivity) {
                // The bar takes the toolbar's current background colour.
                setSearchFilterSortBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
            }

        } else {
            laySearchFilterSort.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the suggestion's request to the activity, which loads the search results.
     */
    public void showResultOnSuggestionClick(SearchSuggestionModel searchSuggestionModel) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).fetchSearchFilterSortData(searchSuggestionModel.getUrl(), searchSuggestionModel.getMethod(), searchSuggestionModel.getJsondata(), true, true);
        }
    }

    /**
     * Paints the search bar with the header colour and picks a white filter icon on dark colours
     * and dark gray on light ones; without search settings nothing changes.
     */
    public void setSearchFilterSortBackgroundColor(int headerColor) {
        if (this.searchFilterSortModel != null) {
            laySearchFilterSort.setBackgroundColor(headerColor);
            if (Utils.isColorDark(headerColor)) {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.WHITE));
            } else {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.DKGRAY));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (cardAdapter != null) {
            // GridLayoutManager extends LinearLayoutManager, so the cast works for the grids
            // installed here; the adapter is set again and the view scrolls back to the first
            // fully visible card.
            int pos = ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            cardsRecyclerView.setAdapter(cardAdapter);
            ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).scrollToPosition(pos);
        }
    }

    /**
     * Compares the trimmed, lower-cased title with the lower-cased text: " New " equals "new", and
     * "Config Settings" contains "config". A null card or title gives false.
     */
    private boolean checkTitleOnCard(CardModel cardModel, String text, boolean contains) {
        if (cardModel != null && !contains && cardModel.getTitle() != null && cardModel.getTitle().trim().toLowerCase().equals(text.toLowerCase())) {
            return true;
        } else if (cardModel != null && contains && cardModel.getTitle() != null && cardModel.getTitle().trim().toLowerCase().contains(text.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Adds a white-tinted toolbar icon that is always shown for a card with actions, using the
     * card index as item id. The click runs the first action marked with callOnCardClick "1", or
     * else a FETCH built from the card's ct URL, method and data.
     */
    private void addMenuFromCardOnTopBar(CardModel cardModel, int index, int iconId) {
        if (cardModel != null && cardModel.getInputWidgetDataSources() != null) {
            MenuItem newCardMenuItem = menu.add(Menu.NONE, index, Menu.NONE, cardModel.getTitle());
            Drawable newCardWrappedDrawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), iconId, null));
            DrawableCompat.setTint(newCardWrappedDrawable, Color.WHITE);
            newCardMenuItem.setIcon(newCardWrappedDrawable);
            newCardMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            boolean found = false;
            for (InputWidgetDataSource inputWidgetDataSource : cardModel.getInputWidgetDataSources()) {
                if (inputWidgetDataSource.getCallOnCardClick().equals("1")) {
                    newCardMenuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), inputWidgetDataSource));
                    found = true;
                    break;
                }
            }
            // If neither exists the item is still added but has no click listener.
            if (!found && cardModel != null && cardModel.getCtUrl() != null) {
                InputWidgetDataSource inputWidgetDataSource = new InputWidgetDataSource();
                inputWidgetDataSource.setActionType("FETCH");
                inputWidgetDataSource.setActionUrl(cardModel.getCtUrl());
                inputWidgetDataSource.setMethod(cardModel.getCtMethod());
                inputWidgetDataSource.setData(cardModel.getCtJsonData());
                newCardMenuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), inputWidgetDataSource));
            }
        }
    }

    /**
     * Background Async Task to download file
     */
    public class DownloadBusinessBackgroundImageForCache extends AsyncTask<String, String, String> {

        Activity parentActivity;
        /**
         * Set only after the whole file has been written; onPostExecute reads it to choose the
         * local or remote image.
         */
        boolean success = false;
        String download_img_remote_path, downloaded_img_local_path;

        public DownloadBusinessBackgroundImageForCache(Activity activity) {
            this.parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            int count;
            try {

                download_img_remote_path = f_url[0];
                URL url = new URL(download_img_remote_path);
                connection = (HttpURLConnection) url.openConnection();
                // Connection attempts give up after 30 seconds; a timeout is caught below and
                // success stays false.
                connection.setConnectTimeout(30000);/*time out 30sec*/
                connection.connect();
                connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                /// FILE MANAGEMENT
                File ff = Environment.getExternalStorageDirectory();

                String packageName = getActivity().getApplicationContext().getPackageName();

                File downloaded_img_path = new File(ff.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp");

                // mkdirs also returns false when the folder already exists, so this only logs and
                // the write below is still tried.
                if (!downloaded_img_path.mkdirs()) {
                    Log.i("TwigMe", "Unable to create directory. Either it exists or no SD card or no permissions.");
                }

                String downloaded_img_name = FilenameUtils.getName(download_img_remote_path);
                File downloaded_img = new File(downloaded_img_path, downloaded_img_name);

                output = new FileOutputStream(downloaded_img);
                byte data[] = new byte[1024];
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                downloaded_img_local_path = downloaded_img.getAbsolutePath();
                // Only reached when copying finished without an exception.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                // Closes the streams again on every path; closeQuietly ignores already closed or
                // null streams.
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
                if (connection != null){
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread: shows the cached file after a successful download, else
            // loads the image straight from its URL.
            if (success) {
                Uri uri = Uri.fromFile(new File(downloaded_img_local_path));
                Picasso.with(getActivity())
                        .load(uri)
                        .into(backgroundImageTarget);
            } else {
                Picasso.with(getActivity())
                        .load(download_img_remote_path)
                        .into(backgroundImageTarget);
            }
        }
    }

    public boolean isDataLoadedInsideList() {
        return dataLoadedInsideList;
    }

    public void setDataLoadedInsideList(boolean dataLoadedInsideList) {
        this.dataLoadedInsideList = dataLoadedInsideList;
    }

    /**
     * Treats marginBottom as dp and sets it as the list's bottom padding, keeping the other sides;
     * 56 at density 2 gives 112 px.
     */
    public void addBottomMarginToCardListView(int marginBottom) {
        cardsRecyclerView.setPadding(cardsRecyclerView.getPaddingLeft(), cardsRecyclerView.getPaddingTop(),
                cardsRecyclerView.getPaddingRight(), (int) (marginBottom * Utils.getPixelDensity(getContext())));
    }


}
