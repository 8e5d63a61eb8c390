package rewardedads;

import android.content.Context;

import com.google.android.gms.internal.ads.ea0;
import com.google.android.gms.internal.ads.hd0;

import adload.RequestFactory;

/**
 * Runnable so the load can be handed to whichever thread or executor the caller picks; the loader
 * holds no state beyond its constructor arguments.
 */
public final class RewardedAdLoader implements Runnable{
	/** The context. */
	public final Context context;
	
	/** The ad unit ID. */
	public final String adUnitId;
	
	/** The request factory. */
	public final RequestFactory requestFactory;
	
	/** The callback. */
	public final LoadCallback callback;
	
	/**
	 * Constructor.
	 * @param context the context.
	 * @param adUnitId the ad unit ID.
	 * @param requestFactory the request factory.
	 * @param callback the callback.
	 */
	public RewardedAdLoader(
			final Context context,
			final String adUnitId,
			final RequestFactory requestFactory,
			final LoadCallback callback) {
		
		this.context = context;
		this.adUnitId = adUnitId;
		this.requestFactory = requestFactory;
		this.callback = callback;
	}
	
	/**
	 * Loads the rewarded ad.
	 */
	@Override
	public final void run() {
		// Fields are read once into locals, so the call below sees one consistent set of values.
		final Context context = this.context;
		final String adUnitId = this.adUnitId;
		final RequestFactory requestFactory = this.requestFactory;
		final LoadCallback callback = this.callback;
		
		try {
			// The request is built inside the try, so an IllegalStateException from create() is
			// caught here as well.
			new hd0(context, adUnitId).d(requestFactory.create(), callback);
		} catch (final IllegalStateException e) {
			// Only IllegalStateException is reported, under the "RewardedAd.load" label; other
			// exceptions reach the caller of run().
			ea0.c(context).a(e, "RewardedAd.load");
		}
	}
}
