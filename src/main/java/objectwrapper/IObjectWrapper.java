/*
 * Declares a binder interface. Its Stub.asInterface turns an IBinder into an IObjectWrapper. A
 * binder whose local interface for this descriptor is already an IObjectWrapper is returned as
 * that object; any other non-null binder is wrapped in an ObjectWrapperProxy.
 */
package objectwrapper;

import android.os.IBinder;
import android.os.IInterface;

import binder.BinderBase;

public interface IObjectWrapper extends IInterface {
    public abstract static class Stub extends BinderBase implements IObjectWrapper {
        public Stub() {
            // This descriptor must match the one passed to queryLocalInterface below.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static IObjectWrapper asInterface(IBinder obj) {
            // A null binder gives null instead of a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if ((iface instanceof IObjectWrapper)) {
                return (IObjectWrapper) iface;
            }
            return new objectwrapper.ObjectWrapperProxy(obj);
        }
    }
}
