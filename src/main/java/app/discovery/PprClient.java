/*
 * Keeps a TCP connection to a remote player server, writes requests to it and reads its replies,
 * each direction as one long-lived JSON object. Public request methods only post messages to a
 * handler on a dedicated HandlerThread, which writes Request objects to the socket; RxTask runs on
 * the supplied Executor, parses playlist, favorites, EPG and icon replies and passes them to the
 * PlayerBackend notify methods. The socket and both JSON streams are guarded by the instance
 * monitor, and the connected flag is mirrored into App's current source. connect must run before
 * any request method posts messages, because txHandler is created there; disconnect stops both
 * threads and closes the socket.
 */
package app.discovery;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import source.PlaylistChange;
import app.connection.StreamCrypto;
import app.playlist.Favorite;
import app.playlist.PlayerBackend;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;
import app.playlist.Programme;
import util.AppUtils;

/**
 * Remote PlayerBackend: caller threads only post messages, socket writes happen on the TX looper
 * thread, and socket reads happen in the RX task.
 */
public class PprClient extends PlayerBackend {
    /**
     * Both are created lazily by connect and set back to null by disconnect, so a non-null value
     * means that side is running.
     */
    private HandlerThread txThread;
    private RxTask rxTask;

    private final String tag = PprClient.class.getSimpleName();
    /**
     * Volatile because isSocketOpen and canSend read it without holding the monitor, while
     * ensureConnected replaces it from the RX or TX thread.
     */
    private volatile Socket socket = null;
    /**
     * Writer and reader wrap the same socket. They are set together in ensureConnected and cleared
     * together on failure or in closeConnection, and are reached only through getWriter and
     * getReader.
     */
    private JsonWriter writer = null;
    private JsonReader reader = null;
    /**
     * Used only by RxTask.run, to keep successive RX tasks from overlapping.
     */
    private final Object lock = new Object();
    private Executor executor;

    private Handler txHandler;
    /**
     * Message codes for txHandler: msgRun sends at once, msgEnqueue goes through the throttled
     * queue, the drop codes remove a pending request, and the done codes free a running slot.
     */
    private final int msgRun = 0;
    private final int msgEnqueue = 1;
    private final int msgDropPendingIcon = 2;
    private final int msgIconDone = 3;
    private final int msgDropPendingEpg = 4;
    private final int msgEpgDone = 5;

    public PprClient(Executor executor) {
        Log.d(tag, "--- NEW INSTANCE ---");
        this.executor = executor;
    }

