package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.materialdrawer.Drawer;
import com.orhanobut.dialogplus.DialogPlus;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.squareup.picasso.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.adapters.ContextSpinnerAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.gcm.TwigMeGcmListenerService;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.receivers.BluetoothScanBroadcastReceiver;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.receivers.WifiScanBroadcastReceiver;
import me.twig.twigme.services.wifiscan.WifiScanAlarmReceiver;
import me.twig.twigme.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.orhanobut.dialogplus.OnClickListener;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.receivers.LocationReceiver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.util.TypedValue;
import android.view.MotionEvent;
import com.squareup.picasso.Picasso;
import me.twig.twigme.logger.Log;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.util.TwigMeChecker;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;
import com.google.gson.Gson;
import java.util.Date;
import java.util.regex.Pattern;
import me.twig.twigme.fragments.WebViewFragment;
import android.nfc.Tag;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import java.io.File;
import me.twig.twigme.helpers.APILocalHelper;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import me.twig.calendar.WeekViewEvent;
import me.twig.twigme.fragments.CardsListWithCollapsingToolbarFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.GanntViewFragment;
import me.twig.twigme.fragments.HomeScreenPagerFragment;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import java.util.Set;
import java.util.Iterator;
import me.twig.twigme.util.DownloadFileFromUrl;
import me.twig.twigme.util.DownloadShortcutImageFromURL;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import me.twig.twigme.adapters.CustomThemePagerAdapter;
import me.twig.twigme.models.NativeActionDataModel;
import org.apache.commons.io.FilenameUtils;
import android.widget.BaseAdapter;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import me.twig.twigme.adapters.CustomDialogAdapter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import me.twig.twigme.models.BottomBarModal;

/**
 * The main activity - search via tags, location updates, drawer and bottom bar notification badges,
 * no internet view, upgrade pop ups and keyboard actions
 *
 * Acts as the floating menu listener so the shadow overlay appears while the menu is expanded.
 *
 * Also listens for expand and collapse events from the floating actions menu.
 *
 * Hosts every card screen in the single R.id.fragment container and is registered as the floating
 * actions menu update listener. Navigation state lives in two places: static fields shared by all
 * instances (currentLevel and the current request), and per-instance maps that keep one snapshot
 * per level so a lower level can be restored later.
 *
 * Receives expand and collapse callbacks from the floating actions menu through the listener
 * interface it implements.
 */
