/*
 * Downloads M3U playlists and turns each #EXTINF entry, together with its following URL line, into
 * a PlaylistItem. parseSources walks a map of playlist ids to URLs and calls parseUrl for each
 * one, carrying the next channel id forward so ids keep increasing across one source's playlists.
 * It then hands the whole list to onChannelsParsed. The header line also yields an EPG URL for
 * onEpgUrl and catchup settings stored per playlist. cancel sets a volatile flag, checked between
 * lines and between playlists, and closes the reader in use.
 */
package app.playlist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import com.valsano.ppremote.App;

import util.AppUtils;

public class M3uParser {
    private static final String TAG = "M3uParser";

    public interface ParserCallback {
        void onEpgUrl(String sourceId, String playlistId, String epgUrl);
        void onChannelsParsed(ArrayList<PlaylistItem> items);
    }

    private BufferedReader reader;
    private volatile boolean cancelled = false;

    public M3uParser() {
        reader = null;
    }

    /**
     * Returns the value of attr= in the line. A quoted value runs to the next quote; an unquoted
     * one runs to the first space, else tab, else comma, else line end, and is then trimmed.
     * Example: in tvg-id="abc" tvg-name=Foo,Bar, tvg-id gives abc and tvg-name gives Foo. A
     * missing attribute, empty input or an unclosed quote gives an empty string.
     */
    private String extractAttribute(String line, String attr) {
        if(AppUtils.isEmpty(line) || AppUtils.isEmpty(attr)) {
            return "";
        }

        String s;
        int start = line.indexOf(attr + "=");
        if(start < 0) {
            return "";
        }
        start += attr.length() + 1;
        if(start >= line.length()) {
            return "";
        }
        int end;
        if(line.charAt(start) == '"') {
            ++start;
            end = line.indexOf('"', start);
        } else {
            end = line.indexOf(' ', start);
            if(end < 0) {
                end = line.indexOf('\t', start);
            }
            if(end < 0) {
                end = line.indexOf(',', start);
            }
            if(end < 0) {
                end = line.length();
            }
        }
        try {
            s = line.substring(start, end);
            s = s.trim();
        } catch (IndexOutOfBoundsException e) {
            return "";
        }

        return s;
    }

    // Returns the id of the last channel added, or nextId if none was added.
    private int parseUrl(String url, String sourceId, String playlistId, int nextId, ArrayList<PlaylistItem> output, ParserCallback callback) {
        int lastId = nextId;

        try {
            // Start parsing
            URL playlistUrl = new URL(url);
            reader = new BufferedReader(new InputStreamReader(playlistUrl.openStream()));
            String line;

            // Check for M3U format header.
            do {
                // Lines before the header are skipped. Reaching the end without #EXTM3U or #EXTINF
                // means nothing is parsed, and nextId comes back unchanged.
                line = reader.readLine();
                if(line == null) {
                    Log.d(TAG, "This isn't M3U file - URL: " + url);
                    return lastId;
                }
                if(line.contains("#EXTM3U")) {
                    // Found header.
                    String epgUrl = extractAttribute(line, "url-tvg");
                    // The whole header line goes to Catchup.fromConfig, so catchup attributes on
                    // it set the archive parameters for this playlist id.
                    App.getSettingsStore().setArchiveParams(playlistId, Catchup.fromConfig(line));
                    if(callback != null) {
                        callback.onEpgUrl(sourceId, playlistId, epgUrl);
                    }
                    break;
                }
                if(line.contains("#EXTINF")) {
                    // Found first channel without a header.
                    break;
                }
            } while(line != null);

            // The main loop starts on the line that ended the header search: a header line is
            // passed over as a comment, and an #EXTINF line is parsed as the first entry.
            PlaylistItem item = null;
            String group = "";
            int sinceInfo = 0;

            while(line != null) {
                ++sinceInfo;
                if(line.startsWith("#EXTINF:")) {
                    item = null;
                    sinceInfo = 0;

                    // Check for empty item.
                    int commaPos = line.lastIndexOf(',');
                    String attributes = null, title = null;
                    try {
                        attributes = line.substring(8, commaPos);
                        title = line.substring(commaPos+1);
                        title = title.trim();
                    } catch (IndexOutOfBoundsException e) {
                        // Just keep our object = null.
                    }
                    // No sense adding empty channels.
                    if(!AppUtils.isEmpty(attributes) || !AppUtils.isEmpty(title)) {
                        // Create a channel.
                        item = new PlaylistItem(sourceId);
                        item.id = nextId;
                        item.playlistId = playlistId;
                        if(!AppUtils.isEmpty(attributes)) {
                            item.channelId = extractAttribute(attributes, "tvg-id");
                            if(AppUtils.isEmpty(item.channelId)) {
                                // The tvg-id match is case-sensitive, so the tvg-ID spelling is
                                // tried next.
                                item.channelId = extractAttribute(attributes, "tvg-ID");
                            }
                            item.channelName = extractAttribute(attributes, "tvg-name");
                            item.groupName = extractAttribute(attributes, "group-title");
                            item.iconUrl = extractAttribute(attributes, "tvg-logo");
                        }
                        // An empty title falls back to tvg-name, then to "???", so every kept item
                        // has a title.
                        if(AppUtils.isEmpty(title)) {
                            if(!AppUtils.isEmpty(item.channelName)) {
                                title = item.channelName;
                            } else {
                                title = "???";
                            }
                        }
                        item.title = title;
                    }
                } else if(line.startsWith("#EXTGRP:") && item != null) {
                    // Bonus groups info!
                    String extGroup = line.substring(8);
                    extGroup = extGroup.trim();
                    if(!AppUtils.isEmpty(extGroup)) {
                        item.groupName = extGroup;
                    }
                } else if(!line.startsWith("#") && sinceInfo >= 1 && item != null) {
                    // We've found channel address
                    if(AppUtils.isEmpty(item.groupName)) {
                        item.groupName = group;
                    } else {
                        group = item.groupName;
                    }
                    String mediaUrl = line.trim();
                    // Probably, empty line otherwise
                    if(!mediaUrl.isEmpty()) {
                        Log.d(TAG, "Channel " + item.id + ": " + item.title);
                        item.mediaUrlHash = mediaUrl;
                        output.add(item);
                        lastId = item.id;
                        ++nextId;
                        item = null;
                    }
                }

                line = reader.readLine();
                if(line == null || cancelled) {
                    break;
                }
            }
        } catch (IOException e) {
            // Read errors, including a malformed URL, end this playlist but keep the items already
            // added to the shared output list.
            Log.d(TAG, e.toString());
            // Return channels list we have parsed so far.
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    ;
                }
            }
        }

        return lastId;
    }

    public void cancel() {
        cancelled = true;
        try {
            if(reader != null) {
                reader.close();
            }
        } catch(IOException e) {
            ;
        }
    }

    public void parseSources(Map sources, String sourceId, ParserCallback callback) {
        ArrayList<PlaylistItem> items = new ArrayList<>();
        int nextId = 1;
        for(Object o: sources.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String playlistId = (String) entry.getKey();
            String url = (String) entry.getValue();
            if(cancelled) {
                break;
            }
            if(AppUtils.isEmpty(url)) {
                continue;
            }
            // The next playlist starts one past the last id used: if ids 1 to 3 were added, it
            // starts at 4. The order of ids follows the map's iteration order.
            nextId = 1 + parseUrl(url, sourceId, playlistId, nextId, items, callback);
        }

        // A cancelled run never calls onChannelsParsed, even when some items were already parsed.
        if(callback != null && !cancelled) {
            callback.onChannelsParsed(items);
        }
    }
}
