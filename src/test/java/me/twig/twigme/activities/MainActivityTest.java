/*
 * Drives MainActivity under Robolectric against a StubServer that is started once for the whole
 * class and reset before each test. Every test first registers and logs in a fresh account through
 * TwigmeAPI, then opens the activity with that login response and acts on it through card actions,
 * intents, menus, dialogs and synthetic touches. Results are checked in two places: the card
 * titles the current fragment's RecyclerView holds, and the preferences the server records for the
 * account. The helpers share the activity and controller fields that open() sets, so open() must
 * run before any helper that reads cards. Because API answers come back on background threads,
 * every check goes through waitFor, which also runs the main looper.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.Drawer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import me.twig.stubserver.StubServer;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.adapters.CustomizeCardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CardsListWithCollapsingToolbarFragment;
import me.twig.twigme.fragments.HomeScreenPagerFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.helpers.CustomInformationDialog;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * The main cards screen as the app opens it after a login (LoginActivity passes the login
 * response as dashboard_response_in_login), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tag id of the cafe page. It is used to build detail and share URLs and to look up the
     * server's recent, favourite and following sets.
     */
    private static final String CAFE = "CAFEHUB234567";
    /**
     * Static because one server instance serves every test; only its state is reset per test, in
     * logIn.
     */
    private static StubServer server;
    /**
     * The Robolectric application. API calls and the search database helper take it as their
     * context.
     */
    private Application context;
    /**
     * Kept so a test can call recreate(); after that, the activity field must be read again from
     * controller.get().
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by open() or by a test that builds its own activity. waitFor's timeout message reads it
     * and tolerates null.
     */
    private MainActivity activity;
    /**
     * Raw text of the successful login answer. open() passes it to the activity, and the customize
     * test parses its data.actions from it.
     */
    private String loginResponse;

    /**
     * Runs once before any test so that TwigmeAPI calls in logIn have a server to reach.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start();
    }

    /**
     * Stops the shared server once all tests have run.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void logIn() throws Exception {
        // The server is reset before registering, so each test begins from the server's reset
        // state even though every test registers the same credentials.
        server.reset();
        context = RuntimeEnvironment.getApplication();
        // Three-state flag shared with the callback: null means no answer yet, true means success,
        // false means failure. One-element arrays are used because the anonymous callback and the
        // lambdas can only capture effectively final locals.
        final Boolean[] done = new Boolean[1];
        final String[] text = new String[1];
        TwigmeAPI.IAPICallback callback = new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult r) {
                text[0] = r.getResponseText();
                done[0] = true;
            }

            @Override
            public void failure(TwigmeAPI.CallResult r) {
                done[0] = false;
            }
        };
        // The registration outcome is not asserted. The test only waits for either callback, so a
        // registration the server refuses still lets the login attempt run.
        TwigmeAPI.register(context, "Ann", "ann@example.com", "secret", "email", callback);
        waitFor(() -> done[0] != null);
        // Cleared before logging in; otherwise the wait below would pass at once on the
        // registration's answer.
        done[0] = null;
        TwigmeAPI.loginTwigMe(context, "ann@example.com", "secret", null, callback);
        waitFor(() -> done[0] != null);
        // A failed login stops the test here, before any activity is built, because every later
        // step needs the session and the dashboard text.
        assertTrue(done[0]);
        loginResponse = text[0];
    }

    /**
     * Polls the condition every 10 ms and fails with an AssertionError after 20 seconds.
     * Exceptions thrown by the condition propagate unchanged.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out, showing " + (activity == null ? null : activity.getCurrentFragment() + " " + titles()));
            // The sleep gives background API threads time to progress. The following idle() then
            // runs whatever they have posted to the main looper, such as callbacks that replace
            // fragments.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity open() throws Exception {
        // The activity reads the dashboard from this extra instead of fetching it, so the first
        // screen matches the login answer exactly.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("dashboard_response_in_login", loginResponse);
        // setup() moves the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The cafe card is one of the login dashboard's cards, so its title appearing shows the
        // first page has been rendered.
        waitFor(() -> titles().contains("Cafe Hub"));
        return activity;
    }

    /**
     * Returns null when there is no fragment yet, when its view is not created, or when the layout
     * has no cards_recycler_view. This lets titles() answer an empty list while a page loads.
     */
    private CardAdapter adapter() {
        Fragment fragment = activity.getCurrentFragment();
        if (fragment == null || fragment.getView() == null)
            return null;
        RecyclerView list = fragment.getView().findViewById(R.id.cards_recycler_view);
        // The recycler's adapter is cast to CardAdapter; a page using another adapter type would
        // throw ClassCastException here.
        return list == null ? null : (CardAdapter) list.getAdapter();
    }

    /** Titles of the cards the screen shows now (the blank spacer card left out). */
    private List<String> titles() {
        // Cards whose title is null or only whitespace are skipped. For example, titles "A", " "
        // and "B" give the list [A, B].
        List<String> titles = new ArrayList<>();
        CardAdapter adapter = adapter();
        // Testing adapter != null in the loop condition makes a null adapter yield an empty list
        // instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).getTitle() != null && !adapter.getItem(i).getTitle().trim().isEmpty())
                titles.add(adapter.getItem(i).getTitle());
        return titles;
    }

    /**
     * Matches titles exactly and returns the first match. Unlike titles(), it expects the adapter
     * to exist.
     */
    private CardModel card(String title) {
        CardAdapter adapter = adapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).getTitle()))
                return adapter.getItem(i);
        throw new AssertionError("no card " + title + " in " + titles());
    }

    /**
     * Returns the first action on the named card with the given actionType; the AssertionError
     * names the card and the type.
     */
    private InputWidgetDataSource action(String cardTitle, String actionType) {
        for (InputWidgetDataSource action : card(cardTitle).getInputWidgetDataSources())
            if (action.actionType.equals(actionType))
                return action;
        throw new AssertionError("no " + actionType + " on " + cardTitle);
    }

    /** Runs an action as a tap on its card button does. */
    private void run(InputWidgetDataSource action) {
        // The listener is built with a null button, and a throwaway Button on the activity is
        // passed to performAction.
        new ActionsListener(context, activity, action, (Button) null).performAction(new Button(activity));
    }

    private void openCafe() throws Exception {
        // FETCH on the dashboard's cafe card opens the tag as a new level.
        run(action("Cafe Hub", "FETCH"));
        // Waiting for a single titled card is not enough, because the cafe card's content must
        // also be non-null. That marks the detail answer as bound, not just the title.
        waitFor(() -> titles().equals(List.of("Cafe Hub")) && card("Cafe Hub").getContent() != null);
    }

    /** The next screen of that class the activity started, waiting for it a while. */
    private Intent startedIntent(Class<? extends Activity> target) throws Exception {
        // Holder for the match so the lambda can assign it across polls.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Drains the started-activity queue until a matching intent appears. Intents for other
            // screens are consumed and discarded along the way, so a later getNextStartedActivity
            // will not see them.
            while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks that the first fragment is the card list built from the login response, and that a
     * later refresh reaches the server.
     */
    @Test
    public void showsTheLoginDashboardThenReloadsFromTheServer() throws Exception {
        open();
        assertTrue(activity.getCurrentFragment() instanceof CardsListFragment);
        // The welcome card comes first in the login dashboard.
        assertEquals("Welcome, Ann", titles().get(0));
        // Loads the cafe's detail card by URL; the two boolean flags are passed as false.
        activity.refresh(Constants.DETAILCARD_URL + CAFE, "GET", false, false);
        waitFor(() -> titles().equals(List.of("Cafe Hub")));
        // Fetching the detail card adds the tag to the account's recent list on the server.
        assertTrue(server.pages.prefs(server.accounts.user("ann@example.com")).recent.contains(CAFE));
    }

    @Test
    public void offlineDeeperPageSaysSoAndBackReturns() throws Exception {
        open();
        // With the server down, the refresh below fails to connect. The finally block restarts the
        // server even if the wait times out, because later tests share this static instance.
        server.stop();
        try {
            activity.refresh(Constants.DETAILCARD_URL + CAFE, "GET", false, false);
            waitFor(() -> activity.getCurrentFragment() instanceof NoResultsFoundFragment);
        } finally {
            server.start();
        }
        TextView text = activity.getCurrentFragment().getView().findViewById(R.id.no_results_pri_text);
        // The no-results page shows the no-connectivity text, not a generic empty message.
        assertEquals(context.getString(R.string.main_screen_no_connectivity_please_check), text.getText().toString());
        // Back from the failed deeper page returns to the dashboard level that was showing before.
        activity.onBackPressed();
        waitFor(() -> titles().contains("Welcome, Ann"));
    }

    @Test
    public void startedAfterAFailedLoginShowsTryAgainWhichLoadsThePage() throws Exception {
        // Built without a login response and with the error flag set, so the activity opens on its
        // no-internet layout instead of cards.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_main_screen_when_loggedin_on_some_error", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View noConnection = activity.findViewById(R.id.layNoInternetConnection);
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        // Try Again fetches the page; once cards appear, the notice must be gone.
        activity.findViewById(R.id.btnTryAgain).performClick();
        waitFor(() -> !titles().isEmpty());
        assertEquals(View.GONE, noConnection.getVisibility());
    }

    @Test
    public void fetchOpensANewLevelAndBackReturns() throws Exception {
        open();
        openCafe();
        // Back from a tag level opens a prompt dialog. This test declines it with the negative
        // button.
        activity.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> titles().contains("Welcome, Ann"));
        // Declining leaves the account's favourites empty on the server.
        assertTrue(server.pages.prefs(server.accounts.user("ann@example.com")).favourites.isEmpty());
    }

    @Test
    public void aRecreatedScreenStillOpensANewLevelAndBackReturns() throws Exception {
        open();
        // recreate() destroys the activity and builds a new one, so the field is refreshed on the
        // next line; otherwise every helper would read the destroyed instance.
        controller.recreate(); // a rotation
        activity = controller.get();
        // The recreated activity must show the dashboard again before an action is run on its
        // cards.
        waitFor(() -> titles().contains("Cafe Hub"));
        openCafe();
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> titles().contains("Welcome, Ann"));
    }

    @Test
    public void backClosesTheNoConnectionNoticeOfTheRefreshedDashboardAndStays() throws Exception {
        open();
        server.stop();
        try {
            // Taps the toolbar refresh item while the server is down, which replaces the dashboard
            // with the no-connection page.
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            waitFor(() -> activity.getCurrentFragment() instanceof NoResultsFoundFragment);
        } finally {
            server.start();
        }
        activity.onBackPressed();
        // Back must close the notice and keep the activity open rather than finish it.
        assertFalse(activity.isFinishing());
        waitFor(() -> titles().contains("Welcome, Ann"));
    }

    @Test
    public void launchedFromTheHomeScreenItStaysOpenAfterTheAutoLogin() throws Exception {
        // A plain launcher intent carries no login response, so the activity logs in by itself.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // AsyncTask's shared pool is cast to ThreadPoolExecutor so getActiveCount can show whether
        // any API call is still running.
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the server counts two sessions and no pooled task is running.
        waitFor(() -> server.accounts.sessionCount() == 2 && calls.getActiveCount() == 0); // the auto-login has answered
        // One more idle so the auto-login's main-thread callback has run before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnATagOffersToFavouriteIt() throws Exception {
        open();
        openCafe();
        activity.onBackPressed();
        // The prompt must be showing before its button is pressed, otherwise the click would not
        // go through the dialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt sends the tag to the server's favourites for this account.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles().contains("Welcome, Ann"));
        assertTrue(server.pages.prefs(server.accounts.user("ann@example.com")).favourites.contains(CAFE));
        // a favourite is not offered again
        openCafe();
        // For a tag already in favourites, back returns to the dashboard without any dialog button
        // being pressed.
        activity.onBackPressed();
        waitFor(() -> titles().contains("Welcome, Ann"));
    }

    @Test
    public void toggleSwitchesAtOnceAndTheServerKeepsIt() throws Exception {
        open();
        // The button starts as "Follow"; the action's toggle title is "Following".
        Button button = new Button(activity);
        button.setText("Follow");
        InputWidgetDataSource follow = action("Cafe Hub", "TOGGLE");
        // performAction updates the button text at once, before the server answers, which the next
        // line asserts synchronously.
        new ActionsListener(context, activity, follow, button).performAction(button);
        assertEquals("Following", button.getText().toString());
        // The server adds the tag to the account's following set when the toggle call arrives.
        waitFor(() -> server.pages.prefs(server.accounts.user("ann@example.com")).following.contains(CAFE));
        // Reloads the dashboard, passing true as the first flag, so the card's action is rebuilt
        // from the server.
        activity.refresh(Constants.DASHBOARD_URL, "GET", true, false);
        waitFor(() -> "Following".equals(action("Cafe Hub", "TOGGLE").title));
        // The reloaded TOGGLE action carries the server's title and a data JSON whose currentvalue
        // is true.
        assertTrue(new JSONObject(action("Cafe Hub", "TOGGLE").data).getBoolean("currentvalue"));
    }

    @Test
    public void toggleRevertsWhenTheServerRefuses() throws Exception {
        open();
        // With sessions expired, the server refuses the toggle call that follows.
        server.accounts.expireSessions();
        Button button = new Button(activity);
        button.setText("Follow");
        new ActionsListener(context, activity, action("Cafe Hub", "TOGGLE"), button).performAction(button);
        // The label still flips immediately, even though the request will fail.
        assertEquals("Following", button.getText().toString());
        // A toast marks that the failure has been handled; after it, the label is back to
        // "Follow".
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Follow", button.getText().toString());
    }

    @Test
    public void toggleWithoutIconInTheToolbarMenuSwitchesItsTitle() throws Exception {
        // Adds a page route with one text card and a page-level TOGGLE action that has no icon
        // field. The action posts to the same toggle endpoint used for the cafe tag.
        server.route("GET", "/v17/page/follow", r -> {
            // cardsPage builds the page wrapper; the TOGGLE action is then appended to its
            // data.actions array.
            JsonObject page = StubServer.cardsPage("Cafe news", 1, StubServer.jsonArray(StubServer.json("cardtype", "textcard", "cardID", 1, "title", "Cafe news")));
            page.getAsJsonObject("data").getAsJsonArray("actions").add(StubServer.json("actionType", "TOGGLE", "title", "Follow",
                    "toggleTitle", "Following", "method", "POST", "callOnCardClick", "0", "data", "{\"currentvalue\":false}",
                    "actionUrl", Constants.URL_HOST + "/v17/act/toggle/follow/" + CAFE));
            return page;
        });
        open();
        activity.refresh(Constants.URL_HOST + "/v17/page/follow", "GET", false, false);
        // Holder for the toolbar item found inside the polling lambda.
        MenuItem[] follow = new MenuItem[1];
        // Scans the toolbar menu until an item titled "Follow" appears, which happens once the
        // page has loaded its actions.
        waitFor(() -> {
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++)
                if ("Follow".equals(String.valueOf(menu.getItem(i).getTitle())))
                    follow[0] = menu.getItem(i);
            return follow[0] != null;
        });
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()).performItemAction(follow[0], 0);
        // Selecting the item switches its title to the toggle title at once, and the server then
        // records the follow.
        assertEquals("Following", follow[0].getTitle().toString());
        waitFor(() -> server.pages.prefs(server.accounts.user("ann@example.com")).following.contains(CAFE));
    }

    @Test
    public void onDemandOffersTheTagActionsWithoutAPage() throws Exception {
        open();
        openCafe();
        // Card count before the action, so the next assertion can show no new page was loaded.
        int shown = titles().size();
        // ON_DEMAND opens a sheet whose content container is found by id, while the cards
        // underneath stay as they were.
        run(action("Cafe Hub", "ON_DEMAND"));
        waitFor(() -> activity.findViewById(R.id.dialogplus_content_container) != null);
        assertEquals(shown, titles().size());
    }

    @Test
    public void helpOnTheDashboardShowsTheServersText() throws Exception {
        open();
        // Taps the Help button on the welcome card through ServerScreenTest.tap, which opens a
        // CustomInformationDialog.
        ServerScreenTest.tap(activity, "Welcome, Ann", "Help");
        CustomInformationDialog help = (CustomInformationDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        WebView text = help.findViewById(R.id.txt_information);
        // The help text is loaded into the dialog's WebView with loadDataWithBaseURL; the shadow
        // keeps the last data passed to it.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Tap a card to open it; <b>Follow</b> keeps you posted."));
    }

    @Test
    public void externalActionsStartTheirScreens() throws Exception {
        open();
        openCafe();
        // The action is built inline from JSON whose data field is itself a JSON string, hence the
        // double escaping. Its locationData becomes the coordinates of the navigation URI checked
        // below.
        run(new Gson().fromJson("{\"actionType\":\"GET_DIRECTIONS\",\"data\":\"{\\\"locationData\\\":\\\"12.9721,77.595\\\"}\"}",
                InputWidgetDataSource.class));
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("google.navigation:q=12.9721,77.595"), directions.getData());
        // PLOT_LOCATION_LINE with empty data still starts the track-location screen in line-only
        // mode.
        run(new Gson().fromJson("{\"actionType\":\"PLOT_LOCATION_LINE\",\"data\":\"{}\"}", InputWidgetDataSource.class));
        // startedIntent skips any other screens started in between until it finds
        // LTTrackLocationActivity.
        assertTrue(startedIntent(LTTrackLocationActivity.class).getBooleanExtra("isShowOnlyLine", false));
    }

    @Test
    public void searchShowsMatchingTagsAndRemembersTheQuery() throws Exception {
        open();
        // Delivers a search intent as the system search box would; the query text goes in
        // SearchManager.QUERY.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cafe"));
        waitFor(() -> titles().equals(List.of("Cafe Hub")));
        // The query is stored in the local recent-searches database, which is opened here and
        // closed after the check.
        RecentlySearchedDbHelper recent = new RecentlySearchedDbHelper(context).open();
        assertTrue(recent.getAllSearchedQueries().contains("cafe"));
        recent.close();
    }

    @Test
    public void emptySearchIsRefused() throws Exception {
        open();
        // An empty query is rejected locally with a toast and no request, so the dashboard cards
        // remain.
        activity.searchTags("");
        assertEquals(context.getString(R.string.searchQueryCanNotBeEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(titles().contains("Welcome, Ann"));
    }

    @Test
    public void tagLinkOpensTheTagsCards() throws Exception {
        open();
        // A view intent whose URI is the host followed by a tag id opens that tag's cards.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_HOST + "/" + CAFE)));
        waitFor(() -> titles().equals(List.of("Cafe Hub")));
    }

    @Test
    public void childResultRedirectsToItsPage() throws Exception {
        open();
        Intent data = new Intent();
        // The result extra is a JSON string with refresh and is_redirect set; redirect_url and
        // redirect_method give the page to load next.
        data.putExtra("result", "{\"refresh\":true,\"is_redirect\":true,\"redirect_url\":\"" + Constants.DETAILCARD_URL + CAFE
                + "\",\"redirect_method\":\"GET\"}");
        // Request code 909 with RESULT_OK is what makes the activity follow the redirect in the
        // result.
        activity.onActivityResult(909, Activity.RESULT_OK, data);
        waitFor(() -> titles().equals(List.of("Cafe Hub")));
    }

    /** The customize screen's rows, once it shows all five tags. */
    private RecyclerView customizeRows() throws Exception {
        // Waits both for the customize fragment and for the adapter's static list to hold all five
        // tags, because the list is filled after the fragment appears.
        waitFor(() -> activity.getCurrentFragment() instanceof CustomizeCardsListFragment
                && CustomizeCardAdapter.customizedCardsArrayList.size() == 5);
        RecyclerView rows = activity.getCurrentFragment().getView().findViewById(R.id.cards_recycler_view);
        // The rows must also be laid out as child views before drag() can find their view holders;
        // the tall-screen qualifier on the test lets all five fit.
        waitFor(() -> rows.getChildCount() == 5);
        return rows;
    }

    /** Long-presses the row at one position and drags it onto the row at another, as a finger does. */
    private void drag(RecyclerView rows, int from, int to) {
        // Both positions need bound view holders; a row scrolled off screen would have none and
        // this line would throw.
        View row = rows.findViewHolderForAdapterPosition(from).itemView, onto = rows.findViewHolderForAdapterPosition(to).itemView;
        // The gesture starts at the centre of the dragged row, in the recycler's coordinates.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // a little past the row it goes onto: rows trade places once one passes the other's edge
        float dx = onto.getX() - row.getX(), dy = onto.getY() - row.getY();
        // Overshoots by 10 px along each axis in the direction of travel; signum is 0 on an axis
        // with no movement. For example, rows at y 400 and 200 give dy of -200, which becomes
        // -210.
        dx += Math.signum(dx) * 10;
        dy += Math.signum(dy) * 10;
        long down = SystemClock.uptimeMillis();
        // All events share the down time. After ACTION_DOWN, the looper idles past the long-press
        // timeout plus 100 ms, so the long press that starts a drag fires before any move.
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Moves in 20 equal steps with 50 ms of looper time after each, so the drag logic sees
        // gradual motion; with dy of -210 each step is -10.5 px.
        for (int i = 1; i <= 20; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 20, y + dy * i / 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Lifts at the full offset, then idles 500 ms so the drop and any move animation settle
        // before positions are read.
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    @Config(qualifiers = "h900dp") // all five rows, with their hide buttons, on the screen at once
    public void customizedOrderThemeAndHiddenCardsShowOnTheDashboard() throws Exception {
        open();
        // Dashboard titles before customizing, for comparison after Cancel.
        List<String> dashboard = titles();
        InputWidgetDataSource customize = null;
        // The login answer's data.actions is a JSON array stored as a string, so it is read with
        // getString and parsed by Gson. The last CUSTOMIZE_CARDS action found wins.
        for (InputWidgetDataSource a : new Gson().fromJson(new JSONObject(loginResponse).getJSONObject("data").getString("actions"),
                InputWidgetDataSource[].class))
            if (a.actionType.equals("CUSTOMIZE_CARDS"))
                customize = a;
        run(customize);
        RecyclerView rows = customizeRows();
        assertTrue(ServerScreenTest.shows(rows, "Park Gate") && ServerScreenTest.shows(rows, "North entrance"));
        // Moving the row at position 4 onto position 2 puts Park Gate at index 2 of the static
        // list.
        drag(rows, 4, 2);
        assertEquals("Park Gate", CustomizeCardAdapter.customizedCardsArrayList.get(2).getTitle());
        // Cancel discards the reorder; the dashboard and the server's saved customizations stay as
        // they were.
        activity.findViewById(R.id.btnCancelCustomizeCards).performClick();
        waitFor(() -> titles().equals(dashboard));
        assertTrue(server.pages.prefs(server.accounts.user("ann@example.com")).customizations.isEmpty());

        run(customize);
        customizeRows();
        // Chooses grid view and, via the spinner, a column count; the span count is checked later.
        activity.findViewById(R.id.rad_make_grid_view).performClick();
        ((Spinner) activity.findViewById(R.id.spn_cust_grid_view_column_count)).setSelection(1); // 3 columns
        activity.findViewById(R.id.txt_title_color).performClick();
        // Tapping the title colour opens a picker dialog; its swatch grid is found by walking the
        // decor view.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView[] swatches = new GridView[1];
        // The predicate stores each GridView it meets into the holder and returns true for it, so
        // the search stops with the first grid captured.
        ServerScreenTest.any(picker.getWindow().getDecorView(), v -> v instanceof GridView && (swatches[0] = (GridView) v) != null);
        // Picks swatch 0. Its colour is the first entry of the colour-picker string array, parsed
        // on the next lines.
        swatches[0].performItemClick(null, 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The value the grid's title text should have after Save.
        int colour = Color.parseColor(context.getResources().getStringArray(R.array.colorpicker_default_colors)[0]);
        // The rows are fetched again after the dialog so the drag works on laid-out, bound rows.
        rows = customizeRows();
        drag(rows, 4, 3); // Park Gate before City Museum
        View hide = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_remove_card);
        // The hide button must be on screen for performClick to act as a user's tap would.
        assertTrue(hide.isShown());
        hide.performClick(); // Acme Store
        activity.findViewById(R.id.btnSaveCustomizeCards).performClick();
        // The success toast shows the save round-trip has finished before the server's copy is
        // read.
        waitFor(() -> "Cards customized successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Customizations are stored per page, here under the key "dashboard".
        JsonObject saved = server.pages.prefs(server.accounts.user("ann@example.com")).customizations.get("dashboard");
        // After the second drag, Park Gate sits at index 3 of the saved customcards.
        assertEquals("Park Gate", saved.getAsJsonArray("customcards").get(3).getAsJsonObject().get("title").getAsString());
        // Six titles: the hidden card is gone and the order follows the saved list.
        waitFor(() -> activity.getCurrentFragment() instanceof CardsGridFragment && titles().size() == 6);
        assertEquals(List.of("Welcome, Ann", "My tag", "Cafe Hub", "Book Shelf", "Park Gate", "City Museum"), titles());
        RecyclerView grid = activity.getCurrentFragment().getView().findViewById(R.id.cards_recycler_view);
        // The span count equals the column count chosen in the spinner.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // At least one TextView showing Park Gate must carry the picked title colour.
        assertTrue(ServerScreenTest.any(grid, v -> v instanceof TextView && ServerScreenTest.shows(v, "Park Gate") && ((TextView) v).getCurrentTextColor() == colour));

        // the hidden card stays on the customize screen, grey, and hidden through a later Save
        run(customize);
        // The hidden card is still listed on the customize screen, at index 0.
        rows = customizeRows();
        assertEquals("Acme Store", CustomizeCardAdapter.customizedCardsArrayList.get(0).getTitle());
        View toolbar = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_toolbar);
        // A hidden row's toolbar is drawn light grey.
        assertEquals(Color.LTGRAY, ((ColorDrawable) toolbar.getBackground()).getColor());
        // Switching back to card view makes Save produce a CardsListFragment instead of a grid.
        activity.findViewById(R.id.rad_make_card_view).performClick();
        activity.findViewById(R.id.btnSaveCustomizeCards).performClick();
        waitFor(() -> activity.getCurrentFragment() instanceof CardsListFragment && titles().size() == 6);
        assertFalse(titles().contains("Acme Store"));
        // dragging it shows it again, after another row has moved across it
        run(customize);
        rows = customizeRows();
        // Another row is first moved across the hidden one, and then the hidden row itself is
        // dragged to a new place.
        drag(rows, 1, 0); // Cafe Hub before Acme Store
        drag(rows, 1, 2); // Acme Store after Book Shelf
        activity.findViewById(R.id.btnSaveCustomizeCards).performClick();
        // Seven titles mean the hidden card is shown again.
        waitFor(() -> activity.getCurrentFragment() instanceof CardsListFragment && titles().size() == 7);
        assertEquals(List.of("Welcome, Ann", "My tag", "Cafe Hub", "Book Shelf", "Acme Store", "Park Gate", "City Museum"), titles());
    }

    @Test
    public void nativeActionsStartThePhoneAndShareScreens() throws Exception {
        open();
        openCafe();
        // The cafe card's NATIVE actions, kept in the order the card lists them.
        List<InputWidgetDataSource> natives = new ArrayList<>();
        for (InputWidgetDataSource a : card("Cafe Hub").getInputWidgetDataSources())
            if (a.actionType.equals("NATIVE"))
                natives.add(a);
        // The first one starts a dial intent with the number checked below.
        run(natives.get(0));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+918040001001"), dial.getData());
        // The second one opens the share screen, passing the tag's public URL as the url extra.
        run(natives.get(1));
        assertEquals(Constants.URL_HOST + "/" + CAFE, startedIntent(ShareMakeShowDownloadQRActivity.class).getStringExtra("url"));
    }

    @Test
    public void nearbyTagsComeOnAMapNearestFirst() throws Exception {
        // The permission is granted and the network provider enabled before open(), so the nearby
        // flow finds location available.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open();
        // Request code 203 with a true result is the activity result that starts the nearby
        // lookup.
        activity.onActivityResult(203, Activity.RESULT_OK, new Intent().putExtra("result", true));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(12.9720);
        here.setLongitude(77.5949);
        // Delivers a location to the enabled provider's listeners, which lets the nearby request
        // go out.
        shadowOf(locationManager).simulateLocation(here);
        waitFor(() -> activity.getCurrentFragment() instanceof CardsMapFragment);
        // The map fragment gets the server's answer as a JSON string in its arguments.
        String cards = activity.getCurrentFragment().getArguments().getString("cardsJson");
        JSONArray elements = new JSONObject(cards).getJSONObject("data").getJSONArray("elements");
        // Three nearby tags come back, and the nearest one, the cafe, comes first.
        assertEquals(3, elements.length());
        assertEquals("Cafe Hub", elements.getJSONObject(0).getString("title"));
    }

    @Test
    public void nearbyWithLocationOffAsksToTurnItOn() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both the network and GPS providers disabled, the same activity result shows a
        // dialog instead of requesting a location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        activity.onActivityResult(203, Activity.RESULT_OK, new Intent().putExtra("result", true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.canNotAccessLocationServices), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void bottomBarTabOpensItsPage() throws Exception {
        open();
        AHBottomNavigation bar = activity.findViewById(R.id.bottomBar);
        // -1 stays only if no tab is titled "All tags", which the assertion below catches.
        int allTags = -1;
        for (int i = 0; i < bar.getItemsCount(); i++)
            if (bar.getItem(i).getTitle(activity).equals("All tags"))
                allTags = i;
        assertTrue(allTags >= 0);
        // Clicking the tab's view switches the screen to that tab's page, away from the dashboard.
        bar.getViewAtPosition(allTags).performClick();
        waitFor(() -> titles().contains("Park Gate") && !titles().contains("Welcome, Ann"));
        // The card body text must also be rendered on screen, not only the titles in the adapter.
        waitFor(() -> ServerScreenTest.shows(activity.getCurrentFragment().getView(), "Acme Store")
                && ServerScreenTest.shows(activity.getCurrentFragment().getView(), "Open 9 to 9"));
    }

    @Test
    public void showMoreOffersThePageButtonsAndTheScans() throws Exception {
        open();
        // ServerScreenTest.showMore opens the show-more sheet and returns its list.
        AbsListView list = ServerScreenTest.showMore(activity);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) // the sheet's header has no item
            offered.add(list.getAdapter().getItem(i) == null ? null : ((CustomDialogModel) list.getAdapter().getItem(i)).getTitle());
        // The sheet holds the page's buttons together with the QR and NFC scan entries; the
        // message prints the full list on failure.
        assertTrue(offered.toString(), offered.containsAll(List.of("My tasks", context.getString(R.string.scan_qr), context.getString(R.string.scan_nfc))));
        int tasks = offered.indexOf("My tasks");
        // A view from getView is passed as the clicked row; position and id are both set to the
        // index of "My tasks".
        list.performItemClick(list.getAdapter().getView(tasks, null, list), tasks, tasks);
        waitFor(() -> titles().contains("Restock shelves"));
    }

    @Test
    public void searchBoxOfAListAsksTheServer() throws Exception {
        open();
        // The five-argument refresh posts to the list URL with a null body, giving a five-card
        // list without the welcome card.
        activity.refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
        waitFor(() -> titles().size() == 5 && !titles().contains("Welcome, Ann"));
        View page = activity.getCurrentFragment().getView();
        // List pages show a filter-and-sort button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnFilterAndSort).getVisibility());
        ((TextView) page.findViewById(R.id.txt_search)).setText("book");
        // The text is typed, then 1100 ms of looper time pass so the search waits out its typing
        // pause before asking the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the typing pause
        waitFor(() -> titles().equals(List.of("Book Shelf")));
    }

    /** Robolectric's TabHost finds its tab widget only in an activity; the dialog's tabs run as Android's own. */
    @Implements(TabHost.class)
    public static class DialogTabHost extends ShadowViewGroup {
    }

    /**
     * With no overrides, TabSpec runs its real code inside the dialog, matching the TabHost shadow
     * above.
     */
    @Implements(TabHost.TabSpec.class)
    public static class DialogTabSpec {
    }

    @Test
    @Config(shadows = {DialogTabHost.class, DialogTabSpec.class})
    public void filterAndSortDialogNarrowsAndOrdersTheList() throws Exception {
        open();
        activity.refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
        waitFor(() -> titles().size() == 5 && !titles().contains("Welcome, Ann"));
        activity.getCurrentFragment().getView().findViewById(R.id.btnFilterAndSort).performClick();
        // The filter dialog is the latest one shown; its section list picks which option list is
        // filled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView sections = dialog.findViewById(R.id.lstSections);
        // Selecting section 0 fills lstElements with the kinds that can be checked.
        sections.performItemClick(null, 0, 0);
        ListView kinds = dialog.findViewById(R.id.lstElements);
        // Checks the first two kinds by clicking the checkbox inside views built straight from the
        // adapter.
        for (int i = 0; i < 2; i++) // Food and Tasks
            kinds.getAdapter().getView(i, null, kinds).findViewById(R.id.chkElement).performClick();
        ListView sorts = dialog.findViewById(R.id.lstSort);
        // Chooses the first sort option through its radio button.
        sorts.getAdapter().getView(0, null, sorts).findViewById(R.id.radElement).performClick(); // by name
        dialog.findViewById(R.id.btnApplyFilter).performClick();
        // Lets the dialog's apply step run before polling for the narrowed, name-sorted list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> titles().equals(List.of("Acme Store", "Book Shelf", "Cafe Hub")));
        // a tapped sort row takes the place of the order chosen before
        activity.getCurrentFragment().getView().findViewById(R.id.btnFilterAndSort).performClick();
        // The dialog is reopened, so the latest dialog is the new one.
        Dialog again = ShadowDialog.getLatestDialog();
        ((ListView) again.findViewById(R.id.lstSort)).performItemClick(null, 1, 1); // nearest
        again.findViewById(R.id.btnApplyFilter).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Sorting by the second option puts the cafe before the book shop.
        waitFor(() -> titles().equals(List.of("Acme Store", "Cafe Hub", "Book Shelf")));
    }

    @Test
    public void drawerOpensAboutAndSettings() throws Exception {
        open();
        // Reads the activity's private drawer field by reflection; setSelection with true runs the
        // drawer's click listener.
        Drawer drawer = ReflectionHelpers.getField(activity, "drawer");
        drawer.setSelection(5, true);
        // Each selection must start its screen; startedIntent waits for it and consumes the
        // intent.
        startedIntent(AboutActivity.class);
        drawer.setSelection(2, true);
        startedIntent(UserSettingsActivity.class);
    }

    @Test
    public void contextBarSwitchesWhoseTasksAreShown() throws Exception {
        open();
        // The account's own tag; the task list URL ends with it.
        String me = server.accounts.user("ann@example.com").tag;
        activity.refresh(Constants.TASK_GET_LIST + me, "GET", false, false);
        waitFor(() -> titles().contains("Restock shelves"));
        // The context bar starts on the tag of the loaded task list.
        assertEquals(me, activity.getCurrentSelectedContextData());
        Spinner context = activity.findViewById(R.id.spinner_context);
        // Two context entries; choosing the second reloads the tasks for that context.
        assertEquals(2, context.getCount());
        context.setSelection(1);
        waitFor(() -> titles().contains("Weekly stock count"));
        assertEquals(List.of("Weekly stock count", "Fix the shutter"), titles());
    }

    @Test
    public void aPagerTabWithItsOwnTabsShowsTheirCards() throws Exception {
        // The outer tab has pageType 2 and holds its own inner tab of pageType 1, which has one
        // text card.
        server.route("GET", "/v17/page/nested", r -> {
            JsonArray inner = StubServer.jsonArray(StubServer.json("title", "Inner", "pageType", 1, "elements",
                    StubServer.jsonArray(StubServer.json("cardtype", "textcard", "cardID", 1, "title", "Inner card"))));
            return StubServer.json("pagetype", 2, "title", "Nested", "data",
                    StubServer.json("elements", StubServer.jsonArray(StubServer.json("title", "Outer", "pageType", 2, "elements", inner))));
        });
        open();
        activity.refresh(Constants.URL_HOST + "/v17/page/nested", "GET", false, false);
        // The pager must render the inner tab's card, not just be the current fragment.
        waitFor(() -> activity.getCurrentFragment() instanceof CardsPagerFragment
                && ServerScreenTest.shows(activity.getCurrentFragment().getView(), "Inner card"));
    }

    @Test
    public void eachPageTypeGetsItsFragment() throws Exception {
        open();
        // Each URL answers with a different page type, and each type must produce its own fragment
        // class.
        activity.refresh(Constants.URL_HOST + "/v17/page/grid", "GET", false, false);
        waitFor(() -> activity.getCurrentFragment() instanceof CardsGridFragment);
        activity.refresh(Constants.URL_HOST + "/v17/page/tabs", "GET", false, false);
        waitFor(() -> activity.getCurrentFragment() instanceof CardsPagerFragment);
        activity.refresh(Constants.URL_HOST + "/v17/page/home", "GET", false, false);
        waitFor(() -> activity.getCurrentFragment() instanceof HomeScreenPagerFragment);
        activity.refresh(Constants.URL_HOST + "/v17/page/collapsing", "GET", false, false);
        // For the collapsing-toolbar page, the cards must also reach the adapter.
        waitFor(() -> activity.getCurrentFragment() instanceof CardsListWithCollapsingToolbarFragment && titles().contains("Park Gate"));
    }
}
