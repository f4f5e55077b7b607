/*
 * Drives the input screen the way a card's action reaches it. An ActionsListener on a bare card
 * list screen starts the screen for a result, and the recorded intent is then replayed into a real
 * InteractionActivity. The screen builds its widgets from the action; the test finds them by the
 * hash code of their ID property, fills them in and clicks submit. The server's sink records each
 * posted body under its path, so the tests can check every field merged with the action's own
 * data, or check that nothing arrived. The offline case seeds a card row in the offline database
 * and removes the network before the screen opens.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * The INPUT screen as a card's action opens it: widgets built from the action, required inputs,
 * the values posted to the action URL, and the offline queue.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractionActivityTest extends ServerScreenTest {

    /** A task card's INPUT action as the server sends it: a required comment, a check box, a choice and a read-only reference. */
    private InputWidgetDataSource closeTaskAction() {
        // The action's data field is itself a JSON string, so its quotes are escaped twice; its
        // taskId is expected back in the posted body beside the inputs. Only the comment is
        // REQUIRED, and the read-only ref still carries its DEFAULT of R-1 into the post.
        String json = "{\"actionType\":\"INPUT\",\"title\":\"Close task\",\"method\":\"post\","
                + "\"actionUrl\":\"" + server.sink.url("input", "7") + "\",\"data\":\"{\\\"taskId\\\":\\\"7\\\"}\",\"inputs\":["
                + "{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"comment\"},{\"name\":\"HINT\",\"value\":\"Comment\"},{\"name\":\"REQUIRED\",\"value\":\"true\"}]},"
                + "{\"widget\":\"CheckBox\",\"properties\":[{\"name\":\"ID\",\"value\":\"done\"},{\"name\":\"TEXT\",\"value\":\"Done\"}]},"
                + "{\"widget\":\"RadioGroup\",\"properties\":[{\"name\":\"ID\",\"value\":\"status\"},{\"name\":\"BUTTONS\",\"values\":[\"Open\",\"Closed\"]},{\"name\":\"DEFAULT\",\"value\":\"Open\"}]},"
                + "{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"ref\"},{\"name\":\"DEFAULT\",\"value\":\"R-1\"},{\"name\":\"READ_ONLY\",\"value\":\"true\"}]}]}";
        return new Gson().fromJson(json, InputWidgetDataSource.class);
    }

    /** Opened as a card's action button opens it, through the app's ActionsListener, on card 7. */
    private InteractionActivity open(boolean saveOffline) {
        // Built but never set up: it only serves as the activity the listener starts from, so the
        // started intent can be read back from its shadow.
        ScanActivity cardsScreen = Robolectric.buildActivity(ScanActivity.class).get();
        new ActionsListener(context, cardsScreen, closeTaskAction(), false, 7, saveOffline).performAction(null);
        // Robolectric only records the start, so the intent and its request code are read back
        // here. The same intent then opens the screen through setup(), which takes it through
        // create, start and resume.
        ShadowActivity.IntentForResult started = shadowOf(cardsScreen).getNextStartedActivityForResult();
        assertEquals(909, started.requestCode);
        return Robolectric.buildActivity(InteractionActivity.class, started.intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T view(Activity activity, String id) {
        // Generated widgets are found by the hash code of their ID property, so this finds only
        // views whose id the screen set that way. The unchecked cast fails at the caller if the
        // view has another type.
        return (T) activity.findViewById(id.hashCode());
    }

    private static void fillAndSubmit(InteractionActivity activity, String comment) {
        ((EditText) view(activity, "comment")).setText(comment);
        ((CheckBox) view(activity, "done")).setChecked(true);
        RadioGroup status = view(activity, "status");
        // Child 1 is the second of the BUTTONS, Closed. It differs from the DEFAULT Open, so the
        // posted value shows that the user's choice replaced the default.
        status.check(status.getChildAt(1).getId());
        activity.findViewById(R.id.btn_interaction_submit).performClick();
    }

    @Test
    public void postsEachInputUnderItsIdWithTheActionDataAndReturnsTheAnswer() throws Exception {
        InteractionActivity activity = open(false);
        assertEquals("Close task", activity.getSupportActionBar().getTitle().toString());
        EditText comment = view(activity, "comment");
        assertEquals("Comment", comment.getHint().toString());
        assertTrue(comment.isEnabled());
        assertFalse(((EditText) view(activity, "ref")).isEnabled());
        RadioGroup status = view(activity, "status");
        // Before any input, the button whose text equals DEFAULT is the checked one.
        assertEquals("Open", ((RadioButton) status.findViewById(status.getCheckedRadioButtonId())).getText().toString());

        fillAndSubmit(activity, "Fixed the pump");
        // The test waits for the screen to finish before it reads the sink, so the post has been
        // answered by then.
        waitFor(activity::isFinishing);

        List<JsonObject> received = server.sink.received("input", "7");
        assertEquals(1, received.size());
        JsonObject body = received.get(0);
        assertEquals("7", body.get("taskId").getAsString());
        assertEquals("Fixed the pump", body.get("comment").getAsString());
        assertEquals("true", body.get("done").getAsString());
        assertEquals("Closed", body.get("status").getAsString());
        assertEquals("R-1", body.get("ref").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result extra holds the reply as a JSON string; its received count of 1 agrees with
        // the single body the sink recorded.
        assertEquals(1, new JSONObject(result.getStringExtra("result")).getInt("received"));
        assertTrue(result.getBooleanExtra("submitFetch", false));
    }

    @Test
    public void anEmptyRequiredInputSendsNothing() throws Exception {
        InteractionActivity activity = open(false);

        // Two spaces count as empty for a required input, so having the other widgets filled does
        // not let the submit through.
        fillAndSubmit(activity, "  ");
        // Runs anything the click posted to the main thread, so a submission it queued would show
        // up in the checks below.
        ShadowLooper.idleMainLooper();

        assertNotNull(((EditText) view(activity, "comment")).getError());
        assertFalse(activity.isFinishing());
        assertTrue(server.sink.received("input", "7").isEmpty());
    }

    @Test
    public void withoutAConnectionASaveOfflineInputWaitsInTheCardsSyncRow() throws Exception {
        // The card list keeps a row per offline card; the screen fills it for SyncCardInteractionService.
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        // The row exists before the screen opens and is keyed to the task list URL for card 7.
        // After submit it must be the only row, now holding the action URL and the typed values.
        offlineDbHelper.open();
        offlineDbHelper.createOfflineCardInteractionEntry(server.urlHost + "/v17/user/tasks", "7", "{}", "", "", "");
        offlineDbHelper.close();
        // With no active network the screen takes the save-offline path that open(true) allowed.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InteractionActivity activity = open(true);

        fillAndSubmit(activity, "Fixed offline");
        waitFor(activity::isFinishing);

        // Nothing reached the server, and the result tells the card screen the input ran in
        // offline mode.
        assertTrue(server.sink.received("input", "7").isEmpty());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("offlineMode", false));
        offlineDbHelper.open();
        ArrayList<SyncDataModel> rows = offlineDbHelper.getUnSyncDataOfCardInteractionTable();
        offlineDbHelper.close();
        assertEquals(1, rows.size());
        assertEquals(server.sink.url("input", "7"), rows.get(0).getUrl());
        assertEquals("Fixed offline", new JSONObject(rows.get(0).getJsonData()).getString("comment"));
    }
}
