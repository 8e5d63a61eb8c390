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
        // Mode 0 is Context.MODE_PRIVATE: the file is readable only by this app.
        return this.context.getSharedPreferences("google_sdk_flags", 0);
    }
}
