package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import me.twig.twigme.R;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;

/** Job 8: the OTP step a server answer asks for (otp_verify), as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class OTPDynamicActivityTest extends ServerScreenTest {

    private static final String MOBILE = "9876543210";

    @Test
    public void theVerifyPhoneFormAsksForTheSentCodeAndTheRightOneVerifiesThePhone() throws Exception {
        MainActivity main = mainScreen(logInAnn()).get();
        openFromMore(main, "Verify phone");
        waitFor(() -> card(main, "Phone") != null);
        CardModel phone = card(main, "Phone");
        new ActionsListener(context, main, phone.getInputWidgetDataSources()[0], false, phone.getCardId(), phone.isSaveCardOffline())
                .performAction(new Button(main));
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        InteractionActivity interaction = Robolectric.buildActivity(InteractionActivity.class, form.intent).setup().get();
        ((EditText) interaction.findViewById("mobile".hashCode())).setText(MOBILE);
        interaction.findViewById(R.id.btn_interaction_submit).performClick();
        waitFor(interaction::isFinishing);
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(interaction).getResultIntent());
        ShadowActivity.IntentForResult step = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(909, step.requestCode);

        Activity activity = Robolectric.buildActivity(OTPDynamicActivity.class, step.intent).setup().get();
        EditText otp = activity.findViewById(R.id.edtOTP);
        Button verify = activity.findViewById(R.id.btnOTPRegister);
        assertEquals(context.getString(R.string.pleaseEnterOTP), toastAfter(verify::performClick));
        String sent = server.accounts.otpSent(MOBILE, "verify_phone");
        otp.setText(sent.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid OTP", toastAfter(verify::performClick));
        assertFalse(activity.isFinishing());

        otp.setText(sent);
        assertEquals("Your phone is verified", toastAfter(verify::performClick));
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(step.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        waitFor(() -> card(main, "Phone") != null && ("Verified: " + MOBILE).equals(card(main, "Phone").getContent()));
        assertEquals(MOBILE, server.accounts.user(ANN).verifiedPhone);
    }
}
