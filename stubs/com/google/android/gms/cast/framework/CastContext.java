// Stand-in for the Google Cast framework's CastContext: one per application, set up, as the host
// does, from the options provider class named in the manifest's meta-data
// "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME". It holds the session
// manager of the stand-in device.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public final class CastContext
{
    private static final String TAG = "CastStandIn";
    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context appContext;
    private final SessionManager sessionManager;

    private CastContext(Context appContext)
    {
        this.appContext = appContext;
        String providerName = readOptionsProviderName(appContext);
        OptionsProvider provider = createOptionsProvider(providerName);
        CastOptions options = provider.getCastOptions(appContext);
        List<SessionProvider> extraProviders = provider.getAdditionalSessionProviders(appContext);
        Log.i(TAG, "cast options from " + providerName + ": receiver app " + options.getReceiverApplicationId()
                + ", " + (extraProviders == null ? 0 : extraProviders.size()) + " additional session provider(s)");
        // Only the receiver id reaches the session manager; the media options and the additional
        // session providers are read but never used, unlike the SDK, which applies them.
        this.sessionManager = new SessionManager(options.getReceiverApplicationId());
    }

    /** The cast context of the context's application; a new application gets a new one. */
    public static synchronized CastContext getSharedInstance(Context context)
    {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A context from another application replaces the shared instance, while the SDK keeps one
        // per process and must be called on the main thread.
        if (sharedInstance == null || sharedInstance.appContext != application)
            sharedInstance = new CastContext(application);
        return sharedInstance;
    }

    public SessionManager getSessionManager()
    {
        return sessionManager;
    }

    private static String readOptionsProviderName(Context context)
    {
        Bundle metaData;
        try
        {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("cannot read the application info of " + context.getPackageName(), e);
        }
        String name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_KEY);
        if (name == null || name.isEmpty())
            throw new IllegalStateException("the manifest names no cast options provider (meta-data " + OPTIONS_PROVIDER_KEY + ")");
        return name;
    }

    private static OptionsProvider createOptionsProvider(String className)
    {
        try
        {
            Class<?> type = Class.forName(className, true, CastContext.class.getClassLoader());
            return (OptionsProvider) type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new IllegalStateException("cannot create the cast options provider " + className, e);
        }
    }
}
