/*
 * Holds one playlist source: its key, name, host, server version, local flag and connected flag.
 * The copy constructor duplicates every field, and fromName builds the local source with LOCAL_ID,
 * no host and version 0.
 */
package source;

/**
 * A playlist source: a PP server found on the network, or the local playlists. It travels as the
 * data event of PlaylistNotifier whenever the current source or its connection state changes.
 */
public class PlaylistChange {
    /** Key of the local playlist source, used for its database rows and settings. */
    public static final String LOCAL_ID = "local-playlist-uuid";

    public String sourceId;
    public String name;
    public String host;
    public int serverVersion;
    public boolean isLocal;
    /**
     * volatile makes a write from one thread visible to reads on other threads without locking.
     */
    public volatile boolean connected;

    public PlaylistChange(String host, String name, String uuid, int version) {
        this.host = host;
        this.name = name;
        this.sourceId = uuid;
        this.serverVersion = version;
    }

    public PlaylistChange(PlaylistChange that) {
        this(that.host, that.name, that.sourceId, that.serverVersion);
        this.isLocal = that.isLocal;
        this.connected = that.connected;
    }

    public static PlaylistChange fromName(String name) {
        PlaylistChange local = new PlaylistChange(null, name, LOCAL_ID, 0);
        local.isLocal = true;
        return local;
    }

    /** A source needs a key and a name, and a server also its address. */
    public boolean isValid() {
        // For example, a server source with an empty host is invalid, while a local source with a
        // null host is valid.
        return sourceId != null && !sourceId.isEmpty() && name != null && !name.isEmpty()
                && (isLocal || (host != null && !host.isEmpty()));
    }
}
