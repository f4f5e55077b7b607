package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;

/**
 * The user's settings, kept in the default shared preferences: background WiFi scan and its
 * frequency, the camera, notification muting, tone, vibration and quiet hours, and the upload
 * image size. MainActivity reapplies them when this screen returns (request 1). The Language
 * entry opens LanguageSettingsActivity; a language saved there is handed on as this screen's
 * result ("languageChanged"), so MainActivity relaunches in it.
 */
public class UserSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
        setResult(RESULT_OK);
        findPreference("language").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(UserSettingsActivity.this, LanguageSettingsActivity.class), Constants.REQUEST_LANGUAGE_SET);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getBooleanExtra("languageChanged", false)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
