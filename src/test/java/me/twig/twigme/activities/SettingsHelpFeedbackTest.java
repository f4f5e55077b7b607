/*
 * Starts the settings, language, feedback and help screens with Robolectric. Settings and language
 * are reached the way the app reaches them, and each child's result is passed back to its caller
 * by hand. The language test ends in a relaunch that exits the process, so a SecurityManager
 * refuses that exit for that one call only. The feedback test checks both the toast and the
 * server's recorded feedback. The settings test reads the stored choices from default shared
 * preferences.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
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
        // The JVM default locale is reset to US after each test, so a language chosen in one test
        // does not change the strings read in the next.
        Locale.setDefault(Locale.US);
    }

    private static String toolbarTitle(Activity activity) {
        // The title is read from the title view inside the toolbar, where these screens show it.
        return ((TextView) activity.findViewById(R.id.toolbar).findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Taps the settings entry of that key. */
    private static void clickPreference(UserSettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows that are not Preference items, or whose key differs, are skipped. Every
            // matching row is clicked, and an unknown key clicks nothing without failing.
            if (items.getItem(i) instanceof Preference && key.equals(((Preference) items.getItem(i)).getKey()))
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
        }
    }

    @Test
    public void hindiChosenInSettingsRelaunchesTheAppInIt() throws Exception {
        MainActivity main = mainScreen(logInAnn()).get();
        // The drawer is a private field of the main screen, read by reflection; selecting position
        // 2 with its listener fired starts the settings screen.
        Drawer drawer = ReflectionHelpers.getField(main, "drawer");
        drawer.setSelection(2, true);
        Intent toSettings = nextStarted(main);
        UserSettingsActivity settings = start(UserSettingsActivity.class, toSettings);
        clickPreference(settings, "language");
        Intent toLanguage = nextStarted(settings);
        LanguageSettingsActivity language = start(LanguageSettingsActivity.class, toLanguage);
        assertEquals(context.getString(R.string.settingLanguageSummary), toolbarTitle(language));
        RecyclerView list = (RecyclerView) language.findViewById(R.id.settingsRecyclerView);
        // The recycler lays out its rows only once the main looper runs, so the row at position 1
        // exists only after this.
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the row at position 1 redraws the title and the save button in Hindi at once,
        // before anything is saved.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("भाषा चुनें", toolbarTitle(language));
        assertEquals("सहेजें", ((Button) language.findViewById(R.id.btnSaveLanguage)).getText().toString());

        language.findViewById(R.id.btnSaveLanguage).performClick();
        // Saving stores "hi" through LanguageHelper and finishes the screen. That result, handed
        // to settings, finishes settings too.
        assertEquals("hi", LanguageHelper.getLanguage(context));
        assertTrue(language.isFinishing());
        shadowOf(settings).receiveResult(toLanguage, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
        assertTrue(settings.isFinishing());

        // relaunch ends the process with Runtime.exit; the test refuses that exit and checks it was asked for
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(refuseExit);
        try {
            // Handing the settings result to the main screen triggers the relaunch. It must start
            // the main screen with FLAG_ACTIVITY_CLEAR_TASK before calling exit with status 0,
            // since the started intent is read after the refused exit.
            shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The manager is removed in finally so that a failed assertion does not leave exits
            // refused for the rest of the run.
            System.setSecurityManager(null);
        }
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertOpens(MainActivity.class, relaunch);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A screen built after the choice shows its title in the stored language.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("प्रतिक्रिया भेजें", toolbarTitle(feedback));
    }

    @Test
    public void feedbackIsSentToTheServerButAnEmptyCommentIsNot() throws Exception {
        logInAnn();

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("Send feedback", toolbarTitle(feedback));
        // An empty comment is refused with a toast before anything is sent.
        feedback.findViewById(R.id.submit_query_btn).performClick();
        assertEquals(context.getString(R.string.pleaseWriteComment), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.query_et)).setText("Scanning works well");
        feedback.findViewById(R.id.submit_query_btn).performClick();
        // The wait ends once the screen closes after sending. The server then holds one feedback
        // with the comment, and Ann's email as the username.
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
        // Opening help stores 1 under FIRST_TIME_HELP_SHOWN.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("FIRST_TIME_HELP_SHOWN", 0));
        assertEquals(View.GONE, previous.getVisibility());

        next.performClick();
        // The pager has four pages, 0 to 3: previous is hidden on the first page, and next hides
        // and done shows on the last.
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
        // Done is tapped from the last page and finishes the screen.
        done.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void userSettingsStoreTheBackgroundWifiScanChoice() {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // The settings screen sets RESULT_OK as soon as it opens, before any change.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // One click turns the stored switch on.
        clickPreference(settings, "wifiBackgroundScanService");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifiBackgroundScanService", false));

        clickPreference(settings, "wifiBackgroundScanServiceFrequency");
        shadowOf(Looper.getMainLooper()).idle();
        // The frequency entry opens a list dialog once the looper runs. Item 1 reads "Every 15
        // minutes" and is stored as the string "15".
        ListView frequencies = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Every 15 minutes", frequencies.getAdapter().getItem(1));
        frequencies.performItemClick(frequencies.getAdapter().getView(1, null, frequencies), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15", PreferenceManager.getDefaultSharedPreferences(context).getString("wifiBackgroundScanServiceFrequency", null));
    }
}
