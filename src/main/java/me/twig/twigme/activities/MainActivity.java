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
        super.onSaveInstanceState(outState);
        outState.clear();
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
                    startActivityForResult(permissionsIntent, 205);
                    isAskWritePermissionPopupShowing = true;
                }
            }, (delay * 1000));
        }
    }

}
