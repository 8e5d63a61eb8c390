/*
 * Hosts the settings fragments in R.id.content. The root SettingsFragment is added on first
 * creation, and a ScreenFragment replaces it for each nested preference screen. Nested screens go
 * on the back stack, so Back returns to the parent screen. Each time the activity stops, it posts
 * a sync-done notice through PlaylistNotifier.
 */
package com.valsano.ppremote.ui.settings;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.BaseActivity;

import app.playlist.PlaylistNotifier;

import prefs.ScreenFragment;
import prefs.SettingsFragment;

public class SettingsActivity extends BaseActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView(R.layout.settings_activity, false);

        // After recreation the fragment manager restores the fragments itself; adding the root
        // again would create a duplicate.
        if (savedInstanceState == null) {
            // First start.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, SettingsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                                           PreferenceScreen preferenceScreen) {
        Log.d(TAG, "onPreferenceStartScreen: " + preferenceScreen.getTitle().toString());

        // The screen key picks the screen to show and also tags the fragment.
        ScreenFragment fragment = ScreenFragment.newInstance(preferenceScreen.getKey());

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, preferenceScreen.getKey())
                .addToBackStack(null)
                .commit();
        // True tells the preference library the screen change was handled here.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop " + toString());
        // Runs on every stop, including when the user leaves for another app, not only when
        // settings are closed.
        PlaylistNotifier.getInstance().postSyncDone();
    }
}
