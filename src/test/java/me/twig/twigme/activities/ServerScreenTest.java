package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Button;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import me.twig.stubserver.StubServer;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * Screens against the stand-in server, started per class and emptied per test. The app calls the
 * server on a background thread and answers on the main looper, so the tests let the looper run
 * until what they wait for has happened.
 */
public abstract class ServerScreenTest {

    protected static StubServer server;
    protected Application context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() {
        server.reset();
        context = RuntimeEnvironment.getApplication();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of the toast that the action leads to. */
    static String toastAfter(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    protected interface Call {
        void run(TwigmeAPI.IAPICallback callback);
    }

    protected static final String ANN = "ann@example.com";

    void registerAnn() {
        api(cb -> TwigmeAPI.register(context, "Ann", ANN, "secret", "email", cb));
    }

    /** Ann registers and logs in; gives the login answer that the login screen hands the main screen. */
    protected String logInAnn() {
        registerAnn();
        return api(cb -> TwigmeAPI.loginTwigMe(context, ANN, "secret", null, cb)).getResponseText();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The main screen as the login screen opens it with that answer, once it shows the dashboard's cards. */
    protected ActivityController<MainActivity> mainScreen(String login) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("dashboard_response_in_login", login);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> titles(controller.get()).contains("Cafe Hub"));
        return controller;
    }

    /** The adapter of the cards on the main screen's page, null while it shows none. */
    static CardAdapter cards(MainActivity main) {
        return cards(main.getCurrentFragment());
    }

    /** The adapter of the cards on a page, null while it shows none. */
    static CardAdapter cards(Fragment page) {
        RecyclerView list = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.cards_recycler_view);
        return list == null ? null : (CardAdapter) list.getAdapter();
    }

    /** The card of that title on the main screen's page, null while there is none. */
    protected static CardModel card(MainActivity main, String title) {
        CardAdapter adapter = cards(main);
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).getTitle()))
                return adapter.getItem(i);
        return null;
    }

    /** Titles of the cards on the main screen's page (blank spacer cards left out). */
    protected static List<String> titles(MainActivity main) {
        return titles(cards(main));
    }

    /** Titles of the adapter's cards (blank spacer cards left out). */
    protected static List<String> titles(CardAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).getTitle() != null && !adapter.getItem(i).getTitle().trim().isEmpty())
                titles.add(adapter.getItem(i).getTitle());
        return titles;
    }

    /** Clicks the shown bottom bar's last button and gives the "Show more" sheet's list it opens. */
    static AbsListView showMore(MainActivity main) {
        AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        assertTrue(bar.isShown());
        assertTrue(bar.getViewAtPosition(bar.getItemsCount() - 1).performClick());
        waitFor(() -> main.findViewById(R.id.dialogplus_list) != null);
        return main.findViewById(R.id.dialogplus_list);
    }

    /** Opens a page from the dashboard's "Show more" sheet, as a user does. */
    protected static void openFromMore(MainActivity main, String title) {
        AbsListView list = showMore(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) != null && title.equals(((CustomDialogModel) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("no " + title + " in the sheet");
    }

    /** Taps the button of that title on the card of that title on the main screen's page, as its list binds them. */
    static void tap(MainActivity main, String cardTitle, String buttonTitle) {
        waitFor(() -> card(main, cardTitle) != null);
        CardAdapter adapter = cards(main);
        int i = 0;
        while (!cardTitle.equals(adapter.getItem(i).getTitle()))
            i++;
        CardAdapter.CardViewHolder holder = adapter.onCreateViewHolder((ViewGroup) main.getCurrentFragment().getView(), adapter.getItemViewType(i));
        adapter.onBindViewHolder(holder, i);
        ArrayList<View> buttons = new ArrayList<>();
        holder.itemView.findViewsWithText(buttons, buttonTitle, View.FIND_VIEWS_WITH_TEXT);
        for (View button : buttons)
            if (button instanceof Button && buttonTitle.contentEquals(((Button) button).getText())) {
                button.performClick();
                return;
            }
        throw new AssertionError("no " + buttonTitle + " on " + cardTitle);
    }

    /** The alarm set to broadcast to that receiver, null while none is. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Whether the view or one under it passes the test, tried in order until one does. */
    static boolean any(View view, Predicate<View> test) {
        if (test.test(view))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (any(((ViewGroup) view).getChildAt(i), test))
                    return true;
        return false;
    }

    /** Whether a shown text view inside the view reads the text. */
    static boolean shows(View view, String text) {
        return any(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
    }

    /** Taps the card that shows the text, once a card list of the screen shows it. */
    static void tapCard(Activity screen, String text) {
        waitFor(() -> any(screen.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView && shows(v, text) && v.performClick()));
    }

    /** Runs a card's action as a tap on its button does, and gives the screen it opens. */
    static ShadowActivity.IntentForResult run(MainActivity main, String cardTitle, String actionType) {
        CardModel card = card(main, cardTitle);
        for (InputWidgetDataSource action : card.getInputWidgetDataSources())
            if (action.actionType.equals(actionType)) {
                new ActionsListener(main.getApplication(), main, action, false, card.getCardId(), card.isSaveCardOffline())
                        .performAction(new Button(main));
                return shadowOf(main).getNextStartedActivityForResult();
            }
        throw new AssertionError("no " + actionType + " on " + cardTitle);
    }

    /** Runs an app call to the server as a screen would, and tells whether it succeeded. */
    static TwigmeAPI.CallResult api(Call call) {
        final TwigmeAPI.CallResult[] result = new TwigmeAPI.CallResult[1];
        call.run(new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                result[0] = callResult;
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                throw new AssertionError(callResult.getFailureMessage());
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }
}
