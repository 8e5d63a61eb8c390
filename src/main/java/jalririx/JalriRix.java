/*
 * Creates one SharedPreferences instance on first use through CallableRunner and caches it; the
 * context from that first call is the only one used, and the class lock lets only one thread build
 * it.
 */
package jalririx;

import android.content.Context;
import android.content.SharedPreferences;

import concurrency.CallableRunner;

public abstract class JalriRix {
    private static SharedPreferences prefs;

    public static SharedPreferences getFlagsPreferences(  Context context) throws Exception {
        synchronized(SharedPreferences.class) {
            if (prefs == null) {
                FlagsPrefsCallable prefsCallable = new FlagsPrefsCallable(context);
                prefs = (SharedPreferences)CallableRunner.call(prefsCallable);
            }

            return prefs;
        }
    }
}
