package me.twig.twigme.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.interfaces.FragmentLifecycle;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class CardsGridFragment extends Fragment  implements FragmentLifecycle {
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";
    ArrayList<CardModel> cardArrayListMain;
    ArrayList<CardModel> cardArrayListTemp;
    RecyclerView cardsRecyclerView;
    String cardsJsonMain;
    private Menu menu;
    private MenuInflater menuInflater;
    CardAdapter cardAdapter;
    Target backgroundImageTarget;
    int visiblePosition = -1;
    GridLayoutManager mLayoutManager;
    int numColumns = 2;
    boolean isFlatLayout = Constants.isFlatLayout;
    boolean showFlatLayoutWithBorder = true;
    String fetchAfterLoadUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData;
    int tabPageNumber = -1;
    private Button btnFilterAndSort;
    LinearLayout laySearchFilterSort;
    SearchFilterSortModel searchFilterSortModel;
    CustomEditText txt_search;
    private String auto_complete_url;
    private String auto_complete_method;
    ProgressBar progress_spinner;
    JSONObject jsonObject;
    private Context context;
    private Runnable typingTimeout;
    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String businesstagid = null;
    public boolean showFavPromptOnExit = false;
    public String orgZviceID = null;

    boolean isSearchResult = false;
    private boolean isTyping = false;
    private final int TYPING_TIMEOUT = 1000;
    private final Handler timeoutHandler = new Handler();
    boolean samePage = false;
    boolean retainState = false;
    boolean loadDataInitially = false;
    boolean dataLoadedInsideList = false;

    public CardsGridFragment() {
    }

    /**
     * Each factory stores its values in the arguments Bundle, so they survive fragment recreation.
     * Keys left out fall back to defaults in onCreateView, for example numColumns 2.
     */
    public static CardsGridFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numOfColumns, String bgimgurl, String toolbarbgimgurl, String orgZviceID, int index) {
        CardsGridFragment fragment = new CardsGridFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numOfColumns);
        args.putString("bgImageUrl", bgimgurl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("orgZviceID", orgZviceID);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public static CardsGridFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numOfColumns, String bgimgurl, String toolbarbgimgurl, String toolBarThemeData) {
        CardsGridFragment fragment = new CardsGridFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numOfColumns);
        args.putString("bgImageUrl", bgimgurl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("toolBarThemeData", toolBarThemeData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The context is kept in a plain field, not the Bundle, so it is lost if the system recreates
     * the fragment. fetchAndLoadDataFromAPI then falls back to getActivity().
     */
    public static CardsGridFragment createInstance(String fetchAfterLoadUrl, String fetchAfterLoadMethod, String fetchAfterLoadJsonData, boolean samePage, boolean retainState, int numOfColumns, String bgImageUrl, String toolbarbgimgurl, String orgZviceID, int index, boolean loadDataInitially, Context context) {
        CardsGridFragment fragment = new CardsGridFragment();
        Bundle args = new Bundle();
        args.putString("fetchAfterLoadUrl", fetchAfterLoadUrl);
        args.putString("fetchAfterLoadMethod", fetchAfterLoadMethod);
        args.putString("fetchAfterLoadJsonData", fetchAfterLoadJsonData);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("numColumns", numOfColumns);
        args.putString("bgimgurl", bgImageUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("orgZviceID", orgZviceID);
        args.putInt("index", index);
        args.putBoolean("loadDataInitially", loadDataInitially);
        fragment.setArguments(args);
        fragment.context = context;
        return fragment;
    }

    public static CardsGridFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int index) {
        CardsGridFragment fragment = new CardsGridFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * homeScreenFragmentLeftRight selects the side background in onCreateView: 1 for left and 2
     * for right.
     */
    public static CardsGridFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int index, int homeScreenFragmentLeftRight) {
        CardsGridFragment fragment = new CardsGridFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", retainState);
        args.putInt("index", index);
        args.putInt("homeScreenFragmentLeftRight", homeScreenFragmentLeftRight);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        // The menu is cleared before inflating, so fragments sharing the toolbar do not stack
        // duplicate items. generatePageLevelMenu clears and inflates again.
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        menuInflater = inflater;
        Bundle args = getArguments();
        String cardsJson = args.getString("cardsJson");
        generatePageLevelMenu(cardsJson);
    }

    private void generatePageLevelMenu(String cardsJson) {
        // This runs before onCreateOptionsMenu when initializeCards is called early, so a missing
        // menu is a no-op.
        if (menu == null)
            return;
        menu.clear();
        menuInflater.inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_progress);
        item.setVisible(false);
        MenuItem map_view = menu.findItem(R.id.action_map_view);
        map_view.setVisible(false);
        MenuItem action_me = menu.findItem(R.id.action_me);
        action_me.setVisible(false);
        MenuItem scanqr = menu.findItem(R.id.action_scan_qr);
        scanqr.setVisible(Constants.SHOW_QR_ON_MENU);
        if (getActivity() instanceof MainActivity) {
            // The search item is shown only on the app dashboard.
            if (((MainActivity) getActivity()).isDashBoardOfApp()) {
                MenuItem search = menu.findItem(R.id.action_search);
                search.setVisible(true);
            } else {
                MenuItem search = menu.findItem(R.id.action_search);
                search.setVisible(false);
            }
            ((MainActivity) getActivity()).setSearchViewMenu(this.menu);
            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                ((MainActivity) getActivity()).setupNotificationOnTopBar(this.menu, businesstagid);
            }
        }
        if (cardsJson != null) {
            try {
                Gson gson = new Gson();
                ApiResponseCardListSource cardListDataSourceObj = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
                // Each server action becomes an extra menu item whose click goes to
                // MenuItemActionsListener. A parse failure leaves just the base menu.
                if (cardListDataSourceObj != null && cardListDataSourceObj.data != null && cardListDataSourceObj.data.actions != null) {
                    for (int i = 0; i < cardListDataSourceObj.data.actions.size(); i++) {
                        InputWidgetDataSource widgetDataSource = cardListDataSourceObj.data.actions.get(i);
                        MenuItem tagLabel = menu.add(widgetDataSource.title);
                        tagLabel.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), cardListDataSourceObj.data.actions.get(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (cardAdapter != null) {
            // On a configuration change, the first fully visible item is recorded and the adapter
            // is reattached, then the list scrolls back to that item.
            int i = ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            cardsRecyclerView.setAdapter(cardAdapter);
            ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).scrollToPosition(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            if (savedInstanceState.getByteArray("cardsJsonMain") != null) {
                try {
                    cardsJsonMain = Utils.ungzip(savedInstanceState.getByteArray("cardsJsonMain"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataLoadedInsideList = savedInstanceState.getBoolean("dataLoadedInsideList", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards, container, false);
        Bundle args = getArguments();
        numColumns = args.getInt("numColumns", 2);
        laySearchFilterSort = (LinearLayout) view.findViewById(R.id.laySearchFilterSort);
        txt_search = (CustomEditText) view.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) view.findViewById(R.id.progress_spinner);
        btnFilterAndSort = (Button) view.findViewById(R.id.btnFilterAndSort);
        cardsRecyclerView = (RecyclerView) view.findViewById(R.id.cards_recycler_view);
        cardsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();

                }
                // Returning false leaves the touch to the RecyclerView, so scrolling still works
                // while the header is shown.
                return false;
            }
        });
        cardsRecyclerView.setHasFixedSize(true);
        // The application context is passed along with the activity, presumably so that long-lived
        // adapter work does not hold the activity's context.
        cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);

        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap can arrive after the fragment has detached, so the activity and view
                // are checked before use.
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
        bgImgUrl = args.getString("bgimgurl", args.getString("bgImageUrl"));
        if (bgImgUrl != null) {
            // Picasso holds its Target only weakly, so backgroundImageTarget is kept in a field to
            // keep it alive until the bitmap arrives.
            Picasso.with(getActivity()).load(bgImgUrl).into(backgroundImageTarget);
        }
        toolbarbgimgurl = args.getString("toolbarbgimgurl");
        toolBarThemeData = args.getString("toolBarThemeData");

        showFavPromptOnExit = args.getBoolean("showFavPromptOnExit");
        businesstagid = args.getString("businesstagid");
        orgZviceID = args.getString("orgZviceID");

        // A value of 1 or 2 selects a left or right background drawable. Any other value,
        // including the default 0, leaves the background unchanged.
        int homeScreenFragmentLeftRight = args.getInt("homeScreenFragmentLeftRight");
        if (homeScreenFragmentLeftRight == 1) {
            cardsRecyclerView.setBackgroundResource(R.drawable.back_left);

        } else if (homeScreenFragmentLeftRight == 2) {
            cardsRecyclerView.setBackgroundResource(R.drawable.back_right);

        }
        args.getInt("index", -1);
        cardsJsonMain = (args.getString("fetchAfterLoadUrl") == null) ? args.getString("cardsJson") : cardsJsonMain;
        fetchAfterLoadUrl = args.getString("fetchAfterLoadUrl");
        fetchAfterLoadMethod = args.getString("fetchAfterLoadMethod");
        fetchAfterLoadJsonData = args.getString("fetchAfterLoadJsonData");

        samePage = args.getBoolean("samePage");
        retainState = args.getBoolean("retainState");
        loadDataInitially = args.getBoolean("loadDataInitially");
        // Remote-loaded lists get an empty adapter and grid right away. The fetch runs immediately
        // only when loadDataInitially is set. Otherwise a caller must invoke
        // fetchAndLoadDataFromAPI later.
        if (fetchAfterLoadUrl != null) {
            if (fetchAfterLoadUrl != null) {
                cardsRecyclerView.setAdapter(cardAdapter);
                setLayoutManagerForRecyclerView(numColumns);
                if (loadDataInitially) {
                    fetchAndLoadDataFromAPI();
                }
            }
        } else {
            // A tab page with no data loaded yet uses the pager parser. In every other case the
            // flat-list parser is used. The flag is then set so that recreating the view reuses
            // the flat path.
            if (tabPageNumber != -1 && !dataLoadedInsideList) {
                initializeCards(numColumns, args.getString("cardsJson"), samePage, retainState, tabPageNumber, false);
            } else {
                initializeCards(numColumns, args.getString("cardsJson"), samePage, retainState, false);
            }
            dataLoadedInsideList = true;
            setupDecorationAndSearchFilterSort();
        }

        return view;
    }

    public void fetchAndLoadDataFromAPI() {
        // The context given at creation is preferred, because this may run before the fragment is
        // attached and getActivity() is null.
        TwigmeAPI.fetch((context == null) ? getActivity() : context, fetchAfterLoadUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                JSONObject jsonObject;
                try {
                    // The flag is set once the response has parsed, including a redirect, so a
                    // body that fails to parse can be fetched again.
                    jsonObject = new JSONObject(result.getResponseText());
                    dataLoadedInsideList = true;
                    // A redirect response replaces the stored URL, method and body, then fetches
                    // again recursively. There is no depth limit, so a server that keeps
                    // redirecting keeps this looping.
                    if (jsonObject.has("is_redirect") && jsonObject.getBoolean("is_redirect")) {
                        {
                            fetchAfterLoadUrl = jsonObject.getString("redirect_url");
                            fetchAfterLoadMethod = jsonObject.getString("redirect_method");
                            if (jsonObject.has("redirect_json_data")) {
                                fetchAfterLoadJsonData = jsonObject.getString("redirect_json_data");
                            } else {
                                fetchAfterLoadJsonData = null;
                            }
                            fetchAndLoadDataFromAPI();
                        }
                    } else {{
                        // The raw response is kept as cardsJsonMain. It is gzipped into the saved
                        // state and used to restore the list after a search.
                        cardsJsonMain = result.getResponseText();
                        initializeCards(numColumns, result.getResponseText(), samePage, retainState, false);
                        setupDecorationAndSearchFilterSort();
                        Utils.hideKeyboard(getActivity());
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).expandToolBar(false);
                        }}

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // A failed fetch only hides the spinner and shows the message. The adapter keeps
                // whatever it held before.
                progress_spinner.setVisibility(View.GONE);
                Utils.showToast(getContext(), "" + result.getFailureMessage());
            }
        });
    }

    private void setupDecorationAndSearchFilterSort() {
        if (isFlatLayout) {
            cardsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 2, numColumns, showFlatLayoutWithBorder, false));
        }
        btnFilterAndSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterSortDialog filterSortDialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
                filterSortDialog.setCancelable(true);
                WindowManager.LayoutParams lp = filterSortDialog.getWindow().getAttributes();
                lp.dimAmount = 0.75f;
                filterSortDialog.getWindow().setAttributes(lp);
                filterSortDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                filterSortDialog.getWindow().setGravity(Gravity.CENTER);

                filterSortDialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
                    @Override
                    public void onApplyFilterPressed(SearchFilterSortModel searchFilterSortModel) {
                        // The dialog edits its own model, so a deep clone is stored. Later edits
                        // in another dialog session do not change the fragment's state until Apply
                        // is pressed again.
                        CardsGridFragment.this.searchFilterSortModel = searchFilterSortModel.deepClone();

                        try {
                            if (CardsGridFragment.this.searchFilterSortModel.getSearchModel().getJsondata() != null && !CardsGridFragment.this.searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                jsonObject = new JSONObject(CardsGridFragment.this.searchFilterSortModel.getSearchModel().getJsondata());
                            } else {
                                jsonObject = new JSONObject();
                            }
                            jsonObject.put("searchQuery", txt_search.getText().toString());
                            // Applying a filter reuses the search runnable with a 100 ms delay
                            // instead of the typing delay. The filtered request then goes out
                            // almost at once with the current search text.
                            timeoutHandler.postDelayed(typingTimeout, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                filterSortDialog.show();
            }
        });
        initSearchFilterSortVariables();
        initializeSearchFilterSortElements();
    }
    private void initViews() {
        cardsRecyclerView = (RecyclerView) getActivity().findViewById(R.id.cards_recycler_view);
        if (cardsRecyclerView == null)
            return;
        cardsRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        // This span lookup uses the numColumns field rather than a captured value, so it follows
        // any later change to the column count.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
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
        cardsRecyclerView.setLayoutManager(layoutManager);
        // An adapter is created here only when the RecyclerView has none, which keeps existing
        // cards intact.
        if (cardsRecyclerView.getAdapter() == null) {
            cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);
            cardsRecyclerView.setAdapter(cardAdapter);
        }
    }
    public void initializeCards(int cols, String cardDataJson, boolean samePage, boolean retainState, boolean isSearch) {

        // The visible position must be captured before the layout manager is replaced below.
        // Otherwise it would read the new, empty manager.
        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(cardDataJson);
        }

        if (!retainState) {
            setLayoutManagerForRecyclerView(cols);
        }

        if (cardAdapter == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            ApiResponseCardListSource cardListDataSourceObj = gson.fromJson(cardDataJson, ApiResponseCardListSource.class);
            // With retainState, the previous nextcard is removed first. Newly loaded cards then
            // append after the existing ones without a stale nextcard between the pages.
            if (retainState) {
                cardAdapter.removeNextCard();
            }
            // The theme can turn the flat layout and the border on but never off again. Once set,
            // they stay set for later loads in this fragment.
            if (cardListDataSourceObj != null && cardListDataSourceObj.data != null && cardListDataSourceObj.data.custom_theme != null) {
                CustomThemeModel themeModel = cardListDataSourceObj.data.custom_theme;
                if (themeModel.isFlat()) {
                    isFlatLayout = true;
                }
                if (themeModel.isShowBorder()) {
                    showFlatLayoutWithBorder = true;
                }
            }

            if (cardListDataSourceObj != null && cardListDataSourceObj.data != null && cardListDataSourceObj.data.elements != null) {
                // Outside search, existing cards are kept only when retainState and samePage are
                // both set, which appends a new page. Every other case replaces the list. Search
                // results always replace it.
                if (!isSearch) {
                    if (!(retainState && samePage)) {
                        cardAdapter.removeAll();
                    }
                } else {
                    cardAdapter.removeAll();
                    isSearchResult = true;
                }
                // cardArrayListMain holds only the cards from the latest load, even when the
                // adapter keeps earlier pages. The in-app search filters just this latest set.
                if (cardArrayListMain == null) {
                    cardArrayListMain = new ArrayList<>();
                } else {
                    cardArrayListMain.clear();
                }
                for (int i = 0; i < cardListDataSourceObj.data.elements.size(); i++) {

                    CardModel cardModel = new CardModel(
                            cardListDataSourceObj.data.elements.get(i).getTagId(),
                            cardListDataSourceObj.data.elements.get(i).getCardType(),
                            cardListDataSourceObj.data.elements.get(i).getTitle(),
                            cardListDataSourceObj.data.elements.get(i).getTitleIcon(),
                            cardListDataSourceObj.data.elements.get(i).getSubTitle(),
                            cardListDataSourceObj.data.elements.get(i).getShowContent(),
                            cardListDataSourceObj.data.elements.get(i).getContent(),
                            cardListDataSourceObj.data.elements.get(i).getYouTubeUrl(),
                            cardListDataSourceObj.data.elements.get(i).getYouTubeThumbnailUrl(),
                            cardListDataSourceObj.data.elements.get(i).getVideoUrl(),
                            cardListDataSourceObj.data.elements.get(i).getImageThumbsUrls(),
                            cardListDataSourceObj.data.elements.get(i).getImageUrls(),
                            cardListDataSourceObj.data.elements.get(i).getUrl(),
                            cardListDataSourceObj.data.elements.get(i).getMethod(),
                            cardListDataSourceObj.data.elements.get(i).getCardsJsonUrl(),
                            cardListDataSourceObj.data.elements.get(i).getShowHeader(),
                            cardListDataSourceObj.data.elements.get(i).getBackgroundImageUrl(),
                            cardListDataSourceObj.data.elements.get(i).getLatLong(),
                            cardListDataSourceObj.data.elements.get(i).getAddress(),
                            cardListDataSourceObj.data.elements.get(i).getImageCaptions()
                    );
                    cardModel.setInputWidgetDataSources(cardListDataSourceObj.data.elements.get(i).getInputWidgetDataSources());
                    cardModel.setImageActions(cardListDataSourceObj.data.elements.get(i).getImageActions());
                    cardModel.setShifted(cardListDataSourceObj.data.elements.get(i).isShifted());
                    cardModel.setTitleSize(cardListDataSourceObj.data.elements.get(i).getTitleSize());
                    cardModel.setSubtitleSize(cardListDataSourceObj.data.elements.get(i).getSubtitleSize());
                    cardModel.setCtUrl(cardListDataSourceObj.data.elements.get(i).getCtUrl());
                    cardModel.setCtMethod(cardListDataSourceObj.data.elements.get(i).getCtMethod());
                    cardModel.setCtJsonData(cardListDataSourceObj.data.elements.get(i).getCtJsonData());
                    cardModel.setJsonData(cardListDataSourceObj.data.elements.get(i).getJsonData());

                    cardModel.setFullWidthCard(cardListDataSourceObj.data.elements.get(i).isFullWidthCard());
                    // Flat layouts force a zero margin so cards sit edge to edge. Otherwise the
                    // server's margin is used.
                    if (isFlatLayout) {
                        cardModel.setMargin("0");
                    } else {
                        cardModel.setMargin(cardListDataSourceObj.data.elements.get(i).getMargin());
                    }
                    cardModel.setColumns(cols);
                    cardModel.setIsBusiness(cardListDataSourceObj.data.elements.get(i).getIsBusiness());
                    cardModel.setCardColor(cardListDataSourceObj.data.elements.get(i).getCardColor());
                    cardModel.setData(cardListDataSourceObj.data.elements.get(i).getData());
                    cardModel.setSamePage(samePage);
                    cardModel.setRetainState(retainState);
                    cardModel.setCardHeaderModel(cardListDataSourceObj.data.elements.get(i).getCardHeaderModel());
                    cardModel.setCardFooterModel(cardListDataSourceObj.data.elements.get(i).getCardFooterModel());
                    cardModel.setCarouselPlaceHolderMessage(cardListDataSourceObj.data.elements.get(i).getCarouselPlaceHolderMessage());
                    cardModel.setCarouselCardNumberOfVisibleColumns(cardListDataSourceObj.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                    cardModel.setCardPercentageWidth(cardListDataSourceObj.data.elements.get(i).getCardPercentageWidth());
                    cardModel.setCardPercentageHeight(cardListDataSourceObj.data.elements.get(i).getCardPercentageHeight());
                    cardModel.setGroupActions(cardListDataSourceObj.data.elements.get(i).getGroupActions());
                    cardModel.setLayoutType(cardListDataSourceObj.data.elements.get(i).getLayoutType());
                    cardModel.setLabels(cardListDataSourceObj.data.elements.get(i).getLabels());
                    cardModel.setQrData(cardListDataSourceObj.data.elements.get(i).getQrData());
                    cardModel.setCommentsSection(cardListDataSourceObj.data.elements.get(i).getCommentsSection());
                    cardModel.setLocTracCheckLastNPoints(cardListDataSourceObj.data.elements.get(i).getLocTracCheckLastNPoints());
                    cardModel.setSections(cardListDataSourceObj.data.elements.get(i).getSections());
                    cardModel.setMoreContent(cardListDataSourceObj.data.elements.get(i).getMoreContent());
                    cardModel.setUpperGroupActions(cardListDataSourceObj.data.elements.get(i).getUpperGroupActions());
                    cardModel.setLowerGroupActions(cardListDataSourceObj.data.elements.get(i).getLowerGroupActions());
                    cardModel.setTextCardHorizontal(cardListDataSourceObj.data.elements.get(i).isTextCardHorizontal());
                    cardModel.setlIndicatorColor(cardListDataSourceObj.data.elements.get(i).getlIndicatorColor());
                    cardModel.setChartData(cardListDataSourceObj.data.elements.get(i).getChartData());
                    cardModel.setCardInteraction(cardListDataSourceObj.data.elements.get(i).getCardInteraction());
                    cardModel.setVerticalActions(cardListDataSourceObj.data.elements.get(i).getVerticalActions());
                    cardModel.setVerticalActionsCardType(cardListDataSourceObj.data.elements.get(i).isVerticalActionsCardType());
                    cardModel.setvActionsDefVisible(cardListDataSourceObj.data.elements.get(i).getvActionsDefVisible());
                    cardModel.setToplndicatorColor(cardListDataSourceObj.data.elements.get(i).getToplndicatorColor());

                    cardModel.setExpandCollapseType(cardListDataSourceObj.data.elements.get(i).isExpandCollapseType());
                    cardModel.setCardExpand(cardListDataSourceObj.data.elements.get(i).isCardExpand());

                    if ((cardListDataSourceObj.data.custom_theme != null)) {
                        cardModel.setCardProperties(cardListDataSourceObj.data.custom_theme.getCardProperties());
                    }

                    // Only carousel cards receive the flat and border flags, presumably because
                    // they lay out their own children.
                    if (cardListDataSourceObj.data.elements.get(i).getCardType().equals("carouselcard")) {
                        cardModel.setFlatLayout(isFlatLayout);
                        cardModel.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                    }

                    if (tabPageNumber != -1) {
                        cardModel.setTabPageNumber(tabPageNumber);
                    }

                    cardModel.getCardType().equals("nextcard");
                    cardAdapter.add(cardModel, -1);
                    cardArrayListMain.add(cardModel);
                }
            }
            // When samePage is set, the position captured before the reload is restored. With no
            // prior layout manager, or position -1, no scroll happens.
            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            Log.e("TwigMe", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The first completely visible position can be -1 when no item is fully shown. In that case
     * scrollToLastVisibleCard skips the scroll.
     */
    private void getCurrentVisiblePosition() {
        if (mLayoutManager != null) {
            visiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
    }

    private void scrollToLastVisibleCard(int pos) {
        // The guard also requires a layout manager, so nothing scrolls before the first layout has
        // been set.
        if ((mLayoutManager != null) && (pos != -1)) {
            cardsRecyclerView.scrollToPosition(pos);
        }
    }

    public void initializeCards(int cols, String cardDataJson, boolean samePage, boolean retainState, int tabPageNumber, boolean isSearch) {

        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(cardDataJson);
        }

        if (!retainState) {
            setLayoutManagerForRecyclerView(cols);
        }
        // a spacer card is appended at the end unless a next card is present
        boolean addDummyCard = true;
        if (cardAdapter == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            ApiResponseCardPagerSource cardPagerDataSourceObj = gson.fromJson(cardDataJson, ApiResponseCardPagerSource.class);
            if (retainState) {
                cardAdapter.removeNextCard();
            }

            // The pager response holds one element list per tab, and tabPageNumber indexes into
            // it. Cards load only when that page exists and is non-empty. Otherwise only the dummy
            // card and the layout reset below apply.
            if (cardPagerDataSourceObj != null && cardPagerDataSourceObj.data != null && cardPagerDataSourceObj.data.elements != null && cardPagerDataSourceObj.data.elements.length > 0 && cardPagerDataSourceObj.data.elements[tabPageNumber] != null && cardPagerDataSourceObj.data.elements[tabPageNumber].elements.size() > 0) {

                if (!isSearch) {
                    if (!(retainState && samePage)) {
                        cardAdapter.removeAll();
                    }
                } else {
                    cardAdapter.removeAll();
                    isSearchResult = true;
                }
                LinkedList<CardModel> cardModels = cardPagerDataSourceObj.data.elements[tabPageNumber].elements;
                if (cardArrayListMain == null) {
                    cardArrayListMain = new ArrayList<>();
                } else {
                    cardArrayListMain.clear();
                }
                for (int i = 0; i < cardModels.size(); i++) {
                    CardModel cardModel = new CardModel(
                            cardModels.get(i).getTagId(),
                            cardModels.get(i).getCardType(),
                            cardModels.get(i).getTitle(),
                            cardModels.get(i).getTitleIcon(),
                            cardModels.get(i).getSubTitle(),
                            cardModels.get(i).getShowContent(),
                            cardModels.get(i).getContent(),
                            cardModels.get(i).getYouTubeUrl(),
                            cardModels.get(i).getYouTubeThumbnailUrl(),
                            cardModels.get(i).getVideoUrl(),
                            cardModels.get(i).getImageThumbsUrls(),
                            cardModels.get(i).getImageUrls(),
                            cardModels.get(i).getUrl(),
                            cardModels.get(i).getMethod(),
                            cardModels.get(i).getCardsJsonUrl(),
                            cardModels.get(i).getShowHeader(),
                            cardModels.get(i).getBackgroundImageUrl(),
                            cardModels.get(i).getLatLong(),
                            cardModels.get(i).getAddress(),
                            cardModels.get(i).getImageCaptions()
                    );
                    cardModel.setInputWidgetDataSources(cardModels.get(i).getInputWidgetDataSources());
                    cardModel.setImageActions(cardModels.get(i).getImageActions());
                    cardModel.setShifted(cardModels.get(i).isShifted());
                    cardModel.setTitleSize(cardModels.get(i).getTitleSize());
                    cardModel.setSubtitleSize(cardModels.get(i).getSubtitleSize());
                    cardModel.setCtUrl(cardModels.get(i).getCtUrl());
                    cardModel.setCtMethod(cardModels.get(i).getCtMethod());
                    cardModel.setCtJsonData(cardModels.get(i).getCtJsonData());
                    cardModel.setJsonData(cardModels.get(i).getJsonData());

                    cardModel.setFullWidthCard(cardModels.get(i).isFullWidthCard());
                    if (isFlatLayout) {
                        cardModel.setMargin("0");
                    } else {
                        cardModel.setMargin(cardModels.get(i).getMargin());
                    }
                    cardModel.setColumns(cols);
                    cardModel.setCardColor(cardModels.get(i).getCardColor());
                    cardModel.setIsBusiness(cardModels.get(i).getIsBusiness());
                    cardModel.setData(cardModels.get(i).getData());
                    cardModel.setSamePage(samePage);
                    cardModel.setRetainState(retainState);
                    cardModel.setCardHeaderModel(cardModels.get(i).getCardHeaderModel());
                    cardModel.setCardFooterModel(cardModels.get(i).getCardFooterModel());
                    cardModel.setCarouselPlaceHolderMessage(cardModels.get(i).getCarouselPlaceHolderMessage());
                    cardModel.setCarouselCardNumberOfVisibleColumns(cardModels.get(i).getCarouselCardNumberOfVisibleColumns());
                    cardModel.setCardPercentageWidth(cardModels.get(i).getCardPercentageWidth());
                    cardModel.setCardPercentageHeight(cardModels.get(i).getCardPercentageHeight());
                    cardModel.setGroupActions(cardModels.get(i).getGroupActions());
                    cardModel.setLayoutType(cardModels.get(i).getLayoutType());
                    cardModel.setLabels(cardModels.get(i).getLabels());
                    cardModel.setQrData(cardModels.get(i).getQrData());
                    cardModel.setCommentsSection(cardModels.get(i).getCommentsSection());
                    cardModel.setLocTracCheckLastNPoints(cardModels.get(i).getLocTracCheckLastNPoints());
                    cardModel.setSections(cardModels.get(i).getSections());
                    cardModel.setMoreContent(cardModels.get(i).getMoreContent());
                    cardModel.setUpperGroupActions(cardModels.get(i).getUpperGroupActions());
                    cardModel.setLowerGroupActions(cardModels.get(i).getLowerGroupActions());
                    cardModel.setTextCardHorizontal(cardModels.get(i).isTextCardHorizontal());
                    cardModel.setlIndicatorColor(cardModels.get(i).getlIndicatorColor());
                    cardModel.setToplndicatorColor(cardModels.get(i).getToplndicatorColor());
                    cardModel.setChartData(cardModels.get(i).getChartData());
                    cardModel.setCardInteraction(cardModels.get(i).getCardInteraction());
                    cardModel.setVerticalActions(cardModels.get(i).getVerticalActions());
                    cardModel.setVerticalActionsCardType(cardModels.get(i).isVerticalActionsCardType());
                    cardModel.setvActionsDefVisible(cardModels.get(i).getvActionsDefVisible());

                    cardModel.setExpandCollapseType(cardModels.get(i).isExpandCollapseType());
                    cardModel.setCardExpand(cardModels.get(i).isCardExpand());

                    if (tabPageNumber != -1) {
                        cardModel.setTabPageNumber(tabPageNumber);
                    }

                    if (cardModels.get(i).getCardProperties() != null) {
                        cardModel.setCardProperties(cardModels.get(i).getCardProperties());
                    }

                    if (cardModels.get(i).getCardType().equals("carouselcard")) {
                        cardModel.setFlatLayout(isFlatLayout);
                        cardModel.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                    }
                    // A "nextcard" in the page suppresses the trailing spacer card, which appears
                    // to act as the list's end marker.
                    if (cardModel.getCardType().equals("nextcard")) {
                        addDummyCard = false;
                    }

                    cardAdapter.add(cardModel, -1);
                    cardArrayListMain.add(cardModel);
                }
            }
            // Flat layouts never get the spacer card. Non-flat layouts get exactly one full-width
            // spacer at the end unless a nextcard was present.
            if (!isFlatLayout) {
                if (addDummyCard) {
                    CardModel dummyCardModel = getNewDummyCard();
                    cardAdapter.add(dummyCardModel, -1);
                    cardArrayListMain.add(dummyCardModel);
                }
            }
            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            Log.e("TwigMe", e.toString());
            e.printStackTrace();
        }
        // The layout manager is always rebuilt at the end, even when retainState skipped the
        // earlier rebuild, so span sizes follow the final adapter contents.
        setLayoutManagerForRecyclerView(cols);
    }

    private void setLayoutManagerForRecyclerView(final int cols) {
        mLayoutManager = new GridLayoutManager(getActivity(), cols);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Position -1 is given a full row. Other positions take their span from the card
                // itself.
                if (position == -1) {
                    return numColumns;
                }

                else {
                    CardModel cardModel = cardAdapter.getItem(position);
                    // Full-width cards and adapter types 1 and 2 span all columns. Every other
                    // type, including unknown ones, takes a single column. With 2 columns, two
                    // type-3 cards share a row.
                    if (cardModel != null && cardModel.isFullWidthCard()) {
                        return cols;
                    }
                    // Unlike the span lookup in initViews, this one tolerates a null card before
                    // checking full width.
                    switch (cardAdapter.getCardType(cardModel)) {
                        case 1:
                            return cols;
                        case 2:
                            return cols;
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
            }
        });
        // The adapter is set before the layout manager so that the span lookup, which reads
        // cardAdapter, has data when layout begins.
        cardsRecyclerView.setAdapter(cardAdapter);
        cardsRecyclerView.setLayoutManager(mLayoutManager);
    }
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            // This assumes onCreateView has already set a layout manager, which happens on both
            // the remote and the argument-based path.
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (cardsRecyclerView != null) {
            // The scroll state is stored under BUNDLE_RECYCLER_LAYOUT and restored in
            // onViewStateRestored once the layout manager exists.
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, cardsRecyclerView.getLayoutManager().onSaveInstanceState());
        }
        try {
            // Only remotely fetched JSON is saved, compressed, because argument-based lists can be
            // rebuilt from the arguments. Gzip keeps the bundle small for large card lists.
            if (fetchAfterLoadUrl != null) {
                outState.putByteArray("cardsJsonMain", Utils.gzip(cardsJsonMain));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putBoolean("dataLoadedInsideList", dataLoadedInsideList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPauseFragment() {
        Log.e("TwigMe", "CardsGridFragment: onPauseFragment()");
    }

    @Override
    public void onResumeFragment() {
        Log.e("TwigMe", "CardsGridFragment: onResumeFragment()");
    }

    /**
     * The spacer is a full-width header card with blank title and subtitle, so it takes a whole
     * row at the end of the list.
     */
    public CardModel getNewDummyCard() {
        CardModel dummyCardModel = new CardModel();
        dummyCardModel.setCardType("headercard");
        dummyCardModel.setTitle(" ");
        dummyCardModel.setSubTitle(" ");
        dummyCardModel.setContent(null);
        dummyCardModel.setShowHeader("true");
        dummyCardModel.setFullWidthCard(true);
        return dummyCardModel;
    }

    private void initSearchFilterSortVariables() {
        try {
            // The filter button is shown only when the response's data has a searchAndFilter block
            // with a filter model. Any parse error hides it.
            JSONObject jsonObject = new JSONObject(cardsJsonMain);
            if (jsonObject.has("data")) {
                CardListDataSource dataSource = new Gson().fromJson(jsonObject.getString("data"), CardListDataSource.class);
                if (dataSource != null && dataSource.searchAndFilter != null) {
                    searchFilterSortModel = dataSource.searchAndFilter;
                    if (searchFilterSortModel.getFilterModel() == null) {
                        btnFilterAndSort.setVisibility(View.GONE);
                    } else {
                        btnFilterAndSort.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnFilterAndSort.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            btnFilterAndSort.setVisibility(View.GONE);
        }
    }

    private void initializeSearchFilterSortElements() {
        // Without a search model, the whole search and filter bar is hidden.
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setVisibility(View.VISIBLE);
            auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();
            typingTimeout = new Runnable() {
                @Override
                public void run() {
                    isTyping = false;
                    progress_spinner.setVisibility(View.VISIBLE);
                    if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                        String searchFor = "";
                        try {
                            // The in-app filter reads the query from jsonObject, which the text
                            // watcher fills. If jsonObject is absent, the query is empty and every
                            // card with a non-null title, subtitle or content matches.
                            searchFor = (jsonObject != null && jsonObject.has("searchQuery")) ? jsonObject.getString("searchQuery").toLowerCase() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cardAdapter != null && cardArrayListMain != null) {
                            if (cardArrayListTemp == null) {
                                cardArrayListTemp = new ArrayList<>();
                            } else {
                                cardArrayListTemp.clear();
                            }
                            // A card matches when its title, subtitle or content contains the
                            // lower-cased query. If none of those match, its labels are checked
                            // instead, and a card is added once if any label matches.
                            for (int i = 0; i < cardArrayListMain.size(); i++) {
                                if (
                                        (cardArrayListMain.get(i).getTitle() != null && cardArrayListMain.get(i).getTitle().toLowerCase().contains(searchFor)) ||
                                                (cardArrayListMain.get(i).getSubTitle() != null && cardArrayListMain.get(i).getSubTitle().toLowerCase().contains(searchFor)) ||
                                                (cardArrayListMain.get(i).getContent() != null && cardArrayListMain.get(i).getContent().toLowerCase().contains(searchFor))) {
                                    cardArrayListTemp.add(cardArrayListMain.get(i));
                                } else if ((cardArrayListMain.get(i).getLabels() != null)) {

                                    for (LabelsModel labelsModel : cardArrayListMain.get(i).getLabels()) {
                                        if (labelsModel.getTitle() != null && labelsModel.getTitle().toLowerCase().contains(searchFor)) {
                                            cardArrayListTemp.add(cardArrayListMain.get(i));
                                            break;
                                        }

                                    }

                                }
                            }
                            // The adapter is cleared but cardArrayListMain is left intact. This
                            // lets later searches and the empty-query restore work from the full
                            // card set.
                            cardAdapter.removeAll();
                            // The toast wording uses the singular only for exactly one result.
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
                        String urlWithParams = auto_complete_url;
                        Uri uri = Uri.parse(urlWithParams);
                        String keyValueFilter = searchFilterSortModel.getKeyValueTypeFilter();
                        if (keyValueFilter != null) {
                            try {

                                // Each parameter is joined with "?" when the URL has no query yet
                                // and "&" otherwise. For example, "/s" becomes "/s?fns_filter=a"
                                // and then "/s?fns_filter=a&fns_sort=b".
                                if (uri.getQueryParameterNames().size() == 0) {
                                    urlWithParams = urlWithParams.concat("?fns_filter=").concat(URLEncoder.encode(keyValueFilter, "UTF-8"));

                                } else {
                                    urlWithParams = urlWithParams.concat("&fns_filter=").concat(URLEncoder.encode(keyValueFilter, "UTF-8"));
                                }
                            }
                             catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String selectedSortByValue = searchFilterSortModel.getSelectedSort();
                        if (selectedSortByValue != null) {
                            // The URL is parsed again after every append, so the next parameter
                            // sees the query string built so far.
                            uri = Uri.parse(urlWithParams);
                            try {
                                if (uri.getQueryParameterNames().size() == 0) {
                                    urlWithParams = urlWithParams.concat("?fns_sort=").concat(URLEncoder.encode(selectedSortByValue, "UTF-8"));
                                } else {
                                    urlWithParams = urlWithParams.concat("&fns_sort=").concat(URLEncoder.encode(selectedSortByValue, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        uri = Uri.parse(urlWithParams);
                        try {

                            if (uri.getQueryParameterNames().size() == 0) {
                                String searchQuery = (jsonObject != null && jsonObject.has("searchQuery")) ? jsonObject.getString("searchQuery") : "";
                                urlWithParams = urlWithParams.concat("?searchQuery=").concat(URLEncoder.encode(searchQuery, "UTF-8"));
                            } else {
                                String value = (jsonObject != null && jsonObject.has("searchQuery")) ? jsonObject.getString("searchQuery") : "";
                                urlWithParams = urlWithParams.concat("&searchQuery=").concat(URLEncoder.encode(value, "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The remote search posts jsonObject as the request body. It is also the
                        // source of the searchQuery placed in the URL above.
                        TwigmeAPI.fetch(getContext(), urlWithParams, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                try {
                                    // Search responses replace the list with isSearch true. That
                                    // always clears the adapter and marks isSearchResult, so an
                                    // empty field later restores cardsJsonMain.
                                    initializeCards(numColumns, result.getResponseText(), true, false, true);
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
                            public void failure(TwigmeAPI.CallResult result) {
                                progress_spinner.setVisibility(View.GONE);
                                Utils.showToast(getContext(), "" + result.getFailureMessage());
                            }
                        });
                    }
                }
            };
            try {
                txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The search action is consumed without starting a search. Searches run
                        // only from the typing timer.
                        return actionId == EditorInfo.IME_ACTION_SEARCH;
                    }
                });
                if (searchFilterSortModel.getSearchModel().getHint() != null) {
                    txt_search.setHint(searchFilterSortModel.getSearchModel().getHint());
                }
                if (searchFilterSortModel.getSearchModel().getDefaultText() != null) {
                    txt_search.setText(searchFilterSortModel.getSearchModel().getDefaultText());
                }
                txt_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The clear icon and its handler are re-attached on every text change.
                        // Tapping the right drawable empties the field, which restarts the
                        // empty-query logic.
                        txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                        txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                            @Override
                            public void onClick(DrawablePosition target) {
                                switch (target) {
                                    case RIGHT:
                                        txt_search.setText("");
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });

                        String searchFor = s.toString();
                        // Every keystroke cancels the pending search before deciding whether to
                        // schedule a new one, so only the last edit within TYPING_TIMEOUT (1000
                        // ms) runs the search. Typing "cafe" quickly therefore triggers one
                        // search, not four.
                        timeoutHandler.removeCallbacks(typingTimeout);
                        if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                            if (searchFor.trim().length() == 0) {
                                // For in-app search, an empty query restores the full list only
                                // when a search result is showing. This keeps the grid from
                                // rebuilding while the user clears an already unfiltered field.
                                if (isSearchResult) {
                                    initializeCards(numColumns, cardsJsonMain, true, false, false);
                                    isSearchResult = false;
                                    Utils.hideKeyboard(getActivity());
                                }
                            } else {
                                try {
                                    jsonObject = new JSONObject();
                                    jsonObject.put("searchQuery", searchFor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                if (!isTyping) {
                                    isTyping = true;
                                }
                            }
                        } else {
                            // A remote search starts only after more than one non-blank character.
                            // A single character does nothing, and clearing the field restores the
                            // original cards only if search results are on screen.
                            if (searchFor.trim().length() > 1) {
                                try {
                                    // The search model's jsondata can hold the literal text
                                    // "null", so it is treated like a missing value. The request
                                    // body then starts as an empty object that carries only
                                    // searchQuery.
                                    if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                        jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                    } else {
                                        jsonObject = new JSONObject();
                                    }
                                    jsonObject.put("searchQuery", searchFor);
                                    timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                    if (!isTyping) {
                                        isTyping = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isTyping = false;
                                // Clearing the field rebuilds the list from cardsJsonMain with
                                // samePage true and retainState false. This path picks the
                                // pager-shaped parser when a tab page is set and the flat-list
                                // parser otherwise.
                                if ((searchFor.trim().length() == 0) && isSearchResult) {
                                    if (tabPageNumber == -1) {
                                        initializeCards(numColumns, cardsJsonMain, true, false, false);
                                    } else {
                                        initializeCards(numColumns, cardsJsonMain, true, false, tabPageNumber, false);
                                    }
                                    isSearchResult = false;
                                    Utils.hideKeyboard(getActivity());
                                }
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (Exception e) {
                Log.e("TwigMe", "JSON syntax error");
            }
            if (getActivity() instanceof MainActivity) {
                setSearchFilterSortBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
            }
        } else {
            laySearchFilterSort.setVisibility(View.GONE);
        }
    }

    public void showResultOnSuggestionClick(SearchSuggestionModel item) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).fetchSearchFilterSortData(item.getUrl(), item.getMethod(), item.getJsondata(), true, true);
        }
    }

    public void setSearchFilterSortBackgroundColor(int color) {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setBackgroundColor(color);
            // The tune icon is white on dark toolbar colors and dark grey on light ones, so it
            // stays visible.
            if (Utils.isColorDark(color)) {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.WHITE));
            } else {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.DKGRAY));
            }
        }
    }

    public boolean isDataLoadedInsideList() {
        return dataLoadedInsideList;
    }

    public void setDataLoadedInsideList(boolean dataLoadedInsideList) {
        this.dataLoadedInsideList = dataLoadedInsideList;
    }
}
