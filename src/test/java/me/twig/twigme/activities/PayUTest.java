package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.google.gson.Gson;
import com.payu.payuui.Activity.PayUBaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * PayU: a card's PAYUBIZ action checks the payment form, then opens PayU's payment screen, whose
 * stand-in answers that nothing was paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayUTest extends ServerScreenTest {

    private static Button payButton(Activity host, JSONObject payData) throws Exception {
        JSONObject action = new JSONObject().put("actionType", "PAYUBIZ").put("title", "Pay").put("payData", payData.toString())
                .put("targetActionUrl", server.sink.url("pay", "7")).put("targetMethod", "POST").put("targetJsondata", "{\"orderId\":7}");
        Button button = new Button(host);
        button.setOnClickListener(new ActionsListener(host, host, new Gson().fromJson(action.toString(), InputWidgetDataSource.class), button));
        return button;
    }

    @Test
    public void aFormMissingFieldsIsRefusedAndAFullOneOpensPayUWhichAnswersUnpaid() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject form = new JSONObject().put("key", "merchantkey").put("txnid", "T7").put("hash", "h").put("amount", "10.00")
                .put("productinfo", "Plan").put("firstname", "Ann").put("surl", "null").put("furl", "null")
                .put("vas_for_mobile_sdk_hash", "v").put("payment_related_details_for_mobile_sdk", "p");

        payButton(host, form).performClick();
        assertEquals("[Invalid email]", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        payButton(host, form.put("email", "ann@example.com")).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(930, started.requestCode);
        Intent payu = started.intent;
        assertEquals(PayUBaseActivity.class.getName(), payu.getComponent().getClassName());
        assertEquals(server.sink.url("pay", "7"), payu.getStringExtra("targetActionUrl"));

        PayUBaseActivity screen = Robolectric.buildActivity(PayUBaseActivity.class, payu).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, server.sink.received("pay", "7").size());
    }
}
