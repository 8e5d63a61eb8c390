/*
 * Binder client proxy for IFlagProvider, passing its interface descriptor to BinderProxy.
 */
package app.flags;

import android.os.IBinder;

import binder.BinderProxy;

public final class FlagProviderProxy extends BinderProxy implements IFlagProvider {

	FlagProviderProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.flags.IFlagProvider");
	}
}
