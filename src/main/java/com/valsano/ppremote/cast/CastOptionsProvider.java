/*
 * Supplies the Cast framework with its settings: a fixed receiver application id and media options
 * whose notification opens MainActivity.
 */
package com.valsano.ppremote.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.valsano.ppremote.ui.MainActivity;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider
{
    @Override
    public CastOptions getCastOptions(Context context)
    {
        // The media notification's target activity is MainActivity, whichever screen started the
        // cast session.
        NotificationOptions notificationOptions = new NotificationOptions.Builder().setTargetActivityClassName(MainActivity.class.getName()).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().setNotificationOptions(notificationOptions).build();
        return new CastOptions.Builder().setReceiverApplicationId("CC1AD845").setCastMediaOptions(mediaOptions).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context)
    {
        // Returning null means no extra session providers are registered besides the one for the
        // receiver id.
        return null;
    }
}
