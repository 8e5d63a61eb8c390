/*
 * Binder interface for reading flags: init takes a wrapped object, and each getter takes a flag
 * name, a default of its type and an int.
 */
package app.flags;

import android.os.IInterface;

import objectwrapper.IObjectWrapper;

public interface IFlagProvider extends IInterface {
	void init(IObjectWrapper d);

	boolean getBooleanFlagValue(String flagName, boolean defaultValue, int i);

	int getIntFlagValue(String flagName, int defaultValue, int i);

	long getLongFlagValue(String flagName, long defaultValue, int i);

	String getStringFlagValue(String flagName, String defaultValue, int i);
}
