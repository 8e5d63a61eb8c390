/*
 * Robolectric tests that start the app with the local playlist source selected and check
 * playlists, groups, sorting, logos, the programme guide, archive playback, favourites, search and
 * refreshing. setUp starts a loopback HTTP server that answers each path from the served map and
 * records it in requested. Playlist 1 is a file in a temp directory and playlist 2 is served over
 * HTTP. startLocal writes the settings, re-runs App.onCreate and builds MainActivity. Loading
 * happens off the main thread, so every check polls with TestSupport.waitFor. Guide tests serve
 * XMLTV built by guide(), sometimes compressed, and count rows in the epg table.
 */
package com.valsano.ppremote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.valsano.ppremote.ui.EpgActivity;
import com.valsano.ppremote.ui.MainActivity;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.playlist.PlaylistItem;
import app.playlist.UrlCache;
import source.PlaylistChange;
import util.AppUtils;

import static com.valsano.ppremote.TestSupport.assertEntries;
import static com.valsano.ppremote.TestSupport.list;
import static com.valsano.ppremote.TestSupport.row;
import static com.valsano.ppremote.TestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local playlist source, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSourceTest {
    /**
     * Source id the app stores for the local source; PlaylistItem lookups and the epg queries
     * below filter on it.
     */
    static final String LOCAL = "local-playlist-uuid";
    HttpServer http;
    String base;
    File dir;
    /**
     * Response bodies keyed by request path; a path with no entry gets a 404. It is concurrent
     * because the server's threads read it while the test thread replaces entries mid-test.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every path the server was asked for, including 404s, in arrival order; the refresh test
     * clears it and checks whether the guide was fetched.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; base is
        // then built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            // A length of -1 sends no body, which the 404 case needs; a 200 announces the exact
            // body length before writing it.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        dir = Files.createTempDirectory("local").toFile();
        // Playlist 2 has no #EXTM3U header, so it carries no guide URL or catch-up settings; the
        // archive test relies on that.
        served.put("/b.m3u", ("#EXTINF:-1 tvg-id=\"four\" group-title=\"Movies\",Four Movies\n" + base + "/four.ts\n")
                .getBytes(StandardCharsets.UTF_8));
        // The logo is read from a path relative to the working directory, so the tests must run
        // from the project root.
        served.put("/logo.png", Files.readAllBytes(new File("stubs/ppserver/data/icons/green.png").toPath()));
    }

    @After
    public void tearDown() throws Exception {
        // The app is reset before the server stops.
        TestSupport.reset();
        http.stop(0);
    }

    /** Playlist 1: header with guide and catch-up, quoted and unquoted attributes, #EXTGRP, no title. */
    String fileUrl() throws Exception {
        // Item 1 has tvg-id "one" and a logo. Item 2 has no tvg-id, an unquoted group-title=Sport
        // and a later #EXTGRP:Sports; the tests expect the group "Sports", so #EXTGRP wins. Item 3
        // has an empty title after the comma and is shown as "Three" from tvg-name. Items 2 and 3
        // are matched to guide channels through tvg-name against display-name.
        String m3u = "#EXTM3U url-tvg=\"" + base + "/guide.xml\" catchup=\"append\" catchup-source=\"?utc=${start}\"\n"
                + "#EXTINF:-1 tvg-id=\"one\" tvg-name=\"One HD\" group-title=\"News\" tvg-logo=\"" + base + "/logo.png\",Channel One\n"
                + base + "/one.ts\n"
                + "#EXTINF:-1 tvg-name=\"Berg Film HD\" group-title=Sport,Channel Two\n"
                + "#EXTGRP:Sports\n"
                + base + "/two.ts\n"
                + "#EXTINF:-1 tvg-name=\"Three\",\n"
                + base + "/three.ts\n";
        File f = new File(dir, "a.m3u");
        Files.write(f.toPath(), m3u.getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
    }

    /** Saves the local source as the selected one with these playlist URLs and restarts the app. */
    static ActivityController<MainActivity> startLocal(String... urls) throws Exception {
        SharedPreferences.Editor e = prefs().edit();
        // Setting keys are numbered from 1, so the first URL goes to local_plist_url1 and the
        // second to local_plist_url2.
        for (int i = 0; i < urls.length; i++) e.putString("local_plist_url" + (i + 1), urls[i]);
        // commit writes synchronously, so the restarted app below reads these values.
        e.commit();
        // Selects the local source by its initial display name before the app restarts.
        App.getSettingsStore().saveSelectedServer(PlaylistChange.fromName(AppUtils.getString(R.string.local_plist_init_name)));
        TestSupport.reset();
        ((App) ApplicationProvider.getApplicationContext()).onCreate();
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    MainActivity startBoth(int expected) throws Exception {
        MainActivity a = startLocal(fileUrl(), base + "/b.m3u").get();
        // The adapter count covers every loaded item, even rows that are not yet laid out.
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getAdapter().getItemCount() == expected, 10000));
        return a;
    }

    /** Reloads the lists the way leaving the settings screen does. */
    static void settingsLeft(MainActivity a, int expected) {
        // Posting sync-done makes the lists reload. The wait needs both the adapter count and the
        // laid-out children to match, so the rows are on screen before callers read them.
        app.playlist.PlaylistNotifier.getInstance().postSyncDone();
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getAdapter().getItemCount() == expected
                && list(a, 0).getChildCount() == expected, 5000));
    }

    static List<String> groups(ListView side) {
        List<String> groups = new ArrayList<>();
        // The side list's items are plain group name strings; position 0 is the tab that shows the
        // whole playlist.
        for (int i = 0; i < side.getCount(); i++) groups.add((String) side.getItemAtPosition(i));
        return groups;
    }

    @Test
    public void playlistsLoadNumberedWithGroupsSortingNumbersAndLogos() throws Exception {
        ActivityController<MainActivity> c = startLocal(fileUrl(), base + "/b.m3u");
        MainActivity a = c.get();
        // Four rows: three from the file playlist and one from the served playlist.
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getChildCount() == 4, 10000));
        assertEquals(List.of("Channel One", "Channel Two", "Three", "Four Movies"), titles(list(a, 0)));
        List<Integer> ids = new ArrayList<>();
        // Item ids run 1 to 4 across both playlists in load order.
        for (Object o : PlaylistItem.listItems(LOCAL, 0, app.playlist.SortOrder.NO_SORTING)) ids.add(((PlaylistItem) o).id);
        assertEquals(List.of(1, 2, 3, 4), ids);
        // The number column shows 2 for the first item of playlist 2, not its item id 4.
        assertEquals("2", ((TextView) row(list(a, 0), "Four Movies").findViewById(R.id.plist_id)).getText().toString());

        ListView side = a.findViewById(R.id.side_list);
        // Groups are sorted by name after the playlist tab, and "Sport" from the unquoted
        // attribute does not appear.
        assertEquals(List.of(AppUtils.getString(R.string.playlist_tab), "Movies", "News", "Sports"), groups(side));
        // Position 2 is "News", which holds only Channel One.
        shadowOf(side).performItemClick(2);
        assertTrue(TestSupport.waitFor(() -> titles(list(a, 0)).equals(List.of("Channel One")), 5000));
        shadowOf(side).performItemClick(0);
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getChildCount() == 4, 5000));

        View one = row(list(a, 0), "Channel One");
        assertTrue(TestSupport.waitFor(() -> one.findViewById(R.id.icon).getVisibility() == View.VISIBLE, 5000));
        // The logo is cached whole, and the zero descriptor count shows the app closed the cached
        // file after writing it.
        File logo = new File(UrlCache.cacheUrl(base + "/logo.png", null));
        assertEquals(served.get("/logo.png").length, logo.length());
        assertEquals(0, openDescriptors(logo));

        // Alphabetical sorting with playlist 2 turned off leaves three items, and the Movies group
        // goes with it.
        prefs().edit().putString("plist_sort_mode", "alphabet").putBoolean("local_plist_enabled2", false).commit();
        settingsLeft(a, 3);
        assertEquals(List.of("Channel One", "Channel Two", "Three"), titles(list(a, 0)));
        assertEquals(List.of(AppUtils.getString(R.string.playlist_tab), "News", "Sports"), groups(side));

        // Most-played sorting, playlist 2 back on and the number column hidden. Clicking Three
        // plays it once, so it moves first and the rest keep their order.
        prefs().edit().putString("plist_sort_mode", "most_played_first").putBoolean("local_plist_enabled2", true)
                .putBoolean("plist_show_id", false).commit();
        row(list(a, 0), "Three").performClick();
        assertTrue(TestSupport.waitFor(() -> PlaylistItem.findItem(LOCAL, 3).playedNum == 1, 5000));
        settingsLeft(a, 4);
        assertEquals(List.of("Three", "Channel One", "Channel Two", "Four Movies"), titles(list(a, 0)));
        // Pausing and resuming rebuilds the rows, which must pick up plist_show_id=false.
        c.pause().resume();
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getChildCount() == 4, 5000));
        assertEquals(View.GONE, row(list(a, 0), "Three").findViewById(R.id.plist_id).getVisibility());
    }

    /** How many of this process's open files are the given file. */
    static long openDescriptors(File f) throws Exception {
        String path = f.getCanonicalPath();
        // Counts this process's /proc/self/fd symlinks that resolve to the canonical path, so it
        // works only where /proc exists. Entries that vanish or can't be read count as no match.
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Shared formatter; at() sets its time zone on every call, so each call formats in the zone it
     * was given.
     */
    static final SimpleDateFormat XMLTV = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);

    /** XMLTV time of now + minutes, written in the given zone so that offsets are exercised. */
    static String at(int minutes, String zone) {
        XMLTV.setTimeZone(TimeZone.getTimeZone(zone));
        // Rounds the current time down to a whole minute, then adds the minutes. For example,
        // 10:07:42 with minutes=30 gives 10:37:00, written in the given zone.
        return XMLTV.format(new Date((System.currentTimeMillis() / 60000 + minutes) * 60000));
    }

    static String guide(String tag) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"one\"><display-name>One HD</display-name></channel>\n"
                + "<channel id=\"x3\"><display-name>Three</display-name></channel>\n"
                + "<channel id=\"berg\"><display-name>Berg Film HD</display-name></channel>\n"
                + "<channel id=\"four\"><display-name>Four</display-name></channel>\n");
        // Offsets in minutes from now for channel one. "Now" runs from -60 to +30: 90 minutes long
        // and 60 minutes in, which the progress bar checks depend on. Starts are written in
        // GMT+01:30 and stops in GMT-02:00, so the result is right only if the parser applies each
        // offset.
        String[][] one = {{"-180", "-120", "Earliest"}, {"-120", "-60", "Early"}, {"-60", "30", "Now"},
                {"30", "90", "Next"}, {"90", "150", "Later"}};
        // These five titles end with the tag, so epgRows("% " + tag) counts 5. With the three
        // programmes below, the guide has 8 in all.
        for (String[] p : one) {
            x.append("<programme start=\"").append(at(Integer.parseInt(p[0]), "GMT+01:30")).append("\" stop=\"")
                    .append(at(Integer.parseInt(p[1]), "GMT-02:00")).append("\" channel=\"one\"><title>")
                    .append(p[2]).append(' ').append(tag).append("</title><desc>About ").append(p[2])
                    .append("</desc><category>News</category></programme>\n");
        }
        x.append("<programme start=\"").append(at(-30, "UTC")).append("\" stop=\"").append(at(60, "UTC"))
                .append("\" channel=\"x3\"><title>Third show</title></programme>\n");
        x.append("<programme start=\"").append(at(-30, "UTC")).append("\" stop=\"").append(at(60, "UTC"))
                .append("\" channel=\"berg\"><title>Berg show</title></programme>\n");
        // Channel four's only programme ended two hours ago, so it appears only in the archive.
        x.append("<programme start=\"").append(at(-240, "UTC")).append("\" stop=\"").append(at(-120, "UTC"))
                .append("\" channel=\"four\"><title>Old film</title></programme>\n</tv>\n");
        return x.toString();
    }

    static byte[] compress(String format, byte[] xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        switch (format) {
            case "xml":
                // Plain XML is returned unchanged and skips the shared buffer.
                return xml;
            case "gz":
                try (OutputStream o = new GZIPOutputStream(bytes)) { o.write(xml); }
                break;
            case "zip":
                try (ZipOutputStream z = new ZipOutputStream(bytes)) {
                    z.putNextEntry(new ZipEntry("guide.xml"));
                    z.write(xml);
                }
                break;
            case "xz":
                try (OutputStream o = new XZOutputStream(bytes, new LZMA2Options())) { o.write(xml); }
                break;
            case "tar.gz":
                try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
                    // A directory entry comes first, so the guide is not the tar's first entry.
                    TarArchiveEntry d = new TarArchiveEntry("epg/");
                    t.putArchiveEntry(d);
                    t.closeArchiveEntry();
                    TarArchiveEntry e = new TarArchiveEntry("epg/guide.xml");
                    // The tar entry needs its size before putArchiveEntry, and the written bytes
                    // must match it.
                    e.setSize(xml.length);
                    t.putArchiveEntry(e);
                    t.write(xml);
                    t.closeArchiveEntry();
                }
                break;
        }
        // A format not in the switch writes nothing and returns an empty array.
        return bytes.toByteArray();
    }

    static int epgRows(String titleLike) {
        // Counts guide rows of the local source whose title matches the LIKE pattern; "%" counts
        // them all.
        android.database.Cursor c = app.cache.EpgDatabase.getReadableDb().rawQuery(
                "SELECT COUNT(*) FROM epg WHERE source_id=? AND title LIKE ?", new String[]{LOCAL, titleLike});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static long startOf(String title) {
        android.database.Cursor c = app.cache.EpgDatabase.getReadableDb().rawQuery(
                "SELECT start FROM epg WHERE title=?", new String[]{title});
        c.moveToFirst();
        long start = c.getLong(0);
        c.close();
        return start;
    }

    static void forceEpgRefresh(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_force_epg_refresh);
    }

    @Test
    public void guideLoadsInEveryFormatShowsCurrentProgrammeAndShifts() throws Exception {
        MainActivity a = startBoth(4);
        // Each pass loads the same guide in a new format with its own title tag. It waits until
        // that tag's five rows exist and no sequential task is left, so the next pass doesn't
        // overlap the previous load.
        for (String format : new String[]{"xml", "gz", "zip", "xz", "tar.gz"}) {
            served.put("/guide." + format, compress(format, guide(format).getBytes(StandardCharsets.UTF_8)));
            prefs().edit().putString("local_plist_epg", base + "/guide." + format).commit();
            forceEpgRefresh(a);
            assertTrue(format, TestSupport.waitFor(() -> epgRows("% " + format) == 5 && !App.hasSequentialTasks(), 10000));
        }
        // Makes the list reload so the rows pick up the last guide loaded, tagged tar.gz.
        app.playlist.PlaylistNotifier.getInstance().postSyncDone();
        assertTrue(TestSupport.waitFor(() -> {
            View one = row(list(a, 0), "Channel One");
            return one != null && ((TextView) one.findViewById(R.id.epg_title)).getText().toString().equals("Now tar.gz")
                    && one.findViewById(R.id.epg_progress).getVisibility() == View.VISIBLE;
        }, 10000));
        android.widget.ProgressBar progress = row(list(a, 0), "Channel One").findViewById(R.id.epg_progress);
        // Per guide(), "Now" lasts 90 minutes and began 60 minutes ago; both checks allow one
        // minute of drift.
        assertEquals(90 * 60000, progress.getMax(), 60000);
        assertEquals(60 * 60000, progress.getProgress(), 60000);
        assertTrue(TestSupport.waitFor(() -> ((TextView) row(list(a, 0), "Three").findViewById(R.id.epg_title))
                .getText().toString().equals("Third show"), 5000));

        PlaylistItem one = PlaylistItem.findItem(LOCAL, 1);
        // The non-archive listing for Channel One starts at the current programme and leaves out
        // the finished ones.
        assertEntries(EpgActivity.createIntent(a, one, false), "Now tar.gz", "Next tar.gz", "Later tar.gz");
        // Channel Two has no tvg-id and is matched to channel "berg" through its tvg-name.
        assertEntries(EpgActivity.createIntent(a, PlaylistItem.findItem(LOCAL, 2), false), "Berg show");

        // Expired rows wait for their programmes; a row that showed another channel shows none
        // meanwhile, not that channel's.
        RecyclerView rv = list(a, 0);
        // A separate holder is bound first to Channel One and, after the guide rows are marked
        // expired, to Three. The async pool is held, so the reload can't finish in between. The
        // holder must then show no programme rather than Channel One's left-over title.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(holder, rv.getChildAdapterPosition(row(rv, "Channel One")));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.epg_title).getVisibility());
        RemoteRulesTest.inBackground(() -> PlaylistItem.markEpgExpired(LOCAL));
        java.util.concurrent.CountDownLatch hold = holdAsync();
        app.playlist.PlaylistNotifier.getInstance().postSyncDone();
        // A condition that is never true just waits the full second for posted events to run.
        TestSupport.waitFor(() -> false, 1000);
        rv.getAdapter().bindViewHolder(holder, rv.getChildAdapterPosition(row(rv, "Three")));
        hold.countDown();
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.epg_title).getVisibility());

        // With the guide shifted by "1", the listing for Channel One no longer includes "Now".
        prefs().edit().putString("local_plist_epg_shift", "1").commit();
        assertEntries(EpgActivity.createIntent(a, one, false), "Next tar.gz", "Later tar.gz");
    }

    @Test
    public void failedGuideShowsToastAndRetriesInTenMinutes() throws Exception {
        served.put("/guide.xml", guide("x").getBytes(StandardCharsets.UTF_8));
        MainActivity a = startBoth(4);
        prefs().edit().putString("local_plist_epg", base + "/guide.xml").commit();
        forceEpgRefresh(a);
        // Eight rows is the whole guide from guide(): five for channel one and one each for the
        // other three channels.
        assertTrue(TestSupport.waitFor(() -> epgRows("%") == 8 && !App.hasSequentialTasks(), 10000));
        // The server has no entry for this path, so the download gets a 404.
        prefs().edit().putString("local_plist_epg", base + "/missing.xml").commit();
        forceEpgRefresh(a);
        String failed = AppUtils.getString(R.string.epg_update_failed);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(failed), 10000));
        long next = App.getSettingsStore().getEpgNextRefreshTime();
        // After a failure, the next guide refresh is set ten minutes ahead, allowing five seconds
        // of drift.
        assertEquals(System.currentTimeMillis() + 10 * 60000, next, 5000.0);
        // The guide loaded before stays.
        assertEquals(8, epgRows("%"));
    }

    Intent playedArchive(MainActivity a, int itemId) {
        PlaylistItem item = PlaylistItem.findItem(LOCAL, itemId);
        // Opens the guide screen in archive mode, taps the first entry to expand it, then its play
        // button. It returns the activity the app tried to start, or null if none was started.
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, EpgActivity.createIntent(a, item, true)).setup().get();
        RecyclerView entries = epg.findViewById(R.id.play_list);
        assertTrue(TestSupport.waitFor(() -> entries.getChildCount() > 0, 5000));
        View first = entries.getChildAt(0);
        first.performClick();
        // Idling the main looper lets the expand take effect; the row is fetched again afterwards
        // because it may have been rebound.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        entries.getChildAt(0).findViewById(R.id.btn_play).performClick();
        return shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedActivity();
    }

    @Test
    public void archiveListsFinishedProgrammesAndPlaysTheResolvedUrl() throws Exception {
        served.put("/guide.xml", guide("x").getBytes(StandardCharsets.UTF_8));
        MainActivity a = startBoth(4);
        prefs().edit().putString("local_plist_epg", base + "/guide.xml").commit();
        forceEpgRefresh(a);
        assertTrue(TestSupport.waitFor(() -> epgRows("%") == 8 && !App.hasSequentialTasks(), 10000));

        PlaylistItem one = PlaylistItem.findItem(LOCAL, 1);
        // Only finished programmes are listed, newest first.
        assertEntries(EpgActivity.createIntent(a, one, true), "Early x", "Earliest x");
        // The #EXTM3U header's catch-up: append "?utc=${start}".
        Intent played = playedArchive(a, 1);
        // The "append" catch-up adds the header's "?utc=${start}" to the channel URL, with
        // ${start} in seconds.
        assertEquals(base + "/one.ts?utc=" + startOf("Early x") / 1000, played.getStringExtra("uri"));
        assertEquals("Channel One", played.getStringExtra("title"));

        // No catch-up settings for playlist 2: nothing listed, the instructions button instead.
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class,
                EpgActivity.createIntent(a, PlaylistItem.findItem(LOCAL, 4), true)).setup().get();
        // Gives the screen a second to load before checking for the empty-list state.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(TestSupport.waitFor(() -> epg.findViewById(R.id.btn_empty_list_instructions).getVisibility() == View.VISIBLE, 5000));
        assertEquals(AppUtils.getString(R.string.archive_empty_list_note),
                ((TextView) epg.findViewById(R.id.empty_list_text)).getText().toString());

        // The settings' archive keys: "default" with a template.
        prefs().edit().putString("local_plist_archive_type2", "default")
                .putString("local_plist_archive_manual_config2", "http://arch.example/${start}/${timestamp}").commit();
        played = playedArchive(a, 4);
        String url = played.getStringExtra("uri");
        assertTrue(url, url.startsWith("http://arch.example/" + startOf("Old film") / 1000 + "/"));

        // Settings that give no URL: "xs" needs a .../live/user/pass/stream.ext channel URL.
        prefs().edit().putString("local_plist_archive_type2", "xs").commit();
        ShadowToast.reset();
        // No activity is started because the channel URL has no user and password parts; a
        // configuration error toast is shown instead.
        assertEquals(null, playedArchive(a, 4));
        assertTrue(ShadowToast.showedToast(AppUtils.getString(R.string.archive_config_error)));
    }

    /** Opens the row's item menu and clicks the entry with that title. */
    static void itemMenu(MainActivity a, View row, int titleRes) {
        // Opens the item popup, runs its posted work, then finds the popup's ListView and clicks
        // the entry whose text equals the resource string. It throws if no entry matches.
        row.findViewById(R.id.btn_more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
        ListView menu = (ListView) findList(popup.getContentView());
        String title = AppUtils.getString(titleRes);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(menu).performItemClick(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static View findList(View v) {
        // Depth-first search that returns the first ListView in the tree, or null if there is
        // none.
        if (v instanceof ListView) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Keeps App's async pool busy until counted down, so that posted events run before its queued work. */
    static java.util.concurrent.CountDownLatch holdAsync() {
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Five tasks block on the same latch, and one countDown releases them all. An interrupt
        // ends a task early.
        for (int i = 0; i < 5; i++) App.executeAsync(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        return hold;
    }

    /**
     * Releases the held pool only after the menu click and its main-looper work have run, so UI
     * events posted by the click run before the async work queued behind the blockers.
     */
    static void itemMenu(MainActivity a, View row, int titleRes, java.util.concurrent.CountDownLatch hold) {
        itemMenu(a, row, titleRes);
        hold.countDown();
    }

    @Test
    public void favouritesFollowTheItemMenu() throws Exception {
        MainActivity a = startBoth(4);
        View two = row(list(a, 0), "Channel Two");
        // The favourite marker is INVISIBLE, not GONE, for items that aren't favourites.
        assertEquals(View.INVISIBLE, two.findViewById(R.id.btn_favorite).getVisibility());
        itemMenu(a, two, R.string.add_to_favorites, holdAsync());
        // List 1 is the favourites tab; the added item appears there and its marker in list 0
        // becomes visible.
        assertTrue(TestSupport.waitFor(() -> titles(list(a, 1)).equals(List.of("Channel Two"))
                && row(list(a, 0), "Channel Two").findViewById(R.id.btn_favorite).getVisibility() == View.VISIBLE, 5000));

        itemMenu(a, row(list(a, 0), "Channel Two"), R.string.remove_from_favorites, holdAsync());
        assertTrue(TestSupport.waitFor(() -> list(a, 1).getAdapter().getItemCount() == 0
                && row(list(a, 0), "Channel Two").findViewById(R.id.btn_favorite).getVisibility() == View.INVISIBLE, 5000));
    }

    @Test
    public void searchFiltersByTitle() throws Exception {
        MainActivity a = startBoth(4);
        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // "two" matches "Channel Two" although case differs; an empty query then restores all four
        // rows.
        search.setQuery("two", false);
        assertTrue(TestSupport.waitFor(() -> titles(list(a, 0)).equals(List.of("Channel Two")), 5000));
        search.setQuery("", false);
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getChildCount() == 4, 5000));
    }

    static void pullToRefresh(MainActivity a) throws Exception {
        // Uses the first ViewPager page, which holds the playlist tab.
        SwipeRefreshLayout swipe = ((ViewPager) a.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.swipe_refresh_layout);
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // directly, skipping the swipe gesture. This breaks if the library renames that field.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    @Test
    public void refreshesByMenuPullAndResume() throws Exception {
        served.put("/guide.xml", guide("x").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> c = startLocal(fileUrl(), base + "/b.m3u");
        MainActivity a = c.get();
        assertTrue(TestSupport.waitFor(() -> list(a, 0).getChildCount() == 4, 10000));

        // Force playlist refresh: the served playlist changed.
        served.put("/b.m3u", ("#EXTINF:-1,Fifth\n" + base + "/five.ts\n").getBytes(StandardCharsets.UTF_8));
        // Forced refresh downloads b.m3u again, whose served body now has only Fifth.
        shadowOf(a).clickMenuItem(R.id.action_force_plist_refresh);
        assertTrue(TestSupport.waitFor(() -> titles(list(a, 0)).contains("Fifth"), 10000));

        // Pull to refresh: not forced while the URLs are unchanged, forced after a change.
        served.put("/c.m3u", ("#EXTINF:-1,Sixth\n" + base + "/six.ts\n").getBytes(StandardCharsets.UTF_8));
        served.put("/b.m3u", ("#EXTINF:-1,Seventh\n" + base + "/seven.ts\n").getBytes(StandardCharsets.UTF_8));
        // The URLs are unchanged, so this pull doesn't reload; after a second, Fifth is still
        // listed and Seventh isn't.
        pullToRefresh(a);
        TestSupport.waitFor(() -> false, 1000);
        assertTrue(titles(list(a, 0)).contains("Fifth"));
        // Pointing playlist 2 at c.m3u makes the next pull reload, bringing in Sixth.
        prefs().edit().putString("local_plist_url2", base + "/c.m3u").commit();
        pullToRefresh(a);
        assertTrue(TestSupport.waitFor(() -> titles(list(a, 0)).contains("Sixth"), 10000));

        // On resume: changed URLs reload the playlist, a changed guide URL loads the guide, and
        // otherwise the guide is refreshed at most every 10 minutes.
        prefs().edit().putString("local_plist_url2", base + "/b.m3u").commit();
        // Back on b.m3u, the changed URL reloads on resume, and b.m3u now serves Seventh.
        c.pause().resume();
        assertTrue(TestSupport.waitFor(() -> titles(list(a, 0)).contains("Seventh"), 10000));
        served.put("/guide2.xml", guide("y").getBytes(StandardCharsets.UTF_8));
        prefs().edit().putString("local_plist_epg", base + "/guide2.xml").commit();
        requested.clear();
        c.pause().resume();
        // A new guide URL is fetched on resume; waiting for the sequential tasks to finish ensures
        // the next refresh time is already set.
        assertTrue(TestSupport.waitFor(() -> requested.contains("/guide2.xml") && !App.hasSequentialTasks(), 10000));
        requested.clear();
        // Right after that load, another resume doesn't fetch the guide again.
        c.pause().resume();
        TestSupport.waitFor(() -> false, 1000);
        assertFalse(requested.contains("/guide2.xml"));
        // Moving the next refresh time into the past makes the next resume fetch the guide.
        App.getSettingsStore().setCurrentEpgNextRefreshTime(System.currentTimeMillis() - 1);
        c.pause().resume();
        assertTrue(TestSupport.waitFor(() -> requested.contains("/guide2.xml"), 10000));

        // Offline: a playlist over http can't be reloaded.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline; the forced refresh then only shows a toast, and
        // the loaded list stays.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.action_force_plist_refresh);
        assertTrue(ShadowToast.showedToast(AppUtils.getString(R.string.no_network_connection)));
        assertTrue(titles(list(a, 0)).contains("Seventh"));
    }
}
