/*
 * Turns one JSON server response into what the activity shows. A response can ask to go back and
 * refresh, redirect to another request, or run an on-demand action, and any of these ends the call
 * early. Otherwise header, toolbar, context, floating-button and bottom-bar state is rebuilt, and
 * the state for the current navigation level is saved in per-level maps keyed by the static
 * currentLevel. A switch on "pagetype" then either reloads the fragment already in R.id.fragment
 * (samePage) or adds a new fragment on the back stack, tagged "fragment" plus the level number.
 */
package me.twig.twigme.activities;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Spinner;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.twig.calendar.WeekViewEvent;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CardsListWithCollapsingToolbarFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.GanntViewFragment;
import me.twig.twigme.fragments.HomeScreenPagerFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import org.json.JSONObject;

/**
 * Hosts every card screen in the single R.id.fragment container and is registered as the floating
 * actions menu update listener. Navigation state lives in two places: static fields shared by all
 * instances (currentLevel and the current request), and per-instance maps that keep one snapshot
 * per level so a lower level can be restored later.
 */
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * Key into every per-level map and suffix of every fragment tag. Because it is static, all
     * instances of the activity in the process share it. updateCards reads it and only lowers it
     * while popping calendar levels in pagetype 8; it never raises it.
     */
    private static int currentLevel = 0;

    /**
     * Recoloured by HeaderViewBackGroundColor on every update; only this view is also invalidated
     * afterwards.
     */
    HeaderView floatHeaderView;
    HeaderView toolbarHeaderView;
    /**
     * Read without a null check when a map page (pagetype 3) is shown or reloaded, so a last known
     * location has to be set before such a response arrives.
     */
    Location mLastLocation;
    String title;

    /**
     * Set to null at the start of each rendered update so a theme from the previous response does
     * not survive; a new one comes only from a "toolbar_theme" array handed to
     * generateToolbarThemeData.
     */
    private ToolBarThemeDataSource[] toolBarTheme;

    /**
     * Only its size matters here: when it is empty, the level's saved spinner index is an empty
     * string instead of a position.
     */
    List<ContextModel> contextUserList = new ArrayList<>();

    private Spinner spinner_context;
    /**
     * Overwritten with the spinner's selection on every rendered update, after setContextBar has
     * run for the same response.
     */
    private int contextLastSelectedPosition = 0;

    /**
     * These three maps are saved per level by their toString() text. A non-empty map whose
     * matching bar is reported unavailable leads to the dynamic buttons being generated.
     */
    public HashMap<String, String> current_context_data = new HashMap<>();
    public HashMap<String, String> current_floating_button_data = new HashMap<>();
    public HashMap<String, String> current_bottom_bar_data = new HashMap<>();

    /**
     * The request URL, method and body for each level. The calendar pop loop in pagetype 8 reads
     * these to restore the static current request as it walks back down the levels.
     */
    private HashMap<Integer, String> url = new HashMap<>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    /**
     * Per-level snapshots written by updateCards under the current level, each overwriting any
     * earlier entry for that level.
     */
    private HashMap<Integer, String> levelTitle = new HashMap<>();
    private HashMap<Integer, String> levelSubitle = new HashMap<>();
    private HashMap<Integer, String> levelContextData = new HashMap<>();
    private HashMap<Integer, String> levelContextSelectedIndexData = new HashMap<>();
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<>();
    private HashMap<Integer, String> levelBottomBarData = new HashMap<>();
    private HashMap<Integer, Boolean> levelDashBoard = new HashMap<>();
    private HashMap<Integer, Boolean> levelBusinessExpandToolbar = new HashMap<>();

    /**
     * Both flags are reset to false on every rendered update and only the "ExpandBusinessToolbar"
     * flag can turn the second one on; they are saved per level right after.
     */
    private boolean isDashBoard = false;
    private boolean expandBusinessToolbar = false;

    /**
     * Target of the page-title action. Reset to null on every rendered update, then either pinned
     * to the dashboard with GET in business workflow mode or taken from the response's optional
     * home fields.
     */
    private String businessHomeUrl = null;
    private String businessHomeMethod = null;
    private String businessHomeJsondata = null;

    /**
     * Static request state shared across instances. It starts at the dashboard with GET, is
     * recorded as the page-context URL, decides the dashboard title and toolbar colour, and is
     * rewound level by level by the calendar pop loop.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData;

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
            // "data" and expandToolBar is always called. With the key present, whatever its value,
            // all three flags are forced to false and expandToolBar is not called, so the toolbar
            // keeps its previous expansion.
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
                isDashBoard = false;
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
                    if (data.get("elements") == null && pagetype != 8) {
                        showNoResultsFound(jsonResponse);
                        return;
                    } else if (data.getJSONArray("elements").length() == 0 && pagetype != 8) {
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
            case 1:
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
            case 2:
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
            case 3:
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
            case 4: {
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
            case 5:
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
            case 6:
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
            case 8:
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
            case 9:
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
            case 11:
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
            case 12:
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
            case 13:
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
            case 14:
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
}
