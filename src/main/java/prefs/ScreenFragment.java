/*
 * A SettingsFragment that opens at a nested screen. The screen key goes into its arguments, and
 * the inherited onCreatePreferences inflates preferences.xml starting from that screen.
 */
package prefs;

import android.os.Bundle;

/**
 * A nested settings screen, shown from the screen of preferences.xml with the given key.
 */
public class ScreenFragment extends SettingsFragment {

    public static ScreenFragment newInstance(String key) {
        ScreenFragment fragment = new ScreenFragment();
        Bundle args = new Bundle();
        // PreferenceFragmentCompat hands this argument to onCreatePreferences as rootKey.
        args.putString(ARG_PREFERENCE_ROOT, key);
        fragment.setArguments(args);
        return fragment;
    }
}
