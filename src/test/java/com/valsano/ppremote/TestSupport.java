package com.valsano.ppremote;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers. Robolectric keeps static fields between tests of one sandbox, while App refuses a
 * second application context: reset() puts the app's singletons back to their state before start.
 */
public final class TestSupport {
    private TestSupport() {}

    public static void reset() throws Exception {
        if (App.getPpRemoteManager() != null) App.getPpRemoteManager().stop2();
        Object discovery = get(App.class, "uiController");
        if (discovery != null) ((com.valsano.ppremote.ui.PlaylistSourceDiscovery) discovery).cancelDiscovery();
        for (String pool : new String[]{"asyncExecutor", "ioExecutor", "networkExecutor"}) {
            ExecutorService e = (ExecutorService) get(App.class, pool);
            if (e != null) e.shutdownNow();
        }
        if (app.cache.EpgDatabase.getInstance() != null) app.cache.EpgDatabase.getInstance().close();
        Object initial = source.PlaylistChange.fromName(util.AppUtils.getString(R.string.local_plist_init_name));
        clearStatics(App.class);
        set(App.class, "currentSource", initial);
        for (Class<?> c : new Class<?>[]{app.playlist.PlaylistNotifier.class, app.cache.EpgDatabase.class,
                app.cache.ProgramCache.class, com.valsano.ppremote.ui.ImageLoader.class,
                com.valsano.ppremote.ui.UiHelper.class, ads.AdManager.class}) {
            clearStatics(c);
        }
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void clearStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t.isPrimitive() ? f.get(null) : null);
        }
    }
}
