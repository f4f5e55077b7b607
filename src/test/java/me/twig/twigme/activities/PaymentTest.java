package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.twig.twigme.R;

/**
 * Payments: Razorpay through PaymentActivity, started with the extras of a RAZORPAY action.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends ServerScreenTest {

    @Test
    public void razorpayCheckoutOpensAFailureShowsItsMessageAndOnlyAPaymentPostsToTheTarget() throws Exception {
        Intent intent = new Intent(context, PaymentActivity.class)
                .putExtra("url", server.sink.url("pay", "42"))
                .putExtra("method", "POST")
                .putExtra("jsondata", "{\"orderId\":42}")
                .putExtra("payment_data", "{\"name\":\"Annual plan\",\"description\":\"One year\",\"currency\":\"INR\",\"amount\":\"49950\",\"userEmail\":\"ann@example.com\"}");
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        assertEquals("Annual plan", ((TextView) payment.findViewById(R.id.txt_payment_name)).getText().toString());
        assertEquals("INR 499", ((TextView) payment.findViewById(R.id.txt_payment_amt)).getText().toString());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.txt_payment_amt).getVisibility());

        // The served checkout refuses to open without a merchant key, and none is set.
        payment.findViewById(R.id.btn_pay).performClick();
        assertEquals(context.getString(R.string.errorInPayment) + "Please set your Razorpay API key in AndroidManifest.xml", ShadowToast.getTextOfLatestToast());

        payment.onPaymentError(0, "Payment cancelled by user");
        assertEquals(context.getString(R.string.paymentFailed) + "Payment cancelled by user", ShadowToast.getTextOfLatestToast());
        assertTrue(server.sink.received("pay", "42").isEmpty());

        // Only test code can pay: the gateway's success callback, delivered by the test.
        payment.onPaymentSuccess("pay_T35T");
        waitFor(payment::isFinishing);
        List<JsonObject> posted = server.sink.received("pay", "42");
        assertEquals(1, posted.size());
        assertEquals("pay_T35T", posted.get(0).get("razorpayPaymentID").getAsString());
        assertEquals(42, posted.get(0).get("orderId").getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        JSONObject result = new JSONObject(shadowOf(payment).getResultIntent().getStringExtra("result"));
        assertEquals("Paid", result.getJSONObject("data").getJSONArray("elements").getJSONObject(0).getString("title"));
    }
}
