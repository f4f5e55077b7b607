package me.twig.twigme.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import me.twig.twigme.R;

/**
 * The user's settings, kept in the default shared preferences: background WiFi scan and its
 * frequency, the camera, notification muting, tone, vibration and quiet hours, and the upload
 * image size. MainActivity reapplies them when this screen returns (request 1).
 */
public class UserSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
        setResult(RESULT_OK);
    }
}
