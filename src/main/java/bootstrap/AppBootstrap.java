/*
 * Creates the ad component at start-up, after which AdManager.getInstance no longer returns null.
 */
package bootstrap;

import android.content.Context;

import ads.AdManager;

/**
 * Sets up the app's components at start.
 */
public class AppBootstrap
{
    private AppBootstrap()
    {
    }

    /**
     * Initialize the components (ad component)
     *
     * @param context application context
     */
    public static void init(Context context)
    {
        // A repeated init keeps the first instance.
        AdManager.createInstance(context);
    }
}
