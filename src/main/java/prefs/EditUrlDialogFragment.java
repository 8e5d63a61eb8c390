/*
 * Preference dialog for EditUrlPreference. newInstance stores the preference key under ARG_KEY,
 * which PreferenceDialogFragmentCompat uses to find the preference. onBindDialogView fills the url
 * field from that preference, and onDialogClosed writes the edited text back.
 */
package prefs;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.settings.EditUrlPreference;

/**
 * Dialog of EditUrlPreference (layout settings_edit_url_dialog): edits the playlist URL.
 */
public class EditUrlDialogFragment extends PreferenceDialogFragmentCompat {
    private EditText urlText;

    public static EditUrlDialogFragment newInstance(String key) {
        EditUrlDialogFragment fragment = new EditUrlDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    private EditUrlPreference getUrlPreference() {
        return (EditUrlPreference) getPreference();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        urlText = view.findViewById(R.id.url);
        urlText.setText(getUrlPreference().getUrl());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The text is taken as typed, without trimming. If the change listener rejects it, the
            // stored URL stays unchanged.
            String url = urlText.getText().toString();
            EditUrlPreference preference = getUrlPreference();
            if (preference.callChangeListener(url)) {
                preference.setUrl(url);
            }
        }
    }
}
