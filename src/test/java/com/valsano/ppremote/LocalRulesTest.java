/*
 * Checks the rules behind the local playlist jobs one at a time. These cover M3U parsing over
 * numbered sources and its cancel, catch-up archive URLs, XMLTV times and the guide-end estimate,
 * EPG rows in EpgDatabase and ProgramCache, favourites and ChannelFilterTask, and the Preferences
 * slots that tell whether a playlist or guide URL changed. Text inputs are written to temp files
 * and handed over as file URIs, and database rows are written through
 * RemoteRulesTest.inBackground. Parsers report through callbacks that fill local lists, which are
 * read right after the call returns.
 */
package com.valsano.ppremote;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.cache.EpgDatabase;
import app.cache.ProgramCache;
import app.playlist.Catchup;
import app.playlist.ChannelFilterTask;
import app.playlist.EpgXmltvLoader;
import app.playlist.Favorite;
import app.playlist.M3uParser;
import app.playlist.PlaylistItem;
import app.playlist.Preferences;
import app.playlist.ProgrammeDetails;
import app.playlist.TaskListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the local playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {
    /**
     * One hour in milliseconds, the unit of every time below.
     */
    static final long HOUR = 3600000L;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Writes the content as UTF-8 to a new temp file and returns its file: URI.
     */
    static String file(String content) throws Exception {
        File f = File.createTempFile("rules", ".txt");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    /**
     * Sources are keyed "1", "2" and so on in a TreeMap, so they are read in string order; with
     * ten or more, "10" would come before "2". Only channels are kept, and guide URLs are dropped.
     */
    static List<PlaylistItem> parse(String... sources) throws Exception {
        TreeMap<String, String> map = new TreeMap<>();
        for (int i = 0; i < sources.length; i++) map.put(String.valueOf(i + 1), file(sources[i]));
        List<PlaylistItem> out = new ArrayList<>();
        new M3uParser().parseSources(map, "src", new M3uParser.ParserCallback() {
            @Override
            public void onEpgUrl(String sourceId, String playlistId, String epgUrl) {
            }

            @Override
            public void onChannelsParsed(ArrayList<PlaylistItem> items) {
                out.addAll(items);
            }
        });
        return out;
    }

    @Test
    public void m3uAttributesTitlesGroupsAndNumbering() throws Exception {
        // An unquoted tvg-id runs to the next space, so it keeps its comma, and tvg-ID is matched
        // whatever its case. #EXTGRP sets a trimmed group. A blank title takes tvg-name, or ???
        // when there is none. The blank line before url3 is skipped, and the second source adds no
        // channel.
        List<PlaylistItem> items = parse(
                "#EXTINF:-1 tvg-id=x,y tvg-name=\"Name One\" group-title=\"G 1\",First\nurl1\n"
                        + "#EXTINF:-1 tvg-ID=\"up\" tvg-logo=\"http://l/o.png\",Second\n#EXTGRP: G 2 \nurl2\n"
                        + "#EXTINF:-1 group-title=\"\" tvg-name=\"Named\",\n\nurl3\n"
                        + "#EXTINF:-1,\nurl4\n",
                "not a playlist\n",
                "#EXTM3U\n#EXTINF:-1,Fifth\nurl5\n");
        assertEquals(5, items.size());
        PlaylistItem first = items.get(0);
        assertEquals("x,y", first.channelId);
        assertEquals("Name One", first.channelName);
        assertEquals("G 1", first.groupName);
        assertEquals("up", items.get(1).channelId);
        assertEquals("http://l/o.png", items.get(1).iconUrl);
        assertEquals("G 2", items.get(1).groupName);
        assertEquals("Named", items.get(2).title);
        // An empty group-title leaves the third channel in G 2, taken from the #EXTGRP line before
        // it.
        assertEquals("G 2", items.get(2).groupName);
        // Here mediaUrlHash equals the URL itself.
        assertEquals("url3", items.get(2).mediaUrlHash);
        assertEquals("???", items.get(3).title);
        // Ids run across sources; a source that adds nothing still moves the next start by one.
        int[] ids = {1, 2, 3, 4, 6};
        String[] playlists = {"1", "1", "1", "1", "3"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], items.get(i).id);
            assertEquals(playlists[i], items.get(i).playlistId);
        }

        // cancel() leaves the sources not read yet unread, and reports no channels.
        M3uParser parser = new M3uParser();
        List<String> calls = new ArrayList<>();
        // Map.of has no order, so the TreeMap puts source 1 first. Cancelling in its guide-URL
        // callback keeps g2 and the channels callback from ever being reported.
        parser.parseSources(new TreeMap<>(Map.of("1", file("#EXTM3U url-tvg=\"g1\"\n"), "2", file("#EXTM3U url-tvg=\"g2\"\n"))),
                "src", new M3uParser.ParserCallback() {
                    @Override
                    public void onEpgUrl(String sourceId, String playlistId, String epgUrl) {
                        calls.add(epgUrl);
                        parser.cancel();
                    }

                    @Override
                    public void onChannelsParsed(ArrayList<PlaylistItem> items) {
                        calls.add("channels");
                    }
                });
        assertEquals(List.of("g1"), calls);
    }

    @Test
    public void catchupConfigAndArchiveUrls() {
        // Type and template are lowercased (Append, ?A=), and the malformed x=y=z does not stop
        // the parse. ${start} takes the last argument in seconds, so 7200000 ms gives 7200.
        Catchup header = Catchup.fromConfig("#EXTM3U url-tvg=\"http://g\" catchup=\"Append\" catchup-source=\"?A=${start}\" x=y=z");
        assertEquals("append", header.type);
        assertEquals("?a=${start}", header.template);
        assertEquals("http://s/1.ts?a=7200", header.resolveArchiveUrl("http://s/1.ts", 7200000L, 9000000L, 7200000L));
        assertFalse(Catchup.fromConfig("catchup=").hasArchive());

        // utc_lutc needs no template, and utc is 7200 from the 7200000 ms start. lutc does not
        // come from the inputs, so only its ten-digit form is checked.
        Catchup lutc = new Catchup("utc_lutc", null);
        String url = lutc.resolveArchiveUrl("http://s/1.ts", 7200000L, 9000000L, 7200000L);
        assertTrue(url, url.matches("http://s/1\\.ts\\?utc=7200&lutc=\\d{10}"));

        // default fills ${start} in its own template and ignores the stream URL passed in.
        assertEquals("http://a/b?s=60", new Catchup("default", "http://a/b?s=${start}").resolveArchiveUrl("x", 0, 0, 60000));
        assertFalse(new Catchup("default", "").hasArchive());

        // xs takes the user, password and stream id from a /live/u/p/42.ts path. Template "2"
        // moves the start two hours later, written in the default zone as yyyy-MM-dd:HH-mm, and
        // duration is (end - start) in minutes, here 90. A URL without that path gives null,
        // though the type still reports an archive.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        long start = 1700000000000L;
        assertEquals("http://h:8080/streaming/timeshift.php?username=u&password=p&stream=42&start="
                        + f.format(new Date(start + 2 * HOUR)) + "&duration=90",
                new Catchup("xs", "2").resolveArchiveUrl("http://h:8080/live/u/p/42.ts", start, start + 90 * 60000, start));
        assertNull(new Catchup("xs", "").resolveArchiveUrl("http://h/other/42.ts", start, start, start));
        assertTrue(new Catchup("xs", "").hasArchive());
        // flussonic gives no URL for this plain stream path.
        assertNull(new Catchup("flussonic", "x").resolveArchiveUrl("http://h/1", 0, 0, 0));

        // fromUrl picks a type from the playlist host, matched regardless of case, and an unknown
        // host gives null.
        assertEquals("append", Catchup.fromUrl("http://EDEM.tv/list.m3u").type);
        assertNull(Catchup.fromUrl("http://other/list.m3u"));
    }

    /**
     * The XMLTV time form without an offset; t() resets the zone to UTC before each format.
     */
    static final SimpleDateFormat XMLTV = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    static String t(long millis) {
        XMLTV.setTimeZone(TimeZone.getTimeZone("UTC"));
        return XMLTV.format(new Date(millis));
    }

    /** Parses a guide with one programme per channel ending at the given times; returns the estimate. */
    static long guideEnd(boolean withEmptyChannel, long... ends) throws Exception {
        StringBuilder x = new StringBuilder("<tv>");
        for (int i = 0; i < ends.length; i++) x.append("<channel id=\"c").append(i).append("\"><display-name>C</display-name></channel>");
        if (withEmptyChannel) x.append("<channel id=\"empty\"/>");
        // Channels c0, c1 and so on each get one hour-long programme ending at their given time,
        // and the optional empty channel gets none. One-element arrays carry the results out of
        // the listener.
        for (int i = 0; i < ends.length; i++) {
            x.append("<programme start=\"").append(t(ends[i] - HOUR)).append("\" stop=\"").append(t(ends[i]))
                    .append("\" channel=\"c").append(i).append("\"><title>P</title></programme>");
        }
        x.append("</tv>");
        long[] result = {0};
        boolean[] complete = {false};
        new EpgXmltvLoader().parse(file(x.toString()), "src", new EpgXmltvLoader.EpgListener() {
            @Override
            public void onProgramme(ProgrammeDetails programme) {
            }

            @Override
            public void onFinished(boolean ok, long lastProgramme) {
                complete[0] = ok;
                result[0] = lastProgramme;
            }
        });
        assertTrue(complete[0]);
        return result[0];
    }

    @Test
    public void xmltvTimesAndGuideEndEstimate() throws Exception {
        List<ProgrammeDetails> out = new ArrayList<>();
        // Offsets are applied per time, so 12:00 +0130 is 10:30 UTC and 13:00 -0130 is 14:30 UTC,
        // while a time without an offset is read as UTC. The display name is trimmed and
        // lowercased. Programmes without a channel attribute, or for an undeclared channel, are
        // not reported, which leaves two of four.
        new EpgXmltvLoader().parse(file("<tv><channel id=\"a\"><display-name> Chan A </display-name></channel>"
                + "<programme start=\"20240101120000 +0130\" stop=\"20240101130000 -0130\" channel=\"a\">"
                + "<title>T</title><desc>D</desc><category>C</category></programme>"
                + "<programme start=\"20240101133000\" stop=\"20240101140000\"><title>No channel</title></programme>"
                + "<programme start=\"20240101140000\" stop=\"20240101150000\" channel=\"a\"><title>U</title></programme>"
                + "<programme start=\"20240101150000\" stop=\"20240101160000\" channel=\"undeclared\"><title>V</title></programme></tv>"),
                "src", new EpgXmltvLoader.EpgListener() {
                    @Override
                    public void onProgramme(ProgrammeDetails p) {
                        out.add(p);
                    }

                    @Override
                    public void onFinished(boolean complete, long last) {
                    }
                });
        assertEquals(2, out.size());
        long noon = 1704110400000L; // 2024-01-01 12:00 UTC
        assertEquals(noon - 90 * 60000, out.get(0).start);
        assertEquals(noon + HOUR + 90 * 60000, out.get(0).end);
        assertEquals("chan a", out.get(0).channelName);
        assertEquals("src", out.get(0).sourceId);
        assertEquals("C", out.get(0).category);
        assertEquals("D", out.get(0).description);
        assertEquals(noon + 2 * HOUR, out.get(1).start);

        long now = System.currentTimeMillis();
        // The earliest channel end, or the median when that is past or under 72 hours away (a
        // channel without programmes ends at 0), kept between 24 hours and 8 days from now.
        assertEquals(now + 100 * HOUR, guideEnd(false, now + 100 * HOUR, now + 120 * HOUR), 1000.0);
        assertEquals(now + 35 * HOUR, guideEnd(false, now + 30 * HOUR, now + 40 * HOUR), 1000.0);
        assertEquals(now + 100 * HOUR, guideEnd(true, now + 100 * HOUR, now + 120 * HOUR), 1000.0);
        assertEquals(now + 24 * HOUR, guideEnd(false, now + 10 * HOUR), 5000.0);
        assertEquals(now + 192 * HOUR, guideEnd(false, now + 300 * HOUR), 5000.0);
        assertEquals(now + 168 * HOUR, guideEnd(false, now - 5 * HOUR), 5000.0);
    }

    /**
     * Builds a programme from source src whose channel name is "name " plus the id, which the name
     * lookups below rely on.
     */
    static ProgrammeDetails programme(String channel, long start, long end, String title) {
        ProgrammeDetails p = new ProgrammeDetails(channel);
        p.sourceId = "src";
        p.channelName = "name " + channel;
        p.start = start;
        p.end = end;
        p.title = title;
        return p;
    }

    /**
     * Writes all the programmes in one transaction on a background thread, and
     * endTransaction(true) commits it.
     */
    static void store(ProgrammeDetails... programmes) throws Exception {
        RemoteRulesTest.inBackground(() -> {
            EpgDatabase db = App.getHelper();
            db.beginTransaction();
            for (ProgrammeDetails p : programmes) db.writeEpgItem(p);
            db.endTransaction(true);
        });
    }

    /**
     * A null list gives an empty list.
     */
    static List<String> titles(List<?> programmes) {
        List<String> t = new ArrayList<>();
        if (programmes != null) for (Object p : programmes) t.add(((ProgrammeDetails) p).title);
        return t;
    }

    @Test
    public void guideQueriesByDirectionAndCachedWindow() throws Exception {
        long now = System.currentTimeMillis();
        store(programme("a", now - 3 * HOUR, now - 2 * HOUR, "A1"), programme("a", now - 2 * HOUR, now - HOUR, "A2"),
                programme("a", now - HOUR, now + HOUR, "A3"), programme("a", now + HOUR, now + 2 * HOUR, "A4"),
                programme("b", now - HOUR, now + HOUR, "B1"));
        EpgDatabase db = App.getHelper();
        // A positive count starts at the programme running at the time and goes forward, stopping
        // when none are left (two returned out of five asked). A negative count goes back from the
        // one before, newest first, and 0 gives null. An empty channel id falls back to the
        // channel name.
        assertEquals(List.of("A3", "A4"), titles(db.getEpgItems("src", "a", null, null, now, 5)));
        assertEquals(List.of("A3"), titles(db.getEpgItems("src", "a", null, null, now, 1)));
        assertEquals(List.of("A2", "A1"), titles(db.getEpgItems("src", "", "name a", null, now, -2)));
        assertNull(db.getEpgItems("src", "a", null, null, now, 0));

        ProgramCache cache = ProgramCache.getInstance();
        // The cache finds B1 by name when the id zzz is unknown, matching Name B against the
        // stored name b.
        assertEquals(List.of("A3"), titles(cache.getEpgItems("src", "a", "", "", now, 1)));
        assertEquals(List.of("B1"), titles(cache.getEpgItems("src", "zzz", "", "Name B", now, 1)));
        // A new row for the same slot is not seen until invalidateEpg, so the cached window still
        // answers A3, and 90 minutes on it answers A4. Three hours on nothing airs, so the result
        // is null.
        store(programme("a", now - HOUR, now + HOUR, "A3 new"));
        assertEquals(List.of("A3"), titles(cache.getEpgItems("src", "a", "", "", now, 1)));
        assertEquals(List.of("A4"), titles(cache.getEpgItems("src", "a", "", "", now + 90 * 60000, 1)));
        cache.invalidateEpg();
        assertEquals(List.of("A3 new"), titles(cache.getEpgItems("src", "a", "", "", now, 1)));
        assertNull(cache.getEpgItems("src", "a", "", "", now + 3 * HOUR, 1));

        // A transaction that one thread holds open is refused to another thread, not waited for.
        android.database.sqlite.SQLiteDatabase sql = EpgDatabase.getReadableDb();
        ExecutorService owner = Executors.newSingleThreadExecutor();
        owner.submit(db::beginTransaction).get();
        // The second beginTransaction runs on its own thread while the owner's transaction is
        // open, and it must throw rather than block until the 5 s limit.
        Future<Boolean> other = Executors.newSingleThreadExecutor().submit(db::beginTransaction);
        try {
            other.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("Transaction is running in another thread", e.getCause().getMessage());
        } catch (TimeoutException e) {
            owner.submit(sql::endTransaction).get(); // lets the waiting thread on, so the test ends
            throw e;
        }
        // The owner thread that began the transaction is the one that commits it.
        owner.submit(() -> db.endTransaction(true)).get();
        owner.shutdown();
    }

    static PlaylistItem item(int id, String title, String playlist, String group) {
        PlaylistItem p = new PlaylistItem("src");
        p.id = id;
        p.title = title;
        p.playlistId = playlist;
        p.groupName = group;
        return p;
    }

    /**
     * Runs ChannelFilterTask for source src on the IO executor after setting flags, playlist ids
     * and category. It returns the titles passed to onProgress, in the order reported, once onDone
     * has run.
     */
    static List<String> filter(int flags, ArrayList<String> groups, String category) {
        List<String> shown = new ArrayList<>();
        boolean[] done = {false};
        ChannelFilterTask task = new ChannelFilterTask(new TaskListener() {
            @Override
            public void onProgress(Object object) {
                shown.add(((PlaylistItem) object).title);
            }

            @Override
            public void onDone(boolean cancelled, String title) {
                done[0] = true;
            }
        }, "src");
        task.addFilterFlags(flags);
        task.setPlaylistIds(groups);
        task.setCategoryFilter(category);
        task.executeOnExecutor(App.getIoExecutor());
        assertTrue(TestSupport.waitFor(() -> done[0], 5000));
        return shown;
    }

    @Test
    public void favouritesKeysAndChannelFilters() throws Exception {
        // The current source's id is src, matching the rows and favourite written below.
        App.setCurrentSource(new source.PlaylistChange("h", "n", "src", 4));
        RemoteRulesTest.inBackground(() -> {
            item(1, "News", "Main", "Info").insert();
            item(2, "Sport", "main", "Games").insert();
            item(3, "Movies", "2", "Info").insert();
            Favorite f = new Favorite("src", "NEWS");
            f.playlistId = "MAIN";
            f.save();
        });
        // Favourite matching ignores case on title and playlist, so NEWS in MAIN matches news in
        // main but not news in 2.
        assertTrue(ProgramCache.getInstance().isFavorite(item(0, "news", "main", "")));
        assertFalse(ProgramCache.getInstance().isFavorite(item(0, "news", "2", "")));

        // Flag 0 shows all channels in id order. Flag 1 keeps favourites only, so Sport in main is
        // dropped for its title. Playlist id 2 keeps Movies, and the category matches the group
        // name Info.
        assertEquals(List.of("News", "Sport", "Movies"), filter(0, null, null));
        assertEquals(List.of("News"), filter(1, null, null));
        assertEquals(List.of("Movies"), filter(0, new ArrayList<>(List.of("2")), null));
        assertEquals(List.of("News", "Movies"), filter(0, null, "Info"));

        // A reload after a playlist change leaves the group list a caller already holds as it was.
        ArrayList<?> groups = ProgramCache.getInstance().getPlaylistGroups();
        List<Object> before = new ArrayList<>(groups);
        RemoteRulesTest.inBackground(() -> item(4, "Music", "2", "Tunes").insert());
        ProgramCache.getInstance().invalidateGroups();
        assertTrue(ProgramCache.getInstance().getPlaylistGroups().contains("Tunes"));
        assertEquals(before, groups);
    }

    @Test
    public void playlistSlotsAndChangeDetection() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
        // Slot 1 keeps only the URL before " | ", and slot 2 is blank. With slot 2 blank,
        // getLocalPlists holds slot 1 alone, and the http URL in slot 3 is not counted by
        // hasNonFileLocalPlists.
        prefs.edit().putString("local_plist_url1", "file:///a.m3u | first").putString("local_plist_url2", " ")
                .putString("local_plist_url3", "http://c").commit();
        Preferences store = App.getSettingsStore();
        assertEquals(1, store.getLocalPlists().size());
        assertEquals("file:///a.m3u", store.getLocalPlists().get("1"));
        assertFalse(store.hasNonFileLocalPlists());

        // Before any save, the configured lists count as changed. saveLastLocalPlistUrls takes a
        // snapshot, and any later edit, even from one http URL to another, shows as a change.
        assertTrue(store.isLocalPlistChanged());
        store.saveLastLocalPlistUrls();
        assertFalse(store.isLocalPlistChanged());
        prefs.edit().putString("local_plist_url2", "http://b").commit();
        assertTrue(store.isLocalPlistChanged());
        assertTrue(store.hasNonFileLocalPlists());
        store.saveLastLocalPlistUrls();
        prefs.edit().putString("local_plist_url2", "http://b2").commit();
        assertTrue(store.isLocalPlistChanged());

        // Disabling slot 1 leaves slots 2 and 3 in the id list.
        prefs.edit().putBoolean("local_plist_enabled1", false).commit();
        assertEquals(List.of("2", "3"), store.getLocalPlistIds());

        // The guide URL follows the same snapshot pattern with its own save.
        prefs.edit().putString("local_plist_epg", "http://g").commit();
        assertTrue(store.isLastEpgUrlChanged());
        store.saveLastEpgUrl();
        assertFalse(store.isLastEpgUrlChanged());
    }
}
