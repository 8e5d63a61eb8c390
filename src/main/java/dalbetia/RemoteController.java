/*
 * Backs the player interface by sending playback and volume commands to a connected phone, or by
 * opening the local player when no phone is connected. Guide requests for single channels run as
 * EpgRequestTask instances on the executor passed in, with at most one task per item id kept in
 * requestTasks. Full playlist and guide reloads run as one updater each on App's sequential
 * executor. Starting a new reload cancels the previous updater first.
 */
package dalbetia;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.valsano.ppremote.App;

import java.util.Map;
import java.util.concurrent.Executor;

import app.playlist.Catchup;
import app.playlist.PlayerBackend;
import app.playlist.PlaylistItem;
import app.playlist.Programme;
import app.playlist.SequentialExecutor;
import connection.PlaylistConnection;
import util.AppUtils;

public class RemoteController extends PlayerBackend {

    private static final String TAG = "RemoteController";

    private final Executor executor;
    /**
     * Maps each item id to its pending EpgRequestTask. An entry leaves the map when it is
     * cancelled, when a newer request replaces it, or when the task finishes and calls
     * removeRequest.
     */
    private final SparseArray requestTasks;
    /**
     * The current updaters are replaced only inside synchronized (this) blocks.
     */
    private PlaylistUpdater playlistUpdater = null;
    private EpgUpdater epgUpdater = null;

    public RemoteController(Executor executor) {
        this.requestTasks = new SparseArray();
        Log.d(TAG, "--- NEW INSTANCE ---");
        this.executor = executor;
    }

    private void stopEpgUpdate(EpgUpdater updater) {
        if (updater == null) {
            return;
        }
        // The cancel is handed to App.executeAsync rather than run on the caller's thread.
        App.executeAsync(() -> cancelEpgUpdater(updater));
    }
    private void stopPlaylistUpdate(PlaylistUpdater updater) {
        if (updater == null) {
            return;
        }
        App.executeAsync(() -> cancelPlaylistUpdater(updater));
    }
    private static void cancelEpgUpdater(EpgUpdater updater) {
        updater.cancel();
    }
    private static void cancelPlaylistUpdater(PlaylistUpdater updater) {
        updater.cancel();
    }

    @Override
    public void clearEpg() {
        stopEpgUpdate(epgUpdater);
    }

    @Override
    public void cancelEpgRequest(int itemId) {
        // cancel(true) also allows the task's running thread to be interrupted.
        AsyncTask task = (EpgRequestTask)requestTasks.get(itemId);
        if (null != task) {
            task.cancel(true);
            requestTasks.remove(itemId);
        }
    }

    @Override
    public void cancelIconRequest(int itemId) {
    }

    @Override
    public void clearPlaylist() {
       stopPlaylistUpdate(playlistUpdater);
    }

    @Override
    public PlayResult play(PlaylistItem pi) {
        // Plays the item live at the position -1 with no catchup settings, using the item's own
        // guide entry as the programme.
        return playStream(pi.mediaUrlHash, pi, pi.epg, -1L, null, true);
    }

    @Override
    public PlayResult playFrom(PlaylistItem pi, Programme pr, long time) {
        Catchup catchup = App.getSettingsStore().getArchiveParams(pi.playlistId);
        // The archive URL is built from the programme's start and end and the requested time. If
        // the playlist has no catchup settings or no URL can be built, the result is
        // INVALID_MEDIA_URL.
        String mediaUrl = null == catchup ? null : catchup.resolveArchiveUrl(pi.mediaUrlHash, pr.start, pr.end, time);
        if (null != mediaUrl) {
            return playStream(mediaUrl, pi, pr, time, catchup, true);
        }
        return PlayResult.INVALID_MEDIA_URL;
    }

    private PlayResult playStream(String mediaUrl, PlaylistItem pi, Programme pr, long time, Catchup catchup, boolean forceExternalPlayer) {
        if (!App.isNetworkConnected()) {
            return PlayResult.OFFLINE;
        }
        PlaylistConnection phone = App.getPhoneController();
        // A connected phone receives the URL and the item's title, group and icon; otherwise the
        // player activity is started here.
        if (null != phone && phone.isConnected()) {
            phone.playUrl(mediaUrl, pi.title, pi.groupName, pi.iconUrl, forceExternalPlayer);
        }
        else {
            App.startPlayerActivity(mediaUrl, pi, pr);
        }
        // OK only means the stream was handed off, not that playback started.
        return PlayResult.OK;
    }

    @Override
    public void refreshEpg() {
        String epgUrl = App.getSettingsStore().getLocalPlistEpgUrl();
        String plistId = App.getCurrentSource().sourceId;
        // A URL containing "jtv" in any letter case never starts a guide reload.
        if (!AppUtils.isEmpty(epgUrl) && !epgUrl.toLowerCase().contains("jtv")) {
            synchronized (this) {
                stopEpgUpdate(epgUpdater);
                epgUpdater = new EpgUpdater(epgUrl, plistId);
                App.executeSequential(epgUpdater, SequentialExecutor.TaskId.EPG_UPDATE);
            }
        }
    }

    @Override
    public void requestFavorites() {
    }

    @Override
    public void reloadPlaylist(boolean force) {
        // Only true starts a playlist reload, and only when playlists are configured.
        if (!force) {
            return;
        }
        Map sources = App.getSettingsStore().getLocalPlists();
        if (null == sources || 0 == sources.size()) {
            return;
        }
        String plistId = App.getCurrentSource().sourceId;
        synchronized (this) {
            stopPlaylistUpdate(playlistUpdater);
            playlistUpdater = new PlaylistUpdater(this, sources, plistId);
            // Queued under the PLAYLIST_UPDATE task id, matching the EPG_UPDATE id used by
            // refreshEpg.
            App.executeSequential(playlistUpdater, SequentialExecutor.TaskId.PLAYLIST_UPDATE);
        }
    }

    @Override
    public void sendCommand(String command) {
        PlaylistConnection conn = App.getPhoneController();
        if (conn == null) {
            return;
        }
        // Unknown commands do nothing. back, stop and play_pause all map to the same stopOrPause
        // call.
        switch (command) {
            case "back":
            case "stop":
            case "play_pause": {
                conn.stopOrPause();
            } break;
            case "volume_up": {
                conn.volumeUp();
            } break;
            case "volume_down": {
                conn.volumeDown();
            } break;
            case "volume_mute": {
                conn.toggleMute();
            } break;
        }
    }

    @Override
    public void requestIcon(int itemId, String iconId) {
    }

    @Override
    public boolean requestEpg(int itemId, int depth) {
        String epgUrl = App.getSettingsStore().getLocalPlistEpgUrl();
        if (!AppUtils.isEmpty(epgUrl)) {
            // Any earlier request for this item is cancelled and replaced. The new task runs on
            // the executor given to the constructor. Returns false only when no guide URL is set.
            AsyncTask<Void, Void, Void> fetcher = (EpgRequestTask) requestTasks.get(itemId);
            if (null != fetcher) {
                fetcher.cancel(true);
            }
            fetcher = new EpgRequestTask(this, App.getCurrentSource().sourceId, itemId, depth);
            requestTasks.put(itemId, fetcher);
            fetcher.executeOnExecutor(this.executor);
            App.logAsyncExecutorStats();
            return true;
        }
        return false;
    }

    /**
     * Called from EpgRequestTask.onPostExecute with the item id the task was created for.
     */
    public void removeRequest(int channelIndex) {
        requestTasks.remove(channelIndex);
    }
}
