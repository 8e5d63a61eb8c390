/*
 * Runnable that captures the arguments of one ad load so it can run on another thread; run builds
 * a y90 from them and calls b with the callback, passing the listener's options or null when there
 * is no listener.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.y90;

import adsapi.AdListener;
import adsapi.AdRequest;

public final class AdLoadTask implements Runnable {

	public final Context context;
	public final AdRequest request;
	public final AdListener listener;
	public final String str;
	public final AdLoadCallback callback;

	public AdLoadTask(Context context, AdRequest request, AdListener listener,
			String str, AdLoadCallback callback) {
		this.context = context;
		this.request = request;
		this.listener = listener;
		this.str = str;
		this.callback = callback;
	}

	@Override
	public final void run() {
		new y90(this.context, this.request,
				this.listener == null ? null : this.listener.getOptions(),
				this.str).b(this.callback);
	}
}
