/*
 * Runs one parse of all configured playlist sources for a playlist key. The parser's callback
 * forwards the finished channel list to the controller and stores any guide URL that a source
 * announces. cancel, which may come from another thread, stops the parser and suppresses delivery
 * of the list.
 */
package dalbetia;

import android.util.Log;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import java.util.ArrayList;
import java.util.Map;

import app.playlist.M3uParser;
import app.playlist.PlaylistNotifier;
import util.AppUtils;

/**
 * Parses the configured playlist sources for one playlist key and hands the resulting list to the
 * controller.
 */
class PlaylistUpdater implements Runnable {

    private final RemoteController listener;
    private final Map sources;
    private final String playlistKey;
    private final M3uParser parser = new M3uParser();
    /**
     * Volatile because cancel can run on another thread while the parser is calling back.
     */
    private volatile boolean cancelled = false;

    PlaylistUpdater(RemoteController listener, Map sources, String playlistKey) {
        this.listener = listener;
        this.sources = sources;
        this.playlistKey = playlistKey;
    }

    public void cancel() {
        Log.d("AsyncPlaylistParser", "Cancel");
        cancelled = true;
        parser.cancel();
    }

    @Override
    public void run() {
        parser.parseSources(sources, playlistKey, new M3uParser.ParserCallback() {
            @Override
            public void onChannelsParsed(ArrayList playlist) {
                if (!cancelled) {
                    Log.d("AsyncPlaylistParser", "onComplete: plist.size=" + playlist.size());
                    listener.notifyPlistLoaded(playlistKey, playlist, 0);
                    // An empty list is still delivered to the controller before the failure text
                    // is shown.
                    if (playlist.isEmpty()) {
                        PlaylistNotifier.getInstance().postStatusText(AppUtils.getString(R.string.plist_update_failed));
                    }
                }
            }
            @Override
            public void onEpgUrl(String sourceId, String playlistId, String epgUrl) {
                App.getSettingsStore().setEpgUrl(sourceId, playlistId, epgUrl);
            }
        });
    }
}
