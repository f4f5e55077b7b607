/*
 * Exercises chat and push notifications end to end under Robolectric, against the test server that
 * the base class holds. Before each test, logIn registers and logs in ME and keeps the login
 * response for mainScreen. Pushes enter through push, which starts the push listener service with
 * a crafted intent and then drains the main looper, so notifications and database rows exist
 * before any assertion. Chat-page tests begin from projectChat, which seeds one comment from Bob
 * before the page opens. Some tests hold the server's monitor so that answers arrive only after
 * chosen events.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import me.twig.stubserver.Projects;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.gcm.TwigMeGcmListenerService;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.services.chat.ChatUnsentMessageService;

/**
 * Chat and notifications: pushes as the push service delivers them, the chat screens, the
 * resend of unsent messages and card chat, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends ServerScreenTest {

    /**
     * The account every test logs in as; the resend test also expects it as the "from" of the sent
     * message.
     */
    private static final String ME = "me@example.com";

    /**
     * Raw login response, set before each test and handed to mainScreen by projects.
     */
    private String login;

    /**
     * Registration must come first, because the login on the next line uses the same address and
     * password.
     */
    @Before
    public void logIn() {
        api(cb -> TwigmeAPI.register(context, "Me", ME, "secret", "email", cb));
        login = api(cb -> TwigmeAPI.loginTwigMe(context, ME, "secret", null, cb)).getResponseText();
    }

    /** The dashboard's "My projects" page, as the user opens it. */
    private MainActivity projects() {
        MainActivity main = mainScreen(login).get();
        openFromMore(main, "My projects");
        // The page loads asynchronously; waiting for the "Shop fit-out" card lets callers tap it
        // straight away.
        waitFor(() -> card(main, "Shop fit-out") != null);
        return main;
    }

    /** A push as the push service hands it over: the payload JSON under "message". */
    private void push(int id, JSONObject msg) throws Exception {
        // The tests read the notification back under the same number they pass as id: chat pushes
        // use 1 and card pushes use 2.
        Intent intent = new Intent(context, TwigMeGcmListenerService.class);
        intent.putExtra("from", "12345");
        // The payload is nested as a string, so push(2, m) sends {"id":2,"msg":m} under "message".
        intent.putExtra("message", new JSONObject().put("id", id).put("msg", msg).toString());
        Robolectric.buildService(TwigMeGcmListenerService.class, intent).create().startCommand(0, 1);
        // Drains work the service posted to the main thread, so the notification and stored rows
        // are in place when push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pushChatFromAnn(String text) throws Exception {
        pushChat("Ann", text);
    }

    private void pushChat(String name, String text) throws Exception {
        push(1, new JSONObject().put("emailfrom", name.toLowerCase() + "@example.com").put("ts", "2026-01-05 10:00:00").put("name", name)
                .put("ppurl", "null").put("chatroomname", name).put("messageid", "71").put("msg", text));
    }

    /** Robolectric's SearchManager knows no searchable screen; this one reads it from the manifest, as Android does. */
    @Implements(SearchManager.class)
    public static class ManifestSearchManager {
        /**
         * Reads the activity's "android.app.searchable" meta-data through the package manager and
         * returns null when there is none. Otherwise it builds the SearchableInfo through the
         * platform's non-public static getActivityMetaData, called by reflection.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName screen) throws PackageManager.NameNotFoundException {
            Context app = RuntimeEnvironment.getApplication();
            XmlResourceParser xml = app.getPackageManager().getActivityInfo(screen, PackageManager.GET_META_DATA)
                    .loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
            return xml == null ? null : ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml), ClassParameter.from(ComponentName.class, screen));
        }
    }

    /**
     * The url points at this server's dashboard for the business tag, and the timestamp is taken
     * afresh, so every call yields a new payload.
     */
    private JSONObject cardPush(String title) throws Exception {
        return new JSONObject().put("title", title).put("msg", "It is on its way").put("img", "null")
                .put("url", server.urlHost + "/v17/org/" + Constants.BUSINESS_TAG_ID + "/dashboard").put("method", "GET")
                .put("jsondata", "{}").put("timestamp", System.currentTimeMillis()).put("orgZviceID", Constants.BUSINESS_TAG_ID);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Opens the message database, looks up the contact row for the pair ME and Ann, and closes the
     * database; the chat screen expects this id in its "Contact ID" extra.
     */
    private long annContactId() {
        MessageDatabaseHelper db = new MessageDatabaseHelper(context).open();
        long id = db.get_contact_id(ME, "ann@example.com");
        db.close();
        return id;
    }

    /**
     * Bob and Ann both push under id 1, so the notification read back is the latest one, and it
     * opens the chat rooms list.
     */
    @Test
    @Config(shadows = ManifestSearchManager.class)
    public void pushedChatMessageIsStoredNotifiedAndListedInChatRooms() throws Exception {
        pushChat("Bob", "on my way");
        pushChatFromAnn("hi there");

        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());

        ContactActivity rooms = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        // Each sender gets their own room, so two pushes from two people give two rooms.
        assertEquals(2, rooms.room_list.size());

        MenuItem search = ((Toolbar) rooms.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search menu item must be expanded before a query can be submitted; submitting starts
        // a new ContactActivity, which nextStarted hands back.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("an", true);
        ContactActivity found = Robolectric.buildActivity(ContactActivity.class, nextStarted(rooms)).setup().get();
        // "an" matches Ann but not Bob, so one room remains, holding Ann's single unread message.
        assertEquals(1, found.room_list.size());
        assertEquals("Ann", found.room_list.get(0).getName());
        assertEquals("hi there", found.room_list.get(0).getLastMessage());
        assertEquals(1, found.room_list.get(0).getUnreadCount());
    }

    @Test
    public void messageSentWhileTheServerIsDownGoesOutWhenTheResendRuns() throws Exception {
        registerAnn();
        // Ann is on the team of a project: her card's Message action opens the chat with her
        MainActivity main = projects();
        tapCard(main, "Shop fit-out");
        waitFor(() -> card(main, "Ann") != null);
        run(main, "Ann", "MESSAGE");
        Intent intent = nextStarted(main);
        assertEquals(annContactId(), intent.getLongExtra("Contact ID", -1));
        assertEquals("Ann", intent.getStringExtra("Chat Room Name"));
        MessageActivity chat = start(MessageActivity.class, intent);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Clears any resend alarm that is already set, so an alarm seen later can only come from
        // the failed send.
        new ChatMessageAlarmReceiver().cancelAlarm(chat);
        assertNull(alarm(ChatMessageAlarmReceiver.class));

        server.stop();
        // The finally block restarts the server even if the wait times out, so the later steps and
        // other tests still reach it.
        try {
            ((EditText) chat.findViewById(R.id.message)).setText("see you at six");
            chat.findViewById(R.id.btn_send).performClick();
            // the failed send sets the resend alarm again
            waitFor(() -> alarm(ChatMessageAlarmReceiver.class) != null);
        } finally {
            server.start();
        }
        // The message is kept locally with send status 0, and the server has received nothing.
        assertEquals(1, chat.c_list.size());
        assertEquals(0, chat.c_list.get(0).getMessage_sent_status());
        assertTrue(server.accounts.chatMessages.isEmpty());

        // Firing the alarm makes the receiver start ChatUnsentMessageService; Robolectric records
        // the start but does not run it, so the test runs the service itself.
        alarms.fireAlarm(alarm(ChatMessageAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ChatUnsentMessageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ChatUnsentMessageService.class, started).create().handleIntent();
        waitFor(() -> !server.accounts.chatMessages.isEmpty());
        // The recorded message is turned back into text and parsed as org.json, so its fields can
        // be read by name.
        JSONObject sent = new JSONObject(server.accounts.chatMessages.get(0).toString());
        assertEquals("see you at six", sent.getString("message"));
        assertEquals(ME, sent.getString("from"));
        assertEquals("ann@example.com", sent.getString("to"));
        MessageDatabaseHelper db = new MessageDatabaseHelper(context).open();
        // The sync table empties only once the resend has succeeded, which is why this is a wait
        // and not a single check.
        waitFor(() -> db.getNumberOfSyncEntries() == 0);
        db.close();
    }

    /**
     * A card push under id 2 is posted as a notification that opens MainActivity, and it is also
     * stored for the notifications list.
     */
    @Test
    public void pushedNotificationShowsInTheListAndOpensItsPage() throws Exception {
        push(2, cardPush("Order shipped"));

        Notification notification = shadowOf(notificationManager()).getNotification(2);
        assertNotNull(notification);
        Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), fromNotification.getComponent().getClassName());

        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The list fills only after setup has run, so the looper is drained before the adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = (ListView) list.findViewById(R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        // With a null convertView the adapter inflates a fresh row, whose title view holds the
        // pushed title.
        TextView title = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.not_title);
        assertEquals("Order shipped", title.getText().toString());

        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The list passes on the same url and method as the notification itself, so both ways open
        // the same page.
        assertEquals(fromNotification.getStringExtra("url"), opened.getStringExtra("url"));
        assertEquals("GET", opened.getStringExtra("method"));
    }

    @Test
    public void quietHoursKeepThePushButPostNothing() throws Exception {
        long hour = 3600 * 1000;
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // The window starts one hour from now, so the present moment lies outside it; at 09:30,
        // for example, it reads "10:30-11:30".
        String window = hhmm.format(new Date(System.currentTimeMillis() + hour)) + "-" + hhmm.format(new Date(System.currentTimeMillis() + 2 * hour));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showNotificationInBetweenTimeOnly", true)
                .putString("show_notification_in_between_time", window).commit();
        // With showNotificationInBetweenTimeOnly set and now outside the window, the push is
        // received but nothing is posted under id 2.
        push(2, cardPush("Later"));
        assertNull(shadowOf(notificationManager()).getNotification(2));

        // The window is turned off, the tone is muted and vibration is set to "0", so the next
        // push is posted silently.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showNotificationInBetweenTimeOnly", false)
                .putBoolean("muteNotificationTone", true).putString("vibrateNotification", "0").commit();
        push(2, cardPush("Now"));
        Notification notification = shadowOf(notificationManager()).getNotification(2);
        assertNull(notification.sound);
        assertNull(notification.vibrate);
        // both are kept for the list
        assertEquals("2 new notifications", shadowOf(notification).getContentText().toString());
    }

    /** The chat page (pagetype 11) of a project on the dashboard's "My projects" page, with Bob's first comment. */
    private MainActivity projectChat() {
        // Bob must be registered so that the server can post comments as him.
        api(cb -> TwigmeAPI.register(context, "Bob", "bob@example.com", "secret", "email", cb));
        // Posted before the page opens, so the chat page starts with exactly one card.
        bobComments("Starting Monday");
        MainActivity main = projects();
        run(main, "Shop fit-out", "FETCH");
        // The FETCH action swaps in a CardsChatFragment; the wait also needs its view, which the
        // callers read.
        waitFor(() -> main.getCurrentFragment() instanceof CardsChatFragment && main.getCurrentFragment().getView() != null);
        return main;
    }

    private void bobComments(String text) {
        // Posts into the room of project 1 with an empty attachment list.
        server.chat.post(Projects.chatRoom(1), server.accounts.user("bob@example.com"), text, new ArrayList<>());
    }

    /** The push that a comment on the project's chat brings. */
    private void pushComment(int commentId) throws Exception {
        // Adds the room and the comment's number to an ordinary card push; it reuses notification
        // id 2.
        push(2, cardPush("Bob commented").put("groupSuffix", Projects.chatRoom(1)).put("commentID", commentId));
    }

    @Test
    public void commentPostedOnAChatPageComesBackOnTheNextFetch() throws Exception {
        MainActivity main = projectChat();
        View chat = main.getCurrentFragment().getView();
        CardAdapter cards = (CardAdapter) ((RecyclerView) chat.findViewById(R.id.cards_recycler_view)).getAdapter();
        // Only Bob's seeded comment is on the page so far.
        assertEquals(1, cards.getItemCount());

        ((EditText) chat.findViewById(R.id.edtMessage)).setText("Looks good");
        chat.findViewById(R.id.btnSend).performClick();
        // the placeholder gives way to the server's card
        waitFor(() -> cards.getItemCount() == 2 && cards.getItem(1).getCardId() == 2);
        // Comment numbers follow posting order: Bob's first is 1, this send is 2, and Bob's next
        // is 3.
        assertEquals("Looks good", cards.getItem(1).getContent());

        // Bob comments again; the push makes the page fetch what came after card 2
        bobComments("On my way");
        pushComment(3);
        waitFor(() -> cards.getItemCount() == 3);
        assertEquals("On my way", cards.getItem(2).getContent());
        // Comments from another user are aligned left.
        assertEquals("left", cards.getItem(2).getAlign());
    }

    @Test
    public void chatPushesAreFetchedAfterAFailedFetchAndPastACommentAlreadyShown() throws Exception {
        MainActivity main = projectChat();
        CardAdapter cards = cards(main);
        bobComments("On my way");
        server.accounts.expireSessions();
        // The count is taken before the push, so the wait below notices a new toast rather than an
        // old one.
        int toasts = ShadowToast.shownToastCount();
        pushComment(2);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        // Logging in again refreshes the session, so the repeated push for comment 2 can now be
        // fetched.
        api(cb -> TwigmeAPI.loginTwigMe(context, ME, "secret", null, cb));
        // after the failed fetch, the next push is fetched
        pushComment(2);
        waitFor(() -> cards.getItemCount() == 2);

        // the pushes for comments 3, 4 and 5 wait on the fetch for 3, which brings 4 along; 5 comes later
        bobComments("Almost there");
        bobComments("At the door");
        // While the server's monitor is held, the fetch for 3 stays pending and pushes 4 and 5
        // queue behind it; when it returns it brings 3 and 4, giving four cards.
        synchronized (server) {
            pushComment(3);
            pushComment(4);
            pushComment(5);
        }
        waitFor(() -> cards.getItemCount() == 4);
        bobComments("Here now");
        // Bob's "Here now" becomes comment 5, so this second push for 5 finds it and makes the
        // fifth card, at index 4.
        pushComment(5);
        waitFor(() -> cards.getItemCount() == 5);
        assertEquals("Here now", cards.getItem(4).getContent());
    }

    @Test
    public void chatSendAndFetchFailingAfterThePageIsLeftAreDropped() throws Exception {
        MainActivity main = projectChat();
        // The fragment is kept so that, after the page has been left, the test can check it is
        // detached.
        CardsChatFragment page = (CardsChatFragment) main.getCurrentFragment();
        bobComments("On my way");
        // the push's fetch and the send are answered only after the page is left, and refused
        synchronized (server) {
            pushComment(2);
            ((EditText) page.getView().findViewById(R.id.edtMessage)).setText("Looks good");
            page.getView().findViewById(R.id.btnSend).performClick();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // A null activity shows the fragment was detached before either answer arrived.
            assertNull(page.getActivity());
            // Expiring sessions while the server is still held means the pending fetch and send
            // are both refused once it is released.
            server.accounts.expireSessions();
        }
        // both failures reach the left page without harm
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> calls.getActiveCount() == 0);
        // Runs the failure callbacks that those calls posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The back press returned to the projects page, and that page is still shown.
        assertTrue(card(main, "Shop fit-out") != null);
    }

    @Test
    public void harmlessMistakesAreCaught() throws Exception {
        // Ann's push creates her contact row, which annContactId then finds.
        pushChatFromAnn("hi");
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("Contact ID", annContactId());
        intent.putExtra("Chat Room Name", "Ann");
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // Sending with an empty message box is refused with a toast.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(context.getString(R.string.enterMessage), ShadowToast.getTextOfLatestToast());

        chat.findViewById(R.id.imgEditChatRoomName).performClick();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        // The spaces around "ab" do not count toward the three-character minimum, so the rename is
        // refused and the dialog stays open.
        name.setText(" ab ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.minThreeChars), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        // A search intent with no query text is refused as soon as the screen is set up.
        Intent search = new Intent(context, ContactActivity.class).setAction(Intent.ACTION_SEARCH);
        Robolectric.buildActivity(ContactActivity.class, search).setup();
        assertEquals(context.getString(R.string.enterValidSearchString), ShadowToast.getTextOfLatestToast());
    }
}
