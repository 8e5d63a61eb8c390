/*
 * Opens an XMLTV guide from a URL, picks plain, GZIP (optionally with a tar inside), ZIP or XZ
 * decoding from the first six bytes, and streams the XML through a pull parser. Each programme of
 * an already declared channel goes to the listener's onProgramme, and onFinished then reports once
 * whether the run worked and an estimated time up to which the guide has data. The inner parser
 * keeps the channels declared so far in a map and tracks, per channel, the latest programme end,
 * from which that estimate is derived. cancel sets a volatile flag checked by the parse loop and
 * closes the decoding stream so a pending read fails.
 */
package app.playlist;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.AppUtils;

public class EpgXmltvLoader {

    /**
     * onProgramme is called once per emitted programme in document order; onFinished is called
     * once at the end of every parse call that gets past the empty-URL check, including after
     * failures.
     */
    public interface EpgListener {
        void onProgramme(ProgrammeDetails programme);
        void onFinished(boolean complete, long lastProgramme);
    }

    /**
     * The raw buffered stream, kept in a field so it can be rewound after the header probe and
     * closed in the finally block.
     */
    private InputStream inputStream = null;
    /**
     * Held in a field so cancel can reach the parser of a parse running at the same time; until
     * parse assigns it, cancel does nothing.
     */
    private XmltvParser parser = null;
    private final String tag = getClass().getSimpleName();

    public EpgXmltvLoader() {

    }

    public void cancel() {
        if (parser != null)
            parser.cancel();
    }

    public void parse(String url, String sourceId, EpgListener listener) {
        // An empty URL returns at once without calling the listener at all.
        if (AppUtils.isEmpty(url)) {
            return;
        }
        Log.d(tag, "Parsing EPG XMLTV file: " + url);

        // Sources from torrent-tv get &quot; and &apos; unescaped in programme texts
        final boolean unescapeEntities = url.toLowerCase().contains("torrent-tv");
        boolean success = true;
        // Stays -1 unless the parser returns an estimate; onFinished reports complete only for a
        // value above zero.
        long lastProgramme = -1;

        try {
            URL inUrl = new URL(url);
            inputStream = new BufferedInputStream(inUrl.openStream());
            // The 1024-byte mark lets the stream be rewound after the header probe here and again
            // after a failed tar probe.
            inputStream.mark(1024);

            // Detect the compression from the first bytes; a short header is treated as GZIP
            int compression = -1; // -1 = header not fully read
            int bytesRead = 0;
            int headerlength = 6;
            byte[] header = new byte[headerlength];
            // Reads until the six bytes are in, as one read may return fewer. A shorter stream
            // keeps the format -1 and falls through to the GZIP branch.
            int n;
            while (bytesRead < headerlength && (n = inputStream.read(header, bytesRead, headerlength - bytesRead)) > 0)
                bytesRead += n;
            if (bytesRead == headerlength) {
                // GZIP_MAGIC holds the two-byte signature as a little-endian short, so its low
                // byte is the first byte of the stream.
                if (header[0] == (byte) (GZIPInputStream.GZIP_MAGIC) && header[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
                    compression = 0x01; // GZIP
                } else if (header[0] == 'P' && header[1] == 'K' && header[2] == 0x3 && header[3] == 0x4) {
                    compression = 0x03; // ZIP
                } else if (header[0] == (byte) 0xFD
                        && header[1] == (byte) 0x37
                        && header[2] == (byte) 0x7A
                        && header[3] == (byte) 0x58
                        && header[4] == (byte) 0x5A
                        && header[5] == 0x0) {
                    compression = 0x02; // XZ
                } else {
                    compression = 0x00; // 0 = plain
                }
            }
            // Rewinds so each decoder sees the stream from its first byte, header included.
            inputStream.reset();

            if (compression == 0x00) {
                parser = new XmltvParser(inputStream, sourceId, unescapeEntities);
            } else if (compression == 0x02) {
                parser = new XmltvParser(new XZCompressorInputStream(inputStream), sourceId, unescapeEntities);
            } else if (compression == 0x03) {
                // Only the first entry of a ZIP archive is parsed.
                ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry != null)
                    parser = new XmltvParser(zipInputStream, sourceId, unescapeEntities);
                else
                    throw new IOException("Empty ZIP file");
            } else {
                InputStream compressedStream = new GZIPInputStream(inputStream);
                // Only for URLs containing ".tar" is the GZIP content first read as a tar archive,
                // skipping directory entries until the first file entry.
                if (url.toLowerCase().contains(".tar")) {
                    boolean parseOk = false;
                    try {
                        TarArchiveInputStream tarInputStream = new TarArchiveInputStream(compressedStream);

                        TarArchiveEntry entry;
                        do {
                            entry = tarInputStream.getNextTarEntry();
                        } while (entry != null && entry.isDirectory());
                        parseOk = (entry != null);

                        if (parseOk)
                            compressedStream = tarInputStream;
                    } catch (IOException e) {
                        Log.d(tag, "Error reading TARed EPG XMLTV file: " + url);
                    }
                    // If no file entry was found or the tar read failed, rewinds and parses the
                    // GZIP content directly as XML; this rewind relies on the probe having read
                    // within the 1024-byte mark limit, and an IOException from it goes to the
                    // outer catch.
                    if (!parseOk) {
                        inputStream.reset();
                        compressedStream = new GZIPInputStream(inputStream);
                    }
                }
                parser = new XmltvParser(compressedStream, sourceId, unescapeEntities);
            }

            // Returns -1 when parsing failed or was cancelled, otherwise the estimated end of the
            // guide data.
            lastProgramme = parser.parse(listener);
        } catch (IOException | IllegalArgumentException e) {
            success = false;
            Log.d(tag, "Error reading EPG XMLTV file: " + url);
        } finally {
            if (parser != null) {
                // The channel map is cleared after logging, as nothing reads it once the parse
                // ends.
                Log.d(tag, "EPG XMLTV parse finished: channels=" + parser.channels.size() + " epgItems=" + parser.epgItems);
                parser.channels.clear();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { /**/ }
            }
            if (listener != null) {
                // complete is true only when no exception occurred here and the parser returned a
                // positive estimate.
                listener.onFinished(success && (lastProgramme > 0), lastProgramme);
            }
        }
    }

