package com.valsano.ppremote;

import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.valsano.ppremote.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.cache.EpgDatabase;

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
        assertSame(ApplicationProvider.getApplicationContext(), App.appContext);
        assertNotNull(App.getSettingsStore());

        List<String> tables = new ArrayList<>();
        Cursor c = EpgDatabase.getReadableDb().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        assertTrue(tables.toString(), tables.containsAll(List.of("playlist_items", "favorites", "epg", "url_cache")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.playlist_tab), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.favorites_tab), tabs.getTabAt(1).getText().toString());
        ListView side = activity.findViewById(R.id.side_list);
        assertNotNull(side);
    }
}
