/*
 * Starts an ad load either on the caller's thread or on the ug0.b executor. load forwards to
 * loadInternal with a null string; loadInternal calls gt.a with the context first, then either
 * wraps the arguments in an AdLoadTask or builds the y90 inline. getAdUnitId only asks the
 * provider given to the constructor.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.gt;
import com.google.android.gms.internal.ads.ug0;
import com.google.android.gms.internal.ads.y90;
import com.google.android.gms.internal.ads.zu;

import adsclient.AdSettings;
import adsclient.AdUnitProvider;

import adsapi.AdListener;
import adsapi.AdRequest;

public class AdLoader {

	private final AdUnitProvider provider;

	public AdLoader(AdUnitProvider provider) {
		this.provider = provider;
	}

	public String getAdUnitId() {
		return this.provider.getAdUnitId();
	}

	public static void load(Context context, AdRequest adRequest,
			AdListener adListener, AdLoadCallback callback) {
		loadInternal(context, adRequest, adListener, null, callback);

	}

	private static void loadInternal(Context context, AdRequest adRequest,
			AdListener adListener, String str, AdLoadCallback callback) {
		gt.a(context);
		// When both flags are on, loading runs on a background executor
		if ((Boolean) zu.k.e()
				&& ((Boolean) AdSettings.getInstance().get(gt.ta))
						.booleanValue()) {
			ug0.b.execute(new AdLoadTask(context, adRequest, adListener, str, callback));
			return;
		}
		// Same call AdLoadTask.run makes, but done synchronously on the caller's thread when
		// either flag is off.
		new y90(context, adRequest, adListener == null ? null
				: adListener.getOptions(), str).b(callback);

	}

}
