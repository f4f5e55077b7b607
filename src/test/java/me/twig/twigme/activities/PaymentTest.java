/*
 * Follows a Razorpay payment from the "Scan & pay" page: the order's action starts PaymentActivity
 * with request code 929, and the test then calls the gateway's callbacks itself. The target
 * receives a post only on success, and the activity then finishes with RESULT_OK and the server's
 * answer in "result".
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.twig.twigme.R;

/**
 * Payments: Razorpay through PaymentActivity, started by the RAZORPAY action of the order on the
 * dashboard's "Scan & pay" page.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends ServerScreenTest {

    @Test
    public void razorpayCheckoutOpensAFailureShowsItsMessageAndOnlyAPaymentPostsToTheTarget() throws Exception {
        MainActivity main = mainScreen(logInAnn()).get();
        // Ann's tag serves as the order id, so the sink is read under that key.
        String order = server.accounts.user(ANN).tag;
        openFromMore(main, "Scan & pay");
        tap(main, "Annual plan", "Pay by Razorpay");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(929, started.requestCode);
        PaymentActivity payment = start(PaymentActivity.class, started.intent);
        assertEquals("Annual plan", ((TextView) payment.findViewById(R.id.txt_payment_name)).getText().toString());
        assertEquals("INR 499", ((TextView) payment.findViewById(R.id.txt_payment_amt)).getText().toString());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.txt_payment_amt).getVisibility());

        // The served checkout refuses to open without a merchant key, and none is set.
        payment.findViewById(R.id.btn_pay).performClick();
        // The toast text joins the app's error prefix to the checkout's own message.
        assertEquals(context.getString(R.string.errorInPayment) + "Please set your Razorpay API key in AndroidManifest.xml", ShadowToast.getTextOfLatestToast());

        // The error callback is called directly, as the gateway would call it.
        payment.onPaymentError(0, "Payment cancelled by user");
        assertEquals(context.getString(R.string.paymentFailed) + "Payment cancelled by user", ShadowToast.getTextOfLatestToast());
        // A failed payment posts nothing to the target.
        assertTrue(server.sink.received("pay", order).isEmpty());

        // Only test code can pay: the gateway's success callback, delivered by the test.
        payment.onPaymentSuccess("pay_T35T");
        // The activity finishes once the post to the target has been answered.
        waitFor(payment::isFinishing);
        List<JsonObject> posted = server.sink.received("pay", order);
        assertEquals(1, posted.size());
        assertEquals("pay_T35T", posted.get(0).get("razorpayPaymentID").getAsString());
        // The post carries both the payment id and the order id, the latter taken from the
        // action's target data.
        assertEquals(order, posted.get(0).get("orderId").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        JSONObject result = new JSONObject(shadowOf(payment).getResultIntent().getStringExtra("result"));
        // The page the server returned is passed back whole, as JSON text.
        assertEquals("Paid", result.getJSONObject("data").getJSONArray("elements").getJSONObject(0).getString("title"));
    }
}
