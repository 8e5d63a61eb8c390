/*
 * Reads and writes app settings in two stores: a private named preferences file for state the app
 * records itself, and the default preferences for values the user edits. Many per-server values
 * are keyed by the uuid of the stored server selection, so they follow whichever server
 * saveSelectedServer last recorded. The checksum, group and sync-version setters write nothing
 * while no uuid is stored. Local playlists are numbered slots whose urls come from default
 * preferences, and snapshot methods save the current urls and EPG url so the change checks can
 * compare against them later. Every public method except the constructor and setLocalPlistUrl is
 * synchronized on the instance.
 */
package app.playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentStatus;

import source.PlaylistChange;
import util.AppUtils;
import plist.PlistIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
* Holds application-wide shared data.
*/
public class Preferences
{
    private final static String TAG = "Preferences";

    /**
     * Store for values the app records itself: server selection, checksums, snapshots, purchase
     * state and consent state.
     */
    private SharedPreferences prefs;
    /**
     * Default preferences, holding user-editable settings such as local playlist urls, the EPG url
     * and the sort mode.
     */
    private SharedPreferences defaultPrefs;

    public Preferences(Context context)
    {
        prefs = context.getSharedPreferences("com.valsano.ppremote.shared_data", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A playlist counts as enabled until false is stored for its id.
     */
    private synchronized boolean isLocalPlistEnabled(final String plId)
    {
        return defaultPrefs.getBoolean("local_plist_enabled" +plId, true);
    }

    private synchronized String getLocalPlistUrl(final String plId)
    {
        String url = defaultPrefs.getString("local_plist_url" +plId, "");
        try
        {
            //return sub part before "|" if any
            url = url.substring(0, url.indexOf('|')).trim();
        }
        catch (IndexOutOfBoundsException ignored) {}
        return url;
    }

    private synchronized String getEpgUrl(final String serverUuid, final String plId)
    {
        return prefs.getString("epg_url."+serverUuid+"."+plId, "");
    }

    private synchronized String getSelectedServerUuid()
    {
        return prefs.getString("selected_server_uuid", "");
    }

    public synchronized boolean hasLocalPlists()
    {
        return !getLocalPlists().isEmpty();
    }

    public synchronized boolean isPlayWithPlayerChooser()
    {
        return defaultPrefs.getBoolean("ppr_play_with_player_chooser", true);
    }

    public synchronized boolean isLastEpgUrlChanged()
    {
        // Compares the EPG url saved by saveLastEpgUrl for the selected server and playlist key 1
        // with the current one. If nothing was saved it reads as empty, so any non-empty current
        // url counts as changed.
        String lastUrl = prefs.getString(
            "last_epg_url." +getSelectedServerUuid()+"."+ PlistIds.keyFor(1), "");
        return !lastUrl.equals(getLocalPlistEpgUrl());
    }

    public synchronized boolean isPlistShowId()
    {
        return defaultPrefs.getBoolean("plist_show_id", true);
    }

    public synchronized void saveLastLocalPlistUrls()
    {
        // Snapshot read back by isLocalPlistChanged: one url per current slot, plus the slot
        // count.
        Map<String, String> urls = getLocalPlists();
        for (Map.Entry<String, String> e : urls.entrySet())
        {
            final String plId = e.getKey();
            String url = getLocalPlistUrl(plId);

            prefs.edit().putString("last_local_plist_url" +plId, url).apply();
        }
        prefs.edit().putInt("last_local_plist_num", urls.size()).apply();
    }

    public synchronized void saveLastEpgUrl()
    {
        prefs.edit().putString(
            "last_epg_url." +getSelectedServerUuid()+"."+ PlistIds.keyFor(1), getLocalPlistEpgUrl()).apply();
    }

    public synchronized void setAdsConsentStatus(final ConsentStatus status)
    {
        prefs.edit().putString("ads_consent_status", status.name()).apply();
    }

    public synchronized void setControlsPanelMinimized(boolean isMinimized)
    {
        prefs.edit().putBoolean("controls_panel_minimized", isMinimized).apply();
    }

    public synchronized void setFullVersionPurchased(boolean isPurchased)
    {
        // Worked out before the write below, because afterwards isFullVersionPurchased would
        // already return the new value; it is true only for a change from false to true.
        final boolean justPurchased = !isFullVersionPurchased() && isPurchased;

        prefs.edit().putBoolean("full_version_purchased", isPurchased).apply();

        // The just-purchased flag is set only here and stays set until
        // clearFullVersionJustPurchased, so repeated purchase reports do not rewrite it.
        if (!isFullVersionJustPurchased() && justPurchased)
        {
            prefs.edit().putBoolean("full_version_just_purchased", true).apply();
        }
    }

    public synchronized void setArchiveParams(final String plistId, final Catchup archive)
    {
        Log.d(TAG, "setArchiveParams: plId=" +plistId+" type="+archive.type+" source="+archive.template);
        // These dotted keys in the private store are read by getArchiveParams only when the user's
        // own archive settings in default preferences yield no archive.
        prefs.edit().putString("local_plist_archive_type."+plistId, archive.type).apply();
        prefs.edit().putString("local_plist_archive_src."+plistId, archive.template).apply();
    }

    public void setLocalPlistUrl(final int plId, final String url)
    {
        defaultPrefs.edit().putString("local_plist_url" +PlistIds.keyFor(plId), url).apply();
    }

    public synchronized void setPpVerRequiredReminderCount(int count)
    {
        prefs.edit().putInt("pp_ver_required_reminder_cnt", count).apply();
    }

    public synchronized void setEpgUrl(final String serverUuid, final String plId, String epgUrl)
    {
        prefs.edit().putString("epg_url."+serverUuid+"."+plId, epgUrl).apply();
    }

    public synchronized void setEpgNextRefreshTime(final String serverUuid, final long millis)
    {
        Log.d(TAG, "setPlistEpgNextRefreshTime (in mins): " + AppUtils.minutesBetween(
            AppUtils.now(),millis));
        // Stored per server but always under playlist key 1, the same key getEpgNextRefreshTime
        // reads.
        prefs.edit().putLong("epg_next_refresh."+serverUuid+"."+ PlistIds.keyFor(1),
            millis).apply();
    }

    public synchronized void setCurrentEpgNextRefreshTime(long millis)
    {
        // With no server selected this writes under an empty uuid instead of skipping, unlike the
        // checksum setters.
        setEpgNextRefreshTime(getSelectedServerUuid(), millis);
    }

    public synchronized void setFavoritesChecksum(int checksum)
    {
        String serverUuid = getSelectedServerUuid();
        // Skipped when no server is selected, so this setter stores nothing under an empty uuid.
        if (serverUuid.isEmpty()) return;

        prefs.edit().putInt("favorites_checksum." +serverUuid, checksum).apply();
    }

    public synchronized void setPlaylistChecksum(int checksum)
    {
        String serverUuid = getSelectedServerUuid();
        if (serverUuid.isEmpty()) return;

        prefs.edit().putInt("playlist_checksum." +serverUuid, checksum).apply();
    }

    public synchronized void setPlaylistGroup(String group)
    {
        String serverUuid = getSelectedServerUuid();
        if (serverUuid.isEmpty()) return;

        prefs.edit().putString("playlist_group." +serverUuid, group).apply();
    }

    public synchronized void setPlaylistSyncVersion(int version)
    {
        final String serverUuid = getSelectedServerUuid();
        if (serverUuid.isEmpty()) return;

        prefs.edit().putInt("playlist_sync_ver." +serverUuid, version).apply();
    }

    public synchronized void saveSelectedServer(final PlaylistChange server)
    {
        // One editor and a single apply, so all five selection fields are written together.
        SharedPreferences.Editor e = prefs.edit();
        e.putString("selected_server_addr",    server.host);
        e.putString("selected_server_name",    server.name);
        e.putString("selected_server_uuid",    server.sourceId);
        e.putInt   ("selected_server_version", server.serverVersion);
        e.putBoolean("selected_server_is_local_plist", server.isLocal);
        e.apply();
    }

    public synchronized void clearFullVersionJustPurchased()
    {
        prefs.edit().putBoolean("full_version_just_purchased", false).apply();
    }

    public synchronized ConsentStatus getAdsConsentStatus()
    {
        ConsentStatus status = ConsentStatus.UNKNOWN;
        try
        {
            // If the stored name is not a ConsentStatus constant, valueOf throws and the catch
            // leaves UNKNOWN.
            status = ConsentStatus.valueOf(
                prefs.getString("ads_consent_status", status.name()));
        }
        catch (IllegalArgumentException ignored) {}

        return status;
    }

    public synchronized ArrayList getLocalPlistIds()
    {
        // PlistIds.ids is compared as a number elsewhere, so this builds an empty list with that
        // starting capacity; only enabled local playlist ids are then added.
        ArrayList plistIds = new ArrayList(PlistIds.ids);

        //add available enabled local playlists
        Map<String, String> localPlists = getLocalPlists();
        for (String plId : localPlists.keySet())
        {
            if (!isLocalPlistEnabled(plId)) continue;
            plistIds.add(plId);
        }
        return plistIds;
    }

    public synchronized Catchup getArchiveParams(final String plId)
    {
        // Checks three sources in order: the user's archive type and manual config, then the
        // values saved by setArchiveParams, then whatever Catchup.fromUrl parses from the playlist
        // url. The first source that has an archive wins.
        Catchup res = new Catchup(
            defaultPrefs.getString("local_plist_archive_type"+plId, ""),
            defaultPrefs.getString("local_plist_archive_manual_config"+plId, ""));

        if (!res.hasArchive()) res = new Catchup(
            prefs.getString("local_plist_archive_type."+plId, ""),
            prefs.getString("local_plist_archive_src."+plId, ""));

        if (!res.hasArchive()) res = Catchup.fromUrl(getLocalPlistUrl(plId));

        // A null from fromUrl, or no archive in any source, gives null.
        return res == null || !res.hasArchive() ? null : res;
    }

    public synchronized String getLocalPlistEpgUrl()
    {
        String epgUrl = defaultPrefs.getString("local_plist_epg", "");

        // A blank user value falls back to the EPG url stored for the fixed local-playlist uuid
        // and playlist key 1.
        if (AppUtils.isBlank(epgUrl)) epgUrl = getEpgUrl("local-playlist-uuid", PlistIds.keyFor(1));

        return epgUrl;
    }

    public synchronized long getLocalPlistEpgShift()
    {
        long res = 0;
        try
        {
            // The setting holds whole hours as a string: "3" gives hoursToMillis(3), while "" or
            // "1.5" fails to parse and gives 0.
            int shift = Integer.parseInt(defaultPrefs.getString("local_plist_epg_shift", "0"));
            res = AppUtils.hoursToMillis(shift);
        }
        catch (NumberFormatException ignored) {}

        return res;
    }

    //playlist id -> url
    public synchronized Map<String, String> getLocalPlists()
    {
        // TreeMap keeps the entries ordered by playlist key.
        Map<String, String> plistUrls = new TreeMap<String, String>();

        for (int plNo=1; plNo<= PlistIds.ids; plNo++)
        {
            String plId = PlistIds.keyFor(plNo);
            String url = getLocalPlistUrl(plId);
            // Slots are read from 1 upward and the first blank url ends the scan: if slots 1 and 3
            // are set but slot 2 is blank, only slot 1 is returned.
            if (AppUtils.isBlank(url)) break;
            plistUrls.put(plId, url);
        }
        return plistUrls;
    }

    public synchronized ArrayList<String> getPprServerAddresses()
    {
        String pprServerAddresses = defaultPrefs.getString("ppr_server_addresses", "");
        ArrayList<String> res = null;

        // Returns null, not an empty list, when nothing is stored. Otherwise it splits on commas
        // without trimming, so "a, b" gives "a" and " b".
        if (!pprServerAddresses.isEmpty())
        {
            res = new ArrayList<String>();
            Collections.addAll(res, pprServerAddresses.split(","));
        }
        return res;
    }

    public synchronized int getPpVerRequiredReminderCount()
    {
        return prefs.getInt("pp_ver_required_reminder_cnt", 0);
    }

    public synchronized SortOrder getPlistSortMode()
    {
        SortOrder res = SortOrder.NO_SORTING;
        // Any stored value not listed here falls through to NO_SORTING.
        switch (defaultPrefs.getString("plist_sort_mode", "no_sorting"))
        {
            case "no_sorting":
                break;
            case "most_played_first":
                res = SortOrder.MOST_PLAYED_FIRST;
                break;
            case "alphabet":
                res = SortOrder.ALPHABET;
                break;
        }
        return res;
    }

    public synchronized String getServerAlias(final String serverUuid)
    {
        return prefs.getString("server_alias."+serverUuid, "");
    }

    public synchronized long getEpgNextRefreshTime()
    {
        return prefs.getLong("epg_next_refresh."+getSelectedServerUuid()+"."+ PlistIds.keyFor(1), 0);
    }

    public synchronized int getFavoritesChecksum()
    {
        // -1 means no checksum is stored for the selected server; UpdateHandler treats any value
        // of 0 or more as favorites already loaded.
        return prefs.getInt("favorites_checksum." +getSelectedServerUuid(), -1);
    }

    public synchronized int getPlaylistChecksum()
    {
        return prefs.getInt("playlist_checksum." +getSelectedServerUuid(), -1);
    }

    public synchronized String getPlaylistGroup()
    {
        return prefs.getString("playlist_group." +getSelectedServerUuid(), null);
    }

    public synchronized int getPlaylistSyncVersion()
    {
        return prefs.getInt("playlist_sync_ver." +getSelectedServerUuid(), 0);
    }

    public synchronized PlaylistChange getSelectedServer()
    {
        PlaylistChange server = new PlaylistChange(
            prefs.getString("selected_server_addr", null),
            prefs.getString("selected_server_name", null),
            prefs.getString("selected_server_uuid", null),
            prefs.getInt   ("selected_server_version", 0));

        server.isLocal = prefs.getBoolean("selected_server_is_local_plist", false);

        // Gives null when the stored fields fail isValid.
        return !server.isValid() ? null : server;
    }

    public synchronized String getSelectedServerName()
    {
        // A user alias for the selected server takes precedence over the name recorded with the
        // selection.
        String custServName = getServerAlias(getSelectedServerUuid());
        if (AppUtils.isBlank(custServName))
            custServName = prefs.getString("selected_server_name", "");
        return custServName;
    }

    public synchronized boolean hasNonFileLocalPlists()
    {
        for(Map.Entry<String, String> e : getLocalPlists().entrySet())
        {
            final String plistUrl = e.getValue();
            // Returns on the first url that does not start with "file:".
            if (!AppUtils.isBlank(plistUrl) && !plistUrl.startsWith("file:"))
            {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isLocalPlistChanged()
    {
        boolean changed = false;
        Map<String, String> plistUrls = getLocalPlists();

        // Compares against the snapshot from saveLastLocalPlistUrls: a different slot count alone
        // means changed, and otherwise the first slot whose saved url differs does. With no
        // snapshot the count reads 0, so any configured playlist counts as changed.
        int lastPlistNum = prefs.getInt("last_local_plist_num", 0);
        changed = lastPlistNum != plistUrls.size();

        if (!changed)
        {
            for (Map.Entry<String, String> e : plistUrls.entrySet())
            {
                final String plId = e.getKey();
                final String url = e.getValue();
                changed = !prefs.getString("last_local_plist_url" +plId, "").equals(url);
                if (changed) break;
            }
        }
        return changed;
    }

    public synchronized boolean isControlsPanelMinimized()
    {
        // Treated as minimized until a value is stored.
        return prefs.getBoolean("controls_panel_minimized", true);
    }

    public synchronized boolean isFullVersionJustPurchased()
    {
        return prefs.getBoolean("full_version_just_purchased", false);
    }

    public synchronized boolean isFullVersionPurchased()
    {
        return prefs.getBoolean("full_version_purchased", false);
    }
}
