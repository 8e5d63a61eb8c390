// Stand-in for the Google Mobile Ads consent SDK's consent form: a plain dialog listing the
// choices; the chosen status goes to the listener, a dismissed dialog gives nothing.
package com.google.ads.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public final class ConsentForm
{
    private static final String TAG = "ConsentStandIn";

    private static final ConsentStatus[] CHOICES = { ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED };
    private static final String[] LABELS = { "Personalised ads", "Non-personalised ads" };

    /** Receives the user's choice. */
    public interface Listener
    {
        void onConsentChosen(ConsentStatus status);
    }

    private final Activity activity;
    private final Listener listener;

    public ConsentForm(Activity activity, Listener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    /** The form is built on the device, so it can be shown whenever there is a context. */
    public static boolean isAvailable(Context context)
    {
        return context != null;
    }

    /**
     * Shows at once with no load step, and cancelling calls no listener; the consent SDK's form
     * must be loaded first and reports its closing too.
     */
    public void show()
    {
        new AlertDialog.Builder(activity)
                .setTitle("Ads consent")
                .setItems(LABELS, (dialog, which) -> {
                    Log.i(TAG, "consent chosen: " + CHOICES[which]);
                    listener.onConsentChosen(CHOICES[which]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
