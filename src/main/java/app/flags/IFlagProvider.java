package app.flags;

import android.os.IInterface;

import objectwrapper.IObjectWrapper;

/**
 * Every getter takes a flag name, a value of its own type and an int.
 */
public interface IFlagProvider extends IInterface {
	void init(IObjectWrapper d);

	boolean getBooleanFlagValue(String str, boolean z, int i);

	int getIntFlagValue(String str, int i, int i2);

	long getLongFlagValue(String str, long j, int i);

	String getStringFlagValue(String str, String str2, int i);
}
