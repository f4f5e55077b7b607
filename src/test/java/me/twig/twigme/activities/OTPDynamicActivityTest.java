package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;

/** Job 8: the OTP step a server answer asks for (otp_verify), as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class OTPDynamicActivityTest extends ServerScreenTest {

    private static final String MOBILE = "9876543210";

    @Test
    public void postsTheCodeToTheServersUrlAndReturnsItsAnswer() throws Exception {
        api(cb -> TwigmeAPI.register(context, "Bob", MOBILE, "secret", "mobile", cb));
        api(cb -> TwigmeAPI.generateOTP(context, MOBILE, "user_activate", cb));
        String sent = server.accounts.otpSent(MOBILE, "user_activate");
        JSONObject otpVerify = new JSONObject().put("url", Constants.URL_HOST + "/v17/user/otp/activate").put("method", "POST")
                .put("json_data", new JSONObject().put("mobile", MOBILE).toString()).put("message", "Enter the code sent to " + MOBILE)
                .put("otp_size", "6");
        Activity activity = Robolectric.buildActivity(OTPDynamicActivity.class, new Intent().putExtra("otp_verify", otpVerify.toString())).setup().get();
        EditText otp = activity.findViewById(R.id.edtOTP);
        Button verify = activity.findViewById(R.id.btnOTPRegister);

        assertEquals(context.getString(R.string.pleaseEnterOTP), toastAfter(verify::performClick));
        otp.setText(sent.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid OTP", toastAfter(verify::performClick));
        assertFalse(activity.isFinishing());

        otp.setText(sent);
        assertEquals("Your account is activated", toastAfter(verify::performClick));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("result")).has("loginToken"));
        assertTrue(server.accounts.user(MOBILE).active);
    }
}
