/*
 * Receives backend results and stores them. Logos go to disk, a loaded playlist replaces the
 * stored items of its source, EPG data updates one item's current programme, and favorites are
 * stored only while no favorites checksum is saved. After storing, the handler posts a change
 * through PlaylistNotifier. Playlist replacement runs inside a database transaction, and EPG
 * updates are dropped while another thread has a transaction open.
 */
package app.playlist;

import android.util.Log;

import com.valsano.ppremote.App;
import com.valsano.ppremote.ui.ImageLoader;

import app.cache.ProgramCache;
import util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateHandler implements PlayerBackend.Listener
{
    private final static String TAG = "UpdateHandler";

    @Override
    public void onLogoLoaded(String sourceId, int itemId, byte[] imageData)
    {
        // Missing data, or an item that is no longer stored, is ignored; a change is posted only
        // when the image was saved.
        if (imageData == null) return;

        PlaylistItem chan = PlaylistItem.findItem(sourceId, itemId);
        if (chan == null) return;

        boolean saved = ImageLoader.getInstance().saveToDisk(chan.iconId, imageData);
        if (saved)
        {
            PlaylistNotifier.getInstance().postItemChange(chan, PlaylistNotifier.ChangeType.UPDATED);
        }
    }

    @Override
    public void onPlistLoaded(String sourceId, ArrayList <PlaylistItem> items, int sourceChecksum)
    {
        // Caps at 4: server version 10 stores 4, version 2 stores 2. Both setters write nothing when
        // no server is selected.
        final int syncVersion = Math.min(App.getCurrentSource().serverVersion, 4);

        App.getSettingsStore().setPlaylistChecksum(sourceChecksum);
        App.getSettingsStore().setPlaylistSyncVersion(syncVersion);

        // Old items are read before deletion so their play counts carry over to new items with the
        // same title: old "News" entries with counts 3 and 7 give the new "News" a count of 7.
        ArrayList <PlaylistItem> oldItems = PlaylistItem.listItems(sourceId, 0, SortOrder.NO_SORTING);
        // title -> old item with the highest played count
        HashMap oldItemsByTitle = new HashMap<String, PlaylistItem> ();
        if (oldItems != null)
        {
            for (PlaylistItem oldItem : oldItems)
            {
                PlaylistItem cachedItem = (PlaylistItem) oldItemsByTitle.get(oldItem.title);
                if (cachedItem == null || cachedItem.playedNum < oldItem.playedNum)
                {
                    oldItemsByTitle.put(oldItem.title, oldItem);
                }
            }
        }

        // Old items are removed even when the new list is empty or null. In that case nothing is
        // inserted, no transaction opens, groups are not invalidated and no sync-done event is
        // posted.
        PlaylistItem.deleteItems(sourceId);

        if (items != null && items.size() > 0)
        {
            App.getHelper().beginTransaction();

            for (PlaylistItem chan : items)
            {
                PlaylistItem cachedChan = (PlaylistItem) oldItemsByTitle.get(chan.title);
                if (cachedChan != null)
                {
                    chan.playedNum = cachedChan.playedNum;
                }
                chan.insert();
            }
            App.getHelper().endTransaction(true);
            ProgramCache.getInstance().invalidateGroups();
            PlaylistNotifier.getInstance().postSyncDone();
        }
    }

    @Override
    public void onEpgLoaded(String sourceId, int itemId, ArrayList <Programme> programs)
    {
        PlaylistItem chan = PlaylistItem.findItem(sourceId, itemId);

        // Skips while another thread holds a transaction, such as the insert loop in
        // onPlistLoaded.
        if (chan == null || App.getHelper().isTransactionOpenOnOtherThread()) return;

        Log.d(TAG, "onEpgResponse: chanName=" +chan.title);
        if (programs == null || programs.size() < 1)
        {
            // With no programmes, the current EPG entry expires in five minutes and is marked
            // inactive.
            chan.epg.expire(AppUtils.now() + AppUtils.minutesToMillis(5));
            chan.epg.active = false;
        }
        else
        {
            final long curTime = AppUtils.now();
            // The first programme is used only if it has not yet ended; otherwise the stored EPG
            // entry is kept.
            if (programs.get(0).end >= curTime)
            {
                chan.epg = programs.get(0);
                chan.epg.active = false;
            }
        }

        chan.update();

        PlaylistNotifier.getInstance().postItemChange(chan, PlaylistNotifier.ChangeType.UPDATED);

        // Progress is posted even for an empty list, but not for null.
        if (programs != null) PlaylistNotifier.getInstance().postProgress(sourceId, itemId, programs);
    }

    @Override
    public void onFavoritesLoaded(String sourceId, ArrayList <Favorite> favorites, int sourceChecksum)
    {
        if (App.getSettingsStore().getFavoritesChecksum() >= 0)
        {
            // a checksum is already stored, so the favorites were loaded before
            return;
        }
        Favorite.deleteBySourceId(sourceId);
        for (Favorite fav : favorites)
        {
            fav.save();
        }

        // Stored after saving. With no server selected, setFavoritesChecksum writes nothing, so
        // the next call reloads the favorites again.
        App.getSettingsStore().setFavoritesChecksum(sourceChecksum);
        ProgramCache.getInstance().invalidateFavorites();
        PlaylistNotifier.getInstance().postItemsUpdated(favorites);
    }
}
