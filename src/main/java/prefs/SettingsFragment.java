/*
 * Inflates preferences.xml into the settings screen. EditUrlPreference items open in
 * EditUrlDialogFragment, and all other preferences keep the standard dialogs.
 */
package prefs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.settings.EditUrlPreference;

/**
 * The settings root screen. Nested screens are opened by SettingsActivity as ScreenFragments.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Every URL dialog uses this one tag, so the duplicate check below finds any of them.
     */
    private static final String DIALOG_TAG = "prefs.SettingsFragment.DIALOG";

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is null for the root screen and a nested screen's key for a ScreenFragment.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDisplayPreferenceDialog(Preference preference) {
        // Other preference types get the standard PreferenceFragmentCompat dialogs.
        if (!(preference instanceof EditUrlPreference)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // A dialog that is already open (e.g. restored after recreation) is not opened twice.
        if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        // The dialog receives the preference key so it can look the preference up.
        DialogFragment dialog = EditUrlDialogFragment.newInstance(preference.getKey());
        // The dialog finds its preference through the target fragment.
        dialog.setTargetFragment(this, 0);
        // The dialog is shown on the parent fragment manager, the same one searched above for an
        // open dialog.
        dialog.show(getParentFragmentManager(), DIALOG_TAG);
    }
}
