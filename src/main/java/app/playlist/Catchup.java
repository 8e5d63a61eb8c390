/*
 * Describes how a channel's archive (catch-up) stream is reached: a type selects the URL scheme
 * and a template supplies its text. Instances come from playlist header attributes through
 * fromConfig, or from a per-host preset through fromUrl. resolveArchiveUrl calls getArchiveUrl to
 * build the raw URL for the chosen type, then fills the ${start} and ${timestamp} placeholders.
 * hasArchive reports whether the type and template are of a kind that getArchiveUrl handles.
 */
package app.playlist;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import util.AppUtils;

public class Catchup {
    private static final String TAG = "Catchup";
    public String type, template;

    public Catchup(String type, String template) {
        // The utc_lutc preset is rewritten into an append type with a fixed query, so
        // getArchiveUrl never sees utc_lutc itself. A null type or template becomes an empty
        // string, which keeps both fields non-null.
        if (type != null && type.equals("utc_lutc")) {
            // Shorthand for an appended utc/lutc query.
            type = "append";
            template = "?utc=${start}&lutc=${timestamp}";
        }
        this.type = (type == null) ? "" : type;
        this.template = (template == null) ? "" : template;
    }

    public static Catchup fromConfig(String config) {
        Log.d(TAG, "fromConfig: " + config);

        TreeMap<String, String> params = new TreeMap<>();

        // Items are split at every single space and each item at its first '='; an item without
        // '=' is ignored. Example: catchup="append" catchup-source="?utc=${start}" yields type
        // append and template ?utc=${start}.
        String[] items = config.split(" ");
        for (String item : items) {
            String[] keyValue = item.split("=", 2);
            if (keyValue.length >= 2) {
                try {
                    // Values, but not keys, are trimmed and lowercased, then lose one leading and
                    // one trailing double quote. An empty value, or a lone quote that leaves it
                    // empty, makes charAt throw, and the catch drops that item. A later duplicate
                    // key replaces an earlier one.
                    String value = keyValue[1].trim().toLowerCase();
                    if(value.charAt(0) == '"') {
                        value = value.substring(1);
                    }
                    if(value.charAt(value.length()-1) == '"') {
                        value = value.substring(0, value.length()-1);
                    }
                    params.put(keyValue[0].trim(), value);
                } catch (IndexOutOfBoundsException e) {
                    // nothing
                }
            }
        }

        String type = params.get("catchup");
        String template = params.get("catchup-source");

        // Return non-null result, even if we havent found anything.
        return new Catchup((type != null) ? type : "", (template != null) ? template : "");
    }

    public static Catchup fromUrl(String url) {
        // Preset catchup for known providers, or null.
        Catchup catchup;

        // Lowercasing makes the host match ignore case; only one host has a preset, and any other
        // URL yields null.
        url = url.toLowerCase();

        if(url.contains("edem.tv")) {
            catchup = new Catchup("utc_lutc", null);
        } else {
            catchup = null;
        }

        return catchup;
    }

    // Builds the archive URL for a channel URL and programme times; null if unsupported.
    public String getArchiveUrl(String url, long programBeginTime, long programEndTime, long timestamp) {
        String archiveUrl;

        switch (type) {
            case "default":
                archiveUrl = template;
                break;

            case "append":
                archiveUrl = url + template;
                break;

            case "xs":
                // Xtream Codes panel.
                try {
                    URL simpleUrl = new URL(url);
                    String path = simpleUrl.getPath();
                    // Extract credentials from the original channel.
                    int livePos = path.indexOf("live/");
                    if (livePos < 0) throw new IndexOutOfBoundsException();
                    livePos += 5;
                    int nextPos = path.indexOf('/', livePos);
                    String user = path.substring(livePos, nextPos);
                    nextPos += 1;
                    String pass = path.substring(nextPos, path.indexOf('/', nextPos));
                    String stream = path.substring(path.lastIndexOf('/')+1, path.lastIndexOf('.'));
                    // TODO: use calendar or some date time APIs?
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
                    long offset = 0;
                    // Detect the server time offset from the template.
                    try {
                        // A template that is a plain integer is an hour offset added to the start
                        // time; any other template leaves the offset at zero.
                        offset = AppUtils.hoursToMillis(Integer.parseInt(template));
                    } catch (NumberFormatException e) {
                        // nothing
                    }
                    url = url.substring(0, url.indexOf(path));
                    // The start is the given timestamp rather than programBeginTime, formatted in
                    // the default time zone. The duration is in whole minutes, so a 90-minute
                    // programme gives 5,400,000 / 60,000 = 90.
                    archiveUrl = url + "/streaming/timeshift.php?username=" + user + "&password=" + pass + "&stream=" + stream +
                            "&start=" + sdf.format(new Date(timestamp + offset)) + "&duration=" + ((programEndTime - programBeginTime) / (60 * 1000));
                } catch (MalformedURLException | IndexOutOfBoundsException e) {
                    archiveUrl = null;
                    Log.d(TAG, "Xtream codes archive URL construction error: " + e.toString());
                }
                break;

            default:
                archiveUrl = null;
                break;
        }

        return archiveUrl;
    }

    // Expands template URL with ${start} and ${timestamp} variables.
    public String resolveArchiveUrl(String url, long programBeginTime, long programEndTime, long timestamp) {
        String archiveUrl = getArchiveUrl(url, programBeginTime, programEndTime, timestamp);

        if(archiveUrl != null) {
            long now = AppUtils.now();
            // Placeholders take seconds: a timestamp of 90,500 ms becomes 90, and ${timestamp}
            // takes AppUtils.now() divided by 1000. A null raw URL skips the substitution and is
            // returned as null.
            archiveUrl = archiveUrl.replace("${start}", Long.toString(timestamp / 1000));
            archiveUrl = archiveUrl.replace("${timestamp}", Long.toString(now / 1000));
        }

        Log.d(TAG, "Archive URL: " + archiveUrl);

        return archiveUrl;
    }

    public boolean hasArchive() {
        if (type == null) {
            return false;
        }

        // xs needs no template, while default and append need a non-empty one; any other type,
        // including an empty one, has no archive.
        return type.equals("xs") || (type.equals("default") && !AppUtils.isEmpty(template)) || (type.equals("append") && !AppUtils.isEmpty(template));
    }
}
