/*
 * Runs the main screen as a stack of numbered levels. Each level's request (URL, HTTP method, JSON
 * body), titles, context bar, floating-button JSON, bottom-bar JSON and toolbar flags are kept in
 * maps keyed by the level index, and `currentLevel` with the static `current*` fields points at
 * the active one. Every back path lowers `currentLevel`, reloads the request from the maps, pops
 * the fragment back stack and redraws the toolbar, bottom bar and floating buttons. Going back can
 * also mark a business as favourite, reload a flagged level, or skip chrome rebuilding. User
 * settings control the Wi-Fi scan alarm or relaunch the app.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.materialdrawer.Drawer;
import java.util.HashMap;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.services.wifiscan.WifiScanAlarmReceiver;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    /**
     * Used as the context for the favourite dialog and for the API call and toasts made from its
     * listeners.
     */
    Activity thisActivity;
    Drawer drawer;

    /**
     * These are static, so they outlive this instance. They always hold the request of the active
     * level and are re-read from `url`, `method` and `jsonData` after every step back.
     */
    private static String currentUrl = Constants.DASHBOARD_URL,
            currentMethod = "GET",
            currentJsonData = null;

    private Spinner spinner_context;
    WifiScanAlarmReceiver wifiScanAlarmReceiver = new WifiScanAlarmReceiver();
    LinearLayout layNoInternetConnection;
    EditText searchEt;

    HeaderView toolbarHeaderView;
    HeaderView floatHeaderView;
    /**
     * This is the key into every per-level map below. It is static, so each back path lowers it,
     * including the ones that finish the activity.
     */
    private static int currentLevel = 0;

    private AHBottomNavigation bottomBar;

    /**
     * These are keyed by level index, and the entry for level n describes the screen shown at that
     * level.
     */
    private HashMap<Integer, String> url = new HashMap<>(),
            method = new HashMap<>(),
            jsonData = new HashMap<>(),
            levelTitle = new HashMap<>(),
            levelSubitle = new HashMap<>();
    /**
     * In `refreshLevel`, true means the level reloads its data when it is returned to, and the
     * flag is set back to false right after. `swipeToRefresh` holds each level's pull-to-refresh
     * state, which is only restored when a key is present.
     */
    private HashMap<Integer, Boolean> refreshLevel = new HashMap<>(),
            swipeToRefresh = new HashMap<>();

    private HashMap<Integer, String> levelContextData = new HashMap<>();
    /**
     * The spinner position is stored as a string and turned back into an int with
     * `Integer.parseInt` when the level is restored.
     */
    private HashMap<Integer, String> levelContextSelectedIndexData = new HashMap<>();
    /**
     * These JSON strings carry `floating_buttons` and `bottom_bar` keys. Adjacent levels are
     * compared on them to decide whether the floating buttons and bottom bar need rebuilding on a
     * step back.
     */
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<>();
    private HashMap<Integer, String> levelBottomBarData = new HashMap<>();
    /**
     * `backPressChangeScreen` unboxes these values directly. Every level it restores therefore
     * needs an entry here, or the unboxing throws.
     */
    private HashMap<Integer, Boolean> levelDashBoard = new HashMap<>();
    private HashMap<Integer, Boolean> levelBusinessExpandToolbar = new HashMap<>();
    private boolean isDashBoard = false;
    private boolean expandBusinessToolbar = false;
    /**
     * When true, returning to a notifications group fragment selects the notifications tab of the
     * bottom bar instead of matching a tab by tag.
     */
    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;
    /**
     * This is set to null before each regeneration, so a theme from the previous level never
     * carries over.
     */
    private ToolBarThemeDataSource[] toolBarTheme;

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
            if (currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL) && (!(fragment instanceof CardNotificationsGroupFragment) || !(fragment instanceof NoResultsFoundFragment)) || getSupportFragmentManager().getBackStackEntryCount() <= 1) {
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


}
