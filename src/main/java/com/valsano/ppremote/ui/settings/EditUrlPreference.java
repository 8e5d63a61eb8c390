/*
 * A dialog preference that stores a trimmed URL string and shows it as its summary, or a
 * placeholder text when it is empty. Every setUrl call persists the value and refreshes the
 * summary, and onSetInitialValue sends the restored or default value through setUrl.
 */
package com.valsano.ppremote.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.valsano.ppremote.R;

import util.AppUtils;

/**
 * Preference that opens a dialog for editing the playlist url.
 */
public class EditUrlPreference extends DialogPreference {

    private String url;

    public EditUrlPreference(Context context) {
        this(context, null);
    }

    public EditUrlPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public EditUrlPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public EditUrlPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.settings_edit_url_dialog;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as a string.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // url is still null here on first binding, so restoring yields the persisted string or
        // null.
        setUrl(restoreValue ? this.getPersistedString(url) : (String) defaultValue);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Surrounding whitespace is removed, e.g. " abc " becomes "abc"; null stays null and is
        // persisted as such.
        this.url = url != null? url.trim() : null;
        persistString(this.url);
        setSummary(!AppUtils.isEmpty(this.url)? this.url : AppUtils.getString(R.string.local_plist_url_summary));
    }
}
