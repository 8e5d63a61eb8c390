// Stand-in for the Google Cast framework's options provider interface. The class named in the
// manifest's meta-data "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
// implements it.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider
{
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