    /**
     * Called from the RX task after a read error. Once the socket is closed, the next
     * ensureConnected opens a fresh one; for a remote source the connected flag is cleared and the
     * source is stored back through setCurrentSource.
     */
    private synchronized void closeConnection() {
        Log.d(tag, "closeServerConnection - START");

        PlaylistNotifier.getInstance().postStatus(false, "");

        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ignored) {}
        }

        reader = null;
        writer = null;
        PlaylistChange source = App.copyCurrentSource();
        if (!source.isLocal) {
            source.connected = false;
            App.setCurrentSource(source);
        }

        Log.d(tag, "closeServerConnection - DONE");
    }

    /**
     * Opens a connection only when there is no socket or it is closed; an open socket is reused as
     * it is. Synchronized so the RX and TX threads can never open two sockets at once. Returns
     * true only when the socket is open and both streams exist.
     */
    private synchronized boolean ensureConnected() {
        if (socket == null || socket.isClosed()) {
            Log.d(tag, "ensureSeverConnection - START");
            try {
                PlaylistChange source = App.copyCurrentSource();
                InetAddress address = null;
                if (!source.isLocal) {
                    address = InetAddress.getByName(source.host);
                }
                // address stays null only for a local source, since getByName either returns an
                // address or throws an IOException that the catch below handles.
                if (address == null) {
                    Log.d(tag, "PPR: server address is unknown - it must be local playlist.");
                    return false;
                }

                Log.d(tag, "PPR: connect to server at " + address.toString() + " port 18889");
                socket = new Socket();
                socket.setKeepAlive(true);
                socket.setSoTimeout(1000); // 1s as timeout for connection code
                // Connect gives up after 500 ms by throwing an IOException. The catch leaves the
                // socket closed, so the next call tries again.
                socket.connect(new InetSocketAddress(address, 18889) , 500);

                // The current source's id is passed to the StreamCrypto wrappers for both
                // directions, so sender and receiver must use the same source.
                String cryptKey = source.sourceId;
                writer = new JsonWriter(new OutputStreamWriter(
                              StreamCrypto.wrapOutput(socket.getOutputStream(), cryptKey), "UTF-8"));
                // Opens the outer request object once per connection and never closes it. Each
                // Request appends one name/object pair inside it and flushes. RxTask does the same
                // on the read side with a single beginObject.
                writer.beginObject();
                reader = new JsonReader(new InputStreamReader(
                              StreamCrypto.wrapInput(socket.getInputStream(), cryptKey), "UTF-8"));

                socket.setSoTimeout(0); // reset to default. data read will be blocked forever.

                source.connected = true;
                App.setCurrentSource(source);
            } catch (IOException e) {
                Log.e(tag, e.toString());
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {} // Ignore
                }
                reader = null;
                writer = null;
            }
            Log.d(tag, "ensureSeverConnection - DONE");
        }

        //noinspection RedundantIfStatement
        if (socket == null || socket.isClosed() || reader == null || writer == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both getters may try to connect as a side effect; null means no usable connection.
     */
    private synchronized JsonReader getReader() {
        if (ensureConnected()) {
            return reader;
        } else {
            return null;
        }
    }

    private synchronized JsonWriter getWriter() {
        if (ensureConnected()) {
            return writer;
        } else {
            return null;
        }
    }

    /**
     * The current source id tags every parsed item and keys each notify call, so replies are
     * always filed under the source that is current at parse time.
     */
    private String getSessionKey() {
        return App.getCurrentSource().sourceId;
    }

    private boolean isSessionActive() {
        return App.getCurrentSource().connected;
    }

    /**
     * Looks only at the socket state and never connects. Request methods therefore post only after
     * the RX task has brought the connection up.
     */
    private boolean canSend() {
        return isSocketOpen();
    }

    /**
     * One task is started per connect. It loops, connecting and reading replies, until cancel is
     * called or the thread is interrupted.
     */
    private class RxTask implements Runnable {
        /**
         * Volatile because cancel runs on the thread calling disconnect, while run polls it on the
         * executor thread.
         */
        private volatile boolean stopped = false;

        /**
         * Reads a checksum and a playlist array of item objects. Unknown keys are skipped so extra
         * server fields do not break parsing, and items failing isValid are dropped. A progress
         * status is posted before parsing and cleared after the whole list has been passed on.
         */
        private void readPlaylistResponse(JsonReader reader) throws IOException {
            Log.d(tag, "PPR: readToDb ppr_playlist_resp");

            PlaylistNotifier.getInstance().postStatus(true, AppUtils.getString(R.string.plist_update_started));
            ArrayList<PlaylistItem> dbPlist = new ArrayList<>();
            // Stays 0 if the reply carries no checksum field.
            int checksumResp = 0;

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("checksum")) {
                    checksumResp = reader.nextInt();
                } else if (key.equals("playlist")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        // Each item is tagged with the session key before its fields are filled
                        // in, so isValid can rely on it.
                        PlaylistItem r = new PlaylistItem(getSessionKey());
                        while (reader.hasNext()) {
                            String rKey = reader.nextName();
                            if (rKey.equals("id")) {
                                r.id = reader.nextInt();
                            } else if (rKey.equals("title")) {
                                r.title = reader.nextString();
                            } else if (rKey.equals("pl_id")) {
                                r.playlistId = reader.nextString();
                            } else if (rKey.equals("grp_name")) {
                                r.groupName = reader.nextString();
                            } else if (rKey.equals("url_hash")) {
                                r.mediaUrlHash = reader.nextString();
                            } else if (rKey.equals("played_num")) {
                                r.playedNum  = reader.nextInt();
                            } else if (rKey.equals("icon_id")) {
                                r.iconId = reader.nextString();
                            } else {
                                reader.skipValue();
                                Log.d(tag, "PPR: unknown field in ppr_playlist_resp.playlist: " + rKey);
                            }
                        }
                        if (r.isValid()) {
                            dbPlist.add(r);
                        } else {
                            Log.d(tag, "--- Invalid or duplicated item - ignored!");
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                    Log.d(tag, "PPR: unknown field in ppr_playlist_resp: " + key);
                }
            }
            reader.endObject();
            // The listener receives the complete list in one call, only after the whole object has
            // been read.
            notifyPlistLoaded(getSessionKey(), dbPlist, checksumResp);
            PlaylistNotifier.getInstance().postStatus(false, "");
        }

        /**
         * Same pattern as the playlist reply: a checksum plus a favorites array of objects with
         * pl_id and title. Invalid entries are dropped before notifyFavoritesLoaded receives the
         * full list.
         */
        private void readFavoritesResponse(JsonReader reader) throws IOException {
            Log.d(tag, "PPR: readToDb ppr_favorite_resp");

            ArrayList<Favorite> dbFavs = new ArrayList<>();
            int checksumResp = 0;

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("checksum")) {
                    checksumResp = reader.nextInt();
                } else if (key.equals("favorites")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Favorite f = new Favorite(getSessionKey());
                        while (reader.hasNext()) {
                            String rKey = reader.nextName();
                            if (rKey.equals("pl_id")) {
                                f.playlistId = reader.nextString();
                            } else if (rKey.equals("title")) {
                                f.title = reader.nextString();
                            } else {
                                reader.skipValue();
                                Log.d(tag, "PPR: unknown field in ppr_favorites_resp.favorites: " + rKey);
                            }
                        }
                        if (f.isValid()) {
                            dbFavs.add(f);
                        } else {
                            Log.d(tag, "--- Invalid item - ignored!");
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                    Log.d(tag, "PPR: unknown field in ppr_favorites_resp: " + key);
                }
            }
            reader.endObject();

            notifyFavoritesLoaded(getSessionKey(), dbFavs, checksumResp);
        }

        void cancel() {
            stopped = true;
        }

        @Override
        public void run() {
            // Holding lock means an RxTask started by connect after disconnect waits here until the
            // previous task has left its loop, so two tasks never read one socket.
            synchronized(lock) {
                Log.d(tag, "PPR: client RX TASK STARTED");
                // A null local reader means the loop must connect and open the server's outer
                // object. The error path sets it back to null to force a reconnect.
                JsonReader reader = null;
                while (true) {
                    if (Thread.currentThread().isInterrupted() || stopped) {
                        Log.d(tag, "PPR: client RX TASK STOPPED");
                        break;
                    }
                    try {
                        if (reader == null)  {
                            reader = PprClient.this.getReader();
                            if (reader != null) {
                                // Consumes the opening of the server's outer object; this happens
                                // once per connection, never per reply.
                                reader.beginObject();
                            }
                        }

                        if (reader == null) {
                            Log.d(tag, "PPR: server not ready - wait and try again.");
                            try {
                                // While no connection is possible, for example because the server
                                // is not up yet, the loop retries about once a second until it
                                // connects or is stopped.
                                Thread.sleep(1000); // sleep 1s
                            } catch (InterruptedException ignored) {}

                            continue;
                        }

                        // With the socket timeout at 0 after connecting, this blocks until the
                        // server sends something. stopped is therefore checked only after a
                        // response or a read error, and disconnect relies on closing the socket to end
                        // the wait.
                        while (reader.hasNext()) {
                            // Each name in the outer object names one reply, and the matching
                            // reader consumes its whole value. An unknown name has its value
                            // skipped, so the stream stays in step.
                            String key = reader.nextName();
                            Log.d(tag, "PPR: response: " + key);
                            if (key.equals("ppr_playlist_resp")) {
                                readPlaylistResponse(reader);
                            } else if (key.equals("ppr_favorites_resp")) {
                                readFavoritesResponse(reader);
                            } else if (key.equals("ppr_epg_resp")) {
                                readEpgResponse(reader);
                            } else if (key.equals("ppr_icon_resp")) {
                                readIconResponse(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                    } catch (SocketTimeoutException ignore) {
                        // nothing to do with timeout - it just time to check "interrupted".
                    } catch (IOException | IllegalStateException e) {
                        // IllegalStateException comes from JsonReader on unexpected tokens, and it
                        // is handled the same way as a lost connection.
                        Log.d(tag, e.getMessage());
                        // After disconnect the closed socket lands here with stopped already set, so
                        // closeConnection and the 1 s pause are skipped and the loop exits on its
                        // next check.
                        if (!stopped) {
                            closeConnection();
                            try {
                                Thread.sleep(1000); // sleep 1s
                            } catch (InterruptedException ignored) {}
                        }
                        // Clearing the reader makes the next pass reconnect and open a new outer
                        // object.
                        reader = null; // make loop to reconnect
                    }
                }
            }
        }
    }

    /**
     * Reads item_id and an epg array of programmes. Each valid programme is stored with active set
     * to false. The reply is accepted only when item_id was present and a session exists. Example:
     * {"item_id":5,"epg":[...]} calls postEpgDone(5), which frees the running EpgRequest for item
     * 5 so the next pending one can go out, and then notifyEpgLoaded.
     */
    private void readEpgResponse(JsonReader reader) throws IOException {
        Log.d(tag, "PPR: readToDb ppr_epg_resp");
        ArrayList<Programme> dbEpg = new ArrayList<>();

        reader.beginObject();
        // -1 marks a missing item_id; the check below rejects it.
        int itemId = -1;
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("item_id")) {
                itemId = reader.nextInt();
            } else if (key.equals("epg")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Fields missing from the reply keep whatever Programme's constructor sets,
                    // and isValid decides whether the entry is kept.
                    Programme p = new Programme();
                     while (reader.hasNext()) {
                        String rKey = reader.nextName();
                        if (rKey.equals("title")) {
                            p.title = reader.nextString();
                        } else if (rKey.equals("category")) {
                            p.category = reader.nextString();
                        } else if (rKey.equals("descr")) {
                            p.description = reader.nextString();
                        } else if (rKey.equals("start")) {
                            p.start = reader.nextLong();
                        } else if (rKey.equals("stop")) {
                            p.end = reader.nextLong();
                        } else {
                            reader.skipValue();
                            Log.d(tag, "PPR: unknown field in ppr_epg_resp: " + rKey);
                        }
                    }
                    if (p.isValid()) {
                        p.active = false;
                        dbEpg.add(p);
                    } else {
                        Log.d(tag, "--- Invalid item - ignored!");
                    }
                    reader.endObject();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        String session = getSessionKey();
        if (itemId >= 0 && !AppUtils.isEmpty(session)) {
            postEpgDone(itemId);
            notifyEpgLoaded(session, itemId, dbEpg);
        } else {
            Log.e(tag, "PPR: invalid response!");
        }
    }

    /**
     * Reads item_id and a Base64 icon_data string. If icon_data is absent, data stays null and
     * null is passed to notifyLogoLoaded. Acceptance follows the same item_id and session check as
     * the EPG reply.
     */
    private void readIconResponse(JsonReader reader) throws IOException {
        Log.d(tag, "PPR: readToDb ppr_icon_resp");
        int itemId = -1;
        byte[] data = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("item_id")) {
                itemId = reader.nextInt();
            } else if (key.equals("icon_data")) {
                // Base64.DEFAULT decoding accepts the standard alphabet with line breaks and
                // padding.
                data = Base64.decode(reader.nextString(), Base64.DEFAULT);
            } else {
                reader.skipValue();
                Log.d(tag, "PPR: unknown field in ppr_icon_resp: " + key);
            }
        }
        reader.endObject();

        String session = getSessionKey();
        if (itemId >= 0 && !AppUtils.isEmpty(session)) {
            postIconDone(itemId);
            notifyLogoLoaded(session,itemId, data);
        } else {
            Log.e(tag, "PPR: invalid response!");
        }
    }

    /**
     * The done notice is routed through the TX handler so the running list is only ever touched on
     * the TX looper thread.
     */
    private void postEpgDone(int itemId) {
        if (canSend()) {
            txHandler.obtainMessage(msgEpgDone, itemId, 0).sendToTarget();
        }
    }

    private void postIconDone(int itemId) {
        if (canSend()) {
            txHandler.obtainMessage(msgIconDone, itemId, 0).sendToTarget();
        }
    }

    /**
     * Reports only the socket state; it does not show whether the JSON streams exist.
     */
    public boolean isSocketOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Returns without effect for an invalid or local source. Otherwise it starts the TX thread and
     * the RX task if they are not running. The socket itself is opened later by the RX task
     * through getReader, or by a Request through getWriter.
     */
    public synchronized void connect() {
        PlaylistChange source = App.getCurrentSource();
        if (!source.isValid() || source.isLocal) {
            return;
        }
        Log.d(tag, "startClient - START");

        if (txThread == null) {
            Log.d(tag, "START TX THREAD");
            txThread = new HandlerThread("PprClient.TxThread");
            txThread.start();
            txHandler = new Handler(txThread.getLooper()) {
                // Throttle for EPG and icon requests: at most two are in running at once and the
                // rest wait in pending. Both lists are used only on the TX looper thread.
                final private int maxRunning = 2;
                final private ArrayList<Request> running = new ArrayList<>();
                final private ArrayList<Request> pending = new ArrayList<>();
                // Kept in a field so removeCallbacks cancels exactly the Runnable that postDelayed
                // scheduled.
                final Runnable flushTask = this::flush;

                // Removes only the first pending EpgRequest for the item; a request already sent
                // is not affected.
                void dropPendingEpg(int itemId) {
                    Request r;
                    for (int i = 0; i < pending.size(); ++i) {
                        r = pending.get(i);
                        if (r instanceof EpgRequest && r.getItemId() == itemId) {
                            pending.remove(i);
                            break;
                        }
                    }
                }

                // Icon counterpart of dropPendingEpg: removes the first matching pending
                // IconRequest and leaves running requests alone.
                void dropPendingIcon(int itemId) {
                    Request r;
                    for (int i = 0; i < pending.size(); ++i) {
                        r = pending.get(i);
                        if (r instanceof IconRequest && r.getItemId() == itemId) {
                            pending.remove(i);
                            break;
                        }
                    }
                }

                // Runs when the 300 ms timer fires. It frees every slot so pending requests still
                // go out when replies are slow or lost.
                private void flush() {
                    running.clear();
                    drain();
                }

                // Frees the slot of the first running EpgRequest for the item, then drains. If no
                // entry matches, for example after a flush already cleared running, it only
                // drains.
                void doneEpg(int itemId) {
                    Request r;
                    for (int i = 0; i < running.size(); ++i) {
                        r = running.get(i);
                        if (r instanceof EpgRequest && r.getItemId() == itemId) {
                            running.remove(i);
                            break;
                        }
                    }
                    drain();
                }

                // Icon counterpart of doneEpg: frees the matching running IconRequest and then
                // drains.
                void doneIcon(int itemId) {
                    Request r;
                    for (int i = 0; i < running.size(); ++i) {
                        r = running.get(i);
                        if (r instanceof IconRequest && r.getItemId() == itemId) {
                            running.remove(i);
                            break;
                        }
                    }
                    drain();
                }

                // Example with two running: a third request goes to pending. When the reply to one
                // running request arrives, done removes it, drain moves the third into running,
                // and the count is back to two. Each send re-arms the 300 ms flush timer.
                private void enqueue(Request r) {
                    if (running.size() < maxRunning) {
                        running.add(r);
                        r.send();
                        scheduleFlush(true);
                    } else {
                        pending.add(r);
                    }
                }

                private void drain() {
                    /* The most recently queued request is sent first. */
                    while (pending.size() > 0 && running.size() < maxRunning) {
                        // With pending [A, B, C] and one free slot, C is removed from the end and
                        // sent, while A and B keep waiting.
                        enqueue(pending.remove(pending.size() - 1));
                    }
                    // With nothing in flight, the flush timer is cancelled.
                    if (running.size() == 0) {
                        scheduleFlush(false);
                    }
                }

                /* Clears the running list when no reply arrives within 300 ms. */
                private void scheduleFlush(boolean schedule) {
                    removeCallbacks(flushTask);
                    if (schedule) {
                        postDelayed(flushTask, 300);
                    }
                }

                @Override
                public void handleMessage(Message msg) {
                    // Locks the PprClient monitor so writes on this thread cannot interleave with
                    // ensureConnected or closeConnection running on the RX thread.
                    synchronized(PprClient.this) {
                        // While the source is not connected, every message is discarded, including
                        // enqueue, so such a request is lost rather than left pending.
                        if (!isSessionActive()) { return; }

                        switch (msg.what) {
                            case msgRun:
                                ((Request) msg.obj).send();
                                break;
                            case msgEnqueue:
                                enqueue((Request) msg.obj);
                                break;
                            case msgDropPendingIcon:
                                dropPendingIcon(msg.arg1);
                                break;
                            case msgIconDone:
                                doneIcon(msg.arg1);
                                break;
                            case msgDropPendingEpg:
                                dropPendingEpg(msg.arg1);
                                break;
                            case msgEpgDone:
                                doneEpg(msg.arg1);
                                break;
                            default:
                                Log.e(tag, "PPR server: unknown message to TxThread!");
                                break;
                        }
                    }
                }
            };
        }

        if (rxTask == null) {
            Log.d(tag, "START RX THREAD");
            rxTask = new RxTask();
            // The executor runs the task; its run body waits on lock until any earlier task has
            // left its loop.
            executor.execute(rxTask);
        }

        Log.d(tag, "startClient - DONE");
    }

    /**
     * Cancels the RX task before closing the socket, so the blocked read fails with stopped
     * already set and the task exits without reconnecting. The source is marked disconnected only
     * when a socket existed.
     */
    public synchronized void disconnect() {
        Log.d(tag, "stopClient - START");

        if (rxTask != null) {
            Log.d(tag, "STOP RX THREAD");
            rxTask.cancel();
            rxTask = null;
        }

        if (txHandler != null) {
            // Passing null removes every queued request message and the pending flush timer.
            txHandler.removeCallbacksAndMessages(null);
            txHandler = null;
        }

        if (txThread != null) {
            Log.d(tag, "STOP TX THREAD");
            txThread.quit();
            txThread = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {}

            PlaylistChange source = App.copyCurrentSource();
            if (!source.isLocal) {
                source.connected = false;
                App.setCurrentSource(source);
            }
        }
        Log.d(tag, "stopClient - DONE");
    }

    @Override
    public void clearEpg() {
        // nothing to do
    }

    @Override
    public void clearPlaylist() {
        // nothing to do
    }

    @Override
    public void refreshEpg() {
        // nothing to do
    }

    /**
     * Affects only a request still in pending; one already sent completes normally.
     */
    @Override
    public void cancelEpgRequest(int itemId) {
        if (canSend()) {
            txHandler.obtainMessage(msgDropPendingEpg, itemId, 0).sendToTarget();
        }
    }

    @Override
    public void cancelIconRequest(int itemId) {
        if (canSend()) {
            txHandler.obtainMessage(msgDropPendingIcon, itemId, 0).sendToTarget();
        }
    }

    @Override
    public PlayResult play(@NonNull PlaylistItem pi) {
        if (canSend()) {
            Log.d(tag, "play: itemId=" + pi.id);
            // Play requests carry the stored playlist checksum.
            int chk = App.getSettingsStore().getPlaylistChecksum();

            // Sent directly on the TX thread without going through the throttle.
            txHandler.obtainMessage(msgRun, new PlayRequest(pi.id, chk)).sendToTarget();
            return PlayResult.OK;
        } else {
            return PlayResult.OFFLINE;
        }
    }

    @Override
    public PlayResult playFrom(@NonNull PlaylistItem pi, @NonNull Programme p, long playPos) {
        if (canSend()) {
            Log.d(tag, "playArchive: itemId=" + pi.id);
            int chk = App.getSettingsStore().getPlaylistChecksum();

            // Archive playback sends the programme's start and end times together with playPos.
            txHandler.obtainMessage(msgRun, new PlayRequest(pi.id, p.start, p.end, playPos, chk)).sendToTarget();
            return PlayResult.OK;
        } else {
            return PlayResult.OFFLINE;
        }
    }

    @Override
    public void requestFavorites() {
        if (canSend()) {
            int chk = App.getSettingsStore().getFavoritesChecksum();
            txHandler.obtainMessage(msgRun, new FavoritesRequest(chk)).sendToTarget();
        }
    }

    @Override
    public void reloadPlaylist(boolean force) {
        if (canSend()) {
            // A forced call sends checksum 0.
            int chk = !force ? App.getSettingsStore().getPlaylistChecksum() : 0;
            txHandler.obtainMessage(msgRun, new PlaylistRequest(chk)).sendToTarget();
        }
    }

    @Override
    public void sendCommand(String command) {
        if (canSend()) {
            txHandler.obtainMessage(msgRun, new ButtonRequest(command)).sendToTarget();
        }
    }

    @Override
    public boolean requestEpg(int itemId, int depth) {
        PlaylistChange source = App.getCurrentSource();
        // EPG requests go out only to servers reporting version 2 or later. true means the request
        // was queued, not answered.
        if (canSend() && source.connected && source.serverVersion >= 2) {
            long timeNowUtcMillis = AppUtils.now();
            // The time is taken when the request is created, not when it is sent, so a request
            // that waited in pending still carries the earlier time.
            txHandler.obtainMessage(msgEnqueue, new EpgRequest(itemId, depth, timeNowUtcMillis)).sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public void requestIcon(int itemId, @NonNull String iconId) {
        if (canSend()) {
            txHandler.obtainMessage(msgEnqueue, new IconRequest(itemId, iconId)).sendToTarget();
        }
    }

    /**
     * Base for all outgoing messages. send fetches the writer, which may connect, and writes the
     * request; an IOException is only logged, and the request is never retried. The default item
     * id of -1 means requests not built for throttling never match the drop or done lookups.
     */
    private abstract class Request {
        protected abstract void writeRequest(JsonWriter writer) throws IOException;

        int getItemId() { return -1; }

        void send() {
            try {
                JsonWriter writer = getWriter();
                if (writer == null) {
                    throw new IOException("PPR error: No connection to server");
                }
                writeRequest(writer);
            } catch (IOException e) {
                Log.d(tag, e.toString());
            }
        }
    }

    private class PlaylistRequest extends Request {
        private int checksum;

        PlaylistRequest(int chk) {
            checksum = chk;
        }

        @Override
        protected void writeRequest(JsonWriter writer) throws IOException {
            // When countItems for this source returns 0, the checksum is forced to 0 whatever
            // value the caller passed in.
            if (PlaylistItem.countItems(App.getCurrentSource().sourceId, 0) == 0) {
                Log.d(tag, "PPR: --- RE-SYNC PLAYLIST DB ---");
                checksum = 0;
            }
            Log.d(tag, "PPR: send ppr_playlist_req");
            // Every writeRequest writes a name and one object inside the open outer object, then
            // flushes so the request reaches the socket at once.
            writer.name("ppr_playlist_req");
            writer.beginObject();
            writer.name("checksum").value(checksum);
            writer.endObject();
            writer.flush();
        }
    }

    private class FavoritesRequest extends Request {
        private final int checksum;

        FavoritesRequest(int chk) {
            checksum = chk;
        }

        @Override
        protected void writeRequest(JsonWriter writer) throws IOException {
            Log.d(tag, "PPR: send ppr_favorites_req");
            writer.name("ppr_favorites_req");
            writer.beginObject();
            writer.name("checksum").value(checksum);
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * The two-argument constructor leaves startTime, stopTime and playPos at 0, so live play sends
     * zeros for those fields.
     */
    private class PlayRequest extends Request {
        private final int itemId;
        private long startTime;
        private long stopTime;
        private long playPos;
        private final int checksum;

        PlayRequest(int itemId, long startTime, long stopTime, long playPos, int chk) {
            this.itemId = itemId;
            this.startTime = startTime;
            this.stopTime = stopTime;
            this.playPos = playPos;
            this.checksum = chk;
        }

        PlayRequest(int id, int chk) {
            this.itemId = id;
            this.checksum = chk;
        }

        @Override
        protected void writeRequest(JsonWriter writer) throws IOException {
            Log.d(tag, "PPR: send ppr_play_req");
            writer.name("ppr_play_req");
            writer.beginObject();
            writer.name("item_id").value(itemId);
            writer.name("start").value(startTime);
            writer.name("stop").value(stopTime);
            writer.name("play_pos").value(playPos);
            writer.name("checksum").value(checksum);
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Sends the command string passed to sendCommand unchanged as btn_code.
     */
    private class ButtonRequest extends Request {
        private final String buttonCode;

        ButtonRequest(String code) {
            buttonCode = code;
        }

        @Override
        protected void writeRequest(JsonWriter writer) throws IOException {
            Log.d(tag, "PPR: send ppr_btn_click_req");
            writer.name("ppr_btn_click_req");
            writer.beginObject();
            writer.name("btn_code").value(buttonCode);
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Throttled request whose item id lets dropPendingEpg and doneEpg find it in the queues.
     */
    private class EpgRequest extends Request {
        private final int itemId;
        private final int depth;
        private final long timeNow;

        EpgRequest(int itemId, int depth, long now) {
            this.itemId = itemId;
            this.depth = depth;
            this.timeNow = now;
        }

        @Override
        int getItemId() { return itemId; }

        @Override
        protected void writeRequest(JsonWriter writer) throws IOException {
            Log.d(tag, "PPR: send ppr_epg_req");
            writer.name("ppr_epg_req");
            writer.beginObject();
            writer.name("item_id").value(itemId);
            writer.name("depth").value(depth);
            writer.name("time_now").value(timeNow);
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Throttled request whose item id lets dropPendingIcon and doneIcon find it. The reply's
     * item_id must match for its slot to be freed before the 300 ms flush.
     */
    private class IconRequest extends Request {
        private final int itemId;
        private final String iconId;

        IconRequest(int id, String iconId) {
            this.itemId = id;
            this.iconId = iconId;
        }

        @Override
        int getItemId() { return itemId; }

        @Override
        protected void writeRequest(JsonWriter writer) throws IOException {
            Log.d(tag, "PPR: send ppr_icon_req");
            writer.name("ppr_icon_req");
            writer.beginObject();
            writer.name("item_id").value(itemId);
            writer.name("icon_id").value(iconId);
            writer.endObject();
            writer.flush();
        }
    }
}
