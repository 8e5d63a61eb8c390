/*
 * Opens a private SharedPreferences file under a fixed name, deferred as a Callable so that a
 * runner can execute it.
 */
package jalririx;

import android.content.Context;

import java.util.concurrent.Callable;

final class FlagsPrefsCallable implements Callable {
    final Context context;

    FlagsPrefsCallable(Context context) {
        this.context = context;
    }

    @Override
    public final Object call() {
        return this.context.getSharedPreferences("google_sdk_flags", Context.MODE_PRIVATE);
    }
}