    /**
     * Holds the per-run state: the channel being declared or owning the current programme, the
     * programme being filled, and the map of finished channel declarations keyed by id.
     */
    private class XmltvParser {

        private InputStream input = null;
        private Channel channel = null;
        private ProgrammeDetails programme = null;
        private TreeMap<String, Channel> channels = new TreeMap<>();
        /**
         * Parses the 14-digit local part of an XMLTV time as if it were UTC; parseTime then
         * removes the zone offset.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        private String sourceId = null;
        private boolean unescapeEntities = false;
        private int epgItems = 0;
        private volatile boolean cancelled = false;

        public XmltvParser(InputStream input, String sourceId, boolean unescapeEntities) {
            this.input = input;
            this.sourceId = sourceId;
            this.unescapeEntities = unescapeEntities;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            channels.clear();
        }

        /**
         * Converts an XMLTV time like "yyyyMMddHHmmss +HHMM" to epoch milliseconds, returning 0
         * for null or unparseable input, which callers treat as missing. For "+0130", the '+' at
         * index 15 starts the hours at 16, "01" gives 60 minutes, "30" adds 30, and 90 minutes are
         * subtracted; for "-0130", "-01" gives -60 and the 30 minutes are subtracted too, so 90
         * minutes are added. A bare 14-digit time has offset 0.
         */
        private long parseTime(String time) {
            if (time == null)
                return 0;

            try {
                int offset = 0;
                if (time.length() >= 18) {
                    int p = time.charAt(15) == '+' ? 16 : 15;
                    offset = Integer.parseInt(time.substring(p, 18));
                    offset *= 60;
                }
                if (time.length() >= 19) {
                    int minutes = Integer.parseInt(time.substring(18));
                    // Minutes of a negative offset count against its hours
                    offset += time.charAt(15) == '-' ? -minutes : minutes;
                }

                long epoch = dateFormat.parse(time.substring(0, 14)).getTime();
                return (epoch - (long) offset * 60 * 1000);
            } catch (Exception e) {
                Log.e(tag, "", e);
            }
            return 0;
        }

        /**
         * Sorts the list in place and needs at least one element. With five values low and high
         * are both 2; with four they are 1 and 2 and the two middle values are averaged with
         * integer division.
         */
        private long median(ArrayList<Long> list) {
            Collections.sort(list);
            int low = (int) Math.floor((list.size() - 1) / 2.0);
            int high = (int) Math.ceil((list.size() - 1) / 2.0);

            return (low == high) ? list.get(low) : (list.get(low) + list.get(high)) / 2;
        }

        /**
         * Closing the input makes a blocked read in the pull parser fail, and the flag stops the
         * loop; either way parse reports no success.
         */
        public void cancel() {
            cancelled = true;
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                /** */
            }
        }

