package dalbetia;

import android.os.AsyncTask;
import android.util.Log;

import com.valsano.ppremote.App;

import java.util.ArrayList;

import app.cache.ProgramCache;
import app.playlist.PlaylistItem;
import app.playlist.ProgrammeDetails;
import util.AppUtils;

class EpgRequestTask extends AsyncTask<Void, Void, Void> {

    private final String sourceId;
    private final int itemId;
    private final int depth;

    RemoteController listener;
    EpgRequestTask(RemoteController listener, String sourceId, int itemId, int depth) {
        this.listener = listener;
        this.sourceId = sourceId;
        this.itemId = itemId;
        this.depth = depth;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchEpg(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        deliverResult(v);
    }

    /**
     * Queries at now plus the EPG shift, then moves the times back by that shift. With a
     * shift of 60000, a programme whose start is 160000 is reported as starting at 100000.
     */
    protected Void fetchEpg(Void... params) {
        if (!isCancelled()) {
            PlaylistItem chan = PlaylistItem.findItem(sourceId, itemId);
            if (null != chan) {
                long epgShift = App.getEpgShift();
                Log.d("AsyncEpgRequest", "EPG request: chanName=" + chan.title +
                        " depth=" + depth + " epgShift=" + (epgShift/1000));
                ArrayList<ProgrammeDetails> list = ProgramCache.getInstance().getEpgItems(
                        sourceId, chan.channelId, chan.channelName,
                        chan.title.toLowerCase(), AppUtils.now() + epgShift, depth);
                if (null != list && list.size() > 0) {
                    // A cancelled task still notifies the listener below, with the shifted
                    // times. A null or empty list is passed on as well.
                    if (epgShift != 0) {
                        for (ProgrammeDetails p : list) {
                            p.start -= epgShift;
                            p.end -= epgShift;
                        }
                    }
                }
                listener.notifyEpgLoaded(sourceId, itemId, (ArrayList) list);
            }
        }
        return null;
    }

    protected void deliverResult(Void result) {
        // AsyncTask does not call this for a cancelled task. In that case the controller removes
        // the entry itself when it cancels.
        listener.removeRequest(itemId);
    }
}
