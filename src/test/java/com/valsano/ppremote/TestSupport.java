/*
 * Test helpers built around Robolectric's main looper. reset() first stops what the app still has
 * running (the remote connection, source discovery, the executor pools and the EPG database) and
 * drains the looper. It then blanks the non-final statics of App and of a fixed list of singleton
 * classes, and puts back only App's current source. waitFor() drives the looper while it polls a
 * condition, and the view helpers read playlist and EPG rows by their title text views.
 */
package com.valsano.ppremote;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valsano.ppremote.ui.EpgActivity;
import com.valsano.ppremote.ui.MainActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers. Robolectric keeps static fields between tests of one sandbox, while App refuses a
 * second application context: reset() puts the app's singletons back to their state before start.
 */
public final class TestSupport {
    private TestSupport() {}

    public static void reset() throws Exception {
        // These shutdowns run before any static is cleared, while the manager, discovery object
        // and pools can still be reached through App's fields.
        if (App.getPpRemoteManager() != null) App.getPpRemoteManager().disconnect();
        Object discovery = get(App.class, "sourceDiscovery");
        if (discovery != null) ((com.valsano.ppremote.ui.PlaylistSourceDiscovery) discovery).cancelDiscovery();
        // shutdownNow interrupts running tasks and drops queued ones, so no work from the previous
        // test reaches the next one's statics.
        for (String pool : new String[]{"asyncExecutor", "ioExecutor", "networkExecutor"}) {
            ExecutorService e = (ExecutorService) get(App.class, pool);
            if (e != null) e.shutdownNow();
        }
        // Runs what is still queued on the main looper, Compose's pending dispatch among it, which
        // Robolectric would drop between tests and so leave Compose never idle in the next one.
        shadowOf(Looper.getMainLooper()).idle();
        if (app.cache.EpgDatabase.getInstance() != null) app.cache.EpgDatabase.getInstance().close();
        // The initial source is looked up before App's statics are cleared and written back after,
        // so currentSource ends as the initial local playlist rather than null.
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
        // Polls about every 20 ms, running the main looper before each check so that posted
        // callbacks can make the condition true.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once with false, even if the condition would hold.
                return false;
            }
        }
        // One last idle and check after the deadline, so a timeout of 0 still gives a single check
        // instead of a plain false.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * page indexes the pager's attached child views, so only pages the pager has already created
     * can be found; a missing child gives null and then a NullPointerException.
     */
    public static RecyclerView list(MainActivity a, int page) {
        ViewPager pager = a.findViewById(R.id.content);
        return pager.getChildAt(page).findViewById(R.id.play_list);
    }

    public static List<String> titles(RecyclerView list) {
        List<String> t = new ArrayList<>();
        // Only attached child views are read, i.e. rows laid out on screen, not every adapter
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            t.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return t;
    }

    /**
     * Returns the first laid-out row whose title matches exactly, or null if none does.
     */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    /** Opens the EPG screen and checks the programmes it lists. */
    public static void assertEntries(Intent intent, String... titles) {
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        RecyclerView entries = epg.findViewById(R.id.play_list);
        // Waits up to 5 s for the adapter to hold exactly as many items as expected, then compares
        // titles in child-view order, so rows that are not laid out are missing from shown.
        assertTrue(waitFor(() -> entries.getAdapter().getItemCount() == titles.length, 5000));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            shown.add(((TextView) entries.getChildAt(i).findViewById(R.id.epg_title)).getText().toString());
        }
        assertEquals(List.of(titles), shown);
    }

    /**
     * Static fields only: null is passed as the instance, and getDeclaredField finds only fields
     * declared on c itself, throwing NoSuchFieldException for any other name.
     */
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
            // Final statics are skipped, since reflection cannot write a static final field.
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            // boolean becomes false, int 0 and long 0L, other primitives such as double are
            // written back unchanged, and every reference becomes null.
            f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t.isPrimitive() ? f.get(null) : null);
        }
    }
}
