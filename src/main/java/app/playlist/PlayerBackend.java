package app.playlist;

import java.util.ArrayList;

abstract public class PlayerBackend
{
    public enum PlayResult { OK, OFFLINE, NO_APP_TO_PLAY, INVALID_MEDIA_URL }

    /**
     * Guarded by its own monitor. Callbacks run on the notifying thread while this lock is held,
     * so a slow listener delays other notifications and addListener.
     */
    private final ArrayList <Listener> listeners = new ArrayList <Listener> ();

    abstract public void    selectChannel(int channelNo);
    abstract public PlayResult play(PlaylistItem item);
    abstract public PlayResult playFrom(PlaylistItem item, Programme archiveProg, long timeShift);
    abstract public void    pause();
    abstract public void    resume();
    abstract public void    stop();
    abstract public void    release();
    abstract public void    setVolume(int volume);
    abstract public void    reloadPlaylist(boolean toMute);
    abstract public void    sendCommand(String lang);

    abstract public boolean isTrackSupported(int playerTrackNo, int trackType);
    abstract public void    setTrackOption(int playerTrackNo, String trackId);

    public void addListener(Listener listener)
    {
        synchronized (listeners)
        {
            // A listener already present, by equals, is not added twice.
            if (listeners.contains(listener)) return;
            listeners.add(listener);
        }
    }

    public interface Listener
    {
        void onPlistLoaded(String plistUrl, ArrayList <PlaylistItem> items, int sourceChecksum);
        void onLogoLoaded(String logoUrl, int orangePpId, byte[] imageData);
        void onEpgLoaded(String logoUrl, int orangePpId, ArrayList <Programme> programs);
        void onFavoritesLoaded(String plistUrl, ArrayList <Favorite> favorites, int sourceChecksum);
    }

    public void notifyEpgLoaded(String logoUrl, int orangePpId, ArrayList <Programme> programs)
    {
        synchronized (listeners)
        {
            // A listener must not add a new listener from inside a callback. The list would change
            // during iteration, and ArrayList throws ConcurrentModificationException.
            for (Listener listener : listeners)
            {
                listener.onEpgLoaded(logoUrl, orangePpId, programs);
            }
        }
    }

    public void notifyPlistLoaded(String plistUrl, ArrayList <PlaylistItem> items, int sourceChecksum)
    {
        synchronized (listeners)
        {
            for (Listener listener : listeners)
            {
                listener.onPlistLoaded(plistUrl, items, sourceChecksum);
            }
        }
    }

    protected void notifyLogoLoaded(String logoUrl, int orangePpId, byte[] imageData)
    {
        synchronized (listeners)
        {
            for (Listener listener : listeners)
            {
                listener.onLogoLoaded(logoUrl, orangePpId, imageData);
            }
        }
    }

    protected void notifyFavoritesLoaded(String plistUrl, ArrayList <Favorite> favorites, int sourceChecksum)
    {
        synchronized (listeners)
        {
            for (Listener listener : listeners)
            {
                listener.onFavoritesLoaded(plistUrl, favorites, sourceChecksum);
            }
        }
    }
}
