package kpn.soft.dev.kpntunnel.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import kpn.soft.dev.kpntunnel.R;

/** The settings that the main screen doesn't show; App reads them. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same resource whose defaults App stores, so the keys match.
        addPreferencesFromResource(R.xml.settings);
    }
}
