package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.helpers.LanguageHelper;

/**
 * The settings, help and feedback screens, started as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpFeedbackTest extends ServerScreenTest {

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    private static String toolbarTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar).findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void choosingHindiRelabelsTheScreenAndLaterScreensOpenInIt() throws Exception {
        LanguageSettingsActivity settings = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
        assertEquals(context.getString(R.string.settingLanguageSummary), toolbarTitle(settings));
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.settingsRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("भाषा चुनें", toolbarTitle(settings));
        assertEquals("सहेजें", ((Button) settings.findViewById(R.id.btnSaveLanguage)).getText().toString());

        settings.findViewById(R.id.btnSaveLanguage).performClick();
        assertEquals("hi", LanguageHelper.getLanguage(context));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("languageChanged", false));
        assertTrue(settings.isFinishing());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("प्रतिक्रिया भेजें", toolbarTitle(feedback));
    }

    @Test
    public void feedbackIsSentToTheServerButAnEmptyCommentIsNot() throws Exception {
        logInAnn();

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("Send feedback", toolbarTitle(feedback));
        feedback.findViewById(R.id.submit_query_btn).performClick();
        assertEquals(context.getString(R.string.pleaseWriteComment), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.query_et)).setText("Scanning works well");
        feedback.findViewById(R.id.submit_query_btn).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(context.getString(R.string.message_submission_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.accounts.feedback.size());
        assertEquals("Scanning works well", server.accounts.feedback.get(0).get("comment").getAsString());
        assertEquals("ann@example.com", server.accounts.feedback.get(0).get("username").getAsString());
    }

    @Test
    public void helpPagerStepsThroughItsPagesAndDoneCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        View previous = help.findViewById(R.id.previous);
        View next = help.findViewById(R.id.next);
        View done = help.findViewById(R.id.done);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("FIRST_TIME_HELP_SHOWN", 0));
        assertEquals(View.GONE, previous.getVisibility());

        next.performClick();
        assertEquals(1, help.pager.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        next.performClick();
        next.performClick();
        assertEquals(3, help.pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());

        previous.performClick();
        assertEquals(2, help.pager.getCurrentItem());
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        done.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void userSettingsStoreTheBackgroundWifiScanChoice() {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof Preference && "wifiBackgroundScanService".equals(((Preference) items.getItem(i)).getKey()))
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifiBackgroundScanService", false));
    }
}
