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
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.orhanobut.dialogplus.OnClickListener;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.receivers.LocationReceiver;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

/**
 * The main activity - search via tags, location updates, drawer and bottom bar notification badges,
 * no internet view, upgrade pop ups and keyboard actions
 */

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /*To maintain current url and current method for which main activity is showing (used by the try again button)*/
    private static String currentUrl = Constants.DASHBOARD_URL;
    /**
     * Static, so the pair is shared by every instance of this activity within the process; the
     * try-again handler passes this method together with currentUrl to refresh.
     */
    private static String currentMethod = "GET";
    /**
     * Passed to Utils.hideKeyboard when a search is submitted from the keyboard.
     */
    Activity thisActivity;
    private BroadcastReceiver mNotificationBroadcastReceiver;
    private BroadcastReceiver getNewVersionAvailableBroadCastListener;
    private BroadcastReceiver dashboardResponseThroughLoginGotBroadCastListener;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    Button btnTryAgain;
    LinearLayout layNoInternetConnection;
    /**
     * Becomes true only when the delayed runnable hides floatHeaderView, recording that the hide
     * came from the timer.
     */
    boolean hasAutoHidden = false;
    LocationManager mlocManager;
    LocationListener mlocListener;
    /**
     * Seeded from the network provider's last known fix, which can be null when the device has
     * none.
     */
    Location myLocation;
    private Handler mHandlerToHideFloatHeaderView;
    private Runnable mRunnableToHideFloatHeaderView;
    Drawer drawer;
    HeaderView floatHeaderView;
    EditText searchEt;
    private ImageView imgNotificationBell;
    private TextView txtNotificationBadge;

    private Animation notificationBellShake;
    private Handler notificationBellHandler;
    private Runnable notificationBellRunnable;

    /**
     * Selects the branch the push-message receiver takes when the broadcast's business does not
     * match the one on screen.
     */
    private boolean isDashBoard = false;
    /**
     * Copied from Constants when the object is built; every bottom-bar badge write below checks it
     * first.
     */
    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;
    private AHBottomNavigation bottomBar;
    /**
     * Built with a null cursor; it maps the "searchQuery" column to android.R.id.text1 once a
     * cursor is supplied.
     */
    private SimpleCursorAdapter mSearchAdapter;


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


}
