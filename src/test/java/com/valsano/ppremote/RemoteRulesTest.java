/*
 * Tests the rules the PP server connection depends on, each against a real socket or the database.
 * These are that encoded streams decode only with the same key, that the client keeps at most two
 * requests in flight, and that discovery keeps one valid reply per host. Sync also keeps the
 * highest play count for a title and stores favourites only once per server. SilentServer and the
 * UDP responder bind fixed loopback ports, 18889 and 18888, and record or answer what the client
 * sends. inBackground runs the database work on a separate thread and waits for it, passing any
 * Exception back to the test.
 */
package com.valsano.ppremote;

import android.database.Cursor;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.connection.StreamCrypto;
import app.discovery.PprClient;
import app.discovery.ServerDiscoveryTask;
import app.playlist.Favorite;
import app.playlist.PlaylistItem;
import app.playlist.UpdateHandler;
import source.PlaylistChange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the PP server jobs rest on: stream encoding, request queue, discovery, sync. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    static void inBackground(ThrowingRunnable r) throws Exception {
        // A one-element array lets the lambda hand an exception out of the thread.
        Exception[] error = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        t.start();
        // join waits for the work to end, so the call is synchronous, and the error slot is read
        // only after the thread is done.
        t.join();
        if (error[0] != null) throw error[0];
    }

    /**
     * Unlike Runnable, this lets the lambda throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void streamEncodingRoundTripsAndNeedsTheSameKey() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The JSON is written through the encoding stream.
        JsonWriter w = new JsonWriter(new OutputStreamWriter(StreamCrypto.wrapOutput(bytes, "session-key"), StandardCharsets.UTF_8));
        w.beginObject().name("ppr_playlist_req").beginObject().name("checksum").value(42).endObject();
        // flush pushes the writer's buffer through the wrapper into the byte array. The objects
        // are never closed, because the reader below reads only the fields it needs.
        w.flush();
        // The plain request name must not appear in the encoded bytes.
        assertFalse(new String(bytes.toByteArray(), StandardCharsets.UTF_8).contains("ppr_playlist_req"));

        JsonReader r = new JsonReader(new InputStreamReader(StreamCrypto.wrapInput(
                new ByteArrayInputStream(bytes.toByteArray()), "session-key"), StandardCharsets.UTF_8));
        r.beginObject();
        assertEquals("ppr_playlist_req", r.nextName());
        r.beginObject();
        assertEquals("checksum", r.nextName());
        assertEquals(42, r.nextInt());

        // With another key the decoded bytes are not JSON. JsonReader then throws either a
        // MalformedJsonException, which is an IOException, or an IllegalStateException.
        JsonReader wrong = new JsonReader(new InputStreamReader(StreamCrypto.wrapInput(
                new ByteArrayInputStream(bytes.toByteArray()), "other-key"), StandardCharsets.UTF_8));
        try {
            wrong.beginObject();
            wrong.nextName();
            fail("decoded with the wrong key");
        } catch (IOException | IllegalStateException expected) {
            // garbage, not JSON
        }
    }

    /** Reads the client's requests on 127.0.0.1:18889 and never answers. */
    static class SilentServer extends Thread {
        final ServerSocket socket;
        /**
         * A synchronized list, because the server thread adds while the test thread reads. The
         * test copies it before comparing.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final String key;

        SilentServer(String key) throws IOException {
            this.key = key;
            socket = new ServerSocket();
            // Address reuse lets a later test bind 18889 again while an earlier socket on that
            // port is still closing.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 18889));
            start();
        }

        @Override
        public void run() {
            // Only one client connection is accepted.
            try (Socket s = socket.accept()) {
                JsonReader r = new JsonReader(new InputStreamReader(StreamCrypto.wrapInput(s.getInputStream(), key), StandardCharsets.UTF_8));
                // The connection is read as one open top-level object. Each member is a request
                // name whose object body is scanned only for item_id. Each request is recorded,
                // for example, as "ppr_epg_req 1" or by its bare name. The loop runs until the
                // socket is closed.
                r.beginObject();
                while (r.hasNext()) {
                    String name = r.nextName();
                    r.beginObject();
                    String item = "";
                    while (r.hasNext()) {
                        if (r.nextName().equals("item_id")) item = " " + r.nextInt();
                        else r.skipValue();
                    }
                    r.endObject();
                    requests.add(name + item);
                }
            } catch (IOException ignored) {
                // closed by the test
            }
        }
    }

    @Test
    public void requestQueueKeepsTwoInFlightDropsPendingAndFlushes() throws Exception {
        SilentServer server = new SilentServer("key-1");
        try {
            // The source key must equal the server's key, or the server cannot decode the
            // requests.
            App.setCurrentSource(new PlaylistChange("127.0.0.1", "Silent", "key-1", 4));
            PprClient client = App.getPpRemoteManager();
            client.connect();
            assertTrue(TestSupport.waitFor(() -> App.getCurrentSource().connected, 5000));

            // Epg 1 and epg 2 fill the two slots. Icon 3 and epg 4 wait in the queue.
            assertTrue(client.requestEpg(1, 1));
            assertTrue(client.requestEpg(2, 1));
            client.requestIcon(3, "icon-3");
            assertTrue(client.requestEpg(4, 1));
            client.cancelIconRequest(3);     // drops the pending icon request of item 3
            assertTrue(TestSupport.waitFor(() -> server.requests.size() == 2, 2000));
            // A short wait shows that nothing beyond the two in-flight requests is sent early.
            Thread.sleep(150);
            assertEquals(List.of("ppr_epg_req 1", "ppr_epg_req 2"), new ArrayList<>(server.requests));

            // No answer: the 300 ms flush frees the slots and the waiting request goes out.
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(150);
            assertEquals(2, server.requests.size());
            // Together, 250 ms and 60 ms of looper time make 310 ms, which passes the 300 ms
            // flush. The cancelled icon 3 never goes out, only epg 4.
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MILLISECONDS);
            assertTrue(TestSupport.waitFor(() -> server.requests.size() == 3, 2000));
            Thread.sleep(500);
            assertEquals(List.of("ppr_epg_req 1", "ppr_epg_req 2", "ppr_epg_req 4"), new ArrayList<>(server.requests));
        } finally {
            // Disconnecting and closing the socket free port 18889. The reader thread then ends on
            // its IOException.
            App.getPpRemoteManager().disconnect();
            server.socket.close();
        }
    }

    @Test
    public void discoveryTakesOneValidReplyPerHostAndNoEmptyRoundAfterIt() throws Exception {
        // The task has to probe port 18888 of each listed host, or this responder never sees it.
        DatagramSocket responder = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 18888));
        Thread answer = new Thread(() -> {
            try {
                byte[] buf = new byte[64];
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                responder.receive(probe);
                // All three replies go back to the probe's sender address. The first lacks a UUID.
                // The second has a UUID but no VER. The third comes from the same host as the
                // second.
                for (String reply : new String[]{
                        "DISCOVER_PPSERVER_RESPONSE NAME=\"NoUuid\" VER=\"5\"",
                        "DISCOVER_PPSERVER_RESPONSE NAME=\"Alpha\" UUID=\"u-1\"",
                        "DISCOVER_PPSERVER_RESPONSE NAME=\"Gamma\" UUID=\"u-3\" VER=\"7\""}) {
                    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                    responder.send(new DatagramPacket(b, b.length, probe.getSocketAddress()));
                }
            } catch (IOException ignored) {
                // closed
            }
        });
        answer.start();
        List<PlaylistChange> found = new ArrayList<>();
        AtomicInteger emptyRounds = new AtomicInteger();
        // A one-element array serves as a flag the anonymous listener can set.
        boolean[] done = {false};
        try {
            new ServerDiscoveryTask(new ServerDiscoveryTask.DiscoveryListener() {
                @Override
                public void onEmptyRound() {
                    emptyRounds.incrementAndGet();
                }

                @Override
                public void onServersFound(ArrayList<PlaylistChange> servers) {
                    found.addAll(servers);
                    done[0] = true;
                }
            }, new ArrayList<>(List.of("127.0.0.1"))).executeOnExecutor(App.getNetworkExecutor());
            assertTrue(TestSupport.waitFor(() -> done[0], 5000));
        } finally {
            responder.close();
        }
        assertEquals(1, found.size());
        assertEquals("Alpha", found.get(0).name);
        assertEquals("u-1", found.get(0).sourceId);
        assertEquals("127.0.0.1", found.get(0).host);
        assertEquals(0, found.get(0).serverVersion);
        assertEquals(0, emptyRounds.get());
    }

    /**
     * This builds the item in memory only. Callers call insert when they want it stored.
     */
    static PlaylistItem item(String source, int id, String title, int played) {
        PlaylistItem p = new PlaylistItem(source);
        p.id = id;
        p.title = title;
        p.playedNum = played;
        return p;
    }

    @Test
    public void playlistReloadKeepsHighestPlayedCountByTitle() throws Exception {
        App.setCurrentSource(new PlaylistChange("127.0.0.1", "Den PC", "srv", 4));
        // The inserts and the reload run off the test thread.
        inBackground(() -> {
            // Stored play counts are 3 and 7 for News and 2 for Movies. The new list has ids 10 to
            // 12, all with 0 plays.
            item("srv", 1, "News", 3).insert();
            item("srv", 2, "News", 7).insert();
            item("srv", 3, "Movies", 2).insert();
            new UpdateHandler().onPlistLoaded("srv", new ArrayList<>(List.of(
                    item("srv", 10, "News", 0), item("srv", 11, "Movies", 0), item("srv", 12, "Other", 0))), 99);
        });
        // The reloaded list replaces the old rows. Each new item takes the highest old count for
        // its title, so News gets 7 (max of 3 and 7), Movies gets 2 and Other stays 0.
        assertEquals(3, PlaylistItem.countItems("srv", 0));
        assertEquals(7, PlaylistItem.findItem("srv", 10).playedNum);
        assertEquals(2, PlaylistItem.findItem("srv", 11).playedNum);
        assertEquals(0, PlaylistItem.findItem("srv", 12).playedNum);
    }

    @Test
    public void favouritesAreStoredOncePerServer() throws Exception {
        App.getSettingsStore().saveSelectedServer(new PlaylistChange("127.0.0.1", "Den PC", "srv", 4));
        Favorite first = new Favorite("srv", "News");
        Favorite second = new Favorite("srv", "Movies");
        inBackground(() -> {
            // The first load, with checksum 11, is stored. The second, with checksum 12, changes
            // nothing once the server has favourites.
            new UpdateHandler().onFavoritesLoaded("srv", new ArrayList<>(List.of(first)), 11);
            new UpdateHandler().onFavoritesLoaded("srv", new ArrayList<>(List.of(second)), 12);
        });
        Cursor c = Favorite.queryBySourceId("srv");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored title comes back lower-cased: News is read as news.
        assertEquals("news", new Favorite(c).title);
        c.close();
        // The saved checksum is still that of the first load.
        assertEquals(11, App.getSettingsStore().getFavoritesChecksum());
    }
}
