/*
 * Replaces the stored programme guide for one key with the programmes parsed from a guide URL. run
 * opens a database transaction, clears the key's items and lets the parser's listener write each
 * programme as it arrives. When parsing ends, onFinished closes the transaction, sets the next
 * refresh time and expires cached guide data. cancel may be called from another thread while run
 * is parsing.
 */
package dalbetia;

import android.util.Log;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import app.cache.EpgDatabase;
import app.cache.ProgramCache;
import app.playlist.EpgXmltvLoader;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;
import app.playlist.ProgrammeDetails;
import util.AppUtils;

/**
 * Reloads the programme guide for one key. Old items are deleted first, then every parsed
 * programme is written, all inside a single database transaction, so a failed load keeps the old
 * guide.
 */
class EpgUpdater implements Runnable {

    private final String epgUrl;
    private final String epgKey;
    private final EpgXmltvLoader parser = new EpgXmltvLoader();
    /**
     * Volatile because cancel can be called from a thread other than the one running the parse.
     */
    private volatile boolean cancelled = false;

    EpgUpdater(String url, String key) {
        epgUrl = url;
        epgKey = key;
    }

    public void cancel() {
        Log.d("AsyncEpgParser", "Cancel");
        cancelled = true;
        parser.cancel();
    }

    @Override
    public void run() {
        // If no transaction can be opened, nothing is deleted or parsed and no refresh time is
        // changed.
        if (App.getHelper().beginTransaction()) {
            App.getHelper().deleteEpgItems(epgKey);
            parser.parse(epgUrl, epgKey, new EpgXmltvLoader.EpgListener() {
                @Override
                public void onProgramme(ProgrammeDetails programme) {
                    // Programmes that arrive after cancel are dropped instead of written.
                    if (cancelled) return;
                    EpgDatabase db = App.getHelper();
                    if (db == null) return;
                    db.writeEpgItem(programme);
                }
                @Override
                public void onFinished(boolean complete, long lastUpdateTime) {
                    EpgDatabase db = App.getHelper();
                    if (db != null) {
                        db.endTransaction(complete);
                        App.getSettingsStore().setEpgNextRefreshTime(epgKey, lastUpdateTime);
                    }
                    // On failure the refresh time set just above is overwritten, so a failed load
                    // is retried ten minutes from now.
                    if (!complete || db == null) {
                        App.getSettingsStore().setEpgNextRefreshTime(epgKey, AppUtils.now() + AppUtils.minutesToMillis(10));
                        PlaylistNotifier.getInstance().postStatusText(AppUtils.getString(R.string.epg_update_failed));
                    }
                    // Runs on success and on failure alike, so readers reload the guide either
                    // way.
                    ProgramCache.getInstance().invalidateEpg();
                    PlaylistItem.markEpgExpired(epgKey);
                }
            });
        }
        else {
            Log.e("AsyncEpgParser", "Can't start DB transaction");
        }
    }
}
