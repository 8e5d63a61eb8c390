package com.valsano.ppremote.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.valsano.ppremote.ui.MainActivity;

import java.util.List;

import v0.c_2;
import v0.h_2;
import v0.t_2;

public class CastOptionsProvider implements h_2
{
    @Override
    public c_2 getCastOptions(Context context)
    {
        // Tapping the cast notification opens MainActivity.
        NotificationOptions notificationOptions = new NotificationOptions.Builder().setTargetActivityClassName(MainActivity.class.getName()).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().setNotificationOptions(notificationOptions).build();
        return new c_2.a_2().c("CC1AD845").b(mediaOptions).a();
    }

    @Override
    public List<t_2> getAdditionalSessionProviders(Context context)
    {
        // No additional session providers are supplied.
        return null;
    }
}
