/*
 * Checks that a PAYUBIZ action refuses an incomplete payment form. The form is checked when the
 * button is tapped: a bad form shows a toast and opens nothing.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * PayU: a card's PAYUBIZ action checks the payment form before it opens PayU's payment screen
 * (MainActivityResultsTest runs the one that the dashboard's "Scan & pay" page offers).
 */
@RunWith(RobolectricTestRunner.class)
public class PayUTest extends ServerScreenTest {

    /**
     * Builds the action as JSON, parses it with Gson into an InputWidgetDataSource and sets it as
     * the click listener; the payment data travels as a string, and the target is the server's
     * "pay" sink for order 7.
     */
    private static Button payButton(Activity host, JSONObject payData) throws Exception {
        JSONObject action = new JSONObject().put("actionType", "PAYUBIZ").put("title", "Pay").put("payData", payData.toString())
                .put("targetActionUrl", server.sink.url("pay", "7")).put("targetMethod", "POST").put("targetJsondata", "{\"orderId\":7}");
        Button button = new Button(host);
        button.setOnClickListener(new ActionsListener(host, host, new Gson().fromJson(action.toString(), InputWidgetDataSource.class), button));
        return button;
    }

    @Test
    public void aFormMissingFieldsIsRefusedAndNoPaymentScreenOpens() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Every field but "email" is present, so the form check stops there.
        JSONObject form = new JSONObject().put("key", "merchantkey").put("txnid", "T7").put("hash", "h").put("amount", "10.00")
                .put("productinfo", "Plan").put("firstname", "Ann").put("surl", "null").put("furl", "null")
                .put("vas_for_mobile_sdk_hash", "v").put("payment_related_details_for_mobile_sdk", "p");

        payButton(host, form).performClick();
        // The refusal names the failing field inside brackets.
        assertEquals("[Invalid email]", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
