package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.google.gson.Gson;
import com.payu.payuui.Activity.PayUBaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.providers.InputWidgetDataSource;

/** Results that reach the main cards screen: PayU's answer (request 930) and the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityResultsTest extends ServerScreenTest {

    private MainActivity activity;

    @Before
    public void open() {
        activity = mainScreen(logInAnn()).get();
    }

    private List<String> titles() {
        return titles(activity);
    }

    @Test
    public void unpaidPayUShowsAFailureAndAPaidAnswerPostsToTheTarget() throws Exception {
        JSONObject form = new JSONObject().put("key", "merchantkey").put("txnid", "T7").put("hash", "h").put("amount", "10.00")
                .put("productinfo", "Plan").put("firstname", "Ann").put("email", "ann@example.com").put("surl", "null")
                .put("furl", "null").put("vas_for_mobile_sdk_hash", "v").put("payment_related_details_for_mobile_sdk", "p");
        JSONObject action = new JSONObject().put("actionType", "PAYUBIZ").put("title", "Pay").put("payData", form.toString())
                .put("targetActionUrl", server.sink.url("pay", "7")).put("targetMethod", "POST").put("targetJsondata", "{\"orderId\":7}");
        Button button = new Button(activity);
        new ActionsListener(context, activity, new Gson().fromJson(action.toString(), InputWidgetDataSource.class), button).performAction(button);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(930, started.requestCode);

        PayUBaseActivity payu = Robolectric.buildActivity(PayUBaseActivity.class, started.intent).setup().get();
        String shown = toastAfter(() -> shadowOf(activity).receiveResult(started.intent, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent()));
        assertEquals(context.getString(R.string.oopsSomethingWentWrong), shown);
        assertEquals(0, server.sink.received("pay", "7").size());

        Intent paid = new Intent().putExtra("targetActionUrl", started.intent.getStringExtra("targetActionUrl"))
                .putExtra("targetMethod", "POST").putExtra("targetJsondata", "{\"orderId\":7}")
                .putExtra(context.getString(R.string.cb_payu_response), "{\"status\":\"success\",\"mihpayid\":\"P99\"}");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, paid);
        waitFor(() -> titles().contains("Paid"));
        assertEquals(7, server.sink.received("pay", "7").get(0).get("orderId").getAsInt());
        assertEquals("P99", server.sink.received("pay", "7").get(0).get("mihpayid").getAsString());
    }

    private AlertDialog upgradePrompt(boolean force) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_new_version_available").putExtra("force_upgrade", force));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void upgradePromptRemindsLaterUnlessForcedWhenCancelCloses() {
        AlertDialog later = upgradePrompt(false);
        assertEquals(context.getString(R.string.upgrade_message), shadowOf(later).getMessage().toString());
        later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !later.isShowing());
        assertFalse(activity.isFinishing());

        AlertDialog forced = upgradePrompt(true);
        assertEquals(context.getString(R.string.force_upgrade_message), shadowOf(forced).getMessage().toString());
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
    }
}
