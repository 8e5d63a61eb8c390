/*
 * Keeps one ad component in a static field that createInstance fills once and getInstance reads,
 * both under the class lock. On every call, loadBanner reads the consent status from the app's
 * settings store and builds the ad request from it. showConsentForm writes the user's choice into
 * that same store and then calls loadBanner, so the stored status is the only state the two paths
 * share.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valsano.ppremote.App;

/**
 * The app's ad component: loads the banner and asks for the user's ads consent. Created once by
 * AppBootstrap; getInstance returns null before that.
 */
public class AdManager
{
    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Null until createInstance runs. It is read and written only inside the synchronized static
     * methods, so every thread sees the same instance.
     */
    private static AdManager instance = null;

    private AdManager()
    {
    }

    /**
     * Create the single instance (a second call keeps the first one)
     *
     * @param context application context
     * @return the instance
     */
    public static synchronized AdManager createInstance(Context context)
    {
        if (instance == null)
        {
            // The context is used only for this log line and is not kept.
            Log.d(TAG, "ad component created for " + context.getPackageName());
            instance = new AdManager();
        }

        return instance;
    }

    public static synchronized AdManager getInstance()
    {
        return instance;
    }

    /**
     * Check if the consent form can be shown
     *
     * @param context context
     * @return true if the consent form is available
     */
    public static boolean isConsentFormAvailable(Context context)
    {
        return ConsentForm.isAvailable(context);
    }

    /**
     * Load the banner into the view. Ads are personalised only with the user's consent.
     *
     * @param activity activity showing the banner
     * @param adView banner view (null when the screen has none)
     */
    public void loadBanner(Activity activity, AdView adView)
    {
        // A screen without a banner returns here, before the settings store is read.
        if (adView == null)
            return;

        ConsentStatus consent = App.getSettingsStore().getAdsConsentStatus();
        Log.d(TAG, "loadBanner: " + activity.getClass().getSimpleName() + " consent=" + consent);
        adView.setVisibility(View.VISIBLE);
        // The flag is true for every status other than PERSONALIZED, including a null status, so
        // only an explicit PERSONALIZED choice gives false.
        adView.loadAd(new AdRequest(consent != ConsentStatus.PERSONALIZED));
    }

    /**
     * Show the consent form; the choice is stored and the banner reloaded with it.
     *
     * @param activity activity showing the form
     * @param adView banner view to reload (may be null)
     */
    public void showConsentForm(final Activity activity, final AdView adView)
    {
        new ConsentForm(activity, status -> {
            Log.d(TAG, "consent chosen: " + status);
            // Stored before loadBanner runs, because loadBanner reads the status back from the
            // store instead of taking it as an argument.
            App.getSettingsStore().setAdsConsentStatus(status);
            loadBanner(activity, adView);
        }).show();
    }
}