        /**
         * Walks the events once, emitting each complete programme, then turns the channels' last
         * end times into the returned estimate.
         */
        public long parse(EpgListener listener) {
            boolean success = false;

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(Xml.FEATURE_RELAXED, true);
                parser.setInput(input, null);
                epgItems = 0;

                String nodeName;
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !cancelled; eventType = parser.next()) {
                    nodeName = parser.getName();

                    if (eventType == XmlPullParser.START_TAG) {
                        // A repeated channel id leaves channel unset, so the later declaration and
                        // its display names are ignored and the first one stays.
                        if ("channel".equalsIgnoreCase(nodeName)) {
                            String channelId = parser.getAttributeValue(null, "id");
                            if (channelId != null && !channels.containsKey(channelId)) {
                                channel = new Channel();
                                channel.channelId = channelId;
                            }
                        } else if ("programme".equalsIgnoreCase(nodeName)) {
                            String channelId = parser.getAttributeValue(null, "channel");
                            // A programme whose channel was not declared earlier, or that names
                            // none, gets no record, and its child elements are skipped.
                            channel = channelId != null ? channels.get(channelId) : null;
                            if (channel != null) {
                                programme = new ProgrammeDetails(sourceId);
                                programme.sourceId = sourceId;
                                programme.channelId = channel.channelId;
                                programme.channelName = channel.displayName;
                                programme.start = parseTime(parser.getAttributeValue(null, "start"));
                                programme.end = parseTime(parser.getAttributeValue(null, "stop"));
                                // A missing or unparseable start or stop drops the programme: with
                                // channel cleared, its children and its end tag are ignored.
                                if (programme.start == 0 || programme.end == 0) {
                                    channel = null;
                                    continue;
                                }
                            } else {
                                programme = null;
                            }
                        } else if (channel != null) {
                            if ("display-name".equalsIgnoreCase(nodeName)) {
                                // Stored trimmed and lowercased, and copied into each later
                                // programme of this channel; with several display names the last
                                // one wins.
                                channel.displayName = parser.nextText().trim().toLowerCase();
                            } else if (programme != null) {
                                if ("title".equalsIgnoreCase(nodeName)) {
                                    programme.title = parser.nextText().trim();
                                    if (unescapeEntities && programme.title != null) {
                                        programme.title = programme.title.replace("&quot;", "\"");
                                        programme.title = programme.title.replace("&apos;", "'");
                                    }
                                }
                                if ("desc".equalsIgnoreCase(nodeName)) {
                                    String desc = parser.nextText().trim();
                                    if (unescapeEntities && desc != null) {
                                        desc = desc.replace("&quot;", "\"");
                                        desc = desc.replace("&apos;", "'");
                                    }
                                    programme.description = desc;
                                }
                                if ("category".equalsIgnoreCase(nodeName)) {
                                    programme.category = parser.nextText().trim();
                                    if (unescapeEntities && programme.category != null) {
                                        programme.category = programme.category.replace("&quot;", "\"");
                                        programme.category = programme.category.replace("&apos;", "'");
                                    }
                                }
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG && channel != null) {
                        // A channel is put into the map only when its declaration closes, which is
                        // what lets later programmes resolve it.
                        if ("channel".equalsIgnoreCase(nodeName)) {
                            channels.put(channel.channelId, channel);
                            channel = null;
                        } else if ("programme".equalsIgnoreCase(nodeName)) {
                            if (programme != null) {
                                if (listener != null)
                                    listener.onProgramme(programme);

                                // The channel object is the one in the map, so this updates the
                                // per-channel last end used by the estimate below.
                                if (channel.lastEnd < programme.end) {
                                    channel.lastEnd = programme.end;
                                }
                                epgItems++;
                                if (epgItems % 100 == 0) {
                                    Log.d(tag, "EPG items added so far: " + epgItems);
                                }
                                programme = null;
                            }
                            channel = null;
                        }
                    }
                }
                // Reaching the loop end counts as success, unless the loop stopped because of
                // cancel.
                success = !cancelled;
            } catch (XmlPullParserException | IllegalStateException | IOException e) {
                success = false;
                Log.d(tag, e.getMessage());
            }

            // Starts from the earliest last end over all channels; a channel with no programmes
            // keeps lastEnd 0, which forces the median path.
            long lastProgramme = -1;
            if (success) {
                long now = AppUtils.now();
                long earliestEnd = Long.MAX_VALUE;
                ArrayList<Long> lastEnds = new ArrayList<>();
                for (Channel ch : channels.values()) {
                    lastEnds.add(ch.lastEnd);
                    if (earliestEnd > ch.lastEnd)
                        earliestEnd = ch.lastEnd;
                }

                lastProgramme = earliestEnd;
                // Earliest last end already past or less than 72H away: take the median of all last ends
                if (now >= lastProgramme || AppUtils.hoursBetween(now, lastProgramme) < 72)
                    lastProgramme = median(lastEnds);

                // Clamps the estimate: with the estimate 10 hours ahead, now plus 24 hours is
                // returned; 30 hours ahead is returned unchanged; 300 hours ahead becomes now plus
                // 192 hours; a past time becomes now plus 168 hours.
                int hours;
                if (now < lastProgramme) {
                    long diff = AppUtils.hoursBetween(now, lastProgramme);
                    // Keep the date between 24H and 8 days from now
                    if (diff < 24) {
                        hours = 24;
                    } else if (diff <= (24 * 8)) {
                        return lastProgramme;
                    } else {
                        hours = 192;
                    }
                } else {
                    // Date in the past: take 7 days from now
                    hours = 168;
                }
                lastProgramme = now + AppUtils.hoursToMillis(hours);
            }
            return lastProgramme;
        }
    }

    /**
     * lastEnd starts at 0 and only grows as programmes of this channel end later.
     */
    private class Channel {
        public String channelId;
        public String displayName;
        public long lastEnd;
    }
}
