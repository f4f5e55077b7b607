/*
 * Drives the app's main screen. It builds a navigation drawer whose profile header, menu items and
 * footer logo each call refresh with an endpoint from Constants, a method and an optional JSON
 * body. The toolbar menu offers notifications, tag scanning, a nearby map and a search box that
 * suggests matches from an in-memory list. Before each new card is loaded, setCurrentUrlParameters
 * saves the outgoing card's toolbar and context state into maps keyed by the current level, so
 * each level keeps its own URL, method, body and UI state. Camera and location access go through
 * PermissionManagerActivity, started for a result.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for expand and collapse events from the floating actions menu.
 */
public class MainActivity extends BaseActivity
        implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    /**
     * Drawer identifier for the profile header item; the header listeners compare against it to
     * tell a tap on the logged-in user apart from other profiles.
     */
    private static final int DASHBOARD = 25;
    /**
     * These four are static, so the request of the card being shown and its depth are shared by
     * every instance and outlive a recreated activity within the same process.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData = null;
    private static int currentLevel = 0;
    /**
     * Set elsewhere to ask for one nearby-tags fetch on the next location fix; setCurrentLocation
     * clears it once it is used.
     */
    static boolean locationRefresh;
    Drawer drawer;
    Activity thisActivity;
    Toolbar toolbar;
    HeaderView toolbarHeaderView;
    List<ContextModel> contextUserList = new ArrayList<ContextModel>();
    Location mLastLocation;
    LocationManager mlocManager;
    LocationListener mlocListener;
    Location myLocation;
    public HashMap<String, String> current_context_data = new HashMap<String, String>();
    public HashMap<String, String> current_floating_button_data = new HashMap<String, String>();
    public HashMap<String, String> current_bottom_bar_data = new HashMap<String, String>();
    /**
     * Local cache of tag ids; opening the recent tags list clears it so the server's answer
     * replaces it.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    private TextView txtNotificationBadge;
    private ImageView imgNotificationBell;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Spinner spinner_context;
    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
    private SimpleCursorAdapter mSearchAdapter; // Search suggestion adapter
    private String[] searchSuggestions; // values used for search suggestions
    /**
     * Each map from here down is keyed by the card depth currentLevel and holds one value per
     * level, so going back can restore that level's request and UI.
     */
    private HashMap<Integer, String> url = new HashMap<Integer, String>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    private HashMap<Integer, String> levelTitle = new HashMap<Integer, String>();
    private HashMap<Integer, String> levelSubitle = new HashMap<Integer, String>();
    private HashMap<Integer, Boolean> refreshLevel = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> swipeToRefresh = new HashMap<Integer, Boolean>();
    private HashMap<Integer, String> levelContextData = new HashMap<>();
    private HashMap<Integer, String> levelContextSelectedIndexData = new HashMap<Integer, String>();
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<>();
    private HashMap<Integer, String> levelBottomBarData = new HashMap<>();
    /**
     * Whether the current card is the dashboard; it is saved per level in levelDashBoard.
     */
    private boolean isDashBoard = false;
    private HashMap<Integer, Boolean> levelDashBoard = new HashMap<Integer, Boolean>();
    private boolean expandBusinessToolbar = false;
    private HashMap<Integer, Boolean> levelBusinessExpandToolbar = new HashMap<Integer, Boolean>();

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
                                Intent intFeedback = new Intent(thisActivity, ContactActivity.class);
                                startActivityForResult(intFeedback, 921);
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
                                startActivityForResult(intNotifications, 919);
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
                                startActivityForResult(intentOpenScanner, 201);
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
                startActivityForResult(intentOpenScanner, 201);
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
        Intent intentOpenScanner = new Intent(thisActivity, PermissionManagerActivity.class);
        intentOpenScanner.putExtra("permissionNames", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        intentOpenScanner.putExtra("message", getApplicationContext().getResources().getString(R.string.locationAccessForBusinessesServicesEvents));
        startActivityForResult(intentOpenScanner, 203);
    }
}