@SuppressWarnings("ALL")
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    static boolean locationRefresh;

    static int progressBarCount;
    //track how many levels are open
    private static int currentLevel = 0;
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData;
    public HashMap<String, String> current_floating_button_data = new HashMap<String, String>();
    public HashMap<String, String> current_bottom_bar_data = new HashMap<String, String>();
    public HashMap<String, String> current_context_data = new HashMap<String, String>();
    static Random rand;
    private HashMap<Integer, String> levelSubitle = new HashMap<Integer, String>();

    Activity thisActivity;
    Location myLocation;
    Location mLastLocation;
    EditText searchEt;
    LocationManager mlocManager;
    LocationListener mlocListener;
    RelativeLayout overlayHelpScreen;

    private ImageView img_toolbar_logo;


    ImageView img_overlay_hand_point_right_scan_tag,
            img_overlay_hand_point_right_search, img_overlay_hand_point_below_search;

    HeaderView toolbarHeaderView;
    View mShadowView;
    private Spinner spinner_context;
    private ContextSpinnerAdapter adapterSpinner;
    private AutoScrollViewPager pager_theme;
    private InkPageIndicator inkPageIndicator;
    private LinearLayout lay_context;

    /* Dialog */
    private DialogPlus customDialog;
    Toolbar toolbar;
    private CollapsingToolbarLayout collapsing_toolbar_layout;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    private ToolBarThemeDataSource[] toolBarTheme;
    private ArrayList<CustomDialogModel> bottomBarDefaultShowMoreCustomDialogModels, bottomBarDynamicButtonsAndShowMoreCustomDialogModels, bottomBarFloatingButtonsInShowMoreCustomDialogModels;


    Drawer drawer;
    public ArrayList<FloatingActionButton> floatingActionButtonsCalander = new ArrayList<FloatingActionButton>();

    HeaderView floatHeaderView;
    List<ContextModel> contextUserList = new ArrayList<ContextModel>();
    private boolean contextIsLoaded = false;
    private int contextLastSelectedPosition = 0;
    String title;
    String otherTitle;
    AppBarLayout appBarLayout;
    Button btnTryAgain;
    LinearLayout layNoInternetConnection;
    ImageView toolbarImage;
    private AHBottomNavigation bottomBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler notificationBellHandler;
    private Runnable notificationBellRunnable;
    // all your strings you want to show in search view
    private String[] searchSuggestions;
    private SimpleCursorAdapter mSearchAdapter;
    private TextView txtNotificationBadge;
    private Animation notificationBellShake;
    private ImageView imgNotificationBell;
    private boolean isHideToolbarView = true;
    private boolean isDashBoard = false;
    private boolean expandBusinessToolbar = false;
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;
    private RecentlySearchedDbHelper recentlySearchedDbHelper;
    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;

    private int statusBarColor = -1;
    public int toolbarBackGroundColor = -1;
    private int toolbarTextColor = -1;

    boolean showSidebarMenu = true;
    boolean showFloatingActionMenu = true;

    ApiResponseSource apiResponseSource = new ApiResponseSource();

    final ArrayList<String> scannedTagIDs = new ArrayList<String>();
    final ArrayList<String> allScannedTagIDs = new ArrayList<String>();
    final ArrayList<String> recentTagIDs = new ArrayList<String>();


    private HashMap<Integer, String> url = new HashMap<Integer, String>();
    private HashMap<Integer, String> method = new HashMap<Integer, String>();

    private HashMap<Integer, String> jsonData = new HashMap<Integer, String>();

    private HashMap<Integer, String> levelTitle = new HashMap<Integer, String>();


    private HashMap<Integer, Boolean> refreshLevel = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> swipeToRefresh = new HashMap<Integer, Boolean>();


    private HashMap<Integer, String> levelContextData = new HashMap<Integer, String>();
    private HashMap<Integer, String> levelContextSelectedIndexData = new HashMap<Integer, String>();
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<Integer, String>();
    private HashMap<Integer, String> levelBottomBarData = new HashMap<Integer, String>();
    private HashMap<Integer, Boolean> levelDashBoard = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> levelBusinessExpandToolbar = new HashMap<Integer, Boolean>();

    private WifiManager wifiManager;
    WifiScanBroadcastReceiver mWifiScanReceiver;
    WifiScanAlarmReceiver wifiScanAlarmReceiver = new WifiScanAlarmReceiver();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothScanBroadcastReceiver mBluetoothScanReceiver;
    private boolean TURN_OFF_BLUETOOTH = false;

    boolean startScan = false, manualScan = false, autoScan = true, isRefreshing = false;
    ChatMessageAlarmReceiver chatMessageAlarmReceiver = new ChatMessageAlarmReceiver();

    private TransparentProgressDialog transparentProgressDialog;
    private BroadcastReceiver mNotificationBroadcastReceiver;
    private BroadcastReceiver getNewVersionAvailableBroadCastListener;
    private BroadcastReceiver dashboardResponseThroughLoginGotBroadCastListener;

    boolean hasAutoHidden = false;

    private String businessHomeUrl = null;
    private String businessHomeMethod = null;
    private String businessHomeJsondata = null;

    private Handler mHandlerToHideFloatHeaderView;
    private Runnable mRunnableToHideFloatHeaderView;
    private int reAttemptToShowDashboard = 0;

    private boolean isAskWritePermissionPopupShowing =false,isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION
            ,toolBarExpandLock = Constants.TOOL_BAR_EXPAND_LOCK;

    private UpdateCardsParam updateCardsParam = null;

    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static void setCurrentUrl(String currentUrl) {
        MainActivity.currentUrl = currentUrl;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public void setCoordinatorLayout(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
        outState.putInt("currentLevel", currentLevel);
        outState.putString("currentUrl", currentUrl);
        outState.putString("currentMethod", currentMethod);
        outState.putString("currentJsonData", currentJsonData);
        outState.putSerializable("url", url);
        outState.putSerializable("method", method);
        outState.putSerializable("jsonData", jsonData);
        outState.putSerializable("levelTitle", levelTitle);
        outState.putSerializable("levelSubitle", levelSubitle);
        outState.putSerializable("levelContextData", levelContextData);
        outState.putSerializable("levelContextSelectedIndexData", levelContextSelectedIndexData);
        outState.putSerializable("levelBusinessExpandToolbar", levelBusinessExpandToolbar);
        outState.putSerializable("levelDashBoard", levelDashBoard);
        outState.putSerializable("levelFloatingActionButtonData", levelFloatingActionButtonData);
        outState.putSerializable("levelBottomBarData", levelBottomBarData);
        outState.putSerializable("refreshLevel", refreshLevel);
        outState.putSerializable("swipeToRefresh", swipeToRefresh);
        outState.putInt("progressBarCount", progressBarCount);
        outState.putBoolean("startScan", startScan);
        outState.putBoolean("manualScan", manualScan);
        outState.putBoolean("autoScan", autoScan);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentLevel = savedInstanceState.getInt("currentLevel");
        currentUrl = savedInstanceState.getString("currentUrl");
        currentMethod = savedInstanceState.getString("currentMethod");
        currentJsonData = savedInstanceState.getString("currentJsonData");
        url = (HashMap<Integer, String>) savedInstanceState.getSerializable("url");
        method = (HashMap<Integer, String>) savedInstanceState.getSerializable("method");
        jsonData = (HashMap<Integer, String>) savedInstanceState.getSerializable("jsonData");
        levelTitle = (HashMap<Integer, String>) savedInstanceState.getSerializable("levelTitle");
        levelSubitle = (HashMap<Integer, String>) savedInstanceState.getSerializable("levelSubitle");
        levelContextData = (HashMap<Integer, String>) savedInstanceState.getSerializable("levelContextData");
        levelContextSelectedIndexData = (HashMap<Integer, String>) savedInstanceState.getSerializable("levelContextSelectedIndexData");
        levelBusinessExpandToolbar = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("levelBusinessExpandToolbar");
        levelDashBoard = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("levelDashBoard");
        levelFloatingActionButtonData = (HashMap<Integer, String>) savedInstanceState.getSerializable("levelFloatingActionButtonData");
        levelBottomBarData = (HashMap<Integer, String>) savedInstanceState.getSerializable("levelBottomBarData");
        refreshLevel = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("refreshLevel");
        swipeToRefresh = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("swipeToRefresh");
        progressBarCount = savedInstanceState.getInt("progressBarCount");
        startScan = savedInstanceState.getBoolean("startScan");
        manualScan = savedInstanceState.getBoolean("manualScan");
        autoScan = savedInstanceState.getBoolean("autoScan");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thisActivity = this;
        initVariables();
        initToolbar();
        initViews();
        initDB();
        isFirstTime();
        showFloatHeaderView();
        createDefaultPlusButtons();

        Intent intent = getIntent();
        //open the url passed in the intent when no login is required
        if (intent != null && intent.getStringExtra("url") != null && !intent.getBooleanExtra("loginrequired", true)) {
            autoScan = false;
            if (intent.hasExtra("expandToolbar") && !intent.getBooleanExtra("expandToolbar", true)) {
                expandToolBar(false);
                isHideToolbarView = true;
            }
            refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), intent.getStringExtra("jsondata"), false, false);
        }
        //load the cards of the tags passed in the intent
        if (intent != null && intent.getStringArrayExtra("tagIds") != null) {
            String[] tagIds = intent.getStringArrayExtra("tagIds");
            if (tagIds != null) {
                autoScan = false;
                for (String tagId : tagIds) {
                    addTag(tagId);
                }
                refresh(Constants.BASECARD_URL, "POST", false, false);
            }
        }
        if (intent != null) {
            if (intent.getAction() != null && (intent.getAction().equals("android.nfc.action.NDEF_DISCOVERED")
                    || intent.getAction().equals("android.intent.action.VIEW")
                    || intent.getAction().equals("android.intent.action.MAIN"))) {
                autoScan = false;
                onNewIntent(getIntent());
            }
            if (intent.hasExtra("dashboard_response_in_login")) {
                showDashBoardFromLoginResponse(intent.getStringExtra("dashboard_response_in_login"));
            } else if (intent.hasExtra("show_main_screen_when_loggedin_on_some_error")
                    && intent.getBooleanExtra("show_main_screen_when_loggedin_on_some_error", false)) {
                setLayNoInternetConnectionVisibility(true);
            }
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        TwigMeGcmListenerService.numNotifications = 0;

        //start alarm to send chat messages if any unsent messages
        chatMessageAlarmReceiver.cancelAlarm(this);
        chatMessageAlarmReceiver.setAlarm(this, getResources().getInteger(R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));

        //send debug info of last card interactions
        Utils.startCardInteractionDataSynService(getApplicationContext());

        askWritePermission(3);

    }

    private void showDashBoardFromLoginResponse(String dashboardResponse){
        JSONObject jsonObjectData = new JSONObject();
        try {
            if (recentTagIDs.size() > 0) {
                jsonObjectData.put("recentTagIds",new JSONArray(recentTagIDs));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonData = jsonObjectData.toString();
        setCurrentUrlParameters(Constants.DASHBOARD_URL, "GET", jsonData, false);
        updateCards(dashboardResponse, false,false,-1,false,null);

    }

    private void askWritePermission(final int delay){
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !isAskWritePermissionPopupShowing) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent permissionsIntent = new Intent(MainActivity.this, PermissionManagerActivity.class);
                    permissionsIntent.putExtra("permissionNames", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    permissionsIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.writeToStorageAccessRequired));
                    permissionsIntent.putExtra("onlyAskPermission", true);
                    startActivityForResult(permissionsIntent, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    isAskWritePermissionPopupShowing = true;
                }
            }, (delay * 1000));
        }
    }

    /*
     * Sets up the main screen: view lookups, search-key handling, network location updates, three
     * in-process broadcast receivers and a looping bell-shake animation, all wired in initVariables. A
     * push-message broadcast is routed by comparing the business the current fragment shows with the
     * broadcast's business_id. From that it picks which of updateNotificationCount,
     * updateBusinessNotificationCount and updateNotificationsOnTopBar runs; each reads an unread count
     * from NotificationDatabaseHelper and writes it to the drawer badge, the bottom bar or the top-bar
     * bell. The static currentUrl/currentMethod pair is what the try-again button replays. drawer,
     * bottomBar and the bell views must be set before any notification broadcast arrives.
     */

    /**
     * Method to initialize variables
     */

    private void initVariables() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        layNoInternetConnection = (LinearLayout) findViewById(R.id.layNoInternetConnection);
        //Set on click listener for try again button while no internet connection
        btnTryAgain = (Button) findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The retry only acts on the root screen: with any fragment on the back stack the
                // click does nothing.
                int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

                //If no internet is shown on refresh of current main fragment
                if (backStackEntryCount <= 0) {
                    // Replays the last request recorded in the static currentUrl/currentMethod
                    // pair.
                    refresh(currentUrl, currentMethod, false, false);
                }
            }
        });

        searchEt = (EditText) findViewById(R.id.search_et);
        if (searchEt != null) {
            searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Returning false for any action other than search lets the input method apply
                    // its default handling.
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //Hide keyboard and search via tag
                        Utils.hideKeyboard(thisActivity);
                        searchTags(textView.getText().toString());
                        handled = true;
                    }
                    return handled;
                }
            });
        }


        // Set cursor column names
        String[] texts = {"searchQuery"};

        // Set Layout Resources views Parameters
        int[] resource = {android.R.id.text1};

        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch for content changes on whatever
        // cursor it is later given.
        mSearchAdapter = new SimpleCursorAdapter(this, R.layout.search_entry, null, texts, resource, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        //Initialise location manager for fetching location
        mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new LocationReceiver(this);
        // Either fine or coarse permission is enough; with neither, no updates are requested and
        // myLocation keeps its current value.
        if (mlocManager != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The provider list is checked first because requestLocationUpdates throws
            // IllegalArgumentException for a provider that does not exist on the device.
            if (mlocManager.getAllProviders().contains("network")) {
                // A minimum time of 0 ms and distance of 0 m asks for every network fix to be
                // delivered to the LocationReceiver.
                mlocManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0L, 0.0F, mlocListener);
                myLocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        //Code to manage push message events
        mNotificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("push_message_notification")) {
                    if (intent.getAction().equals("push_message_notification")) {
                        // The business id is compared case-insensitively; a null id from the
                        // fragment never counts as a match.
                        String currentOrgZviceIDFromFragment = getCurrentOrgZviceIDFromFragment();
                        // Matching business: the drawer badge gets the global count but the bottom
                        // bar does not; the per-business count then goes either to the top-bar
                        // bell or to the bottom bar, depending on NOTIFICATION_ON_TOP_BAR.
                        if (currentOrgZviceIDFromFragment != null && currentOrgZviceIDFromFragment.equalsIgnoreCase(intent.getStringExtra("business_id"))) {
                            //Same organisation zvice
                            updateNotificationCount(false);
                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                updateNotificationsOnTopBar(currentOrgZviceIDFromFragment);
                            } else
                                updateBusinessNotificationCount(currentOrgZviceIDFromFragment);
                        } else if (!isDashBoard) {
                            // Not on the dashboard and no match: with no business on screen, the
                            // bell and the bottom bar show the global count; with a different
                            // business on screen, only the drawer badge is refreshed.
                            if (currentOrgZviceIDFromFragment == null) {
                                 if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                    updateNotificationsOnTopBar(null);
                                }
                            }
                            if (currentOrgZviceIDFromFragment == null) {
                                 updateNotificationCount(true);
                            } else {
                                 updateNotificationCount(false);
                            }
                        } else {
                            // On the dashboard every broadcast for another business refreshes the
                            // global count on the drawer, the bottom bar and the bell.
                            updateNotificationCount(true);
                             if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                updateNotificationsOnTopBar(null);
                            }
                        }
                    }
                }
            }
        };

        // Registered through LocalBroadcastManager, so only in-process broadcasts with this exact
        // action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationBroadcastReceiver, new IntentFilter("push_message_notification"));


        //Handler to hide the float header view
        mHandlerToHideFloatHeaderView = new Handler();
        mRunnableToHideFloatHeaderView = new Runnable() {
            @Override
            public void run() {
                // floatHeaderView must already be set when this runnable runs.
                hasAutoHidden = true;
                floatHeaderView.setVisibility(View.GONE);
            }
        };


        //If a new version of the app is available
        getNewVersionAvailableBroadCastListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("broadcast_new_version_available")) {
                    // A missing extra defaults to false, giving the dismissible pop-up instead of
                    // the forced one.
                    boolean forceUpgradeFlag = intent.getBooleanExtra("force_upgrade", false);

                    if (!forceUpgradeFlag)
                        showUpgradePopUp(false);
                    else
                        showUpgradePopUp(true);

                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(getNewVersionAvailableBroadCastListener, new IntentFilter("broadcast_new_version_available"));

        //If a dashboard response is received through login call
        dashboardResponseThroughLoginGotBroadCastListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("broadcast_dashboard_through_login_available")) {
                    String url = null;

                    //Get the login source
                    int loginVia = TwigmeAPI.getLoginVia(MainActivity.this);

                    //Url to check from local cache of application
                    switch (loginVia) {
                        case 0:
                            url = TwigmeAPI.LOGIN_URL;
                            break;

                        case 1:
                            url = TwigmeAPI.LOGIN_USING_GOOGLE_URL;
                            break;

                        default:
                            break;
                    }

                    if (url != null) {
                        // The offline database is opened and closed around this single lookup.
                        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getApplicationContext());
                        offlineDbHelper.open();
                        String db_offline_response = null;
                        if ("POST".equalsIgnoreCase("GET")) {
                            db_offline_response = offlineDbHelper.getOfflineEntry(url, "POST", null, false);
                        } else {
                            db_offline_response = offlineDbHelper.getOfflineEntry(url, "POST", null, true);
                        }

                        offlineDbHelper.close();

                        // The login response is read from the intent that launched this activity,
                        // not from the broadcast intent.
                        String dashboard_response = getIntent().getStringExtra("dashboard_response_in_login");

                        if (dashboard_response != null && db_offline_response != null) {
                            try {

                                // loginToken, serverTime and lastLoginAt are removed from both
                                // objects so that a difference in those keys alone does not raise
                                // the snackbar.
                                JSONObject jsonObjectFromLoginResponse = new JSONObject(dashboard_response);
                                if (jsonObjectFromLoginResponse.has("loginToken"))
                                    jsonObjectFromLoginResponse.remove("loginToken");
                                if (jsonObjectFromLoginResponse.has("serverTime"))
                                    jsonObjectFromLoginResponse.remove("serverTime");
                                if (jsonObjectFromLoginResponse.has("lastLoginAt"))
                                    jsonObjectFromLoginResponse.remove("lastLoginAt");

                                JSONObject jsonObjectFromOfflineCache = new JSONObject(db_offline_response);
                                if (jsonObjectFromOfflineCache.has("loginToken"))
                                    jsonObjectFromOfflineCache.remove("loginToken");
                                if (jsonObjectFromOfflineCache.has("serverTime"))
                                    jsonObjectFromOfflineCache.remove("serverTime");
                                if (jsonObjectFromOfflineCache.has("lastLoginAt"))
                                    jsonObjectFromOfflineCache.remove("lastLoginAt");

                                if (jsonObjectFromLoginResponse != null && jsonObjectFromOfflineCache != null) {
                                    // Compares the serialized texts: when the cached JSON text
                                    // does not contain the login JSON text, the user is offered
                                    // the cached content; identical content normally serializes
                                    // identically and shows nothing.
                                    if (!jsonObjectFromOfflineCache.toString().contains(jsonObjectFromLoginResponse.toString())) {
                                        // db_offline_response is assigned more than once, so the
                                        // anonymous click listener needs this final copy to
                                        // capture it.
                                        final String db_offline_response_final = db_offline_response;
                                        // Any snackbar already showing is dismissed first, so only
                                        // one is on screen.
                                        dismissSnackBar(false);
                                        // Tapping OK renders the locally cached response through
                                        // updateCards.
                                        snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.snack_bar_offline_message), Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                 //Show locally cached offline content
                                                updateCards(db_offline_response_final, true, false, -1, false, null);
                                            }
                                        });
                                        // This 5000 ms duration replaces the LENGTH_INDEFINITE
                                        // passed to make, so the snackbar hides itself after five
                                        // seconds.
                                        snackbar.setDuration(5000);
                                        snackbar.show();
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed response in either source is only logged; no
                                // snackbar appears.
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardResponseThroughLoginGotBroadCastListener, new IntentFilter("broadcast_dashboard_through_login_available"));


        // The bell handler, runnable and animation exist only in top-bar mode, so the start and
        // stop shake methods may only run when NOTIFICATION_ON_TOP_BAR is true.
        if (Constants.NOTIFICATION_ON_TOP_BAR) {
            notificationBellHandler = new Handler();
            notificationBellRunnable = new Runnable() {
                @Override
                public void run() {
                    startNotificationShakeAnimation();
                }
            };

            notificationBellShake = AnimationUtils.loadAnimation(this, R.anim.notification_bell_shake);
            notificationBellShake.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //Restart the animation after each 5 seconds
                    notificationBellHandler.removeCallbacks(notificationBellRunnable);
                    // Removing before posting keeps at most one restart pending. The loop is:
                    // shake, end, wait five seconds, shake again, until
                    // stopNotificationShakeAnimation removes the callback.
                    notificationBellHandler.postDelayed(notificationBellRunnable, 5000L);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }

    }

    /**
     * Plays one shake; the animation's end listener schedules the next one.
     */
    private void startNotificationShakeAnimation() {
        //Start a shake animation once
        imgNotificationBell.startAnimation(notificationBellShake);
    }

    private void stopNotificationShakeAnimation() {
        // The pending restart is removed before clearing, otherwise a queued runnable would start
        // the shake again afterwards.
        notificationBellHandler.removeCallbacks(notificationBellRunnable);
        imgNotificationBell.clearAnimation();
    }

    /**
     * Method to show upgrade view as a pop up
     */
    private void showUpgradePopUp(boolean force) {
         //If not forced pop up
        if (!force) {
            // Dismissible variant: upgrading opens the store and closes this activity;
            // remind-later only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.upgrade_message))
                    .setPositiveButton(getResources().getString(R.string.upgrade_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStoreIntent();
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.remind_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            // Not cancelable, so the back key and outside taps cannot dismiss it; a button must be
            // chosen.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Forced variant: both buttons finish the activity, so the user cannot stay on this
            // screen without upgrading.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.force_upgrade_message))
                    .setPositiveButton(getResources().getString(R.string.upgrade_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStoreIntent();
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Method to open playstore from the app
     */
    private void openPlayStoreIntent() {
        // The app's own package name is the store listing id; the market: URI is tried first and
        // the https page is used when no activity handles that scheme.
        String applicationPackageName = getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + applicationPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + applicationPackageName)));
        }


    }


    /**
     * Method to update the notification count on the bottom bar (bottom bar needs to be displayed also) and on the drawer badge
     */
    public void updateNotificationCount(boolean showOnBottomBar) {
        // The database is opened and closed on each call just to read the count.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        db.open();
        String stringCount = "";
        long count = db.getUnreadNotificationsCount();
        db.close();
        // Zero becomes an empty string, which clears the badge; a count of 3 becomes "3", with no
        // 99+ cap here.
        if (count == 0) {
            stringCount = "";
        } else
            stringCount = count + "";
        // The bottom bar is written only when it is configured with home and notifications, the
        // caller asks for it, and the bell is not in use.
        if (isBottomBarWithHomeAndNotification && showOnBottomBar && !Constants.NOTIFICATION_ON_TOP_BAR) {
            bottomBar.setNotification(stringCount, getResources().getInteger(R.integer.bottom_bar_notifications_position));
        }

        // The drawer item with identifier 7 is always updated, whatever showOnBottomBar is.
        drawer.updateBadge(drawer.getPosition(7L), new StringHolder(String.valueOf(stringCount)));
    }

    /**
     * Method to update the business notification count on the bottom bar (bottom bar needs to be displayed also)
     */
    public void updateBusinessNotificationCount(String currentBusinessId) {
        // Counts only the given business's unread notifications and writes them to the bottom bar
        // alone; the drawer badge is left unchanged.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        db.open();
        long count = db.getBusinessUnreadNotificationsCount(currentBusinessId);
        db.close();

        if (count == 0) {
            if (isBottomBarWithHomeAndNotification)
                bottomBar.setNotification("", getResources().getInteger(R.integer.bottom_bar_notifications_position));
        } else {
            if (isBottomBarWithHomeAndNotification)
                bottomBar.setNotification(String.valueOf(count), getResources().getInteger(R.integer.bottom_bar_notifications_position));
        }


    }

    /**
     * A null business id selects the global unread count; otherwise only that business's count is
     * read.
     */
    public void updateNotificationsOnTopBar(String currentBusinessId) {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        db.open();
        long count = 0;
        if (currentBusinessId != null)
            count = db.getBusinessUnreadNotificationsCount(currentBusinessId);
        else
            count = db.getUnreadNotificationsCount();

        db.close();

        // The database is queried even when the badge view is absent; in that case nothing visible
        // changes and the shake is neither started nor stopped.
        if (txtNotificationBadge != null) {
            if (count == 0) {
                // An empty count hides the badge and ends the shake loop.
                txtNotificationBadge.setVisibility(View.GONE);
                stopNotificationShakeAnimation();
            } else {

                // Counts are capped for display: 150 shows "99+" and 42 shows "42".
                if (count > 99L) {
                    txtNotificationBadge.setText("99+");
                } else {
                    txtNotificationBadge.setText(String.valueOf(count));
                }

                txtNotificationBadge.setVisibility(View.VISIBLE);
                // Asks the badge to be measured again so the new text and visibility take effect.
                txtNotificationBadge.requestLayout();

                // A non-zero count starts the shake loop; calling it while a shake is already
                // running restarts that shake.
                startNotificationShakeAnimation();

            }
        }


    }

    /*
     * Hosts the main screen's collapsible app bar and keeps its headers, colours and page history in
     * step with navigation. initToolbar wires the views, sets up two Picasso targets whose bitmaps
     * drive the bar colours, and either locks the bar collapsed or listens to scroll offsets to swap
     * between the large float header and the compact toolbar header. Navigation state lives in static
     * fields plus per-level maps, so the current URL, method and payload survive across instances.
     * goToBusinessHome walks those maps backwards while popping the fragment back stack, and the title
     * and subtitle setters then re-derive header text for the level that ends on top.
     */

    /**
     * Must run after the content view is set, since every view is looked up by id here; it
     * finishes by expanding the toolbar.
     */
    private void initToolbar() {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        toolbarHeaderView = (HeaderView) findViewById(R.id.toolbar_header_view);
        toolbarHeaderView.setBackgroundColor(Color.TRANSPARENT);
        toolbarHeaderView.setPadding(0, 0, 0, 0);
        // Wrap-content sizing lets the header take only the width its title and subtitle need
        // inside the toolbar.
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) toolbarHeaderView.getLayoutParams();
        layoutParams.width = Toolbar.LayoutParams.WRAP_CONTENT;
        layoutParams.height = Toolbar.LayoutParams.WRAP_CONTENT;

        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        floatHeaderView.setBackgroundColor(Color.TRANSPARENT);
        floatHeaderView.setPadding(16, 0, 0, 0);

        collapsing_toolbar_layout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        pager_theme = (AutoScrollViewPager) findViewById(R.id.pager_theme);
        inkPageIndicator = (InkPageIndicator) findViewById(R.id.indicator);
        img_toolbar_logo = (ImageView) findViewById(R.id.img_toolbar_logo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomBar = (AHBottomNavigation) findViewById(R.id.bottomBar);

        // The image targets and the title are only prepared when the layout has a toolbar; the app
        // bar handling below runs regardless.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            Intent intent = getIntent();
            // A title passed in the launching intent wins; otherwise the app name is used.
            title = intent.getStringExtra("title");
            if (title == null) {
                title = getString(R.string.app_name);
            }

            // A single space rather than an empty title keeps the collapsing layout from drawing
            // its own large title, leaving the header views to show it.
            collapsing_toolbar_layout.setTitle(" ");

            backgroundImageTarget = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    if (bitmap != null) {
                        // With the bar locked collapsed there is no image area to match, so the
                        // theme's primary colours are used directly.
                        if (toolBarExpandLock) {
                            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);

                        } else {
                            // Derive the toolbar colours from the most prominent swatch of the image
                            Palette.from(bitmap)
                                    .maximumColorCount(24)
                                    .generate(new Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(final Palette palette) {

                                            // All three start as white; if no swatch matches, the
                                            // background stays white, which equals -1 and so
                                            // selects the default primary colours below.
                                            statusBarColor = Color.WHITE;
                                            toolbarBackGroundColor = Color.WHITE;
                                            toolbarTextColor = Color.WHITE;

                                            // Swatches are tried in a fixed order, dark vibrant
                                            // first and light muted last, and the first non-null
                                            // one supplies both background and title text colour.
                                            if (palette.getDarkVibrantSwatch() != null) {
                                                toolbarBackGroundColor = palette.getDarkVibrantSwatch().getRgb();
                                                toolbarTextColor = palette.getDarkVibrantSwatch().getTitleTextColor();
                                            } else if (palette.getVibrantSwatch() != null) {
                                                toolbarBackGroundColor = palette.getVibrantSwatch().getRgb();
                                                toolbarTextColor = palette.getVibrantSwatch().getTitleTextColor();
                                            } else if (palette.getLightVibrantSwatch() != null) {
                                                toolbarBackGroundColor = palette.getLightVibrantSwatch().getRgb();
                                                toolbarTextColor = palette.getLightVibrantSwatch().getTitleTextColor();
                                            } else if (palette.getMutedSwatch() != null) {
                                                toolbarBackGroundColor = palette.getMutedSwatch().getRgb();
                                                toolbarTextColor = palette.getMutedSwatch().getTitleTextColor();
                                            } else if (palette.getDarkMutedSwatch() != null) {
                                                toolbarBackGroundColor = palette.getDarkMutedSwatch().getRgb();
                                                toolbarTextColor = palette.getDarkMutedSwatch().getTitleTextColor();
                                            } else if (palette.getLightMutedSwatch() != null) {
                                                toolbarBackGroundColor = palette.getLightMutedSwatch().getRgb();
                                                toolbarTextColor = palette.getLightMutedSwatch().getTitleTextColor();
                                            }

                                            // Example: a swatch background is darkened by factor
                                            // 0.6 for the status bar and 0.8 for the toolbar, so
                                            // the status bar is always the deeper of the two
                                            // shades.
                                            if (toolbarBackGroundColor != -1) {
                                                statusBarColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.6f);
                                                toolbarBackGroundColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.8f);

                                                showActionBarColor(statusBarColor, toolbarBackGroundColor, toolbarTextColor);

                                                // The search, filter and sort area and the tab pager
                                                // get the same toolbar shade so the whole header
                                                // reads as one colour.
                                                showSearchFilterSortBackgroundColor(toolbarBackGroundColor);
                                                showTabPagerBackgroundColor(toolbarBackGroundColor);
                                            } else {
                                                showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
                                            }
                                        }

                                    });
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // Unlike the background target, this one hands the bitmap straight to
            // setToolBarBackGroundColor and logs a failure instead of ignoring it.
            toolbarBackgroundImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        setToolBarBackGroundColor(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.e("TwigMe", "Toolbar bitmap not loaded");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
        }

        // A locked bar never scrolls, so the offset listener is only installed when the bar may
        // expand.
        if (toolBarExpandLock) {
            lockAppBarClosed();
        } else {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                    // An offset of 0 means fully expanded; the float header stays visible there
                    // only if it has been auto-hidden, and any other offset hides it.
                    if (verticalOffset == 0) {
                        HeaderViewBackGroundColor(floatHeaderView, false);

                        if (!hasAutoHidden) {
                            floatHeaderView.setVisibility(View.GONE);
                        }
                    } else {
                        HeaderViewBackGroundColor(floatHeaderView, false);
                        floatHeaderView.setVisibility(View.GONE);
                    }

                    // Example: with a scroll range of 300 px and an offset of -300, percentage is
                    // 1.0 and the bar counts as fully collapsed.
                    int maxScroll = appBarLayout.getTotalScrollRange();
                    float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

                    // Fully collapsed: show the toolbar header; otherwise hide it again
                    if (percentage == 1f && isHideToolbarView) {
                        toolbarHeaderView.setVisibility(View.VISIBLE);
                        HeaderViewBackGroundColor(toolbarHeaderView, false);
                        HeaderViewBackGroundColor(floatHeaderView, false);

                        // Flipping here means the next collapsed callbacks skip this branch until
                        // the bar opens again.
                        isHideToolbarView = !isHideToolbarView;
                        setContextBarVisibility(false);
                        toolbar.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.color.transparent));

                        toolbarHeaderView.setSelected(true);
                    } else if (percentage < 1f && !isHideToolbarView) {

                        // Partially or fully open again: both headers are hidden and the context
                        // bar returns only if context data exists.
                        toolbarHeaderView.setVisibility(View.GONE);
                        floatHeaderView.setVisibility(View.GONE);

                        HeaderViewBackGroundColor(toolbarHeaderView, false);
                        HeaderViewBackGroundColor(floatHeaderView, false);

                        isHideToolbarView = !isHideToolbarView;
                        if (current_context_data.size() > 0) {
                            setContextBarVisibility(true);
                        }

                        floatHeaderView.setSelected(true);
                    }
                }
            });
        }

        // Any touch on the coordinator restarts the float header timer; returning false lets the
        // touch continue to child views.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFloatHeaderView();
                return false;
            }
        });

        expandToolBar(true);
    }

    /**
     * Resolves the theme's actionBarSize attribute into pixels for the current display density; it
     * stays 0 when the attribute cannot be resolved on newer platforms.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Collapses without animation and shrinks the app bar to one action bar height, so only the
     * compact header is ever shown.
     */
    public void lockAppBarClosed() {
        appBarLayout.setExpanded(false, false);
        appBarLayout.setActivated(false);
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        coordinatorParams.height = getActionBarHeight();
        toolbarHeaderView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once the toolbar header is visible, i.e. while the bar is fully collapsed.
     */
    public void showFloatHeaderView() {
        if (isHideToolbarView) {
            hasAutoHidden = false;
            floatHeaderView.setVisibility(View.GONE);
            // Removing pending callbacks first means repeated touches restart the 3-second delay
            // instead of queueing several runs.
            mHandlerToHideFloatHeaderView.removeCallbacks(mRunnableToHideFloatHeaderView);
            mHandlerToHideFloatHeaderView.postDelayed(mRunnableToHideFloatHeaderView, 3000L);
        }
    }

    /**
     * Same timer reset as showFloatHeaderView but without the collapsed check, and it makes the
     * float header visible.
     */
    public void showFloatHeaderViewForcefully() {
        hasAutoHidden = false;
        floatHeaderView.setVisibility(View.VISIBLE);
        mHandlerToHideFloatHeaderView.removeCallbacks(mRunnableToHideFloatHeaderView);
        mHandlerToHideFloatHeaderView.postDelayed(mRunnableToHideFloatHeaderView, 3000L);
    }

    /**
     * The offline layout takes priority: while it is visible the header is always transparent,
     * even for the titled variant.
     */
    private void HeaderViewBackGroundColor(HeaderView headerView, boolean isTitle) {

        if (layNoInternetConnection.getVisibility() == View.VISIBLE) {
            headerView.setBackgroundColor(Color.TRANSPARENT);
        } else if (isTitle) {
            headerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_transparent));
        } else {
            headerView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setPageTitle(String pageTitle) {

        // In business workflow mode with the username option on, the logged-in user's display name
        // replaces any given title.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS && Constants.SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP) {
            pageTitle = Utils.getDisplayName(MainActivity.this);
        }

        if (pageTitle == null) {
            pageTitle = getString(R.string.app_name);
        }

        collapsing_toolbar_layout.setTitle(" ");
        // Only the app-name title gets the grey translucent header background.
        if (pageTitle.equals(getString(R.string.app_name))) {
            HeaderViewBackGroundColor(toolbarHeaderView, true);
        }
        toolbarHeaderView.setTitle(pageTitle);
        // On the dashboard the float header carries no title; the compact header always does.
        if (isDashBoard) {
            floatHeaderView.setTitle(null);

        } else {
            floatHeaderView.setTitle(pageTitle);
        }
    }

    private void setPageSubtitle(String pageSubitle) {

        // In business workflow mode these three section names, compared ignoring case, are treated
        // as no subtitle at all.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
            if (pageSubitle != null) {
                if (pageSubitle.equalsIgnoreCase("My Workflows") ||
                        pageSubitle.equalsIgnoreCase("WorkFlow Search") ||
                        pageSubitle.equalsIgnoreCase("Cards")) {
                    pageSubitle = null;
                }
            }
        }

        // When the compact title is the app name, the subtitle appears only in the compact header
        // and the float header's is cleared.
        if (pageSubitle != null && pageSubitle.length() > 0) {
            if (toolbarHeaderView.getTitle().equals(getString(R.string.app_name))) {
                toolbarHeaderView.setSubTitle(pageSubitle);
                floatHeaderView.setSubTitle(null);
            } else {
                toolbarHeaderView.setSubTitle(pageSubitle);
                floatHeaderView.setSubTitle(pageSubitle);
            }
        } else {
            toolbarHeaderView.setSubTitle(null);
            floatHeaderView.setSubTitle(null);
        }
    }

    private void setToolbarBackGroundFromBgImage(String current_offline_toolbar_bg_img_path) {
        if (current_offline_toolbar_bg_img_path != null) {
            // A configured toolbar theme takes precedence over the single background image path.
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                checkAndShowToolbarBackgroundImage(current_offline_toolbar_bg_img_path);
            }
        } else {
            setDefaultToolBarBackGroundColor(false);
        }
    }

    /**
     * Without an image path the bar falls back to the theme's primary colours with white text.
     */
    private void extractColorFromBgImage(String current_offline_bg_img_path) {
        if (current_offline_bg_img_path != null) {
            checkAndShowBackgroundImage(current_offline_bg_img_path);
        } else {
            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
        }
    }

    /**
     * The click handler is only attached when the feature flag is on, a toolbar exists and a home
     * URL is given.
     */
    private void setPageTitleAction(final String homepage_url, final String homepage_method, final String homepage_jsondata) {
        if (Constants.TITLE_BAR_TO_HOME_NAVIGATION) {
            if (toolbar != null) {
                if (homepage_url != null) {
                    toolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Clicking while already on the home URL does nothing.
                            if (!MainActivity.currentUrl.equals(homepage_url)) {
                                goToBusinessHome(homepage_url, homepage_method, homepage_jsondata);
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns to the home page either by a fresh load or by unwinding the level history until the
     * dashboard or home URL is current.
     */
    private void goToBusinessHome(String homepage_url, String homepage_method, String homepage_jsondata) {
        // With at most one entry, the stack is popped and the home page is loaded directly.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            getSupportFragmentManager().popBackStack();
            refresh(homepage_url, homepage_method, homepage_jsondata, false, false);
        } else {
            checkAndRemoveNotificationGroupFragment();
            checkAndRemoveNoResultFoundFragment();
            // Pop levels until the dashboard or the home page is on top
            while (getSupportFragmentManager().getBackStackEntryCount() > 1 && currentUrl != null && !currentUrl.equals(Constants.DASHBOARD_URL) && !currentUrl.equals(homepage_url)) {
                checkAndRemoveNotificationGroupFragment();
                checkAndRemoveNoResultFoundFragment();
                // Each pop steps one level back and restores that level's URL, method and payload
                // before popping the matching fragment synchronously.
                currentLevel--;
                currentUrl = url.get(currentLevel);
                currentMethod = method.get(currentLevel);
                currentJsonData = jsonData.get(currentLevel);
                getSupportFragmentManager().popBackStackImmediate();
            }
            checkAndRemoveNotificationGroupFragment();
            checkAndRemoveNoResultFoundFragment();
            // If the stack emptied, the home page is loaded afresh; otherwise it is only
            // redisplayed when the unwinding stopped on the home URL itself.
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                showCurrentFragmentData();
                refresh(homepage_url, homepage_method, homepage_jsondata, false, false);
            } else {
                if (currentUrl.equals(homepage_url)) {
                    showCurrentFragmentData();
                }
            }

            // The header text is re-derived from the level that ended up on top.
            setPageTitle(levelTitle.get(currentLevel));
            setPageSubtitle(levelSubitle.get(currentLevel));
        }
    }

	/*
	 * Drives level-based navigation between card screens. Each level's request url, method, JSON body,
	 * titles, context bar, floating menu and bottom bar data are kept in maps keyed by currentLevel.
	 * showCurrentFragmentData rebuilds the chrome for the current level from those maps and from
	 * public image and theme fields on the visible fragment. gotoTwigMeHome walks currentLevel down
	 * while popping the back stack. initViews wires the shadow, swipe-to-refresh and context spinner,
	 * and it needs toolbar and floatHeaderView already assigned. initDB must run before anything that
	 * reads recent tags.
	 */

	//Restores the screen state stored for the current level
	private void showCurrentFragmentData(){
		// Drops an overlaid notification group fragment first, so the fragment looked up below is
		// the level's own screen.
		checkAndRemoveNotificationGroupFragment();
		// If the level has no saved data, every back stack entry is popped synchronously and the
		// dashboard is loaded with GET.
		if (levelDashBoard.get(currentLevel) == null){
			//level data not exists, go to dashboard
			while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			}
			refresh(Constants.DASHBOARD_URL, "GET", false, false);
			return;
		}
		isDashBoard = levelDashBoard.get(currentLevel);
		// Unboxed directly, so both this map and levelDashBoard are expected to be filled together
		// for every saved level.
		expandBusinessToolbar = levelBusinessExpandToolbar.get(currentLevel);
		if (!isDashBoard) {
			expandToolBar(expandBusinessToolbar);
		}
		String _title =levelTitle.get(currentLevel);
		String _subTitle =levelSubitle.get(currentLevel);
		setPageTitle(_title);
		setPageSubtitle(_subTitle);
		// For business workflows, a non-null other title replaces the stored title, and the
		// subtitle is cleared.
		if (Constants.IS_WORKFLOW_TYPE_BUSINESS && getOtherTitle() != null) {
			setPageTitle(getOtherTitle());
			setPageSubtitle(null);
		}
		setContextBar(levelContextData.get(currentLevel));
		// The index is stored as a string; when it is null or empty, the selection made by
		// setContextBar is kept.
		if (levelContextSelectedIndexData.get(currentLevel) != null && levelContextSelectedIndexData.get(currentLevel).length() != 0)
			spinner_context.setSelection(Integer.parseInt(levelContextSelectedIndexData.get(currentLevel)));

		String toolbarbgimgurl = null;
		String bgImgUrl = null;
		String toolBarThemeData = null;
		HeaderViewBackGroundColor(toolbarHeaderView, false);
		HeaderViewBackGroundColor(floatHeaderView, false);


		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);

		checkDataHasFAM(levelFloatingActionButtonData.get(currentLevel));
		checkDataHasBottomBar(levelBottomBarData.get(currentLevel));

		boolean hasFAMLevelTarget = checkFloatingButtonData(true);
		boolean hasBottomBarLevelTarget = checkBottomBar(true);

		// Dynamic buttons are rebuilt from the level's stored data only when the matching check
		// reports no level target.
		clearBottomBarVariables(hasBottomBarLevelTarget, hasFAMLevelTarget);
		if (!hasFAMLevelTarget)
			generateBottomBarShowMoreFloatingButtons(levelFloatingActionButtonData.get(currentLevel));
		if (!hasBottomBarLevelTarget)
			generateBottomBarDynamicButtons(levelBottomBarData.get(currentLevel));

		String _orgZviceId = getCurrentOrgZviceIDFromFragment();
		// The bottom bar is rebuilt when either kind lacks a level target. Otherwise only the
		// notification counts are refreshed: the business count when the fragment yields an org
		// id, and the general count when it does not.
		if(!hasBottomBarLevelTarget || !hasFAMLevelTarget) {
			createAndHandleBottomBar(getCurrentOrgZviceIDFromFragment());
		} else {
			if (_orgZviceId != null) {
				updateBusinessNotificationCount(_orgZviceId);
			} else {
				updateNotificationCount(true);
			}
		}

		checkAndActivateBottomBarButton(null, _orgZviceId);

		// Reads the public image and theme fields of whichever known fragment is showing.
		// TableReportPagerFragment supplies no theme data, and an unknown fragment leaves all
		// three values null.
		if (currentFrag instanceof CardsListFragment) {
			bgImgUrl = ((CardsListFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardsListFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardsListFragment) currentFrag).toolBarThemeData;
		}else if (currentFrag instanceof CardsGridFragment) {
			bgImgUrl = ((CardsGridFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardsGridFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardsGridFragment) currentFrag).toolBarThemeData;
		}else if (currentFrag instanceof CardsChatFragment) {
			bgImgUrl = ((CardsChatFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardsChatFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardsChatFragment) currentFrag).toolBarThemeData;
		} else if (currentFrag instanceof CalendarFragment) {
			bgImgUrl = ((CalendarFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CalendarFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CalendarFragment) currentFrag).toolBarThemeData;
		} else if(currentFrag instanceof CardFragment) {
			bgImgUrl = ((CardFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CardFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CardFragment) currentFrag).toolBarThemeData;
		} else if(currentFrag instanceof CustomizeCardsListFragment) {
			bgImgUrl = ((CustomizeCardsListFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((CustomizeCardsListFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((CustomizeCardsListFragment) currentFrag).toolBarThemeData;
		}else if (currentFrag instanceof NoResultsFoundFragment) {
			bgImgUrl = ((NoResultsFoundFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((NoResultsFoundFragment) currentFrag).toolbarbgimgurl;
			toolBarThemeData = ((NoResultsFoundFragment) currentFrag).toolBarThemeData;
		} else if (currentFrag instanceof TableReportPagerFragment) {
			bgImgUrl = ((TableReportPagerFragment) currentFrag).bgImgUrl;
			toolbarbgimgurl = ((TableReportPagerFragment) currentFrag).toolbarbgimgurl;
		}

		extractColorFromBgImage(bgImgUrl);
		// Cleared so the previous level's theme never carries over; it is regenerated only when
		// the fragment has theme data.
		toolBarTheme = null;
		if (toolBarThemeData != null)
			generateToolbarThemeData(toolBarThemeData);
		setToolbarBackGroundFromBgImage(toolbarbgimgurl);

		if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel))
			enableSwipeToRefresh(swipeToRefresh.get(currentLevel));

		// The null check avoids unboxing a missing flag. Level 0 is never auto-reloaded here.
		if (refreshLevel.get(currentLevel) != null)
			if (currentLevel > 0 && refreshLevel.get(currentLevel)) {
				// Uses the static current request, so callers must already have set currentUrl,
				// currentMethod and currentJsonData for this level.
				refresh(currentUrl,currentMethod,currentJsonData,true,false);
				refreshLevel.put(currentLevel,false);
			}
	}

	/*Goes back to the dashboard, restoring url, method and data
	* of each level while popping the back stack*/
	private void gotoTwigMeHome(){
		//Pop levels until the dashboard is reached
		while (getSupportFragmentManager().getBackStackEntryCount() > 1 && currentUrl != null && !currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)){
			if (!checkAndRemoveNotificationGroupFragment()) {
				currentLevel--;
				currentUrl = url.get(currentLevel);
				currentMethod = method.get(currentLevel);
				currentJsonData = jsonData.get(currentLevel);
				getSupportFragmentManager().popBackStackImmediate();
			}
		}
		// Reaching the dashboard only changes the screen. Any other outcome reloads the dashboard
		// with POST and a null body.
		if (currentUrl != null && currentUrl.equals(Constants.DASHBOARD_URL)){
			checkAndRemoveNotificationGroupFragment();
			backPressChangeScreen(false);
		}else{
			if (currentUrl == null || !currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)){
				refresh(Constants.DASHBOARD_URL, "POST", null, false, false);
			}
		}
	}

	/**
	 * Checks only the top fragment and pops at most once; returns whether it popped.
	 */
	public boolean checkAndRemoveNotificationGroupFragment(){
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (currentFrag instanceof CardNotificationsGroupFragment){
			getSupportFragmentManager().popBackStackImmediate();
			return true;
		}else
			return false;
	}

	/**
	 * Same single-pop check as above, for the no-results screen.
	 */
	public boolean checkAndRemoveNoResultFoundFragment(){
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (currentFrag instanceof NoResultsFoundFragment){
			getSupportFragmentManager().popBackStackImmediate();
			return true;
		}else
			return false;
	}

	private void initViews() {
		Intent i = getIntent();

		mShadowView = findViewById(R.id.shadowView);
		// An empty listener still makes the shadow consume taps, so views behind it don't react
		// while the menu is open.
		mShadowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		overlayHelpScreen = (RelativeLayout)findViewById(R.id.overlayHelpScreen);

		// Both extras default to true when the launching intent omits them.
		showSidebarMenu = i.getBooleanExtra("showSidebarMenu", true);

		if(showSidebarMenu){
			setSidebarMenu(toolbar);
		}
		// Built with no org id; showCurrentFragmentData rebuilds it per level later.
		createAndHandleBottomBar(null);

		showFloatingActionMenu = i.getBooleanExtra("showFloatingActionMenu", true);

		//SwipeToRefresh
		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setDistanceToTriggerSync(400);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (!isRefreshing) {
						isRefreshing = true;
						setRecenTagIds();
						// Replaces any earlier recentTagIds in the request body with the fresh
						// list. If currentJsonData can't be parsed as a JSON object, the exception
						// is caught and the body is left as it was.
						if (recentTagIDs.size() > 0)
							try {
								JSONObject jsonObject = new JSONObject(currentJsonData);
								if (jsonObject.has("recentTagIds")) {
									jsonObject.remove("recentTagIds");
								}
								jsonObject.put("recentTagIds", new JSONArray(recentTagIDs));
								currentJsonData = jsonObject.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
						Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);
						// A notification group screen reloads itself and stops the spinner at
						// once; every other screen reloads through refreshCards.
						if (currentFrag instanceof CardNotificationsGroupFragment) {
							((CardNotificationsGroupFragment) currentFrag).initView();
							stopRefresh();
						} else
							refreshCards(false);

						// Fallback that hides the spinner after 20 seconds; isRefreshing stays set
						// until stopRefresh runs.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mSwipeRefreshLayout.setRefreshing(false);
							}
						}, 20000);
					}
				}
			});
			// Starts disabled; enableSwipeToRefresh turns it on per level from the swipeToRefresh
			// map.
			mSwipeRefreshLayout.setEnabled(false);
		}

		// floatHeaderView must already be assigned, or this lookup fails.
		lay_context = (LinearLayout)floatHeaderView.findViewById(R.id.lay_context);
		spinner_context = (Spinner) lay_context.findViewById(R.id.spinner_context);
		contextIsLoaded = false;
		setContextBarVisibility(false);
		spinner_context.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Trace: with contextIsLoaded false, the event only sets it to true. The next
				// event reloads cards and sets it back to false.
				if (contextIsLoaded){
					refreshCards(false);
					contextIsLoaded = false;
				}else
					contextIsLoaded = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
		// Not cancelable, so the user can't dismiss it with back.
		transparentProgressDialog.setCancelable(false);
	}

	/**
	 * isRefreshing is reset only when the layout exists; without it, the flag is never set in the
	 * first place.
	 */
	public void stopRefresh(){
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
			isRefreshing = false;
		}
	}

	@Override
	public void onMenuExpanded() {

		mShadowView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMenuCollapsed() {
		mShadowView.setVisibility(View.GONE);
	}

	/**
	 * Opens both helpers and loads the search suggestions. setRecenTagIds and swipe refresh read
	 * recentlyVisitedDbHelper, so this must run before either.
	 */
	public void initDB(){
		recentlyVisitedDbHelper = new RecentlyVisitedDbHelper(this);
		recentlyVisitedDbHelper.open();
		recentlySearchedDbHelper = new RecentlySearchedDbHelper(this);
		recentlySearchedDbHelper.open();
		searchSuggestions = recentlySearchedDbHelper.getAllSearchedQueries().toArray(new String[recentlySearchedDbHelper.getAllSearchedQueries().size()]);
		setRecenTagIds();
	}

	private void setRecenTagIds(){
		recentTagIDs.clear();
		for (String d : recentlyVisitedDbHelper.getAllTags()) {
			recentTagIDs.add(d);
		}
	}

	/**
	 * Returns the flag read before any write, so the first run returns false. The flag is written
	 * only when the language screen is enabled; otherwise this returns false on every call.
	 * Request code 931 identifies the language screen's result.
	 */
	private boolean isFirstTime()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean ranBefore = preferences.getBoolean("isFirstTime", false);
		if (!ranBefore && Constants.SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME) {
			Intent intent = new Intent(getApplicationContext(),LanguageSettingsActivity.class);
			startActivityForResult(intent, Constants.REQUEST_LANGUAGE_SET);
			// first time
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFirstTime", true);
			editor.commit();
		}
		return ranBefore;
	}

	public void initShowHelp() {
		// Help is shown while the stored value is 0; this method never changes that value.
		int first_time_help_shown = PreferenceManager.getDefaultSharedPreferences(this).getInt("FIRST_TIME_HELP_SHOWN", 0);
		if (first_time_help_shown == 0) {
			showHelp();
		}
	}

    /*
     * Drives the app's main screen. It builds a navigation drawer whose profile header, menu items and
     * footer logo each call refresh with an endpoint from Constants, a method and an optional JSON
     * body. The toolbar menu offers notifications, tag scanning, a nearby map and a search box that
     * suggests matches from an in-memory list. Before each new card is loaded, setCurrentUrlParameters
     * saves the outgoing card's toolbar and context state into maps keyed by the current level, so
     * each level keeps its own URL, method, body and UI state. Camera and location access go through
     * PermissionManagerActivity, started for a result.
     */

    /**
     * Drawer identifier for the profile header item; the header listeners compare against it to
     * tell a tap on the logged-in user apart from other profiles.
     */
    private static final int DASHBOARD = 25;

    /**
     * Builds the drawer and stores it in the drawer field, which the click listeners below use to
     * close it. It must run before the listeners fire or updateNotificationCount runs.
     */
    public void setSidebarMenu(Toolbar toolbar) {
        // Setup the header to the sidebar
        final String username = Utils.getUsername(this);
        String displayName = Utils.getDisplayName(this);
        String userEmail = Utils.getUserEmail(this);
        String userPhone = Utils.getUserPhone(this);
        String userProfilePic = Utils.getUserProfilePic(this);
        // Header subtitle built from phone and email. With phone 555 and email a@b it reads "[555]
        // a@b"; with only the email it is just the email; with neither it is empty.
        String aboveDisplayName = "";
        if (userPhone != null)
            aboveDisplayName = aboveDisplayName.concat("[").concat(userPhone).concat("] ");
        if (userEmail != null)
            aboveDisplayName = aboveDisplayName.concat(userEmail);

        // The image loader is set globally so that profile icons given as URI strings are fetched
        // by Picasso, with the placeholder shown until the image arrives.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                super.set(imageView, uri, placeholder);
                Picasso.with(imageView.getContext())
                        .load(uri)
                        .placeholder(placeholder)
                        .into(imageView);
            }
        });

        ProfileDrawerItem profileDrawerItem = new ProfileDrawerItem();
        // Without a stored profile picture, a bundled drawable is used as the icon. Otherwise the
        // picture string is used, and the loader set above fetches it. Both branches give the item
        // the DASHBOARD identifier.
        if (userProfilePic == null) {
            profileDrawerItem.withTextColor(ContextCompat.getColor(this, R.color.md_white_1000))
                    .withName(displayName)
                    .withEmail(aboveDisplayName)
                    .withIcon(ContextCompat.getDrawable(this, R.drawable.user_me))
                    .withIdentifier(DASHBOARD);
        } else {
            profileDrawerItem.withSelectedColor(ContextCompat.getColor(this, R.color.md_white_1000))
                    .withName(displayName)
                    .withEmail(aboveDisplayName)
                    .withIcon(userProfilePic)
                    .withIdentifier(DASHBOARD);
        }

        // Create the AccountHeader
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withSelectionListEnabled(false)
                .withHeaderBackground(R.drawable.header)
                .addProfiles(profileDrawerItem)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        // Only the logged-in user's own profile, identified by DASHBOARD, opens
                        // the user detail card.
                        if (profile instanceof IDrawerItem && profile.getIdentifier() == DASHBOARD) {
                            drawerHeaderOnClick();
                        }
                        // Returning false does not mark the event as consumed, so the header still
                        // applies its default handling.
                        return false;
                    }
                })
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        // A tap on the header's selection area also opens the user card, then
                        // closes the drawer because the new card replaces the screen.
                        drawerHeaderOnClick();
                        drawer.closeDrawer();
                        return false;
                    }
                })
                .build();

        // Count the unread messages.
        long uuCount = 0;
        // The helper is opened only for the count query and closed right after it.
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(this);
        messageDatabaseHelper.open();
        uuCount = messageDatabaseHelper.getUnreadMessageCount(username);
        messageDatabaseHelper.close();
        // A count of zero gives an empty string, so no "0" is shown; 3 unread gives "3".
        String messageCount = "";
        if (uuCount != 0)
            messageCount = "" + uuCount;

        double scale = getResources().getDisplayMetrics().density;
        // The density is truncated before the sizes are scaled
        int density = (int) scale;
        // Sizes are multiples of the truncated density. With density 2.625 it becomes 2, so the
        // footer gets 30px top and bottom margins and the logo is 200 by 200 pixels with 10px
        // margins.
        LinearLayout twigmeWebLogolayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = density * 15;
        linearLayoutParams.setMargins(0, margin, 0, margin);
        linearLayoutParams.gravity = Gravity.CENTER;
        twigmeWebLogolayout.setLayoutParams(linearLayoutParams);
        twigmeWebLogolayout.setGravity(Gravity.CENTER);
        ImageView imgTwigme = new ImageView(this);
        imgTwigme.setVisibility(View.VISIBLE);
        imgTwigme.setImageResource(R.drawable.twigme_powered);
        linearLayoutParams = new LinearLayout.LayoutParams(density * 100, density * 100);
        margin = density * 5;
        linearLayoutParams.setMargins(0, margin, 0, margin);
        linearLayoutParams.gravity = Gravity.CENTER;
        imgTwigme.setLayoutParams(linearLayoutParams);
        // The footer logo opens the dashboard card behind Constants.TWIGME_DASHBOARD_URL with a
        // POST and no body.
        twigmeWebLogolayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the business workflow only users whose lower-cased email contains a fixed
                // substring can open it. A null email is checked first so toLowerCase is never
                // called on null. Other workflows always open it.
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                    // Only for accounts whose e-mail matches the company name
                    if (Utils.getUserEmail(MainActivity.this) != null &&
                            Utils.getUserEmail(MainActivity.this).toLowerCase().contains("acmeco")) {
                        drawer.closeDrawer();
                        refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
                    }
                } else {
                    drawer.closeDrawer();
                    refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
                }
            }
        });
        twigmeWebLogolayout.addView(imgTwigme);

        // Build the drawer with the profile header, the menu items and the footer logo
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .withStickyFooter(twigmeWebLogolayout)
                .withFooterDivider(true)
                .withDisplayBelowStatusBar(false)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.ham_settings)).withIcon(R.mipmap.ic_action_settings).withIdentifier(2),
                        new PrimaryDrawerItem().withName(getResources().getString(R.string.ham_about)).withIcon(R.mipmap.ic_action_info).withIdentifier(5))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        drawer.closeDrawer();

                        // The identifier picks the action. Items 2 and 5 are added above. Request
                        // codes such as 921, 1, 919 and 201 tell the results apart when the
                        // started activities return.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 1:
                                Intent intInbox = new Intent(thisActivity, ContactActivity.class);
                                startActivityForResult(intInbox, Constants.REQUEST_INBOX);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                break;
                            case 2: // Settings
                                Intent intUserSettings = new Intent(getApplicationContext(), UserSettingsActivity.class);
                                startActivityForResult(intUserSettings, 1);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                break;
                            case 5:
                                Intent intAbout = new Intent(thisActivity, AboutActivity.class);
                                startActivity(intAbout);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                break;
                            case 3:
                                logout();
                                break;
                            case 4:
                                break;
                            case 6:
                                showIdentity();
                                break;
                            case 7:
                                Intent intNotifications = new Intent(thisActivity, NotificationsActivity.class);
                                startActivityForResult(intNotifications, Constants.REQUEST_NOTIFICATIONS);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                break;
                            case 8:
                                Intent intHelp = new Intent(thisActivity, OnboardingActivity.class);
                                intHelp.putExtra("isShowHelp", true);
                                startActivity(intHelp);
                                break;
                            case 10:
                                // Sends the recently visited tag ids as {"tagIds": [...]}. With no
                                // recent tags the body is just "{}" and the cache is left alone. A
                                // JSON failure is printed and the request still goes out with
                                // whatever was put so far.
                                ArrayList<String> recentTagArrayList = recentlyVisitedDbHelper.getAllTags();
                                JSONObject jsonTagData = new JSONObject();
                                if (recentTagArrayList.size() > 0) {
                                    // Clear local cache and let's fetch the latest data from server.
                                    scannedTagIDs.clear();
                                    try {
                                        JSONArray tagArray = new JSONArray(recentTagArrayList);
                                        jsonTagData.put("tagIds", tagArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                refresh(Constants.BASECARD_URL, "POST", jsonTagData.toString(), false, false);
                                break;
                            case 11:
                                refresh(Constants.FAVORITE_TAGS_URL, "POST", null, false, false);
                                break;
                            case 12:
                                refresh(Constants.OWNED_TAGS_URL, "POST", null, false, false);
                                break;
                            case 13:
                                refresh(Constants.FOLLOWING_TAGS_URL, "POST", null, false, false);
                                break;
                            case 14:
                                refresh(Constants.SHARED_TAGS_URL, "POST", null, false, false);
                                break;
                            case 15:
                                refresh(Constants.REGISTERED_TAGS_URL, "POST", null, false, false);
                                break;
                            case 16:
                                // Nearby tags need location access first, so this asks
                                // PermissionManagerActivity rather than fetching directly.
                                canFetchNearbyTags();
                                break;
                            case 20:
                                refresh(Constants.RECENT_USERS_URL, "POST", null, false, false);
                                break;
                            case 21:
                                refresh(Constants.FAVORITE_USERS_URL, "POST", null, false, false);
                                break;
                            case 22:
                                refresh(Constants.FOLLOWING_USERS_URL, "POST", null, false, false);
                                break;
                            case 23:
                                canTrackLocation();
                                break;
                            case 26:
                                // Nothing happens when no user id is stored. Otherwise the tag
                                // taken from the stored user URL is appended to the task list
                                // endpoint and fetched with GET.
                                String tagUserIdURL = Utils.getUserID(getApplicationContext());
                                if (tagUserIdURL != null) {
                                    String userIDTag = TwigMeChecker.getTwigMeTagFromTwigMeUrl(tagUserIdURL);
                                    refresh(Constants.TASK_GET_LIST.concat(userIDTag), "GET", null, false, false);
                                }
                                break;
                            case 27:
                                // The scanner is reached only after camera permission is handled
                                // by PermissionManagerActivity; the result comes back with request
                                // code 201.
                                Intent intentOpenScanner = new Intent(thisActivity, PermissionManagerActivity.class);
                                intentOpenScanner.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                                intentOpenScanner.putExtra("message", "Camera access is required to scan tags.");
                                startActivityForResult(intentOpenScanner, Constants.PERMISSION_REQUEST_CAMERA);
                                break;
                            case 999:
                                refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
                                break;
                        }
                        // Returning true marks the click as handled after the drawer has been
                        // closed.
                        return true;
                    }
                })
                .withActionBarDrawerToggleAnimated(true)
                .withActionBarDrawerToggle(true)
                .build();

        // Runs last so that the notification count is drawn into the drawer that was just built.
        updateNotificationCount(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each toolbar action is handled here; refreshCards(true) reloads the current cards.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshCards(true);
                break;
            case R.id.action_me:
                showIdentity();
                break;
            case R.id.action_map_view:
                canFetchNearbyTags();
                break;
            case R.id.action_scan_qr:
                Intent intentOpenScanner = new Intent(thisActivity, PermissionManagerActivity.class);
                intentOpenScanner.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                intentOpenScanner.putExtra("message", "Camera access is required to scan tags.");
                startActivityForResult(intentOpenScanner, Constants.PERMISSION_REQUEST_CAMERA);
                break;
            case R.id.action_notification:
                showNotificationFragment();
                break;
        }

        // Every item is also passed on to the superclass, whatever was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The bell with a badge appears only when Constants enables it. Passing null means no
        // count is shown yet.
        if (Constants.NOTIFICATION_ON_TOP_BAR) {
            setupNotificationOnTopBar(menu, null);
        }
        // Search is set up on every menu inflation, so it relies on mSearchAdapter and
        // searchSuggestions already being set.
        setSearchViewMenu(menu);
        return true;
    }

    public void setupNotificationOnTopBar(Menu menu, String notificationsCount) {
        // The item is hidden by default and shown only here. Its badge and bell views are kept in
        // fields so later count updates can change them.
        final MenuItem menuItem = menu.findItem(R.id.action_notification);
        menuItem.setVisible(true);
        View actionView = menuItem.getActionView();
        txtNotificationBadge = (TextView) actionView
                .findViewById(R.id.txt_notification_badge);
        imgNotificationBell = (ImageView) actionView
                .findViewById(R.id.img_notification_bell);
        updateNotificationsOnTopBar(notificationsCount);
        // A custom action view swallows taps, so the click is forwarded to onOptionsItemSelected
        // to reach the notification case.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
    }

    public void setSearchViewMenu(Menu menu) {
        // The searchable info for this component lets the SearchView start the search intent when
        // a query is submitted.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSuggestionsAdapter(mSearchAdapter);
        SearchView.OnSuggestionListener searchSuggestListener = new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Get the cursor, positioned to the corresponding row in the result set
                Cursor cursor = (Cursor) mSearchAdapter.getItem(position);
                SearchView searchView = (SearchView) findViewById(R.id.action_search);
                if (searchView != null) {
                    // Submit the chosen suggestion as the query.
                    String selection = cursor.getString(cursor.getColumnIndex("searchQuery"));
                    searchView.setQuery(selection, true);
                }
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }
        };

        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String searchValue) {
                // Each keystroke rebuilds the suggestion cursor. Returning false leaves the
                // SearchView's own handling in place.
                populateAdapter(searchValue);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String searchValue) {
                // Returning false lets the SearchView run its default submit, which launches the
                // search intent set up above.
                return false;
            }
        };

        searchView.setOnSuggestionListener(searchSuggestListener);
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Opens the logged-in user's detail card only when Constants.SHOW_LOGGEDIN_USER_DETAILS is set
     * and a user id is stored.
     */
    private void drawerHeaderOnClick() {
        if (Constants.SHOW_LOGGEDIN_USER_DETAILS) {
            String userIDTag = Utils.getUserID(getApplicationContext());
            if (userIDTag != null) {
                String userIDTagString = TwigMeChecker.getTwigMeTagFromTwigMeUrl(userIDTag);
                // The tag part of the stored user URL is appended to the detail card endpoint and
                // fetched with GET.
                refresh(Constants.DETAILCARD_URL.concat(userIDTagString), "GET", false, false);
            }
        }
    }

    private void populateAdapter(String query) {
        // CursorAdapter needs an "_id" column. Here it is the suggestion's index in
        // searchSuggestions.
        String[] columnNames = new String[]{"_id", "searchQuery"};
        Object[] rowData;
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        for (int i = 0; i < searchSuggestions.length; i++) {
            // Matching ignores case and checks only the start. The query "ca" keeps "Cafe" and
            // "CAR" but not "Arcade". An empty query keeps every suggestion.
            if (searchSuggestions[i].toLowerCase().startsWith(query.toLowerCase())) {
                rowData = new Object[]{i, searchSuggestions[i]};
                matrixCursor.addRow(rowData);
            }
        }

        // Swapping Cursor
        mSearchAdapter.changeCursor(matrixCursor);
    }

    /**
     * Saves the outgoing card's state under the current level, then records the new request. With
     * nextLevel true, level 0's state is saved and the new URL is stored at level 1. With false,
     * the new request overwrites the entries of the current level.
     */
    public void setCurrentUrlParameters(String url, String method, String jsonData, boolean nextLevel) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);

        // Store the state of the previous card
        CharSequence title = toolbarHeaderView.getTitle();
        // A missing title is stored as an empty string, so every level has an entry.
        if (title != null)
            levelTitle.put(currentLevel, title.toString());
        else
            levelTitle.put(currentLevel, "");

        CharSequence description = toolbarHeaderView.getSubTitle();
        if (description != null) {
            // While the notifications group fragment is shown, its subtitle is not saved, so any
            // earlier subtitle for this level is kept.
            if (!(getCurrentFragment() instanceof CardNotificationsGroupFragment)) {
                levelSubitle.put(currentLevel, description.toString());
            }
        } else {
            levelSubitle.put(currentLevel, "");
        }

        // Set the dashboard state for the previous card
        levelDashBoard.put(currentLevel, isDashBoard);
        levelBusinessExpandToolbar.put(currentLevel, expandBusinessToolbar);
        levelContextData.put(currentLevel, current_context_data.toString());
        // The selected spinner position is saved only when there are context users; otherwise an
        // empty string marks that there was no selection.
        if (contextUserList.size() > 0) {
            levelContextSelectedIndexData.put(currentLevel, String.valueOf(spinner_context.getSelectedItemPosition()));
        } else {
            levelContextSelectedIndexData.put(currentLevel, "");
        }
        // The floating button and bottom bar data are stored as their map toString forms, not as
        // the maps themselves.
        levelFloatingActionButtonData.put(currentLevel, current_floating_button_data.toString());
        levelBottomBarData.put(currentLevel, current_bottom_bar_data.toString());

        // Set the state for the current card
        currentUrl = url;
        currentMethod = method;
        currentJsonData = jsonData;
        // The level is raised only after the old level's state is saved; doing it first would file
        // the old state under the new level.
        if (nextLevel) {
            currentLevel++;
        }
        this.url.put(currentLevel, currentUrl);
        this.method.put(currentLevel, currentMethod);
        this.jsonData.put(currentLevel, currentJsonData);
        // A newly set level starts with no pending refresh.
        refreshLevel.put(currentLevel, false);
    }

    /**
     * Records whether pull-to-refresh applies to the current level only.
     */
    private void setCurrentSwipeToRefreshStatus(boolean refresh) {
        swipeToRefresh.put(currentLevel, refresh);
    }

    /**
     * Does nothing until the swipe layout has been assigned.
     */
    public void enableSwipeToRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setEnabled(enable);
    }

    /**
     * Keeps the fix in both location fields. It stops further updates when a location manager
     * exists and either location permission is granted, since removeUpdates needs that permission.
     */
    public void setCurrentLocation(Location currentLocation) {
        myLocation = currentLocation;
        mLastLocation = currentLocation;
        if (mlocManager != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mlocManager.removeUpdates(mlocListener);
        }
        // The flag is cleared before fetching, so one fix triggers only one nearby request. That
        // request is made in list mode rather than map mode.
        if (locationRefresh) {
            locationRefresh = false;
            fetchNearbyTags(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), false);
        }
    }

    /**
     * mLastLocation is rebuilt from the given position, so it tracks the point last searched
     * rather than the device fix. A provider name is not needed for that.
     */
    public void fetchNearbyTags(LatLng currentPosition, boolean mapViewMode) {
        mLastLocation = new Location("");
        mLastLocation.setLatitude(currentPosition.latitude);
        mLastLocation.setLongitude(currentPosition.longitude);

        // The body carries lat, lng and a fixed radius value of 10. mapViewMode is passed to
        // refresh as its fourth argument. Any failure is logged with its message and no request is
        // made.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("lat", currentPosition.latitude);
            jsonObj.put("lng", currentPosition.longitude);
            jsonObj.put("radius", 10);
            refresh(Constants.NEARBY_TAGS_URL, "POST", jsonObj.toString(), mapViewMode, false);
        } catch (Exception e) {
            Log.e("TwigMe", "" + e.getMessage());
        }
    }

    /**
     * Asks for fine location with an explanatory message. The fetch itself happens after the
     * result returns with request code 203.
     */
    public void canFetchNearbyTags() {
        Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        permissionIntent.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        permissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
        startActivityForResult(permissionIntent, Constants.PERMISSION_REQUEST_LOCATION);
    }

    /*
     * Main screen activity that routes incoming intents through a login check, shows web and
     * no-results fragments over the main content, tracks scanned tag IDs and starts the location, NFC
     * and permission flows. onNewIntent sorts a link into account activation, password reset or other:
     * activation opens a WebViewFragment, reset goes to setPasswordReset (a dummy-user login, then an
     * interaction fetch handed to InteractionActivity), and everything else goes through tryLogin
     * before handleIntent. The two tag lists, apiResponseSource, the static currentUrl and
     * locationRefresh, and the progress dialog are shared by several methods. thisActivity,
     * mlocManager, mlocListener, transparentProgressDialog and both db helpers must be assigned before
     * the methods that use them run.
     */

    /**
     * If both GPS and network providers are off, prompts the user to open location settings;
     * otherwise, when fine or coarse permission is granted, asks for network-provider updates and
     * shows the progress dialog. With neither permission granted, nothing happens.
     */
    public void initFetchNearbyTags(){
        boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!gpsEnabled && !networkEnabled){
            final AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Request code 916 tells this return from settings apart from the 922
                            // used by initLocationTrack.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQUEST_LOCATION_SETTINGS);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            // The title is set again after show() on the dialog that was returned.
            alertDialog.setTitle(title);
        } else {

            if (mlocManager != null && (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // A minimum time of 0 ms and a minimum distance of 0 m mean every fix the provider
                // produces is delivered to mlocListener.
                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, mlocListener);
                locationRefresh = true;
                showScanProgress(true);
            }
        }
    }



    /**
     * Starts PermissionManagerActivity with a one-element array naming fine location and a message
     * explaining why it is needed; the outcome returns with request code 207.
     */
    public void canTrackLocation() {
        Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        String[] permissionNames = new String[1];
        permissionNames[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        permissionIntent.putExtra("permissionNames", permissionNames);
        permissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForTrackLocation));
        startActivityForResult(permissionIntent, Constants.PERMISSION_REQUEST_LOCATION_TRACK);
    }


    /**
     * Same provider check as initFetchNearbyTags; when a provider is on, opens
     * LTShareLocationActivity with share_location set, forwarding any action data that is still
     * pending.
     */
    public void initLocationTrack() {

        boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!gpsEnabled && !networkEnabled){
            final AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(getApplicationContext().getResources().getString(R.string.canNotAccessLocationServices))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQUEST_LOCATION_TRACK_SETTINGS);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            alertDialog.setTitle(title);

        } else {

            Intent sl = new Intent(thisActivity, LTShareLocationActivity.class);
            // read shared data from shared preference if not null than data will be sent
            SharedPreferences sharedPref = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", Context.MODE_PRIVATE);
            String sharedData = sharedPref.getString("SHARE_LOCATION_ACTION_DATA", null);
            // A null or empty string counts as nothing pending, so the data is forwarded only
            // once.
            if (sharedData != null && sharedData.length() > 0) {
                sl.putExtra("shared_action_data", sharedData);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Writes an empty string instead of removing the key; the length check above
                // treats it as absent on the next call.
                editor.putString("SHARE_LOCATION_ACTION_DATA", "");
                // commit() writes synchronously, so the cleared value is stored before the new
                // activity starts.
                editor.commit();
            }
            sl.putExtra("share_location", true);
            startActivity(sl);
            // Called right after startActivity so the custom enter and exit animations replace the
            // default transition.
            overridePendingTransition(R.anim.enter,R.anim.exit);
        }
    }

    /**
     * queryString must be non-null. An empty query only shows a toast; otherwise the query is
     * saved with the current time, the suggestions are rebuilt, and a POST body such as
     * {"searchQuery":"cafe"} is sent to SEARCH_URL through refresh.
     */
    public void searchTags(String queryString) {
        if (queryString.length() > 0) {
            recentlySearchedDbHelper.saveSearchQuery(queryString, new Date());
            // The saved list is copied into an array of exactly its size, so searchSuggestions
            // matches the stored queries, the new one included.
            searchSuggestions = recentlySearchedDbHelper.getAllSearchedQueries().toArray(new String[recentlySearchedDbHelper.getAllSearchedQueries().size()]);
            try {
                JSONObject params = new JSONObject();
                params.put("searchQuery", queryString);
                refresh(Constants.SEARCH_URL, "POST", params.toString(), false, false);
            } catch (Exception exc) {
                // Prefixing with "" turns a null exception message into the text "null" instead of
                // passing null to the logger.
                Log.e("TwigMe", "" + exc.getMessage());
            }
        } else {
            Utils.showToast(this,getApplicationContext().getResources().getString(R.string.searchQueryCanNotBeEmpty));
        }
    }

    public void showHelp() {
        Intent intent = new Intent(thisActivity, HelpActivity.class);
        startActivity(intent);
    }

    public void showIdentity() {
        Intent intent = new Intent(thisActivity, ShowIdentityActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter,R.anim.exit);
    }

    /**
     * On success, shows a confirmation and replaces the whole task with AuthenticationActivity so
     * Back cannot return here; on failure, shows the server message and stays on this screen.
     */
    public void logout() {
        TwigmeAPI.logout(MainActivity.this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.youHaveLoggedOut), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(thisActivity, AuthenticationActivity.class);
                // NEW_TASK combined with CLEAR_TASK removes every activity in the current task
                // before the login screen starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                Utils.showToast(getApplicationContext(), callResult.getFailureMessage());
            }
        });
    }

    /**
     * Clears both lists, so isAlreadyScanned returns false for every ID afterwards.
     */
    public void removeAllTags() {
        scannedTagIDs.clear();
        allScannedTagIDs.clear();
    }

    /**
     * Null IDs are ignored, and each list keeps one copy of each ID. Adding "A", "B", "A" leaves
     * both lists as ["A", "B"]. contains() is a linear scan.
     */
    public void addTag(String tagID) {
        if (tagID != null) {
            if (!scannedTagIDs.contains(tagID)) {
                scannedTagIDs.add(tagID);
            }

            if (!allScannedTagIDs.contains(tagID)) {
                allScannedTagIDs.add(tagID);
            }
        }
    }

    /**
     * Stores the tag in the recently visited database with the current time, apart from the
     * in-memory lists.
     */
    public void addToRecentTags(String tagID){
        recentlyVisitedDbHelper.insertTag(tagID, new Date());
    }

    /**
     * Checks allScannedTagIDs, so it depends only on addTag and removeAllTags.
     */
    public boolean isAlreadyScanned(String tagID) {
        return allScannedTagIDs.contains(tagID);
    }

    public boolean isManualScan() {
        return manualScan;
    }

    public void setManualScan(boolean manualScan) {
        this.manualScan = manualScan;
    }


    /**
     * Synchronized on the activity, so show and dismiss calls cannot interleave. Dialog methods
     * touch views, so callers must be on the main thread.
     */
    public synchronized void showScanProgressDialog(boolean show){
        if(show){
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Takes the same monitor as showScanProgressDialog; Java locks are reentrant, so the nested
     * call does not block.
     */
    public synchronized void showScanProgress(boolean show) {
        showScanProgressDialog(show);
    }



    /**
     * Adds the page over R.id.fragment and puts it on the back stack, so Back removes it.
     * commitAllowingStateLoss lets this run after state is saved, for example from network
     * callbacks, but the transaction is dropped if that state is restored.
     */
    public void showWebViewFragment(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        webViewFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment, webViewFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Two chained calls: log in as the dummy user, then POST the reset link to
     * PASSWORD_INTERACTION and open InteractionActivity with the interaction it returns. Every
     * failure path hides the progress dialog and finishes this activity, except a null or error
     * response, which only shows a toast.
     */
    public void setPasswordReset(final String url) {
        TwigmeAPI.loginTwigMeForDummyUser(MainActivity.this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                try {
                    JSONObject params = new JSONObject();
                    // The reset link is sent as referer_url so the server can build the matching
                    // interaction.
                    params.put("referer_url", url);
                    String paramsString = params.toString();

                    TwigmeAPI.fetch_for_dummy_user(thisActivity, Constants.PASSWORD_INTERACTION,
                            "POST", paramsString, false, new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult callResult) {
                                    showScanProgressDialog(false);
                                    apiResponseSource.sourceJson = callResult.getResponseText();
                                    String source = callResult.getResponseText();
                                    apiResponseSource.sourceJson = source;
                                    // A null response leaves this activity open with an error
                                    // toast.
                                    if (apiResponseSource.sourceJson == null) {
                                        showToast(getApplicationContext().getResources().getString(R.string.errorInLoading));
                                        return;
                                    }
                                    Gson gson = new Gson();
                                    // Replaces the field with the parsed object; its error flag
                                    // decides whether the interaction is opened.
                                    MainActivity.this.apiResponseSource = gson.fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
                                    if (MainActivity.this.apiResponseSource.error) {
                                        showToast(getApplicationContext().getResources().getString(R.string.errorInLoading));
                                        return;
                                    }
                                    try {
                                        // The same text is parsed again with org.json to pull out
                                        // the "interaction" object. It is passed gzipped through
                                        // Utils.gzip, and this activity finishes so Back does not
                                        // return to it.
                                        JSONObject response = new JSONObject(callResult.getResponseText());
                                        JSONObject interactionJsonObject = response.getJSONObject("interaction");

                                        Intent in = new Intent(thisActivity, InteractionActivity.class);
                                        in.putExtra("INPUT_WIDGETS", Utils.gzip(interactionJsonObject.toString()));
                                        startActivity(in);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        finish();
                                    }
                                }

                                @Override
                                public void failure(TwigmeAPI.CallResult callResult) {
                                    // A failed fetch logs and shows the server message, then
                                    // finishes.
                                    showScanProgressDialog(false);
                                    Utils.logComplete("" + callResult.getFailureMessage());
                                    Utils.showToast(getApplicationContext(), callResult.getFailureMessage());
                                    finish();
                                }
                            });
                } catch (Exception e) {
                    // Covers a failure while building the JSON parameters.
                    e.printStackTrace();
                    showScanProgressDialog(false);
                    finish();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                // A failed dummy-user login finishes this activity without a message.
                showScanProgressDialog(false);
                finish();
            }
        });
    }

    /**
     * Turns off swipe-to-refresh, reads each optional key from cardsJson (null when absent) and
     * shows NoResultsFoundFragment with those values on the back stack, then collapses the
     * toolbar. If cardsJson is not a JSON object, only the stack trace is printed, no fragment is
     * added, and swipe-to-refresh stays off.
     */
    public void showNoResultsFound(String cardsJson) {
        enableSwipeToRefresh(false);
        String bgimgurl = null;
        String toolbarbgimgurl = null;
        String toolBarThemeData = null;
        String no_results_img = null;
        String no_results_pri_text = null;
        String no_results_sec_text = null;
        String orgZviceID = null;
        String businessTagId = null;

        try{
            JSONObject object = new JSONObject(cardsJson);

            if(object.has("bgimgurl")){
                bgimgurl = object.getString("bgimgurl");
            }
            if(object.has("toolbarbgimgurl")){
                toolbarbgimgurl = object.getString("toolbarbgimgurl");
            }
            if(object.has("toolBarThemeData")){
                toolBarThemeData = object.getString("toolBarThemeData");
            }
            if(object.has("no_results_img")){
                no_results_img = object.getString("no_results_img");
            }
            if(object.has("no_results_pri_text")){
                no_results_pri_text = object.getString("no_results_pri_text");
            }
            if(object.has("no_results_sec_text")){
                no_results_sec_text = object.getString("no_results_sec_text");
            }
            if(object.has("orgZviceID")){
                orgZviceID = object.getString("orgZviceID");
            }
            if(object.has("orgZviceID")){
                orgZviceID = object.getString("orgZviceID");
            }
            if(object.has("businesstagid")){
                businessTagId = object.getString("businesstagid");
            }


            Bundle args = new Bundle();
            NoResultsFoundFragment noResultsFoundFragment = new NoResultsFoundFragment();
            args = new Bundle();
            // The whole JSON text is also passed so the fragment can read any other field.
            args.putString("cardsJson", cardsJson);
            args.putString("bgimgurl", bgimgurl);
            args.putString("toolbarbgimgurl", toolbarbgimgurl);
            args.putString("toolBarThemeData", toolBarThemeData);
            args.putString("no_results_img", no_results_img);
            args.putString("no_results_pri_text", no_results_pri_text);
            args.putString("no_results_sec_text", no_results_sec_text);
            args.putString("orgZviceID", businessTagId);



            noResultsFoundFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragment, noResultsFoundFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            // Collapses the toolbar after the transaction is committed.
            expandToolBar(false);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A dialog with a single OK button that only closes it; the title is set again on the dialog
     * returned by show().
     */
    public void showMessageDialog(Context context, String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        alertDialog.setTitle(title);
    }


    /**
     * Uses thisActivity as the context and shows the message for the long duration.
     */
    private void showToast(String message) {
        Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
    }

    // Returns 1 if NFC is enabled, 0 if disabled and -1 if the device has no NFC adapter.
    public int isNfcEnabled(){
        // getDefaultAdapter() returns null on devices without NFC hardware, which gives the -1
        // result.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            if(adapter.isEnabled()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Maps the result of isNfcEnabled to a dialog; only the disabled case offers a way to open the
     * NFC settings.
     */
    private void showNfcStatus(){
        switch (isNfcEnabled()){
            case -1: showMessageDialog(this,getApplicationContext().getResources().getString(R.string.nfcStatus), getApplicationContext().getResources().getString(R.string.nfcNotAvailable));
                break;
            case 0: new AlertDialog.Builder(this).setTitle(getApplicationContext().getResources().getString(R.string.nfcStatus))
                    .setMessage(getApplicationContext().getResources().getString(R.string.nfcDisabled))
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Opens the NFC settings with request code 10.
                            startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 10);
                        }
                    })
                    .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show().setTitle(getApplicationContext().getResources().getString(R.string.nfcStatus));
                break;
            case 1: showMessageDialog(this,getApplicationContext().getResources().getString(R.string.nfcStatus), getApplicationContext().getResources().getString(R.string.nfcEnabled));
                break;
            // isNfcEnabled returns only -1, 0 or 1, so this branch is never reached.
            default: break;
        }
    }

    /**
     * Search intents go straight to handleIntent with no login check. VIEW and MAIN intents that
     * carry a link are sorted into activation, reset or other; every remaining case, including
     * intents without data, goes through tryLogin.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_MAIN.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String pageURL = data.toString();
                String domain = Constants.DOMAIN;
                String http_activateUserURL = "http://www." + domain + "/activate_user.*";
                String http_activateUserURL_withoutWWW = "http://" + domain + "/activate_user.*";
                String https_activateUserURL = "https://www." + domain + "/activate_user.*";
                String https_activateUserURL_withoutWWW = "https://" + domain + "/activate_user.*";

                String http_resetPasswordURL = "http://www." + domain + "/register_new_password.*";
                String http_resetPasswordURL_withoutWWW = "http://" + domain + "/register_new_password.*";
                String https_resetPasswordURL = "https://www." + domain + "/register_new_password.*";
                String https_resetPasswordURL_withoutWWW = "https://" + domain + "/register_new_password.*";


                if (Pattern.matches(http_activateUserURL, pageURL) || Pattern.matches(http_activateUserURL_withoutWWW, pageURL) ||
                        Pattern.matches(https_activateUserURL, pageURL) || Pattern.matches(https_activateUserURL_withoutWWW, pageURL)) {
                    // The header is shown, the title cleared and the toolbar collapsed before the
                    // activation page opens, and currentUrl keeps that link.
                    toolbarHeaderView.setVisibility(View.VISIBLE);
                    setPageTitle(null);
                    expandToolBar(false);
                    currentUrl = pageURL;
                    showWebViewFragment(pageURL);
                } else if (Pattern.matches(http_resetPasswordURL, pageURL) || Pattern.matches(http_resetPasswordURL_withoutWWW, pageURL) ||
                        Pattern.matches(https_resetPasswordURL, pageURL) || Pattern.matches(https_resetPasswordURL_withoutWWW, pageURL)) {
                    // Reset links are handled before any login check, because setPasswordReset
                    // logs in as the dummy user.
                    setPasswordReset(pageURL);
                } else {
                    // Stores the link so tryLogin can pass it to the login or signup screen when
                    // no user is logged in.
                    intent.putExtra("trap_url_result_text", pageURL);
                    tryLogin(intent);
                }
            } else {
                tryLogin(intent);
            }
        } else {
            tryLogin(intent);
        }
    }

    /**
     * Offline, shows the no-connection state and a toast. With a logged-in user, ACTION_MAIN runs
     * autoLogin before handleIntent, and other actions call handleIntent at once. Without a
     * logged-in user, opens either the link-handling login screen or AuthenticationActivity and
     * finishes.
     */
    private void tryLogin(final Intent intent) {
        if (Utils.isInternetAvailable(this)) {
            if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                    TwigmeAPI.autoLogin(MainActivity.this, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult callResult) {
                            // Dismisses the progress dialog before the response is read.
                            showScanProgress(false);
                            try {
                                JSONObject object = new JSONObject(callResult.getResponseText());

                                // An upgrade prompt appears only when new_version_available is
                                // true; force_upgrade, which defaults to false when missing, picks
                                // the forced form.
                                if(object.has("new_version_available")){
                                    if(object.getBoolean("new_version_available")){
                                        if(object.has("force_upgrade") && object.getBoolean("force_upgrade")){
                                            showUpgradePopUp(true);
                                        } else {
                                            showUpgradePopUp(false);
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Runs after any upgrade prompt, and also when parsing fails, so the
                            // intent is always handled after a successful auto-login.
                            handleIntent(intent);
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult callResult) {
                            // The no-connection layout is shown only when no fragment is on the
                            // back stack, so open content stays visible.
                            if(getSupportFragmentManager().getBackStackEntryCount() <= 0){
                                setLayNoInternetConnectionVisibility(true);
                            }
                            // Login state is checked again after the failure: a user who is still
                            // logged in stays here, and one who is not is sent to a fresh login
                            // task.
                            if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                                Utils.showToast(getApplicationContext(), null);
                            } else {
                                Intent intent = new Intent(MainActivity.this, AuthenticationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    handleIntent(intent);
                }
            } else {
                // A stored link goes to the screen that handles links for users who are not logged
                // in, so the link is not lost.
                if (intent.hasExtra("trap_url_result_text")) {
                    Intent intentForLoginSignup = new Intent(getApplicationContext(), ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.class);
                    intentForLoginSignup.putExtra("result_text", intent.getStringExtra("trap_url_result_text"));
                    startActivity(intentForLoginSignup);
                    finish();
                } else {
                    startActivity(new Intent(this, AuthenticationActivity.class));
                    finish();
                }
            }
        } else {
            // Same rule as the auto-login failure: the no-connection layout covers the screen only
            // when no fragment is stacked.
            if(getSupportFragmentManager().getBackStackEntryCount() <= 0){
                setLayNoInternetConnectionVisibility(true);
            }
            Utils.showToast(MainActivity.this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
        }
    }

    private void handleIntent(Intent intent) {
		String action = intent.getAction();

        if(action == null){
            return;
        }

        switch (action){
            case Intent.ACTION_MAIN:
            case Intent.ACTION_VIEW:
                startScan = false;
                if (intent.getStringExtra("url") != null) {
                    autoScan = false;

                    if (intent.getIntExtra("notifications_size", 0) > 1) {
                        Intent notIntent = new Intent(thisActivity, NotificationsActivity.class);
                        startActivityForResult(notIntent, Constants.REQUEST_NOTIFICATIONS);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                        break;
                    }

                    long insertedRowID = intent.getLongExtra("inserted_row_id", -1);
                    if (insertedRowID != -1) {
                        NotificationDatabaseHelper mNotificationDatabaseHelper = new NotificationDatabaseHelper(this);
                        mNotificationDatabaseHelper.open();
                        mNotificationDatabaseHelper.updateEntryNotificationMarkAsRead(String.valueOf(insertedRowID));
                        mNotificationDatabaseHelper.close();
                        updateNotificationCount(false);
                    }

                    refresh(

                            checkAndReplaceAPIVersionPattern(intent.getStringExtra("url")),
                            intent.getStringExtra("method"),
                            intent.getStringExtra("jsondata"),
                            false,
                            false);
                    return;
                }

                if (intent.getStringArrayExtra("tagIds") != null) {
                    String tagIds[] = intent.getStringArrayExtra("tagIds");

                    if (tagIds != null) {
                        autoScan = false;
                        for (String tagId : tagIds) {
                            addTag(tagId);
                        }

                        refresh(Constants.BASECARD_URL, "POST", false, false);
                    }
                    return;
                }

                // A launch without a link has nothing more to open.
                if (intent.getData() == null) {
                    break;
                }
                String url = intent.getData().toString();

                if (url.startsWith("twigme://")) {
                    url = url.substring(url.indexOf("twigme://") + "twigme://".length());
                }

                // Share links: /v<version>/share/...
                String httpRegEx1 = "http://www." + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                // Tag links: 13 characters from A-Z and 2-9, without I and O
                String httpRegEx2 = "http://www." + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";

                String httpRegEx3 = "http://" + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                String httpRegEx4 = "http://" + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";



                String httpsRegEx1 = "https://www." + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                String httpsRegEx2 = "https://www." + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";

                String httpsRegEx3 = "https://" + Constants.DOMAIN + "/v[0-9]{1,3}/share/.*";

                String httpsRegEx4 = "https://" + Constants.DOMAIN + "/[A-Z2-9&&[^IO]]{13}";



                // Any other path on the domain
                String httpRegEx5 =  "http://www." + Constants.DOMAIN + "/.*";

                String httpRegEx6 = "http://" + Constants.DOMAIN + "/.*";

                String httpsRegEx5 = "https://www." + Constants.DOMAIN + "/.*";

                String httpsRegEx6 = "https://" + Constants.DOMAIN + "/.*";

                if(Pattern.matches(httpRegEx1, url)
                        || Pattern.matches(httpRegEx3, url)
                        || Pattern.matches(httpsRegEx1, url)
                        || Pattern.matches(httpsRegEx3, url)){

                    refresh(url, "GET", null, false, false);
                } else if(Pattern.matches(httpRegEx2, url)
                        || Pattern.matches(httpRegEx4, url)
                        || Pattern.matches(httpsRegEx2, url)
                        || Pattern.matches(httpsRegEx4, url)){

                    String tag = url.substring(url.lastIndexOf("/") + 1);
                    if (TwigMeChecker.isTwigMeTag(tag, false)) {
                        scannedTagIDs.clear();
                        addTag(tag);

                        refresh(Constants.BASECARD_URL, "POST", false, false);
                    }
                } else if(Pattern.matches(httpRegEx5, url)
                        || Pattern.matches(httpRegEx6, url)
                        || Pattern.matches(httpsRegEx5, url)
                        || Pattern.matches(httpsRegEx6, url)){

                    String tag = url.substring(url.lastIndexOf("/") + 1);

                    refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING.concat(tag), "GET", false, false);

                }else{
                    refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING, "GET", false, false);
                }

                break;
            case NfcAdapter.ACTION_NDEF_DISCOVERED:
                startScan = false;

                String type = intent.getType();

                if (type != null && "text/plain".equals(type)) {
					Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

					new NdefReaderTask().execute(tag);
				} else {
					Uri uriData = intent.getData();
                    String url2 = uriData.getScheme() + "://" + uriData.getHost() + uriData.getPath().toUpperCase();

                    String twigTag = TwigMeChecker.getTwigMeTagFromTwigMeUrl(url2);
                    if (twigTag != null) {
                        scannedTagIDs.clear();
                        addTag(twigTag);

                        refresh(Constants.BASECARD_URL, "POST", false, false);
                        break;
                    }

                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.notTwigMeNFC) + url2, Toast.LENGTH_SHORT).show();
                }
                break;
            case Intent.ACTION_SEARCH:
                if (intent.getStringExtra("url") != null && intent.hasExtra("clickable_text_url")) {
                    if (intent.getStringExtra("method").equalsIgnoreCase("GET")) {
                        refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), false, false);
                        break;
                    }

                    refresh(intent.getStringExtra("url"), intent.getStringExtra("method"), intent.getStringExtra("jsondata"), false, false);
                    break;
                }

                SearchView searchView = (SearchView) findViewById(R.id.action_search);
                if (searchView != null) {
                    searchView.onActionViewCollapsed();
                }

                searchTags(intent.getStringExtra("query"));
                break;
        }
	}

	private String checkAndReplaceAPIVersionPattern(String url){
		String replacement = "/".concat("v17").concat("/");
		String apiRegex = ".*/(v|V)[0-9]{1,4}/.*";

		if(Pattern.matches(apiRegex, url)){
			return Pattern.compile("/(v|V)[0-9]{1,4}/")
					.matcher(url).replaceFirst(replacement);
		}

		return url;
	}

    public void turnBluetoothOff() {
        if (bluetoothAdapter != null) {
            if (TURN_OFF_BLUETOOTH) {
                bluetoothAdapter.disable();
                TURN_OFF_BLUETOOTH = false;
            }
        }
    }

    private boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void startBluetoothDiscovery() {
        if (isBluetoothOn()) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    private boolean isWifiOn() {
        return (wifiManager != null && wifiManager.isWifiEnabled());
    }

    public void startWifiScan() {
        if (isWifiOn()) {
            wifiManager.startScan();
        }
    }
    public void startDeviceScan(int mode) {
        if (!Utils.isInternetAvailable(this)) {
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
            return;
        }

        Log.e("TwigMe", "StartDeviceScan");

        showScanProgress(true);
        scannedTagIDs.clear();

        switch (mode) {
            case 0:
				/* Register the broadcast receivers */
                registerBroadcastReceivers();

                /* Start Bluetooth discovery */
                startBluetoothDiscovery();

                /* Start WiFi scan */
                startWifiScan();
            case 1:
                /* Start Bluetooth discovery */
                startBluetoothDiscovery();
                break;

            case 2:
                /* Start WiFi scan */
                startWifiScan();
                break;
        }
    }

    public void stopDeviceScan(int mode) {
        showScanProgress(false);

        switch (mode) {
            case 0:
                unregisterBroadcastReceivers();
            case 1:
                unregisterBluetoothReceiver();
                break;

            case 2:
                unregisterWifiReceiver();
                break;
        }
    }

    /* Fetch cards from the server */
    public void refresh(String url, String method, boolean sameLevel, boolean dontBackup) {
        fetchCards(sameLevel, dontBackup, url, method);
    }

    public void refresh(String url, String method, String jsonData, boolean sameLevel, boolean dontBackup) {
        fetchCards(sameLevel, dontBackup, url, method, jsonData);
    }

    public void refresh(String url, String method, String jsonData, String options, boolean sameLevel, boolean dontBackup) {
        fetchCards(sameLevel, dontBackup, url, method, jsonData, options);
    }

    /* This will also store the current URL parameters. */
    /* This will also call executeAPI() to fetch the cards */
    public void fetchCards(boolean sameLevel, boolean dontBackup, String... args) {
        String url = args[0];
        String method = args[1];
        JSONObject objToPush = new JSONObject();
        String jsonData;
        String options = null;

        if (args.length > 3) {
            options = args[3];
        }

        if (args.length > 2) {
            jsonData = args[2];
        } else {
            try {
                if (scannedTagIDs.size() > 0) {
                    objToPush.put("tagIds", new JSONArray(scannedTagIDs));
                }

                if (recentTagIDs.size() > 0) {
                    objToPush.put("recentTagIds", new JSONArray(recentTagIDs));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonData = objToPush.toString();
        }

        boolean isRedirect = false;
        if (options != null) {
            try {
                JSONObject optionsJSON = new JSONObject(options);

                if (optionsJSON.has("is_redirect") && optionsJSON.getBoolean("is_redirect")) {
                    isRedirect = true;
                }

                if (optionsJSON.has("change_level") && optionsJSON.getBoolean("change_level")) {
                    isRedirect = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isRedirect) {
            setCurrentUrlParameters(url, method, jsonData, false);
        } else {
            if (sameLevel) {
                setCurrentUrlParameters(url, method, jsonData, false);
            } else {
                setCurrentUrlParameters(url, method, jsonData, true);
            }
        }

        executeAPI(url, method, jsonData, options, sameLevel, dontBackup, false, false);
    }

    public void fetchRedirectData(boolean sameLevel, boolean dontBackup, String data) {
        try {
            JSONObject params = new JSONObject(data);

            String url = params.has("url") ? params.getString("url") : null;
            String method = params.has("method") ? params.getString("method") : null;
            String jsonData = params.has("jsonData") ? params.getString("jsonData") : null;
            boolean do_not_store = params.has("do_not_store_in_history") && params.getBoolean("do_not_store_in_history");

            if (jsonData == null) {
                JSONObject objToPush = new JSONObject();
                try {
                    if (scannedTagIDs.size() > 0) {
                        objToPush.put("tagIds", new JSONArray(scannedTagIDs));
                    }

                    if (recentTagIDs.size() > 0) {
                        objToPush.put("recentTagIds", new JSONArray(recentTagIDs));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsonData = objToPush.toString();
            }

            if (!do_not_store) {
                if (sameLevel) {
                    setCurrentUrlParameters(url, method, jsonData, false);
                } else {
                    setCurrentUrlParameters(url, method, jsonData, true);
                }
            }

            executeAPI(url, method, jsonData, null, sameLevel, dontBackup, false, do_not_store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchSearchFilterSortData(String url, String method, String jsonData, boolean sameLevel, boolean dontBackup) {
        executeAPI(url, method, jsonData, null, sameLevel, dontBackup, true, false);
    }

    /*
     * Loads and shows the main screen's card pages from the server, showing a cached offline response
     * first when one exists. executeAPI builds the request URL from the selected user context and the
     * request options, renders any cached entry from OfflineDbHelper at once, then calls
     * TwigmeAPI.fetch. On success it either renders the network result or, when a cached page is
     * already on screen and differs, offers the new one through a snackbar. On failure it rolls back
     * currentLevel, restores the context spinner, retries login or the dashboard, or shows a
     * no-connectivity state. onDestroy releases location updates, database helpers and local
     * receivers, and starts background tasks that prune temporary image folders through
     * deleteDirectory.
     */

    /**
     * samePage, retainState and isSearchFilterSortResult are only passed through to updateCards.
     * do_not_store_in_history only decides whether a failure rolls back currentLevel.
     */
    public void executeAPI(final String url, final String method, final String params, final String options, final boolean samePage, final boolean retainState,
            final boolean isSearchFilterSortResult, final boolean do_not_store_in_history) {
        String urlNew = url;

        if (contextUserList.size() > 0) {
            try {
                JSONObject usersParamJSONObject = new JSONObject();

                // If the spinner has no selection this throws. The catch below then shows a
                // generic toast and returns before any cache lookup or request.
                ContextModel contextModel = (ContextModel) spinner_context.getSelectedItem();
                String userTagId = contextModel.getUsertagid();

                usersParamJSONObject.put("selected", userTagId);

                // Picks the separator from the URL's existing query. For example, "/cards" becomes
                // "/cards?users={\"selected\":\"7\"}", while "/cards?p=1" gets "&users=" appended.
                // The JSON is appended as is, while the timezone value below goes through
                // Uri.encode.
                if (Uri.parse(url).getQueryParameterNames().size() == 0) {
                    urlNew = (url.concat("?users=").concat(usersParamJSONObject.toString()));
                } else {
                    urlNew = (url.concat("&users=").concat(usersParamJSONObject.toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(getApplicationContext(), null);
                return;
            }
        }

        int cardTableIndex = -1;
        if (options != null) {
            try {
                // A malformed options string is only logged. The request still proceeds, without
                // the timezone parameter and with cardTableIndex left at -1.
                JSONObject requestOptionsObject = new JSONObject(options);
                if (requestOptionsObject.has("sendTimeZone")) {
                    boolean sendTimeZone = requestOptionsObject.getBoolean("sendTimeZone");
                    if (sendTimeZone) {
                        // urlNew is parsed again, not url, because the users step may already have
                        // added the "?".
                        if (Uri.parse(urlNew).getQueryParameterNames().size() == 0)
                            urlNew = (urlNew.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset())));
                        else
                            urlNew = (urlNew.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset())));
                    }
                }
                if (requestOptionsObject.has("card_in_tab_table_index")) {
                    cardTableIndex = requestOptionsObject.getInt("card_in_tab_table_index");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OfflineDbHelper helper = new OfflineDbHelper(getApplicationContext());

        helper.open();

        // GET lookups pass false as the last argument of getOfflineEntry, all other methods pass
        // true. Either way the lookup receives the final URL, including the users and timezone
        // parameters.
        final String offline_response;
        if (method.equalsIgnoreCase("GET"))
            offline_response = helper.getOfflineEntry(urlNew, method, params, false);
        else
            offline_response = helper.getOfflineEntry(urlNew, method, params, true);
        helper.close();

        // A cached page is rendered immediately, without workflow parameters, before the network
        // call starts.
        if (offline_response != null) {
            updateCards(offline_response, samePage, retainState, -1, isSearchFilterSortResult, null);
        }
        // Decides the behaviour of both callbacks. It goes to fetch negated, makes success render
        // directly only when nothing was cached, and limits failure toasts and rollbacks to the
        // uncached case.
        final boolean isCacheResponseEmpty = offline_response == null;
        //Snackbar
        dismissSnackBar(false);

        APILocalHelper apiLocalHelper = null;

        //Workflow-Task
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {


            // Marker text is stripped from the URL before it is sent. Only the first matching
            // branch applies: workflow view marker, then cell-clicked marker, then a table index
            // from the options.
            if (urlNew.contains("isWorkFlowTasksView=true")) {
                urlNew = urlNew.replace("isWorkFlowTasksView=true", "");
                apiLocalHelper = new APILocalHelper();
                apiLocalHelper.setWorkflowTaskView(true);
            } else if (urlNew.contains("###table_cell_clicked###")) {
                urlNew = urlNew.replace("###table_cell_clicked###", "");
                apiLocalHelper = new APILocalHelper();
                apiLocalHelper.setWorkflowTaskView(true);
                apiLocalHelper.setOnRefreshRemoveTillTopAndThenRefresh(true);


            } else if (cardTableIndex != -1) {
                apiLocalHelper = new APILocalHelper();
                apiLocalHelper.setCardInTableIndex(cardTableIndex);
                apiLocalHelper.setOnRefreshRemoveTillTopAndThenRefresh(true);
            }

        }

        //Workflow-Task end;

        TwigmeAPI.fetch(thisActivity, currentLevel, urlNew, method, params, !isCacheResponseEmpty, apiLocalHelper, new TwigmeAPI.IAPICallback() {
            // Stops the progress indicators and clears the no-internet layout before deciding
            // whether to render the response or offer it.
            @Override
            public void success(final TwigmeAPI.CallResult result) {

                // stop animating Icon
                showScanProgress(false);
                setLayNoInternetConnectionVisibility(false);
                dismissCustomDialog();

                dismissSnackBar(false);
                updateCardsParam = null;
                //Workflow-Task

                if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                    // The tab page is set only for a non-negative index, and the refresh flag only
                    // when it is true, leaving the UpdateCardsParam defaults otherwise.
                    if (result.getApiLocalHelper() != null) {

                        updateCardsParam = new UpdateCardsParam();
                        updateCardsParam.setWorkflowTaskView(result.getApiLocalHelper().isWorkflowTaskView());
                        if (result.getApiLocalHelper().getCardInTableIndex() >= 0)
                            updateCardsParam.setTabPageNumber(result.getApiLocalHelper().getCardInTableIndex());
                        if (result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh())
                            updateCardsParam.setOnRefreshRemoveTillTopAndThenRefresh(result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh());
                    }
                }
                // With no cache shown, the response is rendered directly. Otherwise it is offered
                // only if the user is still on the same level and the text differs from the cached
                // copy.
                if (isCacheResponseEmpty) {
                    if (Constants.IS_WORKFLOW_TYPE_BUSINESS && result.getApiLocalHelper() != null)
                        updateCards(result.getResponseText(), samePage, retainState, -1, isSearchFilterSortResult, updateCardsParam);
                    else
                        updateCards(result.getResponseText(), samePage, retainState, -1, isSearchFilterSortResult, null);
                } else {
                    if (offline_response != null && currentLevel == result.getId() && !offline_response.contentEquals(result.getResponseText())) {
                        snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.snack_bar_offline_message),
                                Snackbar.LENGTH_INDEFINITE).setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Accepting the snackbar always renders as the same page, whatever
                                // samePage the request had.
                                updateCards(result.getResponseText(), true, retainState, -1, isSearchFilterSortResult, updateCardsParam);
                            }
                        });

                        // Overrides LENGTH_INDEFINITE, so the offer disappears after 5000 ms.
                        snackbar.setDuration(5000);
                        snackbar.show();
                    }
                }
                setLayNoInternetConnectionVisibility(false);
                stopRefresh();
            }

            @Override
            public void failure(final TwigmeAPI.CallResult result) {

                showScanProgress(false);
                // No toast when a cached page is already showing, or for error code 3, which
                // instead leads to the autoLogin attempt below.
                if (!isCacheResponseEmpty || result.getErrorCode() == 3) {
                    //don't show anything
                } else {
                    Utils.showToast(thisActivity, "" + result.getFailureMessage());
                }


                Log.e("TwigMe", "Unable to fetch cards..");
                Utils.logComplete("" + result.getFailureMessage());

                stopRefresh();
                // re-enable user selection feature as other APIs are complete now
                if (contextUserList.size() > 0) {

                    // Lets context selection work again and returns the spinner to the last
                    // position whose request was accepted, so the visible selection matches the
                    // content.
                    contextIsLoaded = false;
                    if (contextLastSelectedPosition != spinner_context.getSelectedItemPosition()
                            ) {
                        spinner_context.setSelection(contextLastSelectedPosition);
                    }
                }


                // Undoes one level only for a request that had no cache, was meant to open a new
                // page and was to be kept in history. Same-page and history-less requests never
                // changed the level.
                if (isCacheResponseEmpty && !samePage && !do_not_store_in_history) {

                    currentLevel--; // reset currentLevel
                }

                // try reauth the user;
                if (result.getErrorCode() == 3) {
                    try {
                        // A successful re-login renders its response only when no fragment is on
                        // the back stack. A failed one shows a toast if the user still counts as
                        // logged in, and otherwise opens AuthenticationActivity.
                        TwigmeAPI.autoLogin(MainActivity.this, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                setLayNoInternetConnectionVisibility(false);
                                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                                    updateCards(result.getResponseText(), samePage, retainState, -1, false, null);
                                }
                                stopRefresh();
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                if (Utils.checkUserIsLoggedIn(getApplicationContext()))
                                    Utils.showToast(getApplicationContext(), null);
                                else {

                                    Intent authActivityIntent = new Intent(MainActivity.this, AuthenticationActivity.class);
                                    // Clearing the task means Back cannot return to this finished
                                    // activity after login is shown.
                                    authActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(authActivityIntent);
                                    finish();

                                }
                            }
                        });
                    } catch (RuntimeException e) {
                        // A RuntimeException from autoLogin is handled like a failed login for a
                        // logged-out user.
                        Log.i("TwigMe_Auth", e.toString());
                        Intent authActivityIntent = new Intent(MainActivity.this, AuthenticationActivity.class);
                        authActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(authActivityIntent);
                        finish();
                    }
                }

                // Applies only when a cached page is on screen and either the failure message or
                // the response text equals one of the two offline strings. Then an offline-mode
                // snackbar is shown for 5000 ms.
                if ((!isCacheResponseEmpty) && ((result.getFailureMessage() != null && (result.getFailureMessage().equals(getResources().getString(R.string.no_internet_connection_message)) ||
                        result.getFailureMessage().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))
                        || (result.getResponseText() != null && (result.getResponseText().equals(getResources().getString(R.string.no_internet_connection_message)) || result.getResponseText().equals(getResources().getString(R.string.not_connect_to_internet_or_slow)))))) {

                    updateCardsParam = null;
                    //Workflow-Task

                    if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                        if (result.getApiLocalHelper() != null) {

                            updateCardsParam = new UpdateCardsParam();
                            updateCardsParam.setWorkflowTaskView(result.getApiLocalHelper().isWorkflowTaskView());
                            if (result.getApiLocalHelper().getCardInTableIndex() >= 0)
                                updateCardsParam.setTabPageNumber(result.getApiLocalHelper().getCardInTableIndex());
                            if (result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh())
                                updateCardsParam.setOnRefreshRemoveTillTopAndThenRefresh(result.getApiLocalHelper().isOnRefreshRemoveTillTopAndThenRefresh());
                        }
                    }

                    //Snackbar
                    createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 5000);
                }

                // Applies only when nothing was cached. For example, with an empty back stack and
                // an unrecognised message, the first failure sets the counter to 1 and reloads the
                // dashboard. If that fails too, the counter is above zero, so the no-internet
                // layout appears and the counter resets. A null message, an offline message or the
                // timeout message goes straight to the layout.
                if (isCacheResponseEmpty && getSupportFragmentManager().getBackStackEntryCount() <= 0 &&
                        (result.getFailureMessage() == null
                                || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message))
                                || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.not_connect_to_internet_or_slow))
                                || result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.connection_time_out))
                                ||
                                reAttemptToShowDashboard > 0))

                {
                    reAttemptToShowDashboard = 0;
                    setLayNoInternetConnectionVisibility(true);
                } else if (isCacheResponseEmpty && getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    reAttemptToShowDashboard += 1;
                    // Reissues the dashboard request as a GET. Its own failure comes back through
                    // this callback with the counter raised.
                    refresh(Constants.DASHBOARD_URL, "GET", false, false);
                } else if (isCacheResponseEmpty && getSupportFragmentManager().getBackStackEntryCount() > 0 && ((result.getFailureMessage() != null && (result.getFailureMessage().equals(getResources().getString(R.string.no_internet_connection_message)) ||
                        result.getFailureMessage().equals(getResources().getString(R.string.not_connect_to_internet_or_slow))))
                        || (result.getResponseText() != null && (result.getResponseText().equals(getResources().getString(R.string.no_internet_connection_message)) || result.getResponseText().equals(getResources().getString(R.string.not_connect_to_internet_or_slow)))))) {

                    dismissSnackBar(false);
                    try {
                        // A minimal card structure holding only the no-results text, so a page
                        // deeper in the back stack shows a connectivity notice instead of a blank
                        // screen.
                        JSONObject cardStructureJSONObject = new JSONObject();
                        cardStructureJSONObject.put("no_results_pri_text", getResources().getString(R.string.main_screen_no_connectivity_please_check));

                        showNoResultsFound(cardStructureJSONObject.toString());
                    } catch (Exception mE) {
                        mE.printStackTrace();
                    }
                }
            }
        });
    }

    private void registerWifiReceiver() {
        // Asks PermissionManagerActivity for fine location with an explanatory message. Request
        // code 204 identifies that result when it comes back to this activity.
        Intent permissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        permissionIntent.putExtra("permissionNames", permissions);
        permissionIntent.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
        startActivityForResult(permissionIntent, Constants.PERMISSION_REQUEST_LOCATION_FOR_WIFI);
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        // Covers adapter on/off changes, each device found, and the start and end of discovery,
        // all delivered to a receiver that holds this activity.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        mBluetoothScanReceiver = new BluetoothScanBroadcastReceiver(MainActivity.this);
        registerReceiver(mBluetoothScanReceiver, filter);
    }

    private void registerBroadcastReceivers() {
        registerBluetoothReceiver();
        registerWifiReceiver();
    }

    private void unregisterBroadcastReceivers() {
        unregisterBluetoothReceiver();
        unregisterWifiReceiver();
    }

    private void unregisterBluetoothReceiver() {
        // Discovery is cancelled before unregistering, so the adapter does not keep scanning once
        // no receiver listens.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it means a missed or repeated registration only logs a stack
            // trace.
            unregisterReceiver(mBluetoothScanReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterWifiReceiver() {
        try {
            // As with Bluetooth, an unregistered receiver only produces a logged
            // IllegalArgumentException.
            unregisterReceiver(mWifiScanReceiver);
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        getSupportFragmentManager().findFragmentById(R.id.fragment);

        // The no-internet layout is skipped when the activity was started with a dashboard
        // response delivered by login, because that content needs no network.
        if (!Utils.isInternetAvailable(MainActivity.this) && !(getIntent().hasExtra("dashboard_response_in_login"))) {

            setLayNoInternetConnectionVisibility(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mlocManager != null) {
            // removeUpdates runs only when fine or coarse location permission is held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mlocManager.removeUpdates(mlocListener);
            }
        }
        recentlyVisitedDbHelper.close();
        recentlySearchedDbHelper.close();

        // Local broadcast receivers are unregistered from LocalBroadcastManager, matching how they
        // are registered, not through the activity's own unregisterReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationBroadcastReceiver); //notifications

        // Three temp image folders under the app's external files directory are pruned in the
        // background, with thresholds of 20, 20 and 10 entries passed as strings.
        new DeleteAppTempCachedBusinessImages().execute(new String[]{getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp", String.valueOf(20)});
        new DeleteAppTempCachedBusinessImages().execute(new String[]{getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "images" + File.separator + "BusinessToolbarBackgroundImageTemp", String.valueOf(20)});
        new DeleteAppTempCachedBusinessImages().execute(new String[]{getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "images" + File.separator + "BusinessShortcutImageTemp", String.valueOf(10)});

        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(getNewVersionAvailableBroadCastListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardResponseThroughLoginGotBroadCastListener);


    }

    // Deletes the directory, first clearing its contents when it holds more entries than the threshold
    public static boolean deleteDirectory(File dir, int threshold) {
        // A missing directory skips to dir.delete(), which returns false. For example, with
        // threshold 20, a folder of 25 entries has every file deleted and every subfolder handled
        // recursively with the same threshold, then the folder itself is deleted. A folder of 15
        // entries keeps its contents, and File.delete() returns false on a non-empty directory.
        // The results of the recursive calls and file deletes are ignored.
        if (dir.exists()) {

            File[] files = dir.listFiles();

            // listFiles returns null when the path is not a readable directory. That case reports
            // success without deleting anything.
            if (files == null) return true;
            if (files.length > threshold) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i], threshold);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }

        return (dir.delete());
    }

    /**
     * Runs deleteDirectory off the main thread so pruning does not delay onDestroy. Only
     * doInBackground does any work.
     */
    public class DeleteAppTempCachedBusinessImages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Expects exactly two arguments: the directory path, then the threshold as a decimal
            // string. Integer.parseInt throws NumberFormatException for anything else.
            String dirPath = arg0[0];
            String threshold = arg0[1];
            File dir = new File(dirPath);
            deleteDirectory(dir, Integer.parseInt(threshold));
            return null;
        }

        @Override
        protected void onPostExecute(final String permanentDirFilePath) {
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

    }

    /*
     * Runs the main screen as a stack of numbered levels. Each level's request (URL, HTTP method, JSON
     * body), titles, context bar, floating-button JSON, bottom-bar JSON and toolbar flags are kept in
     * maps keyed by the level index, and `currentLevel` with the static `current*` fields points at
     * the active one. Every back path lowers `currentLevel`, reloads the request from the maps, pops
     * the fragment back stack and redraws the toolbar, bottom bar and floating buttons. Going back can
     * also mark a business as favourite, reload a flagged level, or skip chrome rebuilding. User
     * settings control the Wi-Fi scan alarm or relaunch the app.
     */

    @Override
    public void onBackPressed() {
        // An open drawer uses up the back press, and no navigation happens.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            // In the business workflow, the secondary title is cleared before any navigation
            // choice is made.
            if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                setOtherTitle(null);
            }
            // The fragment on top decides which back path runs: the favourite prompt for list or
            // grid fragments, a direct pop for the notifications and no-results fragments, or a
            // plain level step otherwise.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL) && (!(fragment instanceof CardNotificationsGroupFragment) && !(fragment instanceof NoResultsFoundFragment)) || getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                currentLevel--;
                finish();
            } else {
                // A back stack of one entry or fewer means this is the root screen. The activity
                // finishes instead of popping the container empty.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    currentLevel--;
                    finish();
                } else {

                    // Only list and grid fragments can ask for the favourite prompt. Every other
                    // type leaves it false and falls through to a plain level step.
                    boolean showFavPrompt = false;
                    String businesstagId = null;
                    if (fragment instanceof CardsListFragment) {
                        CardsListFragment currFragment = (CardsListFragment) fragment;
                        showFavPrompt = currFragment.showFavPromptOnExit;
                        businesstagId = currFragment.businesstagid;
                    } else if (fragment instanceof CardsGridFragment) {
                        CardsGridFragment currFragment = (CardsGridFragment) fragment;
                        showFavPrompt = currFragment.showFavPromptOnExit;
                        businesstagId = currFragment.businesstagid;
                    } else if (fragment instanceof CardNotificationsGroupFragment) {

                        // `currentLevel` is not touched here. The title and subtitle come from the
                        // same level's entries, and the fragment is popped immediately so the next
                        // lookup sees the one beneath.
                        setPageTitle(levelTitle.get(currentLevel));
                        setPageSubtitle(levelSubitle.get(currentLevel));
                        getSupportFragmentManager().popBackStackImmediate();
                        checkAndActivateBottomBarButton(null, null);
                        enableSwipeToRefresh(true);
                        return;
                    } else if (fragment instanceof NoResultsFoundFragment) {

                        // This also pops without changing the level. `executePendingTransactions`
                        // finishes the pop before the snackbar is dismissed.
                        enableSwipeToRefresh(true);
                        getSupportFragmentManager().popBackStack();
                        getSupportFragmentManager().executePendingTransactions();
                        dismissSnackBar(true);
                        return;
                    }

                    // The prompt appears only when the fragment asked for it and has a business
                    // tag id. Both buttons end in `decreaseLevelAndBackPress`, so either answer
                    // still leaves the screen.
                    if (showFavPrompt && businesstagId != null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setTitle(getApplicationContext().getResources().getString(R.string.favorite));
                        builder.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_favorite_true));
                        builder.setMessage(getApplicationContext().getResources().getString(R.string.markThisBusinessFevConnected));
                        // Add the buttons
                        builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                decreaseLevelAndBackPress();
                            }
                        });
                        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // `currentUrl` still belongs to the level being left at this
                                // point, because the level is only lowered after the request. The
                                // tag taken from it is appended to `MARK_AS_FAVOURITE`.
                                String request_url = Constants.MARK_AS_FAVOURITE.concat(TwigMeChecker.getTwigMeTagFromTwigMeUrl(currentUrl));
                                try {
                                    JSONObject datamap = new JSONObject();
                                    datamap.put("currentvalue", true);

                                    // The body is `{"currentvalue":true}`, sent with PUT. Success
                                    // and failure both continue the navigation, so a failed
                                    // request only shows a toast and logs the message.
                                    TwigmeAPI.fetch(thisActivity, request_url, "PUT", datamap.toString(), false, new TwigmeAPI.IAPICallback() {
                                        @Override
                                        public void success(TwigmeAPI.CallResult callResult) {
                                            decreaseLevelAndBackPress();
                                        }

                                        @Override
                                        public void failure(TwigmeAPI.CallResult callResult) {
                                            Utils.showToast(thisActivity, "" + callResult.getFailureMessage());
                                            Log.e("TwigMe", "" + callResult.getFailureMessage());
                                            decreaseLevelAndBackPress();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // An exception while building the body or starting the request
                                    // also falls through to navigation, so the dialog never leaves
                                    // the user stuck.
                                    decreaseLevelAndBackPress();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                    } else {
                        decreaseLevelAndBackPress();
                    }
                }
            }
        }
    }

    /**
     * The maps must be read after the decrement. `backPressChangeScreen(true)` then redraws for
     * the new level and pops the fragment of the level left behind.
     */
    private void decreaseLevelAndBackPress() {
        currentLevel = currentLevel - 1;

        currentUrl = url.get(currentLevel);
        currentMethod = method.get(currentLevel);
        currentJsonData = jsonData.get(currentLevel);
        backPressChangeScreen(true);
    }

    // Compares the current level's bottom bar with the next (true) or previous (false) level's one.
    private boolean checkBottomBar(boolean sameBottomBar) {
        // This starts as true and is cleared by a missing key, a mismatch or any exception. Only
        // two present `bottom_bar` strings that are equal ignoring case give true. For example,
        // "X" against "x" gives true, and "X" against a level with no key gives false. A missing
        // map entry makes the JSON parse throw, which also gives false.
        boolean checked = true;
        String currentLevelBottomBar = null, compareWithLevelBottomBar = null;
        try {

            JSONObject fullJsonData = new JSONObject(levelBottomBarData.get(currentLevel));
            if (fullJsonData.has("bottom_bar")) {
                currentLevelBottomBar = fullJsonData.getString("bottom_bar");
            } else {
                currentLevelBottomBar = null;
            }

            JSONObject compareWithFullJsonData;

            if (sameBottomBar) {
                // Callers pass true after lowering `currentLevel`, so level + 1 is the level just
                // left.
                compareWithFullJsonData = new JSONObject(levelBottomBarData.get(currentLevel + 1));
            } else {
                compareWithFullJsonData = new JSONObject(levelBottomBarData.get(currentLevel - 1));
            }

            if (compareWithFullJsonData != null) {
                if (compareWithFullJsonData.has("bottom_bar")) {
                    compareWithLevelBottomBar = compareWithFullJsonData.getString("bottom_bar");
                }
            }


            if (compareWithLevelBottomBar == null || currentLevelBottomBar == null) {
                checked = false;
            } else if (!compareWithLevelBottomBar.equalsIgnoreCase(currentLevelBottomBar)) {
                checked = false;
            }

        } catch (Exception ex) {
            checked = false;
            ex.printStackTrace();
        }
        return checked;
    }

    // Compares the current level's floating buttons with the next (true) or previous (false) level's ones.
    private boolean checkFloatingButtonData(boolean sameFloatingButtonData) {
        // This uses the same rule as `checkBottomBar`, applied to the `floating_buttons` key. Both
        // levels need the key and equal strings ignoring case, and any parse error gives false.
        boolean checked = true;
        String currentLevelfloatdata = null, compareWithLevelData = null;
        try {

            JSONObject fullJsonData = new JSONObject(levelFloatingActionButtonData.get(currentLevel));
            if (fullJsonData.has("floating_buttons")) {
                currentLevelfloatdata = fullJsonData.getString("floating_buttons");
            } else {
                currentLevelfloatdata = null;
            }

            JSONObject compareWithFullJsonData;

            if (sameFloatingButtonData) {
                compareWithFullJsonData = new JSONObject(levelFloatingActionButtonData.get(currentLevel + 1));
            } else {
                compareWithFullJsonData = new JSONObject(levelFloatingActionButtonData.get(currentLevel - 1));
            }

            if (compareWithFullJsonData != null) {
                if (compareWithFullJsonData.has("floating_buttons")) {
                    compareWithLevelData = compareWithFullJsonData.getString("floating_buttons");
                }
            }


            if (compareWithLevelData == null || currentLevelfloatdata == null) {
                checked = false;
            } else if (!compareWithLevelData.equalsIgnoreCase(currentLevelfloatdata)) {
                checked = false;
            }


        } catch (Exception ex) {
            checked = false;
            ex.printStackTrace();
        }
        return checked;
    }

    /**
     * Restores the screen chrome for the level already chosen in `currentLevel`. It then
     * optionally pops the back stack and either reloads the dashboard or reapplies the new top
     * fragment's images and theme. Callers must set `currentLevel` and the `current*` fields
     * first.
     */
    private void backPressChangeScreen(boolean removeBackStack) {
        String titleStr = levelTitle.get(currentLevel);
        String subTitleStr = levelSubitle.get(currentLevel);

        setContextBar(levelContextData.get(currentLevel));


        // An absent or empty index leaves the spinner as it is. A stored value that isn't an
        // integer would make `parseInt` throw.
        if (levelContextSelectedIndexData.get(currentLevel) != null && levelContextSelectedIndexData.get(currentLevel).length() != 0)
            spinner_context.setSelection(Integer.parseInt(levelContextSelectedIndexData.get(currentLevel)));
        isDashBoard = levelDashBoard.get(currentLevel);
        expandBusinessToolbar = levelBusinessExpandToolbar.get(currentLevel);
        setPageTitle(titleStr);
        setPageSubtitle(subTitleStr);

        HeaderViewBackGroundColor(toolbarHeaderView, false);
        HeaderViewBackGroundColor(floatHeaderView, false);
        // This lookup happens before the pop further down, so it finds the fragment being left,
        // not the one being returned to.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        boolean setFloatButtonAndBottomBar = false;
        // When leaving a card fragment, or a calendar fragment not in month view, the floating
        // buttons and bottom bar are not rebuilt here, and both `same*` flags stay false.
        if (fragment instanceof CardFragment || (fragment instanceof CalendarFragment && ((CalendarFragment) fragment).getViewType() != CalendarFragment.MONTH_VIEW)) {
            setFloatButtonAndBottomBar = true;
        }

        checkDataHasFAM(levelFloatingActionButtonData.get(currentLevel));
        checkDataHasBottomBar(levelBottomBarData.get(currentLevel));
        boolean sameFloatingButtons = false,
                sameBottomBar = false;
        // Otherwise only the parts that differ from the level just left are regenerated. For
        // example, if levels 2 and 3 share identical `floating_buttons` JSON, going from 3 back to
        // 2 keeps the existing floating buttons.
        if (setFloatButtonAndBottomBar == false) {
            sameFloatingButtons = checkFloatingButtonData(true);
            sameBottomBar = checkBottomBar(true);

            clearBottomBarVariables(sameBottomBar, sameFloatingButtons);
            if (!sameFloatingButtons) {
                generateBottomBarShowMoreFloatingButtons(levelFloatingActionButtonData.get(currentLevel));
            }
            if (!sameBottomBar) {
                generateBottomBarDynamicButtons(levelBottomBarData.get(currentLevel));
            }
        }

        if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel)) {
            enableSwipeToRefresh(swipeToRefresh.get(currentLevel));
        }

        // The pop is made synchronous so the lookups below see the fragment of the restored level.
        if (removeBackStack) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().executePendingTransactions();
        }
        dismissSnackBar(true);
        // An empty back stack means nothing is left to restore, so the dashboard is requested
        // again with GET.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            refresh(Constants.DASHBOARD_URL, "GET", false, false);

        } else {
            // The tag picks the business-specific notification count and the bottom bar tab for
            // the restored fragment.
            String currentBottomBarTag = getCurrentOrgZviceIDFromFragment();
            String toolbarbgimgurlData = null, bgImgUrlData = null, toolBarThemeData = null;

            Fragment currFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);


            // The bottom bar is recreated unless both the bottom bar and the floating buttons
            // matched, or the left fragment skipped rebuilding. Otherwise only the notification
            // count is updated, per business when a tag exists.
            if (!(sameBottomBar && sameFloatingButtons) && !setFloatButtonAndBottomBar) {
                createAndHandleBottomBar(currentBottomBarTag);
            } else {
                if (currentBottomBarTag != null) {
                    updateBusinessNotificationCount(currentBottomBarTag);
                } else {
                    updateNotificationCount(true);
                }
            }

            // Each fragment type carries its own background image URL, toolbar image URL and theme
            // JSON, which restyle the toolbar for this level. The table report pager has no theme,
            // and the notifications group only sets its subtitle.
            if (currFragment instanceof CardsListFragment) {
                CardsListFragment currFrag = (CardsListFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof CardsGridFragment) {
                CardsGridFragment currFrag = (CardsGridFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof CardsChatFragment) {
                CardsChatFragment currFrag = (CardsChatFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof CalendarFragment) {
                CalendarFragment currFrag = (CalendarFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof CardFragment) {
                CardFragment currFrag = (CardFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof CustomizeCardsListFragment) {
                CustomizeCardsListFragment currFrag = (CustomizeCardsListFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof NoResultsFoundFragment) {
                NoResultsFoundFragment currFrag = (NoResultsFoundFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = currFrag.toolBarThemeData;
            } else if (currFragment instanceof TableReportPagerFragment) {
                TableReportPagerFragment currFrag = (TableReportPagerFragment) currFragment;
                bgImgUrlData = currFrag.bgImgUrl;
                toolbarbgimgurlData = currFrag.toolbarbgimgurl;
                toolBarThemeData = null;

            } else if (currFragment instanceof CardNotificationsGroupFragment) {
                setPageSubtitle(getString(R.string.bottom_bar_notification));
            }

            extractColorFromBgImage(bgImgUrlData);
            toolBarTheme = null;
            if (toolBarThemeData != null) {
                generateToolbarThemeData(toolBarThemeData);
            }
            setToolbarBackGroundFromBgImage(toolbarbgimgurlData);

            // The notifications group always keeps the toolbar collapsed. Other fragments use the
            // level's stored expand flag.
            boolean enableInnerCollapsingToolBar = currFragment instanceof CardNotificationsGroupFragment;
            if (enableInnerCollapsingToolBar) {
                expandToolBar(false);
            } else {
                expandToolBar(expandBusinessToolbar);
            }

            toolBarTheme = null;
            if (toolBarThemeData != null) {
                generateToolbarThemeData(toolBarThemeData);
            }
            // The dashboard URL resets the toolbar to the default colour over whatever the
            // fragment's images set.
            if (currentUrl != null && currentUrl.equals(Constants.TWIGME_DASHBOARD_URL)) {
                setDefaultToolBarBackGroundColor(true);
            }
            // For a notifications group outside the dashboard, pull-to-refresh follows the
            // fragment's `groupType` flag.
            if (!isDashBoard && enableInnerCollapsingToolBar) {
                expandToolBar(false);
                if (((CardNotificationsGroupFragment) currFragment).groupType) {
                    enableSwipeToRefresh(true);
                } else {
                    enableSwipeToRefresh(false);

                }


            }
            // A level with no flag stored skips both reloading and tab selection. For example,
            // with `refreshLevel` {2:true}, going from 3 back to 2 reloads level 2's request and
            // stores false, so a later return to 2 won't reload unless the flag is set again.
            // Level 0 never reloads here, even when flagged.
            if (refreshLevel.get(currentLevel) != null) {
                if (currentLevel > 0 && refreshLevel.get(currentLevel)) {
                    refresh(currentUrl, currentMethod, currentJsonData, true, false);
                    refreshLevel.put(currentLevel, false);
                } else {
                    if (enableInnerCollapsingToolBar) {

                        if (isBottomBarWithHomeAndNotification) {
                            int bottomBarNotification = getResources().getInteger(R.integer.bottom_bar_notifications_position);
                            bottomBar.setCurrentItem(bottomBarNotification, false);
                        }
                    } else {
                        checkAndActivateBottomBarButton(null, currentBottomBarTag);
                    }

                }
            }
        }
    }


    /**
     * A lighter back step: it restores only the title, subtitle and swipe state. It rebuilds no
     * toolbar, bottom bar or floating buttons and reloads no data. At the root it finishes without
     * lowering `currentLevel`.
     */
    public void backAndDoNotRefresh() {


        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            currentLevel = currentLevel - 1;
            currentUrl = url.get(currentLevel);
            currentMethod = method.get(currentLevel);
            currentJsonData = jsonData.get(currentLevel);

            String titleStr = levelTitle.get(currentLevel);
            String subTitleStr = levelSubitle.get(currentLevel);

            setPageTitle(titleStr);
            setPageSubtitle(subTitleStr);

            if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel)) {
                enableSwipeToRefresh(swipeToRefresh.get(currentLevel));
            }
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().executePendingTransactions();
            getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
    }

    /**
     * Pops one level and reloads it with its stored request. It then clears the level's refresh
     * flag so `backPressChangeScreen` won't reload it a second time.
     */
    public void backAndRefresh() {
        currentLevel = currentLevel - 1;
        currentUrl = url.get(currentLevel);
        currentMethod = method.get(currentLevel);
        currentJsonData = jsonData.get(currentLevel);

        String titleStr = levelTitle.get(currentLevel);
        String subTitleStr = levelSubitle.get(currentLevel);

        setPageTitle(titleStr);
        setPageSubtitle(subTitleStr);

        if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel)) {
            enableSwipeToRefresh(swipeToRefresh.get(currentLevel));
        }
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().executePendingTransactions();
        refresh(currentUrl, currentMethod, currentJsonData, true, false);
        refreshLevel.put(currentLevel, false);
    }

    /**
     * In the business workflow with the flag set, table report pager fragments that ask for it are
     * popped one at a time until a pager that doesn't ask is found, and only that one is
     * refreshed. For example, with a flagged pager at level 5 over an unflagged pager at level 4,
     * level 5 is popped, `currentLevel` becomes 4, and level 4's request is reloaded. If the top
     * stops being a pager, the loop ends without a refresh.
     */
    public void refreshCards(boolean removeExpandWithAllBackPress) {
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS && removeExpandWithAllBackPress) {
            boolean repeat = true;
            while (repeat) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                if (fragment instanceof TableReportPagerFragment) {
                    if (((TableReportPagerFragment) fragment).isOnRefreshRemoveTillTopAndThenRefresh()) {

                        // The immediate pop makes the next `findFragmentById` see the fragment
                        // beneath, and each pop steps the level and request fields down with it.
                        getSupportFragmentManager().popBackStackImmediate();
                        currentLevel = currentLevel - 1;
                        currentUrl = url.get(currentLevel);
                        currentMethod = method.get(currentLevel);
                        currentJsonData = jsonData.get(currentLevel);
                    } else {
                        repeat = false;
                        refresh(currentUrl, currentMethod, currentJsonData, true, false);
                    }
                } else {
                    repeat = false;
                }
            }

        } else {
            refresh(currentUrl, currentMethod, currentJsonData, true, false);
        }
    }

    public void backgroundScanServiceSetup() {
        boolean backgroundScanForWiFi;
        int backgroundScanServiceFrequency;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The frequency is stored as a string with a default of "5" and parsed here, so a
        // non-numeric stored value would throw. Turning the scan off cancels any alarm already
        // set.
        backgroundScanForWiFi = prefs.getBoolean("wifiBackgroundScanService", false);
        backgroundScanServiceFrequency = Integer.parseInt(prefs.getString("wifiBackgroundScanServiceFrequency", "5"));
        if (backgroundScanForWiFi) {
            wifiScanAlarmReceiver.setAlarm(this, backgroundScanServiceFrequency);
        } else {
            wifiScanAlarmReceiver.cancelAlarm(this);
        }
    }

    public void cameraScanSetup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefs.getBoolean("useFrontCameraAlways", false);
    }


    private void applyUserSettings(Intent intent) {

        // A language change relaunches the whole app. Any other return only reapplies the scan
        // settings.
        if (intent != null && intent.hasExtra("languageChanged") &&
                intent.getBooleanExtra("languageChanged", false)) {
            relaunch(this);
        } else {
            backgroundScanServiceSetup();
            cameraScanSetup();

        }
    }

    /**
     * The new task replaces the old one and opens the dashboard with POST and an empty body. The
     * process exits right after `startActivity`, so static fields such as `currentLevel` and
     * `currentUrl` start again from their initial values.
     */
    public void relaunch(Activity act) {
        Intent intent = new Intent(act, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", Constants.DASHBOARD_URL);
        intent.putExtra("method", "POST");
        intent.putExtra("loginrequired", false);
        intent.putExtra("jsondata", "");
        act.startActivity(intent);
        Runtime.getRuntime().exit(0);
        act.finish();
    }

    /**
     * Showing the offline layout also hides the search field and resets the floating header
     * colour. Hiding the layout does not bring the search field back.
     */
    private void setLayNoInternetConnectionVisibility(boolean isVisible) {
        if (isVisible) {
            layNoInternetConnection.setVisibility(View.VISIBLE);
            searchEt.setVisibility(View.GONE);
            HeaderViewBackGroundColor(floatHeaderView, false);
        } else {
            layNoInternetConnection.setVisibility(View.GONE);
        }
    }

    /*
     * Turns one JSON server response into what the activity shows. A response can ask to go back and
     * refresh, redirect to another request, or run an on-demand action, and any of these ends the call
     * early. Otherwise header, toolbar, context, floating-button and bottom-bar state is rebuilt, and
     * the state for the current navigation level is saved in per-level maps keyed by the static
     * currentLevel. A switch on "pagetype" then either reloads the fragment already in R.id.fragment
     * (samePage) or adds a new fragment on the back stack, tagged "fragment" plus the level number.
     */

    /**
     * Renders jsonResponse. samePage means reload the fragment already shown instead of pushing a
     * new one. retainState, scrollPosition and scrollToPosition are passed on to the fragment's
     * loader, and param (which may be null) carries workflow-view, tab-page and refresh options.
     * Early returns: back-and-refresh, redirect, on-demand action and the no-results screen.
     */
    public void updateCards(String jsonResponse, boolean samePage, boolean retainState, int scrollPosition, boolean scrollToPosition, UpdateCardsParam param) {
        // Every optional field starts as null and stays null when its key is absent, so fragments
        // receive null bundle values for fields the response omits.
        String bgimgurl = null, toolbarbgimgurl = null, title = null, subtitle = null, pageContext = null,
                pageContextUrl = null, pageParentCardId = null, orgZviceID = null, businessTagId = null;
        // Defaults used when the keys are absent or when parsing fails before they are read: a
        // list page with two columns.
        int pagetype = 1, numColumns = 2;
        boolean showFavPromptOnExit = false;
        String toolBarThemeData = null;

        try {
            // A malformed response jumps to the catch block. There a new page shows the no-results
            // screen, while a samePage reload falls through to the switch with whatever pagetype
            // had been read, 1 if none.
            JSONObject json_data = new JSONObject(jsonResponse);

            // Checked before setContextBar, so a back-and-refresh response changes nothing else on
            // the current screen. A false value continues as a normal response.
            if (json_data.has("back_and_refresh")) {
                if (json_data.getBoolean("back_and_refresh")) {
                    backAndRefresh();
                    return;
                }
            }

            // Runs before the redirect check, so even a redirecting response updates the context
            // bar.
            setContextBar(jsonResponse);

            // A redirect response is never rendered itself; it only starts the next request.
            if ((json_data.has("is_redirect") && json_data.getBoolean("is_redirect"))) {
                // with an empty back stack the redirect target becomes the dashboard
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // This writes a static constant, so the business-workflow home URL chosen
                    // further down, and in later calls, points at the redirect target from now on.
                    Constants.DASHBOARD_URL = json_data.getString("redirect_url");
                }
                // Redirects go through refresh, with the current response, and are kept in history
                // unless "do_not_store_in_history" is true. In that case they go through
                // executeAPI with no prior response. Both paths use null as the body when
                // "redirect_json_data" is absent.
                if (!json_data.has("do_not_store_in_history") || !json_data.getBoolean("do_not_store_in_history")) {
                    refresh(json_data.getString("redirect_url"), json_data.getString("redirect_method"),
                            json_data.has("redirect_json_data") ? json_data.getString("redirect_json_data") : null,
                            jsonResponse, false, false);
                } else {
                    executeAPI(json_data.getString("redirect_url"), json_data.getString("redirect_method"),
                            json_data.has("redirect_json_data") ? json_data.getString("redirect_json_data") : null,
                            null, false, false, false, false);
                }
                return;
            }

            // An on-demand action response runs one or more input-widget actions and then returns
            // without touching the displayed page.
            if (json_data.has("data")) {
                JSONObject data = json_data.getJSONObject("data");
                if (data.has("ondemand_action")) {
                    // Gson parses the action array from the string value. A JSON null gives a null
                    // array, which skips this whole block and lets rendering continue.
                    InputWidgetDataSource[] mDummyData = new Gson().fromJson(data.getString("ondemand_action"), InputWidgetDataSource[].class);
                    if (mDummyData != null) {
                        boolean isShowInDialog = false;
                        if (data.has("show_in_dialog")) {
                            isShowInDialog = data.getBoolean("show_in_dialog");
                        }
                        // Several actions always go to a dialog; one action goes to a dialog only
                        // if "show_in_dialog" is true. Example: two actions with show_in_dialog
                        // false still open the dialog, while one action with the flag absent runs
                        // directly through ActionsListener.
                        if (isShowInDialog || mDummyData.length > 1) {
                            generateCustomDialog(mDummyData);
                        } else {
                            // cardID and saveOffline are read from the top-level response, not
                            // from "data". A cardID string that is not an integer only prints a
                            // stack trace and leaves 0.
                            int cardID = 0;
                            boolean saveOffline = false;
                            if (json_data.has("saveOffline")) {
                                saveOffline = json_data.getBoolean("saveOffline");
                            }
                            try {
                                if (json_data.has("cardID")) {
                                    cardID = Integer.parseInt(json_data.getString("cardID"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new ActionsListener(getApplicationContext(), MainActivity.this,
                                    mDummyData[0], false, cardID, saveOffline).performAction(null);
                        }
                        // Returns whichever branch ran, so no fragment, title or bar changes
                        // follow an on-demand action.
                        return;
                    }
                }
            }

            //pagetype 1 = ListView, 2 = Pager, 3 = MapView, 4 = Customize Cards list
            if (json_data.has("pagetype"))
                pagetype = json_data.getInt("pagetype");
            else
                pagetype = 1; //default to list

            // Image URLs for the page background and the toolbar. The first is used for colour
            // extraction and both go to the new fragment's bundle.
            if (json_data.has("bgimgurl"))
                bgimgurl = json_data.getString("bgimgurl");
            if (json_data.has("toolbarbgimgurl"))
                toolbarbgimgurl = json_data.getString("toolbarbgimgurl");

            if (json_data.has("title"))
                title = json_data.getString("title");
            if (json_data.has("subtitle"))
                subtitle = json_data.getString("subtitle");

            // Column count for grid, list, chat, notification and table pages. It falls back to 2
            // when the key is absent.
            if (json_data.has("numcolumns"))
                numColumns = json_data.getInt("numcolumns");

            // The page context is paired with the URL that produced it, so a list fragment
            // receives both values or neither.
            if (json_data.has("pageContext")) {
                pageContext = json_data.getString("pageContext");
                pageContextUrl = currentUrl;
            }
            businessHomeUrl = null;
            businessHomeMethod = null;
            businessHomeJsondata = null;
            // In business workflow mode the home target always follows Constants.DASHBOARD_URL,
            // which a redirect on an empty back stack may have replaced. Otherwise each home field
            // is optional and independent, so a home URL may come with a null method.
            if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                businessHomeUrl = Constants.DASHBOARD_URL;
                businessHomeMethod = "GET";
                businessHomeJsondata = null;
            } else {
                if (json_data.has("homeurl")) {
                    businessHomeUrl = json_data.getString("homeurl");
                }

                if (json_data.has("homemethod")) {
                    businessHomeMethod = json_data.getString("homemethod");
                }

                if (json_data.has("homejsondata")) {
                    businessHomeJsondata = json_data.getString("homejsondata");
                }
            }
            // Note that pagetypes 5, 9, 11 and 14 pass orgZviceID on to their fragments, while
            // several other pagetypes store businessTagId under the "orgZviceID" key.
            if (json_data.has("pageParentCardId"))
                pageParentCardId = json_data.getString("pageParentCardId");

            if (json_data.has("orgZviceID"))
                orgZviceID = json_data.getString("orgZviceID");

            if (json_data.has("businesstagid"))
                businessTagId = json_data.getString("businesstagid");

            // Without an "isDashboard" key the favourite prompt and toolbar expansion come from
            // "data" and expandToolBar is always called. With the key present, isDashBoard takes
            // its value, the other two flags are false and expandToolBar is not called, so the
            // toolbar keeps its previous expansion.
            if (!json_data.has("isDashboard")) {
                isDashBoard = false;
                expandBusinessToolbar = false;
                showFavPromptOnExit = false;

                if (json_data.has("data")) {
                    JSONObject data = json_data.getJSONObject("data");
                    if (data.has("ShowFavPrompt")) {
                        showFavPromptOnExit = data.getBoolean("ShowFavPrompt");
                    }

                    if (data.has("ExpandBusinessToolbar")) {
                        expandBusinessToolbar = data.getBoolean("ExpandBusinessToolbar");
                    }
                }

                expandToolBar(expandBusinessToolbar);
            } else {
                isDashBoard = json_data.getBoolean("isDashboard");
                expandBusinessToolbar = false;
                showFavPromptOnExit = false;
            }

            toolBarTheme = null;
            // The bare array is wrapped as an object with a single "toolbar_theme" member before
            // being turned into text. The same text goes to generateToolbarThemeData and to the
            // fragment bundles as "toolBarThemeData", which stays null when the key is absent.
            if (json_data.has("toolbar_theme")) {
                JSONObject themes = new JSONObject();
                themes.put("toolbar_theme", json_data.getJSONArray("toolbar_theme"));
                toolBarThemeData = themes.toString();
                generateToolbarThemeData(toolBarThemeData);
            }

            // Per-level snapshots are written here under the current level, after the flags above
            // are final and after setContextBar has updated the context state.
            levelDashBoard.put(currentLevel, isDashBoard);
            levelBusinessExpandToolbar.put(currentLevel, expandBusinessToolbar);

            contextLastSelectedPosition = spinner_context.getSelectedItemPosition();
            levelContextData.put(currentLevel, current_context_data.toString());

            // A spinner index is only meaningful when context users exist. Example: an empty list
            // stores "" for this level, while three users with the second selected store "1".
            if (contextUserList.size() > 0) {
                levelContextSelectedIndexData.put(currentLevel, String.valueOf(spinner_context.getSelectedItemPosition()));
            } else {
                levelContextSelectedIndexData.put(currentLevel, "");
            }

            levelTitle.put(currentLevel, title);
            levelSubitle.put(currentLevel, subtitle);

            // The dashboard title wins over the response title. Business workflow mode then
            // overrides both whenever getOtherTitle returns non-null, and clears the subtitle.
            if (currentUrl == Constants.TWIGME_DASHBOARD_URL)
                setPageTitle(Constants.TWIGME_DASHBOARD_TITLE);
            else
                setPageTitle(title);

            setPageSubtitle(subtitle);

            if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                if (getOtherTitle() != null) {
                    setPageTitle(getOtherTitle());
                    setPageSubtitle(null);
                }
            }

            // Both header backgrounds are reset before the colour is extracted from the page
            // background image, so the old page's colour is not left in place when the image is
            // absent or still loading.
            HeaderViewBackGroundColor(toolbarHeaderView, false);
            HeaderViewBackGroundColor(floatHeaderView, false);

            floatHeaderView.invalidate();

            extractColorFromBgImage(bgimgurl);

            // The dashboard always uses the default toolbar colour. Other pages take the toolbar
            // background from "toolbarbgimgurl", which may be null.
            if (currentUrl == Constants.TWIGME_DASHBOARD_URL)
                setDefaultToolBarBackGroundColor(true);
            else
                setToolbarBackGroundFromBgImage(toolbarbgimgurl);

            showFloatHeaderView();

            // These run before the snapshots below, so the saved text reflects this response's
            // floating-button and bottom-bar data.
            checkDataHasFAM(jsonResponse);
            checkDataHasBottomBar(jsonResponse);

            levelFloatingActionButtonData.put(currentLevel, current_floating_button_data.toString());
            levelBottomBarData.put(currentLevel, current_bottom_bar_data.toString());

            // Both checks are asked with false. Their results choose between regenerating buttons
            // from the current maps and building the bottom bar from scratch.
            boolean isFloatingAvailable = checkFloatingButtonData(false);
            boolean isBottomBarAvailable = checkBottomBar(false);

            clearBottomBarVariables(isBottomBarAvailable, isFloatingAvailable);

            // Buttons are generated only when there is data and the matching bar reported itself
            // unavailable. An empty map generates nothing, whatever the check returned.
            if (current_floating_button_data.size() > 0 && !isFloatingAvailable) {
                generateBottomBarShowMoreFloatingButtons(current_floating_button_data.toString());
            }

            if (current_bottom_bar_data.size() > 0 && !isBottomBarAvailable) {
                generateBottomBarDynamicButtons(current_bottom_bar_data.toString());
            }

            // When both bars are available only the badge counts are refreshed: the business count
            // when a business tag id came with the response, otherwise the general count. If
            // either bar is unavailable, the whole bar is built with that tag id, which may be
            // null.
            if (isBottomBarAvailable && isFloatingAvailable) {
                if (businessTagId != null) {
                    updateBusinessNotificationCount(businessTagId);
                } else {
                    updateNotificationCount(true);
                }
            } else {
                createAndHandleBottomBar(businessTagId);
            }

            // Uses the home target chosen above, which may be entirely null for non-business pages
            // whose response has no home fields.
            setPageTitleAction(businessHomeUrl, businessHomeMethod, businessHomeJsondata);

            checkAndActivateBottomBarButton(null, businessTagId);

            // project and task pages do not switch to the "no results" screen
            if (!samePage && (!json_data.has("pageContext")
                    || (!json_data.getString("pageContext").equals("myProjects")
                    && !json_data.getString("pageContext").equals("myTasks")))
                    && json_data.has("data")) {
                JSONObject data = json_data.getJSONObject("data");
                if (data.has("elements")) {
                    // Only reached on a new page. Calendar pages (pagetype 8) are exempt and show
                    // even when empty. Example: pagetype 1 with pageContext "myTasks" and
                    // "elements": [] falls through and renders an empty list, whereas the same
                    // response with pageContext "other" shows the no-results screen and returns.
                    if (data.get("elements") == null && pagetype != Constants.PAGE_TYPE_CALENDAR) {
                        showNoResultsFound(jsonResponse);
                        return;
                    } else if (data.getJSONArray("elements").length() == 0 && pagetype != Constants.PAGE_TYPE_CALENDAR) {
                        showNoResultsFound(jsonResponse);
                        return;
                    }
                }
            }

        } catch (Exception je) {
            // Everything before the switch, including the toolbar and per-level state, may be half
            // applied when this runs. A samePage reload still reaches the switch below.
            je.printStackTrace();
            Log.e("TwigMe", "JSON Exception..." + je.getMessage());
            if (!samePage) {
                showNoResultsFound(jsonResponse);
                return;
            }
        }

        // Each case turns on or off swipe-to-refresh for its page kind, then either reloads the
        // shown fragment or adds a new one. A pagetype with no case here, such as 7 or 10, updates
        // the toolbar and bars but leaves the displayed fragment unchanged.
        switch (pagetype) {
            case Constants.PAGE_TYPE_LIST:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                CardsListFragment cardsListFragment;
                boolean isWorkflowTaskView = false;
                // A null param means a normal, non-workflow task list view.
                if (param != null)
                    isWorkflowTaskView = param.isWorkflowTaskView();
                if (samePage) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // A reload of a list page that finds a different page kind on screen swaps in
                    // a fresh list fragment. A calendar fragment is not removed, while the other
                    // listed kinds are removed with a separate commit.
                    if (fragment instanceof CardsGridFragment || fragment instanceof NoResultsFoundFragment ||
                            fragment instanceof CalendarFragment || fragment instanceof CardNotificationsGroupFragment
                            || fragment instanceof TableReportPagerFragment) {
                        if (!(fragment instanceof CalendarFragment)) {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                        cardsListFragment = new CardsListFragment();
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("cardsJson", jsonResponse);
                        bundle1.putBoolean("retainState", retainState);
                        // The bundle always says samePage false, because the fragment being built
                        // is new even when the call was a reload.
                        bundle1.putBoolean("samePage", false);
                        bundle1.putInt("numColumns", numColumns);
                        bundle1.putString("bgimgurl", bgimgurl);
                        bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                        bundle1.putString("toolBarThemeData", toolBarThemeData);
                        bundle1.putBoolean("showFavPromptOnExit", showFavPromptOnExit);
                        bundle1.putString("businesstagid", businessTagId);
                        bundle1.putString("orgZviceID", businessTagId);
                        bundle1.putString("title", title);
                        // The level is passed as text, one below the static counter at the time of
                        // the call.
                        bundle1.putString("currentLevel", String.valueOf(currentLevel - 1));
                        bundle1.putBoolean("isWorkflowTaskView", isWorkflowTaskView);
                        if (pageContext != null) {
                            bundle1.putString("pageContext", pageContext);
                            bundle1.putString("pageContextURL", pageContextUrl);
                        }
                        cardsListFragment.setArguments(bundle1);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        hideCalendarCard(fragmentTransaction);
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        // Fragments are added on top rather than replaced, and each add goes on
                        // the back stack. Pressing back therefore pops to the previous level's
                        // fragment. commitAllowingStateLoss lets this run after the activity state
                        // is saved, at the cost that the transaction may not be restored.
                        fragmentTransaction.add(R.id.fragment, cardsListFragment, "fragment" + currentLevel);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        hideCalendarCard(getSupportFragmentManager().beginTransaction());
                        // The branch is reached only when the shown fragment is none of the kinds
                        // checked above, and the cast assumes it is a list fragment. Any other
                        // kind throws ClassCastException, which is outside the try block. The
                        // filter flag is cleared before the cards are reloaded in place.
                        cardsListFragment = (CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        cardsListFragment.horizontalFilterMade = false;
                        if (scrollToPosition)
                            cardsListFragment.initializeCards(jsonResponse, true, retainState, true);
                        else
                            cardsListFragment.initializeCards(jsonResponse, true, retainState, false);
                    }
                } else {
                    // A new list page repeats the bundle used by the swap path above. Any new key
                    // must be added in both places.
                    cardsListFragment = new CardsListFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putBoolean("retainState", retainState);
                    bundle1.putBoolean("samePage", false);
                    bundle1.putInt("numColumns", numColumns);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                    bundle1.putString("toolBarThemeData", toolBarThemeData);
                    bundle1.putBoolean("showFavPromptOnExit", showFavPromptOnExit);
                    bundle1.putString("businesstagid", businessTagId);
                    bundle1.putString("orgZviceID", businessTagId);
                    bundle1.putString("title", title);
                    bundle1.putString("currentLevel", String.valueOf(currentLevel - 1));
                    bundle1.putBoolean("isWorkflowTaskView", isWorkflowTaskView);
                    if (pageContext != null) {
                        bundle1.putString("pageContext", pageContext);
                        bundle1.putString("pageContextURL", pageContextUrl);
                    }
                    cardsListFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, cardsListFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_PAGER:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    // Reloads the pager in place. Example: a param with tab page 3 loads tab 3; a
                    // null param, or a tab page of -1, reloads the tab that is active now.
                    CardsPagerFragment cardsPagerFragment = (CardsPagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    int activeTab = cardsPagerFragment.getActiveTab();
                    int pageNumberToLoad;
                    if (param != null && param.getTabPageNumber() != -1) {
                        pageNumberToLoad = param.getTabPageNumber();
                    } else
                        pageNumberToLoad = activeTab;
                    cardsPagerFragment.setupPagerAndTabs(samePage, retainState, jsonResponse, bgimgurl, toolbarbgimgurl,
                            businessTagId, numColumns, scrollToPosition, pageNumberToLoad);
                } else {
                    // createInstance receives this activity along with the page fields. Unlike the
                    // list page it does not call hideCalendarCard.
                    CardsPagerFragment cardsPagerFragment = CardsPagerFragment.createInstance(jsonResponse, numColumns,
                            bgimgurl, toolbarbgimgurl, businessTagId, title, this);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, cardsPagerFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_MAP:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                // Both map paths take latitude and longitude from mLastLocation at this moment, so
                // the map centres on the last location known to the activity.
                if (samePage) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    CardsMapFragment mapFragment = (CardsMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    mapFragment.initMap(jsonResponse, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                } else {
                    CardsMapFragment mapFragment = new CardsMapFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putDouble("myLocationLat", mLastLocation.getLatitude());
                    bundle1.putDouble("myLocationLong", mLastLocation.getLongitude());
                    mapFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, mapFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            // Customisation pages ignore samePage and always push a new fragment, so a reload adds
            // another back-stack level.
            case Constants.PAGE_TYPE_CUSTOMIZE_CARDS: {
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                CustomizeCardsListFragment customizeCardsListFragment = new CustomizeCardsListFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("cardsJson", jsonResponse);
                bundle1.putBoolean("retainState", retainState);
                bundle1.putBoolean("samePage", false);
                bundle1.putString("bgimgurl", bgimgurl);
                bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                bundle1.putString("toolBarThemeData", toolBarThemeData);
                bundle1.putString("orgZviceID", businessTagId);
                customizeCardsListFragment.setArguments(bundle1);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                hideCalendarCard(fragmentTransaction);
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.add(R.id.fragment, customizeCardsListFragment, "fragment" + currentLevel);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            }
            // The collapsing-toolbar list reloads in place without scroll options and gets
            // orgZviceID from the response, not the business tag id.
            case Constants.PAGE_TYPE_LIST_WITH_COLLAPSING_TOOLBAR:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    CardsListWithCollapsingToolbarFragment cardsListWithCollapsingToolbarFragment = (CardsListWithCollapsingToolbarFragment)
                            getSupportFragmentManager().findFragmentById(R.id.fragment);
                    cardsListWithCollapsingToolbarFragment.initializeCards(jsonResponse, true, retainState);
                } else {
                    CardsListWithCollapsingToolbarFragment cardsListWithCollapsingToolbarFragment = new CardsListWithCollapsingToolbarFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putBoolean("retainState", retainState);
                    bundle1.putBoolean("samePage", false);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("orgZviceID", orgZviceID);
                    bundle1.putString("businesstagid", businessTagId);
                    bundle1.putString("title", title);
                    cardsListWithCollapsingToolbarFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, cardsListWithCollapsingToolbarFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_GRID:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // Mirrors the list case with the roles swapped: a grid reload that finds a
                    // list, no-results, calendar, notification-group or table page swaps in a new
                    // grid, keeping a calendar in the container.
                    if (fragment instanceof CardsListFragment || fragment instanceof NoResultsFoundFragment ||
                            fragment instanceof CalendarFragment || fragment instanceof CardNotificationsGroupFragment
                            || fragment instanceof TableReportPagerFragment) {
                        if (!(fragment instanceof CalendarFragment)) {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                        CardsGridFragment cardsGridFragment = new CardsGridFragment();
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("cardsJson", jsonResponse);
                        bundle1.putBoolean("retainState", retainState);
                        bundle1.putBoolean("samePage", false);
                        bundle1.putInt("numColumns", numColumns);
                        bundle1.putString("bgimgurl", bgimgurl);
                        bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                        bundle1.putString("toolBarThemeData", toolBarThemeData);
                        bundle1.putBoolean("showFavPromptOnExit", showFavPromptOnExit);
                        bundle1.putString("businesstagid", businessTagId);
                        bundle1.putString("orgZviceID", businessTagId);
                        bundle1.putString("title", title);
                        cardsGridFragment.setArguments(bundle1);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        hideCalendarCard(fragmentTransaction);
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.add(R.id.fragment, cardsGridFragment, "fragment" + currentLevel);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        hideCalendarCard(getSupportFragmentManager().beginTransaction());
                        // Assumes the shown fragment is a grid. numColumns is passed again so a
                        // reload can change the column count.
                        CardsGridFragment cardsGridFragment = (CardsGridFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        if (scrollToPosition)
                            cardsGridFragment.initializeCards(numColumns, jsonResponse, true, retainState, true);
                        else
                            cardsGridFragment.initializeCards(numColumns, jsonResponse, true, retainState, false);
                    }
                } else {
                    CardsGridFragment cardsGridFragment = new CardsGridFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putBoolean("retainState", retainState);
                    bundle1.putBoolean("samePage", false);
                    bundle1.putInt("numColumns", numColumns);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                    bundle1.putString("toolBarThemeData", toolBarThemeData);
                    bundle1.putBoolean("showFavPromptOnExit", showFavPromptOnExit);
                    bundle1.putString("businesstagid", businessTagId);
                    bundle1.putString("orgZviceID", businessTagId);
                    bundle1.putString("title", title);
                    cardsGridFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, cardsGridFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_CALENDAR:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // A calendar reload over the no-results screen removes that screen and pushes
                    // a month-view calendar opened on today's date, formatted as day-month-year
                    // text.
                    if (fragment instanceof NoResultsFoundFragment) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        int viewType = CalendarFragment.MONTH_VIEW;
                        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
                        CalendarFragment calendarFragment = CalendarFragment.newInstance(jsonResponse, viewType, date, true,
                                bgimgurl, toolbarbgimgurl, toolBarThemeData, businessTagId);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.add(R.id.fragment, calendarFragment, "fragment" + currentLevel);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else if (fragment instanceof CalendarFragment) {
                        CalendarFragment calendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        // An existing calendar just takes the new response, whatever view it is
                        // in.
                        calendarFragment.refreshCalendar(jsonResponse);
                    } else if (fragment instanceof CardFragment) {
                        // Stays -1 when the shown card has no model or its content does not parse
                        // to an event. The search below then matches only an element whose event
                        // id is also -1.
                        long eventID = -1;
                        CardModel cardModel = ((CardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).getCardModel();
                        if (cardModel != null) {
                            WeekViewEvent event = new Gson().fromJson(cardModel.getContent(), WeekViewEvent.class);
                            if (event != null)
                                eventID = event.getId();
                        }
                        try {
                            ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(jsonResponse, ApiResponseCardListSource.class);
                            boolean eventFound = false;
                            if (apiResponseCardListSource != null
                                    && apiResponseCardListSource.data != null
                                    && apiResponseCardListSource.data.elements != null) {
                                // Builds a CardModel for each element in order and stops at the
                                // first element whose content parses to an event with the same id
                                // as the shown card.
                                for (int i = 0; i < apiResponseCardListSource.data.elements.size(); i++) {
                                    CardModel cardModel2 = new CardModel(apiResponseCardListSource.data.elements.get(i).getTagId(),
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
                                            apiResponseCardListSource.data.elements.get(i).getImageCaptions());
                                    cardModel2.setInputWidgetDataSources(apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources());
                                    cardModel2.setImageActions(apiResponseCardListSource.data.elements.get(i).getImageActions());
                                    cardModel2.setShifted(apiResponseCardListSource.data.elements.get(i).isShifted());
                                    cardModel2.setValidity(apiResponseCardListSource.data.elements.get(i).getValidity());
                                    cardModel2.setFullWidthCard(apiResponseCardListSource.data.elements.get(i).isFullWidthCard());
                                    cardModel2.setCardIcon(apiResponseCardListSource.data.elements.get(i).getCardIcon());
                                    cardModel2.setCardColor(apiResponseCardListSource.data.elements.get(i).getCardColor());
                                    cardModel2.setGroupActions(apiResponseCardListSource.data.elements.get(i).getGroupActions());
                                    WeekViewEvent event = new Gson().fromJson(apiResponseCardListSource.data.elements.get(i).getContent(), WeekViewEvent.class);
                                    if (event != null && event.getId() == eventID) {
                                        eventFound = true;
                                        JSONObject json_data1 = new JSONObject(jsonResponse);
                                        if (json_data1.has("bgimgurl"))
                                            bgimgurl = json_data1.getString("bgimgurl");
                                        if (json_data1.has("title"))
                                            title = json_data1.getString("title");
                                        // The current request is copied before the loop, because
                                        // each pop rewrites the static fields from the per-level
                                        // maps. setCurrentUrlParameters then puts the copied
                                        // request back for the card shown on top.
                                        String url = currentUrl, method = currentMethod, jsonData = currentJsonData;
                                        // pop back to the month view before showing the updated card
                                        while ((getSupportFragmentManager().getBackStackEntryCount() > 1)
                                                && (fragment instanceof CalendarFragment || fragment instanceof CardFragment)
                                                && (!(fragment instanceof CalendarFragment)
                                                || (((CalendarFragment) fragment).getViewType() != CalendarFragment.MONTH_VIEW))) {
                                            // The loop stops once one back-stack entry remains, or
                                            // the top is neither a calendar nor a card, or it is a
                                            // month-view calendar. Example: stack list, month,
                                            // day, card: the card pops to the day view, the day
                                            // view pops to month, the loop stops, and the updated
                                            // card is shown above the month view.
                                            currentLevel--;
                                            currentUrl = this.url.get(currentLevel);
                                            currentMethod = this.method.get(currentLevel);
                                            currentJsonData = this.jsonData.get(currentLevel);
                                            getSupportFragmentManager().popBackStackImmediate();
                                            fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                                        }
                                        setCurrentUrlParameters(url, method, jsonData, true);
                                        // Shown with the title and page background from this
                                        // response when present. Otherwise the values read before
                                        // the switch are used.
                                        showSingleCardFragment(cardModel2, title, bgimgurl, toolbarbgimgurl, toolBarThemeData, businessTagId);
                                        break;
                                    }
                                }
                                // Runs only when a parsed response with elements has no matching
                                // event: one level is dropped without a reload, then
                                // backAndRefresh goes back again. A response with no data or
                                // elements does nothing here.
                                if (!eventFound) {
                                    backAndDoNotRefresh();
                                    backAndRefresh();
                                }
                            }

                        } catch (Exception e) {
                            // Parse or lookup failures are only logged at info level; the screen
                            // stays on the card.
                            Log.i("TwigMe", e.toString());
                        }
                    }
                } else {
                    // A new calendar page always opens in month view on today's date, formatted as
                    // day-month-year text.
                    int viewType = CalendarFragment.MONTH_VIEW;
                    String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    CalendarFragment calendarFragment = CalendarFragment.newInstance(jsonResponse, viewType, date, true,
                            bgimgurl, toolbarbgimgurl, toolBarThemeData, businessTagId);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, calendarFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_HOME:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    // A home pager reload re-initialises its pager and tabs from the response
                    // alone. A new home pager is added with no custom animation and without
                    // hideCalendarCard.
                    HomeScreenPagerFragment viewPagerFragment = (HomeScreenPagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    viewPagerFragment.initViewPagerAndTabs(jsonResponse);
                } else {
                    HomeScreenPagerFragment viewPagerFragment = new HomeScreenPagerFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("title", title);
                    bundle1.putString("orgZviceID", orgZviceID);
                    bundle1.putString("businesstagid", businessTagId);
                    viewPagerFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment, viewPagerFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_CHAT:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    CardsChatFragment chatFragment = (CardsChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // Chat is the only page kind that receives scrollPosition; the last argument
                    // is always -1L here.
                    chatFragment.initializeCards(jsonResponse, true, retainState, scrollPosition, -1L);
                } else {
                    CardsChatFragment chatFragment = new CardsChatFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putBoolean("retainState", retainState);
                    bundle1.putBoolean("samePage", false);
                    bundle1.putInt("numColumns", numColumns);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                    bundle1.putString("toolBarThemeData", toolBarThemeData);
                    bundle1.putString("orgZviceID", orgZviceID);
                    bundle1.putString("businesstagid", businessTagId);
                    // Only chat pages receive the parent card id.
                    bundle1.putString("pageParentCardId", pageParentCardId);
                    bundle1.putString("title", title);
                    chatFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, chatFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_NOTIFICATIONS_PAGER:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    // A notification pager-grid reload passes the page fields again, with true as
                    // its first argument.
                    CardsNotificationsPagerGridFragment cardsNotificationsPagerGridFragment = (CardsNotificationsPagerGridFragment)
                            getSupportFragmentManager().findFragmentById(R.id.fragment);
                    cardsNotificationsPagerGridFragment.initViewPagerAndTabs(true, jsonResponse, numColumns, bgimgurl, toolbarbgimgurl,
                            toolBarThemeData, businessTagId);
                } else {
                    CardsNotificationsPagerGridFragment cardsNotificationsPagerGridFragment = new CardsNotificationsPagerGridFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("cardsJson", jsonResponse);
                    bundle1.putBoolean("retainState", retainState);
                    bundle1.putBoolean("samePage", false);
                    bundle1.putInt("numColumns", numColumns);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                    bundle1.putString("toolBarThemeData", toolBarThemeData);
                    bundle1.putString("orgZviceID", businessTagId);
                    bundle1.putString("title", title);
                    cardsNotificationsPagerGridFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // The listener from getOnBackStackChangedListener is added to the fragment
                    // manager each time a new page of this kind is pushed.
                    getSupportFragmentManager().addOnBackStackChangedListener(getOnBackStackChangedListener());
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, cardsNotificationsPagerGridFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_TABLES:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                // Table pages always collapse the toolbar, whatever the "isDashboard" and
                // "ExpandBusinessToolbar" handling above decided.
                expandToolBar(false);
                // Defaults used when param is null: no tab page requested (-1) and no
                // remove-till-top refresh.
                int tabPageNumber = -1;
                boolean onRefreshRemoveTillTopAndThenRefresh = false;
                if (param != null) {
                    tabPageNumber = param.getTabPageNumber();
                    onRefreshRemoveTillTopAndThenRefresh = param.isOnRefreshRemoveTillTopAndThenRefresh();
                }
                if (samePage) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    TableReportPagerFragment tableReportFragment = (TableReportPagerFragment)
                            getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // The reload steps run in this order: load the new response, reset search and
                    // filter state, then rebuild the tabs.
                    tableReportFragment.refreshVariables(jsonResponse);
                    tableReportFragment.initSearchAndFilterVariables();
                    tableReportFragment.setupPagerAndTabsForTables();
                } else {
                    SearchFilterSortModel searchFilterSortModel = null;
                    TableReportTabsModel tab = null;
                    ArrayList<CardModel> allCards = null;
                    try {
                        JSONObject json_data1 = new JSONObject(jsonResponse);
                        if (json_data1.has("data")) {
                            // Search settings, table tabs and cards are read from the "data"
                            // object, each left null when absent. A parse failure only prints a
                            // stack trace, and the table fragment is still created with nulls.
                            CardListDataSource pagerGridFragmentParams = new Gson().fromJson(json_data1.getString("data"), CardListDataSource.class);
                            if (pagerGridFragmentParams != null && pagerGridFragmentParams.searchAndFilter != null)
                                searchFilterSortModel = pagerGridFragmentParams.searchAndFilter;
                            if (pagerGridFragmentParams != null && pagerGridFragmentParams.table != null)
                                tab = pagerGridFragmentParams.table;
                            if (pagerGridFragmentParams != null && pagerGridFragmentParams.elements != null)
                                allCards = new ArrayList<>(pagerGridFragmentParams.elements);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cards, tab, search settings, selected context data and the tab options go in
                    // through createInstance. The bundle set afterwards carries only page fields,
                    // with no "cardsJson".
                    TableReportPagerFragment tableReportPagerFragment = TableReportPagerFragment.createInstance(
                            allCards, tab, searchFilterSortModel, getCurrentSelectedContextData(), tabPageNumber, onRefreshRemoveTillTopAndThenRefresh);
                    Bundle bundle1 = new Bundle();
                    bundle1.putBoolean("retainState", retainState);
                    bundle1.putBoolean("samePage", false);
                    bundle1.putInt("numColumns", numColumns);
                    bundle1.putString("bgimgurl", bgimgurl);
                    bundle1.putString("toolbarbgimgurl", toolbarbgimgurl);
                    bundle1.putBoolean("showFavPromptOnExit", showFavPromptOnExit);
                    bundle1.putString("businesstagid", businessTagId);
                    bundle1.putString("orgZviceID", businessTagId);
                    bundle1.putString("title", title);
                    bundle1.putString("currentLevel", String.valueOf(currentLevel - 1));
                    tableReportPagerFragment.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, tableReportPagerFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case Constants.PAGE_TYPE_GANTT_VIEW:
                // Gantt pages leave the swipe-to-refresh state as the previous page set it. A
                // reload stores the new response and then re-initialises the screen, in that
                // order.
                if (samePage) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    GanntViewFragment ganntViewFragment = (GanntViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    ganntViewFragment.setCardsJsonMain(jsonResponse);
                    ganntViewFragment.initializeScreen();
                } else {
                    GanntViewFragment ganntViewFragment = GanntViewFragment.createInstance(jsonResponse, false, false,
                            bgimgurl, toolbarbgimgurl, orgZviceID);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(fragmentTransaction);
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.add(R.id.fragment, ganntViewFragment, "fragment" + currentLevel);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
        }
    }

	/*
	 * Pushes calendar and single-card screens as fragments stacked in the R.id.fragment container, and
	 * loads card pages through TwigmeAPI. Each push turns off swipe-to-refresh, plays custom
	 * animations and adds a back-stack entry. callLoader adds the selected context user to the request
	 * url and passes successful JSON to updateCards. Static fields hold the current url, method, body
	 * and level, and these are shared by every instance. currentLevel both names fragment tags and
	 * decides which API responses still count.
	 */

	public void changeCalendarView(String nextUrl, int level, String calendarViewDate, String dateRange, String currentDate, String month, String callFrom) {
		Log.e("TwigMe", "changeCalendarView:" + nextUrl);
		// Records the current static url, method and body rather than nextUrl, so the stored
		// values are those in effect before this navigation.
		setCurrentUrlParameters(currentUrl, currentMethod, currentJsonData, true);
		setCurrentSwipeToRefreshStatus(false);
		enableSwipeToRefresh(false);

		Fragment calendarFragment = CalendarFragment.newInstance(nextUrl, level, calendarViewDate, false, dateRange, currentDate, month, callFrom);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// Uses add rather than replace, so the previous fragment stays underneath; at level 2 the
		// tag is "fragment2".
		ft.add(R.id.fragment, calendarFragment, "fragment" + currentLevel);
		ft.addToBackStack(null);
		// Commits even if the activity state has already been saved, so this transaction can be
		// lost if the activity is later restored.
		ft.commitAllowingStateLoss();
	}

    public void showSingleCardFragment(CardModel json, String url, String method, String jsonData, String parentCardId, String location) {

		setCurrentSwipeToRefreshStatus(false);
		enableSwipeToRefresh(false);

		Fragment cardFragment = CardFragment.createInstance(json, url, method, jsonData, parentCardId, location);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// A calendar underneath is hidden so the card is shown on its own
		Fragment existingCalendarFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (existingCalendarFragment instanceof CalendarFragment) {
			ft.hide(existingCalendarFragment);
		}
		ft.add(R.id.fragment, cardFragment, "fragment" + currentLevel);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

    public void callLoader(Bundle bundle) {
		// Whatever the "POST" key holds is used as the method; when the key is absent the method
		// is GET.
		String urlMode = bundle.getString("POST") != null ? bundle.getString("POST") : "GET";

		String url = bundle.getString("NEXT_PAGE_JSON_URL");
		if (contextUserList.size() > 0) {
			try {
				// Append the selected context user to the request url
				JSONObject usersData = new JSONObject();
				usersData.put("selected", ((ContextModel) spinner_context.getSelectedItem()).getUsertagid());
				Uri uri = Uri.parse(url);
				Set<String> keys = uri.getQueryParameterNames();
				// For example, "/cards" becomes "/cards?users={...}", while "/cards?p=1" has
				// "&users={...}" added to it.
				url = keys.size() == 0 ? url.concat("?users=").concat(usersData.toString()) : url.concat("&users=").concat(usersData.toString());
			} catch (Exception e) {
				// The url is assigned last, so any exception here leaves the request url
				// unchanged.
				e.printStackTrace();
			}
		}

		// currentLevel is sent as the call id so that success can recognise a reply to a request
		// made at an older level.
		TwigmeAPI.fetch(thisActivity, currentLevel, url, urlMode, bundle.getString("NEXT_PAGE_JSON"), true, null, new TwigmeAPI.IAPICallback() {
			@Override
			public void success(TwigmeAPI.CallResult result) {
				// Responses for a level that is no longer current are ignored
				if (currentLevel == result.getId()) {
					apiResponseSource.sourceJson = result.getResponseText();
					// Keeps the raw text for updateCards, because the next step replaces
					// apiResponseSource with the parsed object.
					String json = result.getResponseText();
					if (apiResponseSource.sourceJson == null) {
						showToast("Error in loading.");
					}
					else {
						apiResponseSource = new Gson().fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);

						if (apiResponseSource.error == true) {
							showToast("Error in loading.");
						}
						else {
							// Reset on every success so that a tab page from an earlier load is
							// not carried over; -1 means the bundle had no tabPageNumber.
							updateCardsParam = null;
							if (bundle.getInt("tabPageNumber", -1) != -1) {
								updateCardsParam = new UpdateCardsParam();
								updateCardsParam.setTabPageNumber(bundle.getInt("tabPageNumber"));
							}

							// position falls back to 0 when the bundle lacks it.
							updateCards(json, true, true, bundle.getInt("position"), false, updateCardsParam);
						}
					}
				}
			}

			@Override
            public void failure(TwigmeAPI.CallResult result) {
                // Failures are not checked against currentLevel, so a stale request still shows
                // its message.
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.e("TwigMe", "" + result.getFailureMessage());
            }
        });
    }

	/*
	 * Handles the results that child screens send back to the main card screen, choosing what to do
	 * first by result code and then by request code. Most branches end by calling refresh or
	 * updateCards, which load cards and show them. The static currentUrl, currentMethod and
	 * currentJsonData hold the request behind the page now shown, so it can be sent again. The
	 * per-level maps, keyed by currentLevel, keep that request for each navigation level. Many results
	 * carry a JSON "result" whose keys (refresh, is_redirect, url, method, jsonData, sendTimeZone)
	 * decide the next request.
	 */

	/**
	 * The same request code can mean different things under each result code: 909, 910, 921 and
	 * 930 have one branch for cancel and another for OK, while 1 is handled the same way under
	 * both. Any other result code is ignored. Most RESULT_OK branches read extras from data
	 * without a null check, so those screens must return an Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_CANCELED){
			switch (requestCode) {
				case 1: {
					applyUserSettings(data);
					break;
				}
				case Constants.REQUEST_RESULT_INTERACTION_INPUT:
				case Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH: {
					// A cancelled 909 or 910 shows the progress screen only when the returned
					// intent asks for it.
					if (data != null && data.hasExtra("showInProgressScreen") && data.getBooleanExtra("showInProgressScreen", false)) {
						showRequestProgressScreen();
					}
					break;
				}
				// Returning from the location settings screen for nearby tags
				case Constants.REQUEST_LOCATION_SETTINGS: {
					// Checks the providers again because the user may have left location off.
					// Either GPS or network alone is enough to continue.
					boolean isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

					if(isGPSEnabled || isNetworkEnabled){
						Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.fetchingData));
						initFetchNearbyTags();
					}
					break;
				}
				case Constants.REQUEST_NOTIFICATIONS: {
					// Updates the badge for one organisation when the fragment reports one, and
					// the overall notification count otherwise.
					String currentOrgZviceID = getCurrentOrgZviceIDFromFragment();
					if (currentOrgZviceID != null) {
						updateBusinessNotificationCount(currentOrgZviceID);
					} else {
						updateNotificationCount(true);
					}
					// With an empty back stack the user is on the root page, so the dashboard is
					// loaded again.
					if(getSupportFragmentManager().getBackStackEntryCount() <= 0) {
						refresh(Constants.DASHBOARD_URL, "GET", false, false);
					}
					Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
					if (mainFragment instanceof CardsNotificationsPagerGridFragment) {
						((CardsNotificationsPagerGridFragment) mainFragment).onFragmentPopBack();
					}
					// Restores the current request from the history at currentLevel. If no entry
					// exists at that level, these become null.
					currentUrl = url.get(currentLevel);
					currentMethod = method.get(currentLevel);
					currentJsonData = jsonData.get(currentLevel);
					break;
				}
				// Updates the unread messages badge in the drawer
				case Constants.REQUEST_INBOX: {
					MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(this);
					messageDatabaseHelper.open();
					long unreadMessageCount = messageDatabaseHelper.getUnreadMessageCount(Utils.getUsername(this));
					messageDatabaseHelper.close();
					// A count of zero gives empty badge text instead of showing "0".
					String badgeText = unreadMessageCount == 0L ? "" : "" + unreadMessageCount;
					drawer.updateBadge(drawer.getPosition(1L), new StringHolder(String.valueOf(badgeText)));
					break;
				}
				// Returning from the location settings screen for location sharing
				case Constants.REQUEST_LOCATION_TRACK_SETTINGS: {
					boolean isGPSEnabled = mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
					boolean isNetworkEnabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

					if(isGPSEnabled || isNetworkEnabled){
						initLocationTrack();
					} else {
						// Location is still off, so the pending share-location request stored in
						// preferences is cleared. commit() writes the change synchronously.
						SharedPreferences settings = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", MODE_PRIVATE);
						String shareLocationRequestData = settings.getString("SHARE_LOCATION_ACTION_DATA", null);
						if(shareLocationRequestData != null && shareLocationRequestData.length()>0){
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("SHARE_LOCATION_ACTION_DATA", "");
							editor.commit();
						}
					}
					break;
				}
				case Constants.REQUEST_PAYU_REQUEST_CODE: {
					Utils.showToast(thisActivity, null);
					break;
				}
				default:
					break;
			}
		}else if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				// Permission popup before scanning a QR code
				case Constants.PERMISSION_REQUEST_CAMERA: {
					// On consent this starts the QR scanner with request code 49374, and its
					// result comes back to the 49374 branch of this method.
					if (data.getBooleanExtra("result", false)) {
						IntentIntegrator integrator = new IntentIntegrator(thisActivity);
						integrator.setRequestCode(Constants.REQUEST_SCAN_QR);
						integrator.initiateScan();
					}
					break;
				}
				case Constants.PERMISSION_REQUEST_CALL_PHONE: {
					if (data.getBooleanExtra("result", false)) {
						Intent intent = new Intent();
						intent.setAction(data.getStringExtra("intentName"));
						// Dials by using the action name sent back by the popup together with a
						// "tel:" URI built from the telephone extra.
						intent.setData(Uri.parse("tel:" + data.getStringExtra("telephone")));
						startActivity(intent);
					}
					break;
				}
				// Dialog popup to search nearby tags
				case Constants.PERMISSION_REQUEST_LOCATION: {
					if (data.getBooleanExtra("result", false)) {
						initFetchNearbyTags();
					}
					break;
				}
				// Wifi scan for nearby tags
				case Constants.PERMISSION_REQUEST_LOCATION_FOR_WIFI: {
					if (data.getBooleanExtra("result", false)) {
						// Listens for both Wi-Fi state changes and scan results. If the user
						// declines, the scan progress indicator is hidden instead.
						IntentFilter mIntentFilter = new IntentFilter();
						mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
						mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
						mWifiScanReceiver =  new WifiScanBroadcastReceiver(wifiManager, this);
						registerReceiver(mWifiScanReceiver, mIntentFilter);
					}
					else {
						showScanProgress(false);
					}
					break;
				}
				// Write permission popup before downloading a file or a shortcut image
				case Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
					isAskWritePermissionPopupShowing = false;
					if(data.getBooleanExtra("result", false)){
						// Type "Shortcut" downloads an image with extra_data. Otherwise, a file is
						// downloaded with the broadcast flag and index when both extras are
						// present (the index defaults to -1). Nothing is downloaded when only
						// permission was asked. In all other cases a plain download uses the url
						// and fileName extras.
						if(data.getStringExtra("type") != null && data.getStringExtra("type").toString().equals("Shortcut")){
							new DownloadShortcutImageFromURL(thisActivity,data.getStringExtra("extra_data")).execute(data.getStringExtra("url") );
						}else{
							if (data.hasExtra("isSendBroadCast")&& data.hasExtra("currentUrlIndex")) {
								new DownloadFileFromUrl(thisActivity,data.getBooleanExtra("isSendBroadCast", false), data.getIntExtra("currentUrlIndex", -1)).execute(data.getStringExtra("url") );
							}else if (data.hasExtra("onlyAskPermission")){
								// do not download file, user only asked for permission
							}else{
								new DownloadFileFromUrl(thisActivity).execute(data.getStringExtra("url"),data.getStringExtra("fileName") );
							}
						}
					}
					break;
				}
				case Constants.REQUEST_RESULT_INTERACTION_INPUT: {
					// When OTP verification is requested, the OTP screen is opened with the same
					// request code, so its answer comes back to this branch. That repeats until a
					// result arrives without otp_verify.
					if (data.hasExtra("otp_verify")) {
						try {
							Intent otpIntent = new Intent(getApplicationContext(), OTPDynamicActivity.class);
							otpIntent.putExtra("otp_verify", data.getStringExtra("otp_verify"));
							startActivityForResult(otpIntent, Constants.REQUEST_RESULT_INTERACTION_INPUT);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					// In offline mode the current page is reloaded with the stored request, and
					// the JSON body is passed only when one exists. The method then returns at
					// once.
					boolean offlineMode = data.getBooleanExtra("offlineMode", false);
					data.getStringExtra("clickedCardId");
					if (offlineMode) {
						if (currentJsonData != null) {
							refresh(currentUrl, currentMethod, currentJsonData, true, false);
						} else {
							refresh(currentUrl, currentMethod, true, false);
						}
						return;
					}
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						// The refresh flag marks every earlier level as stale, so each one reloads
						// when the user goes back to it.
						if (jObj.has("refresh") && jObj.getBoolean("refresh")){
							setRefreshPreviousLevels(true);
						}
						// A redirect takes priority over submitFetch. Its JSON body is passed only
						// when redirect_json_data is present, and null otherwise.
						if (jObj.has("is_redirect") && jObj.getBoolean("is_redirect")) {
							refresh(jObj.getString("redirect_url"), jObj.getString("redirect_method"),
									jObj.has("redirect_json_data") ? jObj.getString("redirect_json_data") : null, null, false, false);
						} else if ((data.hasExtra("submitFetch")) && (data.getBooleanExtra("submitFetch", false))) {
							String submitUrl = null;
							String submitMethod = null;
							String submitJson = null;
							if (jObj.has("url")) {
								submitUrl = jObj.getString("url");
							}
							if (jObj.has("method")) {
								submitMethod = jObj.getString("method");
							}
							if (jObj.has("jsonData")) {
								submitJson = jObj.getString("jsonData");
							}
							// Appends the device timezone offset as a URI-encoded query parameter.
							// It uses "?" when the URL has no query yet and "&" otherwise, so
							// ".../list" becomes ".../list?timeZoneOffset=…" and ".../list?a=1"
							// becomes ".../list?a=1&timeZoneOffset=…".
							if (jObj.has("sendTimeZone")) {
								if (jObj.getBoolean("sendTimeZone")) {
									if(Uri.parse(submitUrl).getQueryParameterNames().size() == 0) {
										submitUrl = submitUrl.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									} else {
										submitUrl = submitUrl.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									}
								}
							}
							if (submitUrl != null) {
								refresh(submitUrl, submitMethod, submitJson, false, false);
							}
						} else if (currentJsonData != null) {
							refresh(currentUrl, currentMethod, currentJsonData, true, false);
						} else {
							refresh(currentUrl, currentMethod, true, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH: {
					if (data.hasExtra("otp_verify")) {
						try {
							Intent otpIntent = new Intent(getApplicationContext(), OTPDynamicActivity.class);
							otpIntent.putExtra("otp_verify", data.getStringExtra("otp_verify"));
							startActivityForResult(otpIntent, Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						if (jObj.has("refresh") && jObj.getBoolean("refresh")){
							setRefreshPreviousLevels(true);
						}
						// callSuccessStatus 1 means the server asked not to keep history. When it
						// stays 0, the request passed back in the extras is saved as a new history
						// level before anything is shown.
						int callSuccessStatus = 0;
						if (jObj.has("do_not_store_in_history") && jObj.getBoolean("do_not_store_in_history")){
							callSuccessStatus = 1;
						}
						if (callSuccessStatus == 0) {
							setCurrentUrlParameters(data.getStringExtra("url"), data.getStringExtra("method"), data.getStringExtra("jsondata"), true);
						}

						if ((data.hasExtra("submitFetch")) && (data.getBooleanExtra("submitFetch", false))) {
							String submitUrl = null;
							String submitMethod = null;
							String submitJson = null;
							if (jObj.has("url")) {
								submitUrl = jObj.getString("url");
							}
							if (jObj.has("method")) {
								submitMethod = jObj.getString("method");
							}
							if (jObj.has("jsonData")) {
								submitJson = jObj.getString("jsonData");
							}
							if (jObj.has("sendTimeZone")) {
								if (jObj.getBoolean("sendTimeZone")) {
									if(Uri.parse(submitUrl).getQueryParameterNames().size() == 0) {
										submitUrl = submitUrl.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									} else {
										submitUrl = submitUrl.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
									}
								}
							}
							if (submitUrl != null) {
								refresh(submitUrl, submitMethod, submitJson, false, false);
							}
						} else {
							// Without submitFetch, the result itself holds the cards and is shown
							// directly.
							updateCards(result, false, false, -1, false, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case Constants.SET_GEOFENCE_REQUEST: {
					try {
							String result = data.getStringExtra("result");
							JSONObject jObj = new JSONObject(result);
							// The page reloads only when the result says refresh, and no JSON body
							// is sent. Any failure, including a missing result, is only logged.
							if (jObj.has("refresh") && jObj.getBoolean("refresh")) {
								refresh(currentUrl, currentMethod, true, false);
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case Constants.REQUEST_RESULT_FORM_SUBMIT_AND_FETCH: {
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						if (jObj.has("refresh") && jObj.getBoolean("refresh")){
                            setRefreshPreviousLevels(true);
                        }
						// These locals shadow the url, method and jsonData history maps for the
						// rest of this branch.
						String url = null;
						String method = null;
						String jsonData = null;
						if (jObj.has("url")) {
							url = jObj.getString("url");
						}
						if (jObj.has("method")) {
							method = jObj.getString("method");
						}
						if (jObj.has("jsonData")) {
							jsonData = jObj.getString("jsonData");
						}
						if (jObj.has("sendTimeZone")) {
							if (jObj.getBoolean("sendTimeZone")) {
								if(Uri.parse(url).getQueryParameterNames().size() == 0) {
									url = url.concat("?timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
								} else {
									url = url.concat("&timeZoneOffset=").concat(Uri.encode(Utils.getCurrentTimezoneOffset()));
								}
							}
						}
						if (url != null)
							refresh(url, method, jsonData, false, false);
					} catch (JSONException e) {
						e.printStackTrace();
						// A result that cannot be parsed shows a toast as well as being logged.
						Utils.showToast(this, null);
					}
					break;
				}
				// Shows returned cards on the same page without swipe to refresh
				case Constants.REQUEST_RESULT_RAZOR_PAY_SUCCESS: {
					String result = data.getStringExtra("result");
					try {
						JSONObject jObj = new JSONObject(result);
						if (jObj.has("refresh") && jObj.getBoolean("refresh")) {
							setRefreshPreviousLevels(true);
						}
						// Cards are shown in place only when data.elements exists, and
						// pull-to-refresh is then switched off for that view.
						if (jObj.has("data") && (jObj.getJSONObject("data").has("elements"))) {
							updateCards(result, true, false, -1, false, null);
							setCurrentSwipeToRefreshStatus(false);
							enableSwipeToRefresh(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case Constants.REQUEST_PAYU_REQUEST_CODE : {
					Log.e("TwigMe", "Payment is successful from PayU side");

					// Send this information to target service action url
					try {
						// Builds one request body from the target parameters followed by the
						// payment response. Payment keys are put second, so if both contain
						// "amount", the payment value is the one sent.
						JSONObject targetParams;
						if (data.hasExtra("targetJsondata") && data.getStringExtra("targetJsondata") != null) {
							targetParams = new JSONObject(data.getStringExtra("targetJsondata"));
						} else {
							targetParams = new JSONObject();
						}
						JSONObject payuParams = new JSONObject(data.getStringExtra(getString(R.string.cb_payu_response)));
						JSONObject jsonParams = new JSONObject();
						Iterator<String> keys = targetParams.keys();
						Iterator<String> payuKeys = payuParams.keys();
						while(keys.hasNext()) {
							String key = keys.next();
							jsonParams.put(key, targetParams.get(key));
						}
						while(payuKeys.hasNext()) {
							String key = payuKeys.next();
							jsonParams.put(key, payuParams.get(key));
						}

						// The merged body goes to targetActionUrl. On success, cards either
						// replace the current view or, after saving the current request as a
						// history level, open as a new page.
						TwigmeAPI.fetch(thisActivity, data.getStringExtra("targetActionUrl"),
								data.getStringExtra("targetMethod"), jsonParams.toString(), false, new TwigmeAPI.IAPICallback() {
									@Override
									public void success(TwigmeAPI.CallResult callResult) {
										String result = callResult.getResponseText();
										try {
											JSONObject jObj = new JSONObject(result);
											if (jObj.has("refresh") && jObj.getBoolean("refresh")) {
												setRefreshPreviousLevels(true);
											}
											if (jObj.has("data") && (jObj.getJSONObject("data").has("elements"))) {
												if(jObj.has("showOnSamePage") && jObj.getBoolean("showOnSamePage")) {
													updateCards(result, true, false, -1,false, null);
												}else {
													setCurrentUrlParameters(currentUrl, currentMethod, currentJsonData, true);
													updateCards(result, false, false, -1,false,null);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void failure(TwigmeAPI.CallResult callResult) {
										Utils.showToast(thisActivity, "" + callResult.getFailureMessage());
										Log.e("TwigMe", callResult.getFailureMessage());
									}
								});
					} catch(Exception exception) {
						exception.printStackTrace();
					}
					break;
				}
				case Constants.REQUEST_LANGUAGE_SET: {
					// Settings are applied again only when the language actually changed.
					if(data != null && data.hasExtra("languageChanged")){
						if(data.getBooleanExtra("languageChanged", false)) {
							applyUserSettings(data);
						}
					}
					break;
				}
				case 1: {
					applyUserSettings(data);
					break;
				}
				// Permission popup for location sharing
				case Constants.PERMISSION_REQUEST_LOCATION_TRACK: {
					// Same handling as the cancelled 922 case. Consent starts location tracking,
					// and refusal clears the pending share-location request.
					if (data.getBooleanExtra("result", false)) {
						initLocationTrack();
					} else {
						SharedPreferences settings = getSharedPreferences("SHARE_LOCATION_ACTION_DATA", MODE_PRIVATE);
						String shareLocationRequestData = settings.getString("SHARE_LOCATION_ACTION_DATA", null);
						if(shareLocationRequestData != null && shareLocationRequestData.length()>0){
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("SHARE_LOCATION_ACTION_DATA", "");
							editor.commit();
						}
					}
					break;
				}
				case Constants.REQUEST_REFRESH_NEEDED: {
					// Reloads the current page, with its stored body, only when the returned
					// refresh extra is true.
					if (data.getBooleanExtra("refresh", false)) {
						refresh(currentUrl, currentMethod, currentJsonData, true, false);
					}
					break;
				}
				case Constants.REQUEST_RESULT_MULTIPLE_ATTACHMENT: {
					try {
						// Only refreshes when the result is valid JSON
						new JSONObject(data.getStringExtra("result"));
						if (currentJsonData != null) {
							refresh(currentUrl, currentMethod, currentJsonData, true, false);
						} else {
							refresh(currentUrl, currentMethod, true, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				// Sends the picked location to the given url
				case Constants.SET_LOCATION_REQUEST: {
					String url = data.getStringExtra("url");
					String method = data.getStringExtra("method");
					// Each coordinate falls back to 10.0 when its extra is missing. On success the
					// current page is reloaded without a body.
					double lat = data.getDoubleExtra("lat", 10.0);
					double lng = data.getDoubleExtra("lng", 10.0);
					JSONObject jsonParams = new JSONObject();
					try {
						jsonParams.put("lat", lat);
						jsonParams.put("lng", lng);

						TwigmeAPI.fetch(thisActivity, url,
								method, jsonParams.toString(), false, new TwigmeAPI.IAPICallback() {
									@Override
									public void success(TwigmeAPI.CallResult callResult) {
										refresh(currentUrl, currentMethod, true, false);
									}

									@Override
									public void failure(TwigmeAPI.CallResult callResult) {
										Utils.showToast(thisActivity, "" + callResult.getFailureMessage());
										android.util.Log.e("TwigMe", callResult.getFailureMessage());
									}
								});
					} catch(Exception exception) {
						Log.e("TwigMe", "" + exception.getMessage());
					}
					break;
				}
				case Constants.MANUAL_TAG_REQUEST: {
					if(data != null) {
						// A returned tag ID replaces any scanned tags and is posted to the
						// base-card URL.
						String tagID = data.getStringExtra("tagId");
						if (tagID != null) {
							scannedTagIDs.clear();
							addTag(tagID);
							refresh(Constants.BASECARD_URL, "POST", false, false);
						}
					}
					break;
				}
				// QR code scan result
				case Constants.REQUEST_SCAN_QR: {
					// Null contents mean nothing was scanned. A share URL is opened with GET, a
					// tag URL has its tag extracted and posted as a base card, and anything else
					// shows a not-a-tag message.
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					if (scanResult != null) {
						String twigMeUrl = scanResult.getContents();
						if (twigMeUrl == null) {
							showToast(getApplicationContext().getResources().getString(R.string.nothing_was_scanned));
						} else if (TwigMeChecker.isTwigMeShareURL(twigMeUrl)) {
							refresh(twigMeUrl, "GET", null, false, false);
						} else if (TwigMeChecker.isTwigMeTag(twigMeUrl, true)) {
							scannedTagIDs.clear();
							addTag(TwigMeChecker.getTwigMeTagFromTwigMeUrl(twigMeUrl));
							refresh(Constants.BASECARD_URL, "POST", false, false);
						} else {
							showToast(getApplicationContext().getResources().getString(R.string.notTwigMeTag));
						}
					} else {
						showToast(getApplicationContext().getResources().getString(R.string.failed_to_get_qr_scan_result));
					}
					break;
				}
                default:
                    break;
			}
		}
	}

	/**
	 * Marks levels from currentLevel down to 1 inclusive, and level 0 is never touched. For
	 * example, currentLevel 3 sets keys 3, 2 and 1, while currentLevel 0 changes nothing.
	 */
	public void setRefreshPreviousLevels(boolean refresh) {
		for(int i = currentLevel; i > 0; i--) {
			refreshLevel.put(i, refresh);
		}
	}

	/**
	 * The view argument is ignored, and the call behaves exactly like pressing back.
	 */
	public void cancelCustomizeCardsAction(View view) {
		onBackPressed();
	}

    /*
     * Runs the main screen: it themes the collapsing toolbar and status bar, shows background images,
     * fills a context spinner from JSON, and keeps floating-menu and bottom-bar data for other code to
     * read later. Fragments and adapters call its public methods, and it in turn looks up the fragment
     * in R.id.fragment and dispatches on that fragment's concrete class. Background images are read
     * from a folder in the app's external-storage area first. If the file is not there, they are
     * downloaded into that folder when write permission is granted, or loaded straight from the URL by
     * Picasso when it is not. Parsed JSON is kept as strings in the current_* maps, and the per-level
     * maps are keyed by the static currentLevel.
     */

    /**
     * The cast is unchecked, so the fragment in R.id.fragment must be a CustomizeCardsListFragment
     * when this runs.
     */
    public void customizeCardsAction(View view) {
        CustomizeCardsListFragment ccListFragment =
                (CustomizeCardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        ccListFragment.customizeCardsOrder();
    }

    public void printPageInfo() {
        // Walks down from currentLevel and stops before level 1. For example, currentLevel 3 logs
        // levels 3 and 2, and a value of 1 or less logs nothing. A missing map entry prints as
        // "null".
        for (int i = currentLevel; i > 1; i--) {
            Log.e("TwigMe", "Current level:" + i);
            Log.e("TwigMe", "Current Url:" + url.get(i) + ", method:" + method.get(i) + ", jsonData:" + jsonData.get(i));
            Log.e("TwigMe", "Title:" + levelTitle.get(i));
            Log.e("TwigMe", "Refresh:" + refreshLevel.get(i));
        }
    }

    /**
     * Looks in a local folder for the image before going to the network, unless the expand lock is
     * set.
     */
    private void checkAndShowToolbarBackgroundImage(String imageUrl) {
        if (toolBarExpandLock) {
            return;
        }

        String fileName = FilenameUtils.getName(imageUrl);
        File root = Environment.getExternalStorageDirectory();

        String packageName = getPackageName();
        // Builds Android/data/<package>/files/images/BusinessToolbarBackgroundImageTemp under
        // external storage. This folder is separate from the one checkAndShowBackgroundImage uses.
        String folderPath = root.getAbsolutePath() + File.separator + "Android" + File.separator +
                "data" + File.separator + packageName + File.separator + "files" + File.separator +
                "images" + File.separator + "BusinessToolbarBackgroundImageTemp";

        File file = new File(folderPath, fileName);
        // On a hit, the image is loaded from a file Uri, which avoids any network fetch.
        if (file.exists()) {
            Uri imageUri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(toolbarBackgroundImageTarget);
        } else {
            // Write permission decides the path. With it, the image is downloaded asynchronously
            // into the folder with the tag "ToolbarBackground"; without it, the download is
            // skipped.
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadImageForCache(thisActivity)
                        .execute(new String[] { imageUrl, folderPath, "ToolbarBackground" });
            } else {
                // Without the permission, Picasso loads the remote URL directly and nothing is
                // written to the folder.
                Picasso.with(thisActivity).load(imageUrl).into(toolbarBackgroundImageTarget);
            }
        }
    }

    /**
     * Follows the same cache-or-download steps as the toolbar version, but with no expand-lock
     * check, its own folder and the tag "BusinessBackground".
     */
    private void checkAndShowBackgroundImage(String imageUrl) {
        String fileName = FilenameUtils.getName(imageUrl);
        File root = Environment.getExternalStorageDirectory();

        String packageName = getPackageName();
        String folderPath = root.getAbsolutePath() + File.separator + "Android" + File.separator +
                "data" + File.separator + packageName + File.separator + "files" + File.separator +
                "images" + File.separator + "BusinessBackgroundImageTemp";

        File file = new File(folderPath, fileName);
        if (file.exists()) {
            Uri imageUri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadImageForCache(thisActivity)
                        .execute(new String[] { imageUrl, folderPath, "BusinessBackground" });
            } else {
                Picasso.with(thisActivity).load(imageUrl).into(backgroundImageTarget);
            }
        }
    }

    /**
     * Starts the same asynchronous download with folder and name chosen by the caller; the
     * arguments must stay in the order URL, folder, name.
     */
    public void callDownLoadForCache(String imageUrl, String folderPath, String fileName) {
        new DownloadImageForCache(thisActivity).execute(new String[] { imageUrl, folderPath, fileName });
    }

    /**
     * The scrim shown when the toolbar collapses takes title_textColor, while the expanded title
     * and the header title and subtitle are always white. The toolbar and header views are looked
     * up again on every call, which refreshes those fields.
     */
    public void showActionBarColor(int statusBarColor, int title_textColor, int collapse_title_textColor) {
        collapsing_toolbar_layout.setContentScrimColor(title_textColor);
        collapsing_toolbar_layout.setCollapsedTitleTextColor(collapse_title_textColor);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        toolbarHeaderView.setTitleSubtitleColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Only list and grid fragments receive this color; any other fragment, or no fragment, ignores
     * it.
     */
    public void showSearchFilterSortBackgroundColor(int color) {
        // CardsListFragment
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (settingsFragment instanceof CardsListFragment) {
            ((CardsListFragment) settingsFragment).setSearchFilterSortBackgroundColor(color);
        } else if (settingsFragment instanceof CardsGridFragment) {
            ((CardsGridFragment) settingsFragment).setSearchFilterSortBackgroundColor(color);
        }
    }

    /**
     * The two checks are independent, so a fragment matching both types would have the color
     * applied twice.
     */
    public void showTabPagerBackgroundColor(int color) {
        // CardsPagerFragment
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (settingsFragment instanceof CardsPagerFragment) {
            ((CardsPagerFragment) settingsFragment).setTabPagerBackgroundColor(color);
        }
        if (settingsFragment instanceof TableReportPagerFragment) {
            ((TableReportPagerFragment) settingsFragment).setTabPagerBackgroundColor(color);
        }
    }

    /**
     * The window must draw system bar backgrounds, with translucent status cleared, before
     * setStatusBarColor has any visible effect.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Hides the search field, logo, theme pager and indicator, stopping auto-scroll first, so the
     * bitmap background is not covered.
     */
    public void setToolBarBackGroundColor(Bitmap image) {
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        pager_theme.stopAutoScroll();
        inkPageIndicator.setVisibility(View.GONE);
        pager_theme.setVisibility(View.GONE);
        collapsing_toolbar_layout.setBackground(new BitmapDrawable(getResources(), image));
    }

    /**
     * Builds a fresh adapter from toolBarTheme on each call. Pages advance every 3000 ms, each
     * page animation runs five times slower than normal, scrolling stops on touch, and the toolbar
     * is expanded so the pager can be seen.
     */
    private void showToolbarTheme() {
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        pager_theme.setVisibility(View.VISIBLE);
        inkPageIndicator.setVisibility(View.VISIBLE);

        CustomThemePagerAdapter widgetAdapter = new CustomThemePagerAdapter(getApplicationContext(), toolBarTheme,
                this);
        pager_theme.setAdapter(widgetAdapter);
        pager_theme.setInterval(3000);
        pager_theme.startAutoScroll();
        pager_theme.setCurrentItem(0);
        pager_theme.setStopScrollWhenTouch(true);

        pager_theme.setScrollDurationFactor(5);
        pager_theme.setBorderAnimation(false);
        inkPageIndicator.setViewPager(pager_theme);
        expandToolBar(true);
    }

    /**
     * When a theme array is present, the pager is shown whatever showImage says. Otherwise
     * showImage only decides whether the search field and logo are shown or hidden, with the pager
     * hidden in both cases.
     */
    public void setDefaultToolBarBackGroundColor(boolean showImage) {
        if (showImage == false) {
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                searchEt.setVisibility(View.GONE);
                img_toolbar_logo.setVisibility(View.GONE);
                pager_theme.stopAutoScroll();
                inkPageIndicator.setVisibility(View.GONE);
                pager_theme.setVisibility(View.GONE);
            }
        } else {
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                pager_theme.stopAutoScroll();
                inkPageIndicator.setVisibility(View.GONE);
                pager_theme.setVisibility(View.GONE);
                searchEt.setVisibility(View.VISIBLE);
                img_toolbar_logo.setVisibility(View.VISIBLE);
            }
        }

        // Runs on every branch and replaces any bitmap background set earlier by
        // setToolBarBackGroundColor.
        collapsing_toolbar_layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary));
        collapsing_toolbar_layout.setCollapsedTitleTextColor(Color.WHITE);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
    }

    public void expandToolBar(boolean isExpand) {
        appBarLayout.setExpanded(isExpand);
    }

    /**
     * Expects JSON like {"users":[{"usertagid":..,"usertagtitle":..,"selected":..}]}; a missing or
     * empty "users" hides the bar.
     */
    private void setContextBar(String context) {
        try {
            JSONObject contextJson = new JSONObject(context);
            if (contextJson.has("users")) {
                JSONArray userContextArray = contextJson.getJSONArray("users");
                if (userContextArray.length() != 0) {
                    current_context_data = new HashMap<>();
                    current_context_data.put("users", userContextArray.toString());

                    if (isHideToolbarView) {
                        setContextBarVisibility(true);
                    } else {
                        setContextBarVisibility(false);
                    }

                    contextUserList = new ArrayList<>();
                    int position = 0;
                    for (int i = 0; i < userContextArray.length(); i++) {
                        String selectedValue = "false";

                        // position ends up as the last index whose "selected" value is true; with
                        // none, item 0 is preselected.
                        if (userContextArray.getJSONObject(i).has("selected")) {
                            selectedValue = userContextArray.getJSONObject(i).getString("selected");
                            if (Boolean.parseBoolean(selectedValue))
                                position = i;
                        }
                        // getString throws if usertagid or usertagtitle is missing. The catch
                        // below then hides the bar, leaving contextUserList partly filled.
                        contextUserList.add(new ContextModel(
                                userContextArray.getJSONObject(i).getString("usertagid"),
                                userContextArray.getJSONObject(i).getString("usertagtitle"), selectedValue));
                    }

                    if (contextUserList.size() != 0) {
                        adapterSpinner = new ContextSpinnerAdapter(this, R.layout.spinner_context_rows,
                                contextUserList) {
                            // Dropdown rows are built with getView and then given black text,
                            // while the closed spinner shows white text on the toolbar.
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                ((TextView) v.findViewById(R.id.usertagtitle)).setTextColor(Color.BLACK);
                                return v;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                ((TextView) v.findViewById(R.id.usertagtitle)).setTextColor(Color.WHITE);
                                return v;
                            }
                        };
                    } else {
                        adapterSpinner = null;
                    }
                    contextIsLoaded = false;
                    spinner_context.setAdapter(adapterSpinner);
                    // Sets the adapter before selecting the item, because the selection index must
                    // refer to the new adapter's items.
                    spinner_context.setSelection(position);
                } else {
                    setContextBarVisibility(false);
                }
            } else {
                setContextBarVisibility(false);
            }
        } catch (Exception e) {
            // Any parse failure ends here. Fields assigned before the failure, such as
            // current_context_data, keep their new values.
            e.printStackTrace();
            setContextBarVisibility(false);
        }
    }

    public void setContextBarVisibility(boolean show) {
        // the context bar is always hidden, whatever is asked for
        lay_context = (LinearLayout) floatHeaderView.findViewById(R.id.lay_context);
        lay_context.setVisibility(View.GONE);
    }

    /**
     * Returns null while the list is empty; otherwise the selected spinner item, cast to
     * ContextModel, supplies its usertagid.
     */
    public String getCurrentSelectedContextData() {
        String usertagid = null;
        if (contextUserList.size() > 0) {
            usertagid = ((ContextModel) spinner_context.getSelectedItem()).getUsertagid();
        }
        return usertagid;
    }

    /**
     * Accepts two shapes: {"data":{"floating_menu":{...}}}, or menu_button and floating_buttons at
     * the top level. The map is replaced first, so invalid JSON or missing keys leave it empty,
     * and an empty floating_buttons array is never stored.
     */
    public void checkDataHasFAM(String data) {
        current_floating_button_data = new HashMap<>();
        try {
            JSONObject dataJson = new JSONObject(data);
            // The nested form is used only when "data" contains "floating_menu"; otherwise the
            // top-level keys are checked, even when "data" is present.
            if (dataJson.has("data") && dataJson.getJSONObject("data").has("floating_menu")) {
                JSONObject floating_menu_json = dataJson.getJSONObject("data").getJSONObject("floating_menu");
                if (floating_menu_json.has("menu_button")) {
                    JSONObject menu_button_json = floating_menu_json.getJSONObject("menu_button");
                    current_floating_button_data.put("menu_button", menu_button_json.toString());
                }
                if (floating_menu_json.has("floating_buttons")) {
                    JSONArray floatingDataArr = floating_menu_json.getJSONArray("floating_buttons");
                    if (floatingDataArr.length() > 0) {
                        current_floating_button_data.put("floating_buttons", floatingDataArr.toString());
                    }
                }
            } else {
                if (dataJson.has("menu_button")) {
                    JSONObject menu_button_json = dataJson.getJSONObject("menu_button");
                    current_floating_button_data.put("menu_button", menu_button_json.toString());
                }
                if (dataJson.has("floating_buttons")) {
                    JSONArray floatingDataArr = dataJson.getJSONArray("floating_buttons");
                    if (floatingDataArr.length() > 0) {
                        current_floating_button_data.put("floating_buttons", floatingDataArr.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaced first, so the map is left empty unless a non-empty "bottom_bar" array is found;
     * parse errors are only printed.
     */
    public void checkDataHasBottomBar(String data) {
        current_bottom_bar_data = new HashMap<>();
        try {
            JSONObject dataJson = new JSONObject(data);
            if (dataJson.has("bottom_bar")) {
                JSONArray bottom_bar_arr = dataJson.getJSONArray("bottom_bar");
                if (bottom_bar_arr.length() > 0) {
                    current_bottom_bar_data.put("bottom_bar", bottom_bar_arr.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a square icon size by screen density, for example 96x96 on xhdpi; densities with no
     * case here keep 72x72.
     */
    public void createShortcut(String imageName, String data) {
        // create shortcut for twigme
        int width = 72;
        int height = 72;
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                width = 36;
                height = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                width = 48;
                height = 48;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                width = 72;
                height = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                width = 96;
                height = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                width = 144;
                height = 144;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                width = 192;
                height = 192;
                break;
            case DisplayMetrics.DENSITY_TV:
                width = 72;
                height = 72;
                break;
            default:
        }
        NativeActionDataModel nDataModel = null;
        if (data != null) {
            Gson gson = new Gson();
            // Gson maps the JSON onto NativeActionDataModel; the code then reads its name, url,
            // method and jsondata.
            nDataModel = gson.fromJson(data, NativeActionDataModel.class);
        }
        try {
            Intent shortcutIntent = new Intent(this, MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            String title = nDataModel.name;

            /* remove if already created */
            Intent removeIntent = new Intent();
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            // The uninstall broadcast matches on the same launch intent and name. Its failures are
            // caught, so installing still goes ahead.
            sendBroadcast(removeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // These extras travel inside the shortcut, so opening it starts this activity carrying the
        // saved request.
        shortcutIntent.putExtra("url", nDataModel.url);
        shortcutIntent.putExtra("method", nDataModel.method);
        shortcutIntent.putExtra("jsondata", nDataModel.jsondata);

        File imgFile = new File(imageName);
        // Decodes the image file from its path and scales it to the size chosen by density.
        Bitmap bitmap = Utils.getResizedBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()), width, height);
        // The density is multiplied before the cast to int, so 2.625 gives 13 px and 1.5 gives 7
        // px.
        int cornerRadius = (int) (getResources().getDisplayMetrics().density * 5);
        bitmap = Utils.getRoundedCornerBitmap(bitmap, cornerRadius);

        // Then, set the extras appropriately
        Intent putShortCutIntent = new Intent();
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nDataModel.name);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        // Finally
        putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(putShortCutIntent);

        String msg = getApplicationContext().getResources().getString(R.string.shortcutCreated);
        // The toast is shown straight after the broadcast, without waiting for any reply from the
        // launcher.
        Utils.showToast(getApplicationContext(), msg);
    }

    /**
     * Reads the public bgImgUrl field of whichever fragment is current; unknown fragments, or
     * none, give null.
     */
    public String getCurrentFragmentBackgroundUrl() {
        String bgImgUrl;
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (settingsFragment instanceof CardsListFragment) {
            bgImgUrl = ((CardsListFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CardsGridFragment) {
            bgImgUrl = ((CardsGridFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CardsChatFragment) {
            bgImgUrl = ((CardsChatFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CalendarFragment) {
            bgImgUrl = ((CalendarFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CardFragment) {
            bgImgUrl = ((CardFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CustomizeCardsListFragment) {
            bgImgUrl = ((CustomizeCardsListFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof NoResultsFoundFragment) {
            bgImgUrl = ((NoResultsFoundFragment) settingsFragment).bgImgUrl;
        } else {
            bgImgUrl = null;
        }

        // TableReportPagerFragment is not in the chain above, so it first falls through to null
        // and is then set by this separate check.
        if (settingsFragment instanceof TableReportPagerFragment) {
            bgImgUrl = ((TableReportPagerFragment) settingsFragment).bgImgUrl;
        }

        return bgImgUrl;
    }

    /**
     * Same dispatch on the current fragment's type, returning its orgZviceID; any other fragment,
     * or none, gives null.
     */
    public String getCurrentOrgZviceIDFromFragment() {
        String orgZviceID;
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (settingsFragment instanceof CardsListFragment) {
            orgZviceID = ((CardsListFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardsGridFragment) {
            orgZviceID = ((CardsGridFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardsChatFragment) {
            orgZviceID = ((CardsChatFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CalendarFragment) {
            orgZviceID = ((CalendarFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardFragment) {
            orgZviceID = ((CardFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CustomizeCardsListFragment) {
            orgZviceID = ((CustomizeCardsListFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof NoResultsFoundFragment) {
            orgZviceID = ((NoResultsFoundFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardNotificationsGroupFragment) {
            orgZviceID = ((CardNotificationsGroupFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof TableReportPagerFragment) {
            orgZviceID = ((TableReportPagerFragment) settingsFragment).orgZviceID;
        } else {
            orgZviceID = null;
        }

        return orgZviceID;
    }

    /**
     * Returns true for map, single-card, customize and chat fragments, and false for anything
     * else, including null.
     */
    private boolean checkCurrentFragmentForNotShowFAM(Fragment settingsFragment) {
        if (settingsFragment instanceof CardsMapFragment) {
            return true;
        }
        if (settingsFragment instanceof CardFragment) {
            return true;
        }
        if (settingsFragment instanceof CustomizeCardsListFragment) {
            return true;
        }
        if (settingsFragment instanceof CardsChatFragment) {
            return true;
        }
        return false;
    }

    /**
     * After each back-stack change, a CardsNotificationsPagerGridFragment that is now in
     * R.id.fragment is told through onFragmentPopBack.
     */
    private FragmentManager.OnBackStackChangedListener getOnBackStackChangedListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = MainActivity.this.getSupportFragmentManager();
                if (manager != null) {
                    Fragment settingsFragment = manager.findFragmentById(R.id.fragment);
                    if (settingsFragment instanceof CardsNotificationsPagerGridFragment) {
                        ((CardsNotificationsPagerGridFragment) settingsFragment).onFragmentPopBack();
                    }
                }
            }
        };
    }

    /**
     * A null or empty array only shows the "no actions" toast. Otherwise each entry becomes one
     * dialog row, and the dialog is shown only when at least one row was built.
     */
    public void generateCustomDialog(InputWidgetDataSource[] inputArray) {
        ArrayList<CustomDialogModel> customDialogList = new ArrayList<>();
        if (inputArray != null) {
            if (inputArray.length > 0) {
                for (int i = 0; i < inputArray.length; i++) {
                    InputWidgetDataSource single = inputArray[i];
                    CustomDialogModel model = new CustomDialogModel();
                    model.setTitle(single.getTitle());
                    if (single.icon != null) {
                        // The icon name is looked up as a mipmap in this package; getIdentifier
                        // returns 0 when none exists, and the row is then left without an image.
                        int iconId = getResources().getIdentifier(single.icon, "mipmap", getPackageName());
                        if (iconId != 0) {
                            model.setImage(iconId);
                        }
                    }
                    model.setInputWidgetDataSource(single);
                    customDialogList.add(model);
                }
                if (customDialogList.size() > 0) {
                    showCustomDialog(customDialogList);
                }
            } else {
                String msg = getString(R.string.no_actions_on_demand);
                Utils.showToast(getApplicationContext(), msg);
            }
        } else {
            String msg = getString(R.string.no_actions_on_demand);
            Utils.showToast(getApplicationContext(), msg);
        }
    }

    /*
     * Drives a screen whose bottom navigation bar is rebuilt from lists of CustomDialogModel entries:
     * optional home and notifications tabs, up to four dynamic tabs, and a trailing "show more" tab
     * that opens a bottom-sheet DialogPlus for the overflow entries. Tab taps and dialog item taps end
     * in one of three ways: reloading content through refresh(url, method, jsonData, ...), running an
     * ActionsListener, or starting a QR, NFC, Wi-Fi, Bluetooth or manual tag scan. The three model
     * lists, the static currentLevel and currentUrl, and the single customDialog field are shared
     * state. The tab handler reads them, so the lists must be filled before createAndHandleBottomBar
     * runs.
     */

    /**
     * Opens the overflow sheet for the given models. Every listener passed to it closes through
     * dismissCustomDialog, which both dismisses the dialog and clears the field.
     */
    private void showCustomDialog(final ArrayList<CustomDialogModel> dataList) {
        Holder holder;
        CustomDialogAdapter dialogAdapter;
        if (!"List".equals("List")) {
            int size = dataList.size() < 3 ? dataList.size() : 3;
            holder = new GridHolder(size);
            dialogAdapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_grid_item,
                    dataList, true, this);
        } else {
            // The list path uses the list-item layout and passes false as the adapter's grid flag,
            // so rows are laid out one per line.
            holder = new ListHolder();
            dialogAdapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_list_item,
                    dataList, false, this);
        }

        showCompleteDialog(
                holder,
                Gravity.BOTTOM,
                dialogAdapter,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                    }
                },
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    }
                },
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // Re-shows the dialog whenever the field still references one when a
                        // dismiss arrives. Paths that mean to close it go through
                        // dismissCustomDialog, which nulls the field.
                        Log.e("TwigMe", "dismiss listener invoked!");
                        if (customDialog != null) {
                            customDialog.show();
                        }
                    }
                },
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        Log.e("TwigMe", "cancel listener invoked!");
                        dismissCustomDialog();
                    }
                },
                new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialogPlus) {
                        Log.e("TwigMe", "backpress listener invoked!");
                        dismissCustomDialog();
                    }
                },false);
    }

    /**
     * Builds and shows a bottom-anchored DialogPlus with the given holder, adapter and listeners.
     * Item taps are always routed to onCustomDialogItemClick, so the adapter must hold
     * CustomDialogModel items or the cast there fails.
     */
    private void showCompleteDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener,
                                    OnItemClickListener itemClickListener, OnDismissListener dismissListener,OnCancelListener cancelListener,OnBackPressListener backPressListener, boolean isExpanded) {
        // Closes any dialog already on screen before a new one is created, so two sheets are never
        // stacked and the old instance is not left showing.
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
        // Density converts the padding below from dp to pixels. The product is cast, so a
        // density of 2.75 gives (int) 27.5 = 27 px of top and bottom padding.
        float scale = getResources().getDisplayMetrics().density;
        customDialog = DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        Log.e("TwigMe", "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
                        onCustomDialogItemClick((CustomDialogModel) item);
                    }
                })
                .setOnDismissListener(dismissListener)
                .setExpanded(isExpanded)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOnCancelListener(cancelListener)
                .setOverlayBackgroundResource(R.color.black_semi_transparent)
                .setContentBackgroundResource(R.drawable.custom_dialog_corner_background)
                .setOutMostMargin(0, 0, 0, 0)
                .setPadding(0, (int) (scale * 10), 0, (int) (scale * 10))
                .setOnBackPressListener(backPressListener)
                .setHeader(R.layout.custom_dialog_header)
                .create();

        customDialog.show();
    }

    /**
     * Non-default models are server-defined actions. If they carry an input widget data source
     * they run through ActionsListener; otherwise they reload the content from their URL, method
     * and JSON body. Default models are built-in scan actions, chosen by comparing the model id
     * with string resource ids.
     */
    private void onCustomDialogItemClick(CustomDialogModel customDialogModel) {
        if (!customDialogModel.getIsDefault()) {
            if(customDialogModel.getInputWidgetDataSource()!=null){
                ActionsListener actionsListener = new ActionsListener(getApplicationContext(),MainActivity.this,customDialogModel.getInputWidgetDataSource(),null);
                actionsListener.performAction(null);
            }else {
                refresh(
                        customDialogModel.getUrl(),
                        customDialogModel.getMethod(),
                        customDialogModel.getJsonData(),
                        false,
                        false);
            }
        } else if (customDialogModel.getIsDefault()) {
            if (customDialogModel.getId() == R.string.scan_qr) {
                // Camera access goes through PermissionManagerActivity. Request code 201 lets
                // onActivityResult tell its result apart from the manual tag entry, which uses
                // 10240.
                Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
                intent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                intent.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAccess));
                startActivityForResult(intent, Constants.PERMISSION_REQUEST_CAMERA);

            } else if (customDialogModel.getId() == R.string.scan_nfc) {
                showNfcStatus();
            } else if (customDialogModel.getId() == R.string.scan_wifi) {
                // Marks this as a user-started scan and registers the Wi-Fi receiver before asking
                // the system to enable Wi-Fi. When Wi-Fi is off, only the enable request is made
                // here, and no scan is started on this path.
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                setManualScan(true);
                registerWifiReceiver();
                if (!isWifiOn()) {
                    if (wifiManager != null) {
                        wifiManager.setWifiEnabled(true);
                    }
                } else {
                    // Wi-Fi is already on, so the scan starts at once, with type 2 for Wi-Fi and
                    // type 1 for Bluetooth.
                    startDeviceScan(2);
                }

            } else if (customDialogModel.getId() == R.string.scan_bluetooth) {
                // getDefaultAdapter returns null on devices without Bluetooth, which is why enable
                // is guarded. When the adapter was off, only the enable request and the
                // TURN_OFF_BLUETOOTH flag are set here.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                registerBluetoothReceiver();
                if (!isBluetoothOn()) {
                    if (bluetoothAdapter != null){
                        bluetoothAdapter.enable();
                TURN_OFF_BLUETOOTH = true;
                }
                } else {
                    startDeviceScan(1);
                }
            } else if (customDialogModel.getId() == R.string.scan_manual) {
                startActivityForResult(new Intent(thisActivity, EnterTagIdActivity.class), Constants.MANUAL_TAG_REQUEST);
            }
        }
    }

    /**
     * Does nothing unless a dialog exists and is showing. When one is, the field is nulled after
     * dismiss, so the dismiss listener's re-show check finds nothing to show.
     */
    public void dismissCustomDialog() {
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    public boolean isDashBoardOfApp(){
        return isDashBoard;
    }

    /**
     * Each flag means "keep this list as it is". A false flag empties that list, or creates an
     * empty one if it was null, so every cleared list is non-null afterwards.
     */
    private void clearBottomBarVariables(boolean isBottomBarWithDynamicData,boolean isBottomBarWithFloatingData) {

        if(!isBottomBarWithFloatingData) {
            if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null)
                bottomBarFloatingButtonsInShowMoreCustomDialogModels.clear();
            else
                bottomBarFloatingButtonsInShowMoreCustomDialogModels = new ArrayList<>();
        }

        if(!isBottomBarWithDynamicData) {
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null)
                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.clear();
            else
                bottomBarDynamicButtonsAndShowMoreCustomDialogModels = new ArrayList<>();
        }
    }

    /**
     * Rebuilds all tabs from the current state: home and notifications first, then dynamic tabs,
     * then the show-more tab. It also restyles the bar and installs the tab handler. If bottomBar
     * is null, nothing happens.
     */
    private void createAndHandleBottomBar(String orgVid) {
        if (bottomBar != null) {
            bottomBar.removeAllItems();

            if(isBottomBarWithHomeAndNotification) {
                AHBottomNavigationItem twigme_home = new AHBottomNavigationItem(getString(R.string.bottom_bar_home), R.mipmap.ic_action_home);
                bottomBar.addItem(twigme_home);
                if (!Constants.NOTIFICATION_ON_TOP_BAR) {
                    AHBottomNavigationItem notifications = new AHBottomNavigationItem(getString(R.string.bottom_bar_notification), R.mipmap.ic_action_notifications);
                    bottomBar.addItem(notifications);
                }
            }

            if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels!=null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()>0){
                // Decides how many dynamic tabs to add. With home and notifications shown, a list
                // of size 1 gives 1 tab and anything larger gives 2. Without them, the count is
                // the list size capped at 4, so a list of 6 gives 4.
                int iterationSize = 1;
                if(isBottomBarWithHomeAndNotification){
                    if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() <= 1)
                        iterationSize = 1;
                    else{
                        if(isBottomBarWithHomeAndNotification)
                            iterationSize = 2;
                        else if(Constants.NOTIFICATION_ON_TOP_BAR)
                            iterationSize = 3;
                        else{
                            iterationSize = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                            if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4)
                                iterationSize = 4;
                        }
                    }
                }else{
                    iterationSize = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                    if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4)
                        iterationSize = 4;
                }

                for (int i = 0; i < iterationSize; i++) {
                    // The guard prevents reading past the list when the chosen count is larger
                    // than the list.
                    if (i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()) {
                        AHBottomNavigationItem bottomMenuItem = new AHBottomNavigationItem(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getTitle(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getImage());
                        bottomBar.addItem(bottomMenuItem);
                    }
                }
            }

            // The badge count is refreshed only when notifications sit in the bottom bar. A
            // non-null orgVid selects the business-specific count.
            if (!Constants.NOTIFICATION_ON_TOP_BAR) {
                if (orgVid != null)
                    updateBusinessNotificationCount(orgVid);
                else
                    updateNotificationCount(true);
            }

            if (checkHasShowMoreData()) {
                int expId;
                String title = getString(R.string.bottom_bar_show_more),icon="ic_action_explore";
                // The defaults are the show-more string and "ic_action_explore". A stored
                // menu_button object for the current level can replace either one, and JSON parse
                // failures just keep the defaults.
                if (levelFloatingActionButtonData.get(currentLevel) != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(levelFloatingActionButtonData.get(currentLevel));
                        if(jsonObject.has("menu_button")){
                            JSONObject menubutton = jsonObject.getJSONObject("menu_button");
                            if(menubutton.has("title")){
                                title = menubutton.getString("title");
                            }
                            if(menubutton.has("icon")){
                                icon = menubutton.getString("icon");
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // getIdentifier returns 0 when no mipmap has that name. For example, an unknown
                // icon name such as "foo" falls back to ic_action_explore.
                expId = getResources().getIdentifier(icon, "mipmap", getPackageName());
                if (expId == 0)
                    expId = getResources().getIdentifier("ic_action_explore", "mipmap", getPackageName());
                AHBottomNavigationItem bottomMenuItem = new AHBottomNavigationItem(title, expId);
                bottomBar.addItem(bottomMenuItem);
            }

            // Set background color
            bottomBar.setDefaultBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.black));

            bottomBar.setBehaviorTranslationEnabled(false);
            bottomBar.setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_dark));
            bottomBar.setInactiveColor(ContextCompat.getColor(getApplicationContext(), R.color.md_white_1000));
            bottomBar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
            bottomBar.setColored(false);
            bottomBar.setNotificationBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.materialcolorpicker__red));
            bottomBar.setNotificationTextColor(ContextCompat.getColor(this, R.color.md_white_1000));

            //i=position index
            bottomBar.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                @Override
                public boolean onTabSelected(int i, boolean b) {
                    // A negative index is treated as handled at once, without touching any list.
                    if (i < 0)
                        return true;
                    int extraIndex=0;
                    if(Constants.NOTIFICATION_ON_TOP_BAR){
                        extraIndex = 1;
                    }
                    // k is the number of dynamic models that fit as tabs before show-more is
                    // needed. It is 2 normally and 3 when notifications move to the top bar.
                    int k = 2 + extraIndex;

                    // The last tab counts as show-more only if it is neither home nor the bottom
                    // notifications tab and there is overflow to list. Overflow means more dynamic
                    // models than k, any floating-button models, or default models on the
                    // dashboard. Returning false leaves the previously selected tab highlighted
                    // while the sheet opens.
                    if (isBottomBarWithHomeAndNotification && i == bottomBar.getItemsCount()-1 && i!=getResources().getInteger(R.integer.bottom_bar_home_position) && (i!=getResources().getInteger(R.integer.bottom_bar_notifications_position) || Constants.NOTIFICATION_ON_TOP_BAR) && ((bottomBarDynamicButtonsAndShowMoreCustomDialogModels!= null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > k)||
                            (bottomBarFloatingButtonsInShowMoreCustomDialogModels!=null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) || (isDashBoard && bottomBarDefaultShowMoreCustomDialogModels!=null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0))) {
                        createDataForShowMore();
                        return false;
                    }else if (!isBottomBarWithHomeAndNotification && i == bottomBar.getItemsCount()-1 && ((bottomBarDynamicButtonsAndShowMoreCustomDialogModels!= null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4)||
                            (bottomBarFloatingButtonsInShowMoreCustomDialogModels!=null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) || (isDashBoard && bottomBarDefaultShowMoreCustomDialogModels!=null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0))) {
                        createDataForShowMore();
                        return false;
                    } else if (isBottomBarWithHomeAndNotification && i == getResources().getInteger(R.integer.bottom_bar_home_position)) {
                        // b is true when the home tab was already selected. In that case, a second
                        // tap while on the business home page drops the business home target and
                        // returns to the app home.
                        if (b){
                            if ((businessHomeUrl != null) && (currentUrl.equals(businessHomeUrl)) && currentUrl != Constants.DASHBOARD_URL){
                                gotoTwigMeHome();
                                businessHomeUrl= null;
                                businessHomeMethod = null;
                                businessHomeJsondata = null;
                            }

                        }else{
                            if (businessHomeUrl != null) {
                                goToBusinessHome(businessHomeUrl, businessHomeMethod, businessHomeJsondata);
                            } else {
                                gotoTwigMeHome();
                            }
                        }
                    } else if (isBottomBarWithHomeAndNotification && i == getResources().getInteger(R.integer.bottom_bar_notifications_position)) {
                        // With notifications on the top bar, this slot shows the first dynamic
                        // model instead of the notifications screen. A first tap on the bottom
                        // notifications tab (b false) opens the notifications fragment.
                        if (Constants.NOTIFICATION_ON_TOP_BAR) {
                            if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels!=null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getUrl())) {
                                refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getUrl(),
                                        bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getMethod(),
                                        bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getJsonData(),
                                        false,false);
                            }
                        } else if (!b) {
                            dismissSnackBar(false);
                            showNotificationFragment();
                        }
                    }else{
                        // The notifications fragment is popped first so that the dynamic page does
                        // not load underneath it.
                        if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardNotificationsGroupFragment)
                            getSupportFragmentManager().popBackStackImmediate();
                        // In the home-and-notifications layout, the third tab maps to dynamic
                        // index 0 and the fourth to index 1. When notifications are on the top
                        // bar, both indices shift up by one.
                        int iterationNumber = 0;
                        if (isBottomBarWithHomeAndNotification) {
                            if(Constants.NOTIFICATION_ON_TOP_BAR){
                               iterationNumber = 1;
                            }
                            if (i == getResources().getInteger(R.integer.bottom_third_position) && (!b)) {
                                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getUrl())) {
                                    refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getUrl(),
                                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getMethod(),
                                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getJsonData(),
                                            false, false);
                                }
                            } else {
                                if (i == getResources().getInteger(R.integer.bottom_bar_fourth_position)&& (!b)) {
                                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getUrl())){
                                        refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getUrl(),
                                                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getMethod(),
                                                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getJsonData(),
                                                false, false);
                                    }
                                }
                            }
                        }else if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl())) {
                            refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl(),
                                    bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getMethod(),
                                    bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getJsonData(),
                                    false, false);
                        }
                    }
                    return true;
                }
            });

            //Position index of bottomBar
            bottomBar.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
                @Override
                public void onPositionChange(int i) {
                }
            });
        }
    }

    /**
     * Returns early if the notifications fragment is already on top, so repeated taps do not stack
     * copies.
     */
    private void showNotificationFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardNotificationsGroupFragment)
            return;
        Bundle bundle = new Bundle();
        // The fragment is told which organisation to show, using the id read from the current
        // content fragment.
        bundle.putString("orgZviceID", getCurrentOrgZviceIDFromFragment());
        CardNotificationsGroupFragment fragment = CardNotificationsGroupFragment.createInstance();
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // add is used rather than replace, and the transaction goes on the back stack, so Back
        // removes the notifications view and the page below it reappears. The tag carries
        // currentLevel. commitAllowingStateLoss lets the commit run even after state has been
        // saved, at the cost of the transaction not being restored.
        ft.add(R.id.fragment, fragment, "fragment" + currentLevel);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        setPageSubtitle(getString(R.string.bottom_bar_notification));
    }

    /*
     * Hosts the main screen: a fragment container, a bottom navigation bar with an overflow "show
     * more" dialog, a snackbar for status messages, NFC tag reading and background image caching.
     * Server JSON is parsed by generateBottomBarDynamicButtons and
     * generateBottomBarShowMoreFloatingButtons, which append to lists that must already exist.
     * createDataForShowMore and checkHasShowMoreData then select the entries that do not fit on the
     * bar. checkAndActivateBottomBarButton highlights a tab by matching the static currentUrl. NFC
     * text is read on a background thread and handed to addTag and refresh. Downloaded images go to
     * Picasso targets, falling back to the remote URL.
     */

    /**
     * All three lists must be non-null here, since unlike checkHasShowMoreData this method
     * dereferences them without checks. startPos is the first dynamic button that has no tab. In
     * the home-and-notification layout it is 2, or 3 with NOTIFICATION_ON_TOP_BAR; otherwise it is
     * 4, or the list size when there are at most four. Example: five buttons, home layout, no
     * top-bar notification gives startPos 2, so indices 2, 3 and 4 go into the dialog.
     */
    private void createDataForShowMore() {
        ArrayList<CustomDialogModel> customDialogModels = new ArrayList<>();
        int size;
        int startPos;
        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
            // With a single button startPos becomes 1, equal to the size, so the loop below adds
            // nothing.
            if (isBottomBarWithHomeAndNotification) {
                startPos = 2;
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                    startPos = 2;
                } else {
                    startPos = 1;
                }
                if (Constants.NOTIFICATION_ON_TOP_BAR) {
                    startPos = 3;
                }
            } else {
                startPos = 4;
                size = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() <= 4) {
                    startPos = size;
                }
            }

            // Runs zero times when startPos is at or past the size, e.g. three buttons without the
            // home layout gives startPos 3.
            for (int i = startPos; i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
                customDialogModels.add(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i));
            }
        }

        if (bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) {
            for (int i = 0; i < bottomBarFloatingButtonsInShowMoreCustomDialogModels.size(); i++) {
                customDialogModels.add(bottomBarFloatingButtonsInShowMoreCustomDialogModels.get(i));
            }
        }

        // The five scan shortcuts are offered only on the dashboard, after the dynamic and
        // floating entries.
        if (isDashBoardOfApp() && bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
            for (CustomDialogModel customDialogModel : bottomBarDefaultShowMoreCustomDialogModels) {
                customDialogModels.add(customDialogModel);
            }
        }

        // The dialog is skipped entirely when nothing overflowed.
        if (customDialogModels.size() > 0) {
            showCustomDialog(customDialogModels);
        }
    }

    /**
     * Repeats the selection rules of createDataForShowMore but tolerates null lists, and only
     * reports whether that dialog would have any entries; a change to one method's startPos rules
     * must be mirrored in the other.
     */
    private boolean checkHasShowMoreData() {
        ArrayList<CustomDialogModel> customDialogModels = new ArrayList<>();
        int size;
        int startPos;
        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null) {
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
                if (isBottomBarWithHomeAndNotification) {
                    startPos = 2;
                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                        startPos = 2;
                    } else {
                        startPos = 1;
                    }
                    if (Constants.NOTIFICATION_ON_TOP_BAR) {
                        startPos = 3;
                    }
                } else {
                    startPos = 4;
                    size = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() <= 4) {
                        startPos = size;
                    }
                }

                for (int i = startPos; i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
                    customDialogModels.add(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i));
                }
            }
        }


        if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null) {
            if (bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) {
                for (int i = 0; i < bottomBarFloatingButtonsInShowMoreCustomDialogModels.size(); i++) {
                    customDialogModels.add(bottomBarFloatingButtonsInShowMoreCustomDialogModels.get(i));
                }
            }
        }

        if (isDashBoardOfApp() && bottomBarDefaultShowMoreCustomDialogModels != null) {
            if (bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
                for (CustomDialogModel customDialogModel : bottomBarDefaultShowMoreCustomDialogModels) {
                    customDialogModels.add(customDialogModel);
                }
            }
        }

        return customDialogModels.size() != 0;
    }

    /**
     * Dashboard and business home URLs map to the home tab. Otherwise the visible dynamic buttons
     * are searched. endRange is 2 in the home layout (3 with NOTIFICATION_ON_TOP_BAR), min(size,
     * 4) without it, and 1 for a single button. A match at index i is shown at tab i+2 when home
     * and notification lead the bar, or i+1 when notification is on the top bar. Example: home
     * layout, top-bar notification, match at index 1 selects tab 2. With no match, the title
     * chooses the notifications tab or the last (show-more) tab.
     */
    private void checkAndActivateBottomBarButton(String title, String secondaryTitle) {
        boolean isCurrentScreenFound = false;
        if (currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)) {
            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_home_position), false);
            isCurrentScreenFound = true;
        } else if (currentUrl != null && currentUrl.equalsIgnoreCase(businessHomeUrl)) {
            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_home_position), false);
            isCurrentScreenFound = true;
        } else {
            int endRange;
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null) {
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                        if (isBottomBarWithHomeAndNotification) {
                            endRange = 2;
                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                endRange = 3;
                            }
                        } else {
                            endRange = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                                endRange = 4;
                            }
                        }
                    } else {
                        endRange = 1;
                    }
                    for (int i = 0; i < endRange; i++) {
                        // Needed because endRange can exceed the list, e.g. two buttons with
                        // endRange 3 in the top-bar layout.
                        if (i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()) {
                            if (currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl())) {
                                if (isBottomBarWithHomeAndNotification) {
                                    if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                        bottomBar.setCurrentItem((i + 1), false);
                                    } else {
                                        bottomBar.setCurrentItem((i + 2), false);
                                    }
                                } else {
                                    bottomBar.setCurrentItem(i, false);
                                }
                                isCurrentScreenFound = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!isCurrentScreenFound) {
            if (title != null && title.equalsIgnoreCase(getString(R.string.notification))) {
                bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_notifications_position), false);
            } else if (title != null && title.equalsIgnoreCase(getString(R.string.bottom_bar_show_more))) {
                bottomBar.setCurrentItem(bottomBar.getItemsCount() - 1, false);
            } else {
                try {
                    // Any exception from the bar for index -1 is only printed, leaving the
                    // previous selection in place.
                    bottomBar.setCurrentItem(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch each call. Each entry's id is its own title string resource,
     * and isDefault marks it apart from server-provided entries; the fixed order here is the order
     * they appear in the dialog.
     */
    private void createDefaultPlusButtons() {
        bottomBarDefaultShowMoreCustomDialogModels = new ArrayList<>();
        CustomDialogModel customDialogModel = new CustomDialogModel();
        customDialogModel.setId(R.string.scan_wifi);
        customDialogModel.setTitle(getString(R.string.scan_wifi));
        customDialogModel.setImage(R.mipmap.ic_action_wifi);
        customDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel);

        CustomDialogModel customDialogModel2 = new CustomDialogModel();
        customDialogModel2.setId(R.string.scan_qr);
        customDialogModel2.setTitle(getString(R.string.scan_qr));
        customDialogModel2.setImage(R.mipmap.ic_action_qr);
        customDialogModel2.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel2);

        CustomDialogModel customDialogModel3 = new CustomDialogModel();
        customDialogModel3.setId(R.string.scan_bluetooth);
        customDialogModel3.setTitle(getString(R.string.scan_bluetooth));
        customDialogModel3.setImage(R.mipmap.ic_action_bluetooth);
        customDialogModel3.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel3);

        CustomDialogModel customDialogModel4 = new CustomDialogModel();
        customDialogModel4.setId(R.string.scan_nfc);
        customDialogModel4.setTitle(getString(R.string.scan_nfc));
        customDialogModel4.setImage(R.mipmap.ic_action_nfc);
        customDialogModel4.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel4);

        CustomDialogModel customDialogModel5 = new CustomDialogModel();
        customDialogModel5.setId(R.string.scan_manual);
        customDialogModel5.setTitle(getString(R.string.scan_manual));
        customDialogModel5.setImage(R.mipmap.ic_action_manual);
        customDialogModel5.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel5);

    }

    /**
     * The key is checked on the raw JSON first so Gson parsing only runs when floating buttons
     * exist. Icon names are resolved as mipmap resources; getIdentifier returns 0 when none
     * exists, and then no image is set at all. Any exception is only printed, and entries appended
     * before it stay in the list.
     */
    public void generateBottomBarShowMoreFloatingButtons(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("floating_buttons")) {
                    Gson gson = new Gson();
                    CardListDataSource cardListDataSource = gson.fromJson(result, CardListDataSource.class);
                    if (cardListDataSource != null) {
                        if (cardListDataSource.floating_buttons.size() > 0) {
                            for (int i = 0; i < cardListDataSource.floating_buttons.size(); i++) {
                                InputWidgetDataSource inputWidgetDataSource = cardListDataSource.floating_buttons.get(i);
                                CustomDialogModel customDialogModel = new CustomDialogModel();
                                customDialogModel.setTitle(inputWidgetDataSource.getTitle());
                                if (inputWidgetDataSource.icon != null) {
                                    int resourceId = getResources().getIdentifier(inputWidgetDataSource.icon, "mipmap", getPackageName());
                                    if (resourceId != 0) {
                                        customDialogModel.setImage(resourceId);
                                    }
                                }
                                customDialogModel.setInputWidgetDataSource(cardListDataSource.floating_buttons.get(i));
                                bottomBarFloatingButtonsInShowMoreCustomDialogModels.add(customDialogModel);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The local apiResponseSource shadows the field, so this parse never changes the activity's
     * stored response. Missing or unresolvable icons fall back to the ic_action_open_in_browser
     * mipmap, so every dynamic button gets an image. Url, method and JSON data are copied for
     * later navigation and for URL matching in checkAndActivateBottomBarButton.
     */
    public void generateBottomBarDynamicButtons(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("bottom_bar")) {
                    ApiResponseSource apiResponseSource = new Gson().fromJson(jsonObject.toString(), ApiResponseSource.class);

                    if (apiResponseSource.bottom_bar != null) {
                        for (BottomBarModal bottomBarModal : apiResponseSource.bottom_bar) {
                            CustomDialogModel customDialogModel = new CustomDialogModel();
                            customDialogModel.setTitle(bottomBarModal.getTitle());
                            if (bottomBarModal.getIcon() != null) {
                                int resId = getResources().getIdentifier(bottomBarModal.getIcon(), "mipmap", getPackageName());
                                if (resId != 0) {
                                    customDialogModel.setImage(resId);
                                } else {
                                    customDialogModel.setImage(getResources().getIdentifier("ic_action_open_in_browser", "mipmap", getPackageName()));
                                }
                            } else {
                                customDialogModel.setImage(getResources().getIdentifier("ic_action_open_in_browser", "mipmap", getPackageName()));
                            }
                            customDialogModel.setUrl(bottomBarModal.getUrl());
                            customDialogModel.setMethod(bottomBarModal.getMethod());
                            customDialogModel.setJsonData(bottomBarModal.getJsonData());
                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.add(customDialogModel);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With dismissButton true the bar stays until dismissed and dismissTimer is ignored; otherwise
     * dismissTimer is passed straight to Snackbar as its duration. A cards list is given a 50
     * bottom margin so its last items are not hidden under the bar.
     */
    public void createSnackBar(String message, boolean dismissButton, int dismissTimer) {
        int duration;
        if (dismissButton) {
            duration = Snackbar.LENGTH_INDEFINITE;
        } else {
            duration = dismissTimer;
        }
        snackbar = Snackbar.make(coordinatorLayout, message, duration);
        snackbar.show();
        if (getCurrentFragment() instanceof CardsListFragment) {
            ((CardsListFragment) (getCurrentFragment())).addBottomMarginToCardListView(50);
        }
    }

    /**
     * When a bar is shown and a cards list is being refreshed, the list margin is reset to 1, but
     * a screen holding offline data keeps the bar visible by returning early. When no bar is
     * shown, such a screen gets a new indefinite offline message; the 5000 passed there is unused
     * because dismissButton is true.
     */
    public void dismissSnackBar(boolean refreshCardsListView) {
        if (snackbar != null && snackbar.isShown()) {
            if (refreshCardsListView && (getCurrentFragment() instanceof CardsListFragment)) {
                ((CardsListFragment) (getCurrentFragment())).addBottomMarginToCardListView(1);
                if (((CardsListFragment) (getCurrentFragment())).isCurrentScreenHasOfflineData()) {
                    return;
                }
            }

            snackbar.dismiss();
        } else {
            if (getCurrentFragment() instanceof CardsListFragment) {
                if (refreshCardsListView) {
                    if (((CardsListFragment) (getCurrentFragment())).isCurrentScreenHasOfflineData()) {
                        createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 5000);
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and returns the text of the first well-known text record found
     * on the tag, or null if the tag has no NDEF support or no such record.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // The cached message is the one read when the tag was discovered, so no further radio
            // I/O is done here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();

            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records) {
                // Only TNF_WELL_KNOWN records of type RTD_TEXT are decoded; URI and other record
                // kinds are skipped.
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("TwigMe", "Unsupported Encoding", e);
                    }
                }
            }

            return null;
        }

        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            byte[] payload = record.getPayload();

            // Status byte: bit 7 selects the text encoding, bits 0-5 hold the language code length.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // 0077 is an octal literal equal to 63, masking the low six bits. Example: status byte
            // 0x02 with language "en" and text "abc" gives UTF-8, language length 2, and a
            // six-byte payload read from offset 3 for 3 bytes.
            int languageCodeLength = payload[0] & 0077;

            // Skips the status byte plus the language code so only the text bytes are decoded.
            return new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Text that getTwigMeTagFromTwigMeUrl accepts replaces any
            // earlier scanned tags, is added, and triggers a POST refresh of BASECARD_URL; any
            // other text is shown verbatim in a toast.
            if (result != null) {
                String scannedResult = TwigMeChecker.getTwigMeTagFromTwigMeUrl(result);
                if (scannedResult != null) {
                    scannedTagIDs.clear();

                    addTag(scannedResult);
                    refresh(Constants.BASECARD_URL, "POST", false, false);
                } else {

                    Utils.showToast(MainActivity.this, "Not TwigMe NFC " + result);
                }
            } else {
                Log.e("TwigMe", " after nfc scan found data is null");
            }
        }
    }

    /**
     * Replaces the stored apiResponseSource field with this response. Each theme entry is copied
     * field by field into a fresh array sized to the list; when toolbar_theme is absent the
     * previous toolBarTheme array is kept.
     */
    private void generateToolbarThemeData(String result) {
        apiResponseSource = new Gson().fromJson(result, ApiResponseSource.class);

        if (apiResponseSource.toolbar_theme != null) {
            toolBarTheme = new ToolBarThemeDataSource[apiResponseSource.toolbar_theme.size()];
            int i = 0;
            for (ToolBarThemeDataSource toolBarThemeDataSource : apiResponseSource.toolbar_theme) {
                ToolBarThemeDataSource data = new ToolBarThemeDataSource();
                data.setImgUrl(toolBarThemeDataSource.getImgUrl());
                data.setUrl(toolBarThemeDataSource.getUrl());
                data.setMethod(toolBarThemeDataSource.getMethod());
                data.setJsonData(toolBarThemeDataSource.getJsonData());
                toolBarTheme[i] = data;
                i++;
            }
        }
    }

    /**
     * The fragment currently placed in the R.id.fragment container, or null if none.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Adds a hide step only when the container holds a CalendarFragment; committing the
     * transaction is left to the caller.
     */
    private void hideCalendarCard(FragmentTransaction fragmentTransaction) {
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (existingFragment instanceof CalendarFragment) {
            fragmentTransaction.hide(existingFragment);
        }
    }

    /**
     * Parameters are, in order, the remote image URL, the local folder, and a type of
     * "BusinessBackground" or "ToolbarBackground". The image is saved under its URL file name and
     * then loaded by Picasso from disk; on failure the remote URL is loaded instead, so the target
     * still receives an image. success is set on the background thread and read in onPostExecute.
     */
    public class DownloadImageForCache extends AsyncTask<String, String, String> {

        String download_img_remote_path, downloaded_img_local_path, downloaded_img_local_path_folder, download_img_root_folder_type;
        boolean success = false;
        Activity parentActivity;

        public DownloadImageForCache(Activity activity) {
            parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {

            // All three parameters must be supplied; fewer throws ArrayIndexOutOfBoundsException
            // before the try block.
            this.download_img_remote_path = f_url[0];
            this.downloaded_img_local_path_folder = f_url[1];
            this.download_img_root_folder_type = f_url[2];

            HttpURLConnection connection = null;

            try {
                URL url = new URL(download_img_remote_path);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is given a 30 second limit.
                connection.setConnectTimeout(30000);
                connection.connect();

                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File mFolder = new File(downloaded_img_local_path_folder);

                // mkdirs also returns false when the folder already exists, so this only logs and
                // the download continues.
                if (!mFolder.mkdirs())
                    Log.i("TwigMe", "Unable to create directory. Either it already exists or no SD card or no permissions.");

                // Takes the part after the last separator, e.g. a path ending in img/bg.png gives
                // bg.png; an existing file of that name is overwritten.
                String name = FilenameUtils.getName(download_img_remote_path);
                File newFile = new File(mFolder, name);
                OutputStream output = new FileOutputStream(newFile);

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1)
                    output.write(data, 0, count);

                output.flush();
                output.close();
                input.close();
                // The local path is recorded only after the whole file is copied, so onPostExecute
                // sees it only when success is true.
                downloaded_img_local_path = newFile.getAbsolutePath();
                success = true;

            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                success = false;

            } catch (Exception e) {
                Log.e("TwigMe", e.getMessage());
                e.printStackTrace();
                success = false;

            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The type is compared case-insensitively; any other type loads nothing in either
            // branch.
            if (success) {
                Uri uri = Uri.fromFile(new File(downloaded_img_local_path));
                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(uri).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(uri).into(toolbarBackgroundImageTarget);
                }
            } else {
                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(toolbarBackgroundImageTarget);
                }
            }
        }
    }


    /**
     * Reuses the no-results screen by building its JSON with the timeout messages and the
     * ic_action_history image. A failure while building or showing it is only printed, and the
     * toolbar is collapsed either way since that call follows the try block.
     */
    private void showRequestProgressScreen() {
        try {
            JSONObject noConnectionScreenJsonObject = new JSONObject();
            noConnectionScreenJsonObject.put("no_results_pri_text", getString(R.string.onTimeOutShowPriMessage));
            noConnectionScreenJsonObject.put("no_results_sec_text", getString(R.string.onTimeOutShowSecMessage));
            noConnectionScreenJsonObject.put("no_results_img", "ic_action_history");
            showNoResultsFound(noConnectionScreenJsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        expandToolBar(false);
    }


    /**
     * @return otherTitle
     */
    public String getOtherTitle() {
        return otherTitle;
    }

    /**
     * Setter Other Title
     *
     * @param otherTitle
     */
    public void setOtherTitle(String otherTitle) {
        this.otherTitle = otherTitle;
    }
}
