package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

import me.twig.stubserver.StubServer;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.services.chat.ChatUnsentMessageService;

/**
 * Chat and notifications: pushes as the push service delivers them, the chat screens, the
 * resend of unsent messages and card chat, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static final String ME = "me@example.com";
    private static StubServer server;
    private Application context;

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
    public void setUp() throws Exception {
        server.reset();
        context = RuntimeEnvironment.getApplication();
        Boolean[] done = new Boolean[1];
        TwigmeAPI.IAPICallback callback = new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult r) { done[0] = true; }
            public void failure(TwigmeAPI.CallResult r) { done[0] = false; }
        };
        TwigmeAPI.register(context, "Me", ME, "secret", "email", callback);
        waitFor(() -> done[0] != null);
        done[0] = null;
        TwigmeAPI.loginTwigMe(context, ME, "secret", null, callback);
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
    }

    /** Lets TwigmeAPI's background thread answer and the main looper run its callbacks. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void unsentMessageGoesOutWhenTheResendRuns() throws Exception {
        // as MessageActivity keeps a message the server did not take
        MessageDatabaseHelper db = new MessageDatabaseHelper(context).open();
        db.createEntryContact(ME, "Ann", "null", "ann@example.com", null);
        long ann = db.get_contact_id(ME, "ann@example.com");
        db.createChatroomEntry("Ann", "2026-01-05 10:00:00");
        db.createEntryMessage(ann, "see you at six", "2026-01-05 10:01:00", 0, 0, 1, 0, "Ann", "0");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        new ChatMessageAlarmReceiver().setAlarm(context, context.getResources().getInteger(R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ChatUnsentMessageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ChatUnsentMessageService.class, started).create().handleIntent();
        waitFor(() -> db.getNumberOfSyncEntries() == 0);
        JSONObject sent = new JSONObject(server.accounts.chatMessages.get(0).toString());
        assertEquals("see you at six", sent.getString("message"));
        assertEquals(ME, sent.getString("from"));
        assertEquals("ann@example.com", sent.getString("to"));
        db.close();
    }
}
