/*
 * Shows the preference screen from R.xml.preferences; the framework writes each changed value
 * itself, so no saving code is needed.
 */
package torvilor.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import torvilor.app.com.R;

/**
 * Call settings, saved in the default shared preferences that ConnectActivity reads.
 */
public class SettingsPage extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
