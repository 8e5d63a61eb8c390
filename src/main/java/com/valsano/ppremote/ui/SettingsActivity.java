/*
 * Hosts a SettingsFragment in the content container, logs start and stop, and saves the shared
 * settings store whenever the screen stops.
 */
package com.valsano.ppremote.ui;

import android.os.Bundle;

import com.valsano.ppremote.R;
import com.valsano.ppremote.core.SettingsStore;
import com.valsano.utils.DebugLog;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.settings_activity);

        // replace discards any fragment already in R.id.content, so recreating the activity never
        // stacks a second settings fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, SettingsFragment.newInstance())
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log(this, "onStart " + toString());
    }

    /**
     * Runs each time the screen leaves view, not only on exit, so the save below may happen
     * several times per visit.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log(this, "onStop " + toString());
        // Persist settings once the screen is no longer visible
        SettingsStore.getInstance().save();
    }
}
