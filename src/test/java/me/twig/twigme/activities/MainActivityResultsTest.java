/*
 * Covers results that come back to the cards screen from outside, while Ann is logged in. One test
 * follows the PayU payment result. Another covers the upgrade prompt sent as a local broadcast.
 * Results are injected with Robolectric's receiveResult, and the broadcast is sent through
 * LocalBroadcastManager. Checks then wait for the toast, for the server sink's records, or for the
 * dialog and the activity's finishing state.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.payu.payuui.Activity.PayUBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.twig.twigme.R;

/** Results that reach the main cards screen: PayU's answer (request 930) and the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityResultsTest extends ServerScreenTest {

    private MainActivity activity;

    /**
     * Runs before each test, so every test begins on a fresh screen already logged in as Ann.
     */
    @Before
    public void open() {
        activity = mainScreen(logInAnn()).get();
    }

    private List<String> titles() {
        return titles(activity);
    }

    @Test
    public void unpaidPayUShowsAFailureAndAPaidAnswerPostsToTheTarget() throws Exception {
        // Ann's tag is the order id that the payment record must carry.
        String order = server.accounts.user(ANN).tag;
        openFromMore(activity, "Scan & pay");
        tap(activity, "Annual plan", "Pay by PayU");
        // Paying by PayU must start PayUBaseActivity for a result with request code 930.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(930, started.requestCode);
        assertOpens(PayUBaseActivity.class, started.intent);

        // The PayU screen is built and set up, then its result is passed back untouched. No
        // payment is made, so the main screen must show the failure toast and post nothing.
        PayUBaseActivity payu = Robolectric.buildActivity(PayUBaseActivity.class, started.intent).setup().get();
        String shown = toastAfter(() -> shadowOf(activity).receiveResult(started.intent, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent()));
        assertEquals(context.getString(R.string.oopsSomethingWentWrong), shown);
        assertEquals(0, server.sink.received("pay", order).size());

        // Copies the request's extras and adds a PayU response with status success and mihpayid
        // P99 under the cb_payu_response key.
        Intent paid = new Intent().putExtras(started.intent)
                .putExtra(context.getString(R.string.cb_payu_response), "{\"status\":\"success\",\"mihpayid\":\"P99\"}");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, paid);
        // The post happens asynchronously. Waiting for a "Paid" card comes first, so the sink
        // checks below see the record.
        waitFor(() -> titles().contains("Paid"));
        assertEquals(order, server.sink.received("pay", order).get(0).get("orderId").getAsString());
        assertEquals("P99", server.sink.received("pay", order).get(0).get("mihpayid").getAsString());
    }

    private AlertDialog upgradePrompt(boolean force) {
        // The force_upgrade flag picks between the two prompts. The helper waits until the latest
        // dialog is an AlertDialog that is showing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_new_version_available").putExtra("force_upgrade", force));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void upgradePromptRemindsLaterUnlessForcedWhenCancelCloses() {
        AlertDialog later = upgradePrompt(false);
        assertEquals(context.getString(R.string.upgrade_message), shadowOf(later).getMessage().toString());
        // Without force, the negative button only closes the prompt and the screen stays open.
        later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !later.isShowing());
        assertFalse(activity.isFinishing());

        AlertDialog forced = upgradePrompt(true);
        assertEquals(context.getString(R.string.force_upgrade_message), shadowOf(forced).getMessage().toString());
        // With force, the same button must finish the activity.
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
    }
}
