/*
 * Robolectric tests of app start-up. The first test checks that App set its context and settings
 * store, that the database has the expected tables, and that MainActivity shows a toolbar, two
 * tabs and a side list. The second test opens and closes MainActivity and EpgActivity, then checks
 * that PlaylistNotifier's listener lists are back at their earlier sizes. TestSupport.reset runs
 * after each test.
 */
package com.valsano.ppremote;

import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.valsano.ppremote.ui.EpgActivity;
import com.valsano.ppremote.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.cache.EpgDatabase;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void appStartsAndShowsMainScreen() {
        // assertSame requires App.appContext to be the very application instance that Robolectric
        // created.
        assertSame(ApplicationProvider.getApplicationContext(), App.appContext);
        assertNotNull(App.getSettingsStore());

        List<String> tables = new ArrayList<>();
        // sqlite_master lists schema objects, and type='table' keeps only tables. containsAll
        // allows extra tables, and the assertion message shows the list that was found.
        Cursor c = EpgDatabase.getReadableDb().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        assertTrue(tables.toString(), tables.containsAll(List.of("playlist_items", "favorites", "epg", "url_cache")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tab count, the tab order and both tab labels are checked exactly.
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.playlist_tab), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.favorites_tab), tabs.getTabAt(1).getText().toString());
        ListView side = activity.findViewById(R.id.side_list);
        assertNotNull(side);
    }

    /**
     * Reads the four private lists by reflection, so renaming one of these fields makes
     * getDeclaredField throw. The fixed order lets the two count lists be compared position by
     * position.
     */
    static List<Integer> listenerCounts() throws Exception {
        List<Integer> counts = new ArrayList<>();
        for (String name : new String[]{"statusListeners", "playlistListeners", "dataListeners", "progressListeners"}) {
            Field f = PlaylistNotifier.class.getDeclaredField(name);
            f.setAccessible(true);
            counts.add(((List<?>) f.get(PlaylistNotifier.getInstance())).size());
        }
        return counts;
    }

    @Test
    public void closedScreensLeaveNoListenersBehind() throws Exception {
        // Counts are taken before MainActivity is built, so listeners that already exist form the
        // baseline.
        List<Integer> before = listenerCounts();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The item gets an id and a title before it is passed to EpgActivity.createIntent.
        PlaylistItem item = new PlaylistItem("src");
        item.id = 1;
        item.title = "One";
        // EpgActivity runs its full lifecycle to destroy before MainActivity is closed.
        Robolectric.buildActivity(EpgActivity.class, EpgActivity.createIntent(main.get(), item, false)).setup()
                .pause().stop().destroy();
        main.pause().stop().destroy();
        // List equality compares element by element, so every one of the four counts must match
        // its earlier value.
        assertEquals(before, listenerCounts());
    }
}
