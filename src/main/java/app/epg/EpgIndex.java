/*
 * Stores each programme list under two keys, the channel id and the lowercased channel name.
 * Lookups try the id first and fall back to the name.
 */
package app.epg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Programme lists of the cached EPG window, found by channel id or by lowercased channel name.
 */
public class EpgIndex {
    private final Map<String, List> byId = new HashMap<>();
    /**
     * Names are stored lowercased, so lookups by name ignore case.
     */
    private final Map<String, List> byName = new HashMap<>();

    public void put(String channelId, String channelName, List programmes) {
        // A null or empty key is skipped, and a repeated key replaces the earlier list.
        if (channelId != null && !channelId.isEmpty()) byId.put(channelId, programmes);
        if (channelName != null && !channelName.isEmpty()) byName.put(channelName.toLowerCase(), programmes);
    }

    /** By id first, then by name. */
    public List get(String channelId, String channelName) {
        List list = channelId == null || channelId.isEmpty() ? null : byId.get(channelId);
        // An empty id, or an id with no entry, falls back to the name. For example, get("", "News
        // 24") finds a list stored under "news 24".
        return list != null ? list : getByName(channelName);
    }

    public List getByName(String channelName) {
        return channelName == null || channelName.isEmpty() ? null : byName.get(channelName.toLowerCase());
    }

    public void clear() {
        byId.clear();
        byName.clear();
    }
}
