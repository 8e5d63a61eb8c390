/*
 * Defines what a playback backend must provide. Subclasses start playback and report a PlayResult,
 * and they accept requests for playlists, EPG, icons and favorites whose results arrive later
 * through the notify methods. Each notify method walks the registered listeners while holding the
 * lock on the listener list and calls the matching callback with the same arguments. addListener
 * ignores a listener that is already present, so each listener gets every event once.
 */
package app.playlist;

import java.util.ArrayList;

abstract public class PlayerBackend
{
    public enum PlayResult { OK, OFFLINE, NO_APP_TO_PLAY, INVALID_MEDIA_URL }

    /**
     * Every method here guards this list with its own monitor, and the lock is held for the whole
     * of each notification loop.
     */
    private final ArrayList <Listener> listeners = new ArrayList <Listener> ();

    abstract public void    cancelEpgRequest(int itemId);
    abstract public PlayResult play(PlaylistItem item);
    abstract public PlayResult playFrom(PlaylistItem item, Programme archiveProg, long timeShift);
    abstract public void    clearPlaylist();
    abstract public void    refreshEpg();
    abstract public void    clearEpg();
    abstract public void    requestFavorites();
    abstract public void    cancelIconRequest(int itemId);
    abstract public void    reloadPlaylist(boolean force);
    abstract public void    sendCommand(String command);

    abstract public boolean requestEpg(int itemId, int depth);
    abstract public void    requestIcon(int itemId, String iconId);

    public void addListener(Listener listener)
    {
        synchronized (listeners)
        {
            // Membership uses equals, so a listener equal to one already registered is not added
            // again and gets no duplicate callbacks.
            if (listeners.contains(listener)) return;
            listeners.add(listener);
        }
    }

    public interface Listener
    {
        void onPlistLoaded(String sourceId, ArrayList <PlaylistItem> items, int sourceChecksum);
        void onLogoLoaded(String sourceId, int itemId, byte[] imageData);
        void onEpgLoaded(String sourceId, int itemId, ArrayList <Programme> programs);
        void onFavoritesLoaded(String sourceId, ArrayList <Favorite> favorites, int sourceChecksum);
    }

    public void notifyEpgLoaded(String sourceId, int itemId, ArrayList <Programme> programs)
    {
        synchronized (listeners)
        {
            // Callbacks run on the caller's thread while the lock is held. A slow listener
            // therefore delays the listeners after it and blocks addListener on other threads
            // until it returns.
            for (Listener listener : listeners)
            {
                listener.onEpgLoaded(sourceId, itemId, programs);
            }
        }
    }

    public void notifyPlistLoaded(String sourceId, ArrayList <PlaylistItem> items, int sourceChecksum)
    {
        synchronized (listeners)
        {
            for (Listener listener : listeners)
            {
                listener.onPlistLoaded(sourceId, items, sourceChecksum);
            }
        }
    }

    protected void notifyLogoLoaded(String sourceId, int itemId, byte[] imageData)
    {
        synchronized (listeners)
        {
            for (Listener listener : listeners)
            {
                listener.onLogoLoaded(sourceId, itemId, imageData);
            }
        }
    }

    protected void notifyFavoritesLoaded(String sourceId, ArrayList <Favorite> favorites, int sourceChecksum)
    {
        synchronized (listeners)
        {
            for (Listener listener : listeners)
            {
                listener.onFavoritesLoaded(sourceId, favorites, sourceChecksum);
            }
        }
    }
}
