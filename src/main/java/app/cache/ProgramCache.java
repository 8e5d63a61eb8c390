/*
 * Keeps in-memory copies of favorites, playlist group names and a time window of guide entries for
 * the current source, each rebuilt lazily from stored data. The invalidate methods and reset only
 * set volatile stale flags. The next read, holding that cache's own lock, reloads it.
 * Single-programme guide lookups are served from the cached window. Any other count goes straight
 * to the helper from App.getHelper().
 */
package app.cache;

import android.database.Cursor;
import android.util.Log;

import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.playlist.ProgrammeDetails;
import app.playlist.Favorite;
import app.playlist.PlaylistItem;
import app.playlist.SortOrder;
import app.epg.EpgIndex;
import util.AppUtils;

public class ProgramCache {

    private static final String TAG = "ProgramCache";
    private static ProgramCache instance;

    /**
     * Keys are the playlist id and the title, lowercased and joined by '/'. reloadFavorites and
     * isFavorite must build the key the same way.
     */
    private final Map favorites = new TreeMap<String, Favorite>();
    private volatile boolean favoritesStale = true;

    private final ArrayList groups = new ArrayList();
    private volatile boolean groupsStale = true;

    private final EpgIndex epgItems = new EpgIndex();
    private long epgStart = 0L;
    private long epgEnd = 0L;
    /**
     * The epg flag and bounds are changed only while holding the epgItems lock, inside
     * getEpgItems.
     */
    private volatile boolean epgStale = true;

    private ProgramCache() {
        reset();
    }

    public static synchronized ProgramCache getInstance() {
        if (instance == null) {
            instance = new ProgramCache();
        }

        return instance;
    }

    private void reloadEpgItems(String sourceId, long nowTs) {

        Log.d(TAG, "reloadEpgItems");

        // Cache a window of EPG items around the requested time.
        epgStart = nowTs - AppUtils.hoursToMillis(3);
        epgEnd = nowTs + AppUtils.hoursToMillis(6);

        ArrayList loadedItems = App.getHelper().getEpgItemsBundle(sourceId, epgStart, epgEnd);
        this.epgItems.clear();

        if (loadedItems != null) {
            for (ProgrammeDetails pd : (ArrayList<ProgrammeDetails>) loadedItems) {
                ArrayList channelItems = (ArrayList) this.epgItems.get(pd.channelId, pd.channelName);
                if (channelItems == null) {
                    channelItems = new ArrayList();
                    this.epgItems.put(pd.channelId, pd.channelName, channelItems);
                }
                channelItems.add(pd);
            }

        }

        // The cache counts as fresh even when the load returned null, so an empty index is kept
        // until the time leaves the window or invalidateEpg is called.
        epgStale = false;
    }

    private void reloadFavorites() {

        Log.d(TAG, "reloadFavorites");

        favorites.clear();
        Cursor cursor = Favorite.queryBySourceId(App.getCurrentSource().sourceId);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favorite fav = new Favorite(cursor);
            // When two favorites differ only in letter case, they map to one key and the later
            // cursor row wins.
            String key = fav.playlistId.toLowerCase() + '/' + fav.title.toLowerCase();
            favorites.put(key, fav);
            cursor.moveToNext();
        }
        cursor.close();
        favoritesStale = false;
    }

    private void reloadPlaylistGroups() {

        Log.d(TAG, "reloadPlaylistGroups");

        TreeSet<String> groupNames = new TreeSet<String>();
        ArrayList localPlistIds = App.getSettingsStore().getLocalPlistIds();
        boolean isLocalSource = App.isLocalPlaylistSource();

        // For a local source, channels whose playlist id is not in the stored local playlist list
        // add no group.
        ArrayList chList = PlaylistItem.listItems(App.getCurrentSource().sourceId, 0, SortOrder.NO_SORTING);
        if (chList != null) {
            for (PlaylistItem ch : (ArrayList<PlaylistItem>) chList) {
                if (ch.groupName != null && !ch.groupName.isEmpty()) {
                    if (isLocalSource && !localPlistIds.contains(ch.playlistId)) {
                        continue;
                    }
                    groupNames.add(ch.groupName);
                }
            }
        }

        groups.clear();
        // The playlist tab label is always first. After it come the distinct non-empty group
        // names, in case-sensitive sorted order from the TreeSet.
        groups.add(AppUtils.getString(R.string.playlist_tab));
        groups.addAll(groupNames);

        groupsStale = false;
    }

    /**
     * Only a count of 1 uses the cache. It returns a one-element list holding a copy of the
     * programme covering fromTs, or null when the channel or such a programme is not found.
     */
    public ArrayList getEpgItems(String sourceId, String channelId, String channelName, String channelFullName, long fromTs, int count) {

        if (count == 1) {
            synchronized (epgItems) {
                // A reload happens when the cache is stale or fromTs falls outside the half-open
                // window from epgStart up to epgEnd. With the window 09:00 to 18:00, a request at
                // 18:00 reloads. The check ignores sourceId, so the cached items stay in use for
                // another source until invalidateEpg is called.
                if (epgStale || (epgStart > fromTs) || (epgEnd <= fromTs)) {
                    reloadEpgItems(sourceId, fromTs);
                }

                ArrayList channelItems = (ArrayList) epgItems.get(channelId, channelName);
                if (channelItems == null) {
                    // Try to find by full name.
                    channelItems = (ArrayList) epgItems.getByName(channelFullName);
                }

                if (channelItems != null) {
                    ProgrammeDetails pd = null;
                    for (Object o : channelItems) {
                        ProgrammeDetails current = (ProgrammeDetails) o;
                        // Both ends are inclusive, so when one programme ends exactly as the next
                        // starts, the one earlier in the list is returned.
                        if ((fromTs >= current.start) && (fromTs <= current.end)) {

                            pd = new ProgrammeDetails(current);
                            break;
                        }
                    }

                    ArrayList result = null;
                    if (pd != null) {
                        result = new ArrayList();
                        result.add(pd);
                    }

                    return result;
                }
            }
        }
        else {
            return App.getHelper().getEpgItems(sourceId, channelId, channelName, channelFullName, fromTs, count);
        }

        return null;
    }

    public ArrayList getPlaylistGroups() {

        synchronized (groups) {
            if (groupsStale) {
                reloadPlaylistGroups();
            }
            // A copy, so a later reload never changes the list under the caller.
            return new ArrayList(groups);
        }
    }

    public void reset() {
        favoritesStale = true;
        groupsStale = true;
        epgStale = true;
    }

    public void invalidateEpg() {
        epgStale = true;
    }

    public void invalidateFavorites() {
        favoritesStale = true;
    }

    public void invalidateGroups() {
        groupsStale = true;
    }

    public boolean isFavorite(PlaylistItem c) {
        synchronized (favorites) {
            if (favoritesStale) {
                reloadFavorites();
            }

            // Assumes a non-null playlist id and title, since both are lowercased to build the
            // key.
            String key = c.playlistId.toLowerCase() + '/' + c.title.toLowerCase();
            return favorites.containsKey(key);
        }
    }

}
