/*
 * Drives phone verification from the "Verify phone" page: the Phone card's action opens a form,
 * its result makes MainActivity start OTPDynamicActivity with request code 909, and the code
 * entered there is checked on the server. The test forwards each activity result to MainActivity
 * by hand, because Robolectric does not deliver results on its own. The server's accounts record
 * every code sent, so the test can type the real one and check that a resend replaces it.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import me.twig.twigme.R;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;

/** Job 8: the OTP step a server answer asks for (otp_verify), as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class OTPDynamicActivityTest extends ServerScreenTest {

    /**
     * Typed into the form, and used to look up the codes sent for "verify_phone".
     */
    private static final String MOBILE = "9876543210";

    @Test
    public void theVerifyPhoneFormAsksForTheSentCodeResendsANewOneAndOnlyThatVerifiesThePhone() throws Exception {
        MainActivity main = mainScreen(logInAnn()).get();
        openFromMore(main, "Verify phone");
        waitFor(() -> card(main, "Phone") != null);
        CardModel phone = card(main, "Phone");
        // The listener is built from the card's first input source and fired with a fresh Button,
        // just as a tap on the card's action would.
        new ActionsListener(context, main, phone.getInputWidgetDataSources()[0], false, phone.getCardId(), phone.isSaveCardOffline())
                .performAction(new Button(main));
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        InteractionActivity interaction = Robolectric.buildActivity(InteractionActivity.class, form.intent).setup().get();
        ((EditText) interaction.findViewById("mobile".hashCode())).setText(MOBILE);
        interaction.findViewById(R.id.btn_interaction_submit).performClick();
        waitFor(interaction::isFinishing);
        // Hands the form's result to MainActivity, which answers by starting the OTP step.
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(interaction).getResultIntent());
        ShadowActivity.IntentForResult step = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(909, step.requestCode);

        Activity activity = Robolectric.buildActivity(OTPDynamicActivity.class, step.intent).setup().get();
        EditText otp = activity.findViewById(R.id.edtOTP);
        Button verify = activity.findViewById(R.id.btnOTPRegister);
        // An empty code is refused with a toast before anything is sent.
        assertEquals(context.getString(R.string.pleaseEnterOTP), toastAfter(verify::performClick));
        String sent = server.accounts.otpSent(MOBILE, "verify_phone");
        TextView timer = activity.findViewById(R.id.txt_otp_timer);
        // Advancing the main clock by 100 seconds lets the countdown run down to its 3-minute
        // reading.
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertTrue(timer.getText().toString().startsWith("3 Minutes"));
        assertEquals("A new code was sent to " + MOBILE, toastAfter(activity.findViewById(R.id.btnResendOTP)::performClick));
        // A resend restarts the countdown; the pattern accepts 4 or 5 minutes, since the exact
        // reading depends on rounding.
        assertTrue(timer.getText().toString().matches("[45] Minutes .*"));
        String resent = server.accounts.otpSent(MOBILE, "verify_phone");
        assertNotEquals(sent, resent);
        otp.setText(sent);
        // Once a new code is sent, the first one is refused and the screen stays open.
        assertEquals("Invalid OTP", toastAfter(verify::performClick));
        assertFalse(activity.isFinishing());

        otp.setText(resent);
        assertEquals("Your phone is verified", toastAfter(verify::performClick));
        assertTrue(activity.isFinishing());
        // Passes the OTP screen's result on, so MainActivity reloads the page and the Phone card
        // shows the number as verified.
        shadowOf(main).receiveResult(step.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        waitFor(() -> card(main, "Phone") != null && ("Verified: " + MOBILE).equals(card(main, "Phone").getContent()));
        assertEquals(MOBILE, server.accounts.user(ANN).verifiedPhone);
    }
}
