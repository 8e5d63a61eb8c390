/*
 * Stand-in for the PP server, a PC TV program that the app remote-controls over the LAN.
 * It answers UDP discovery on port 18888 (DISCOVER_PPSERVER_REQUEST -> DISCOVER_PPSERVER_RESPONSE
 * NAME="..." UUID="..." VER="...") and the TCP protocol on port 18889 (ppr_playlist_req,
 * ppr_favorites_req, ppr_epg_req, ppr_icon_req; ppr_play_req and ppr_btn_click_req are printed),
 * all computed from the plain files of its data folder. It listens on 127.0.0.1 only.
 *
 * TCP: each direction is one JSON object that is opened once and never closed; each request or
 * response is one member of it. Both directions go through app.connection.StreamCrypto keyed by
 * the server's UUID (the app's session key).
 */
package ppserver;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import app.connection.StreamCrypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

public class PpServer {
    public static final int DISCOVERY_PORT = 18888;
    public static final int TCP_PORT = 18889;
    public static final String DEFAULT_DATA_DIR = "stubs/ppserver/data";

    private final String name;
    private final String uuid;
    private final int version;
    private final File dataDir;
    private final InetAddress bindAddress;

    private final List<Channel> channels = new ArrayList<>();
    private final List<String[]> favorites = new ArrayList<>(); // {pl_id, title}
    private final List<Prog> programmes = new ArrayList<>();
    private int playlistChecksum;
    private int favoritesChecksum;

    private final List<String> lines = new ArrayList<>();
    private final Set<Socket> clients = new HashSet<>();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private Thread udpThread;
    private Thread tcpThread;
    private volatile boolean running;

    private static class Channel {
        int id;
        String title, plId, group, urlHash, iconId;
        int played;
    }

    private static class Prog {
        int channelId;
        long start, stop;
        String title, category, descr;
    }

    public PpServer(String name, String uuid, int version, File dataDir) {
        this(name, uuid, version, dataDir, "127.0.0.1");
    }

    /** bindAddress must be a loopback address (127.0.0.1). */
    public PpServer(String name, String uuid, int version, File dataDir, String bindAddress) {
        this.name = name;
        this.uuid = uuid;
        this.version = version;
        this.dataDir = dataDir;
        try {
            this.bindAddress = InetAddress.getByName(bindAddress);
        } catch (IOException e) {
            throw new IllegalArgumentException(bindAddress, e);
        }
        if (!this.bindAddress.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + bindAddress);
        }
    }

    /** Loads the data files (guide times relative to now) and opens both sockets. */
    public synchronized void start() throws IOException {
        if (running) {
            throw new IllegalStateException("already started");
        }
        load();
        String reply = discoveryReply();
        if (reply.getBytes(StandardCharsets.UTF_8).length > 128) {
            log("warning: discovery reply longer than 128 bytes; the app cuts it off");
        }
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(bindAddress, DISCOVERY_PORT));
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(bindAddress, TCP_PORT));
        } catch (IOException e) {
            closeSockets();
            throw e;
        }
        running = true;
        DatagramSocket u = udp;
        ServerSocket ss = tcp;
        udpThread = new Thread(() -> discoveryLoop(u), "ppserver-udp");
        udpThread.setDaemon(true);
        udpThread.start();
        tcpThread = new Thread(() -> acceptLoop(ss), "ppserver-tcp");
        tcpThread.setDaemon(true);
        tcpThread.start();
        log("listening on " + bindAddress.getHostAddress() + " udp " + DISCOVERY_PORT + ", tcp " + TCP_PORT
                + " as NAME=" + name + " UUID=" + uuid + " VER=" + version);
    }

    /** Closes the sockets (listening and connected ones) and waits for the listener threads. */
    public void stop() {
        Thread t1, t2;
        synchronized (this) {
            running = false;
            closeSockets();
            synchronized (clients) {
                for (Socket s : clients) {
                    closeQuietly(s);
                }
                clients.clear();
            }
            t1 = udpThread;
            t2 = tcpThread;
            udpThread = tcpThread = null;
        }
        for (Thread t : new Thread[] {t1, t2}) {
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** The request lines printed so far (ppr_play_req and ppr_btn_click_req), oldest first. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void clearLines() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Waits up to timeoutMs for a printed line starting with prefix; returns it or null. */
    public String awaitLine(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (String l : lines) {
                    if (l.startsWith(prefix)) {
                        return l;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    /** The current play count of a channel, or -1 for an unknown id. */
    public int playedCount(int itemId) {
        synchronized (channels) {
            Channel c = channel(itemId);
            return c == null ? -1 : c.played;
        }
    }

    public int playlistChecksum() {
        return playlistChecksum;
    }

    public int favoritesChecksum() {
        return favoritesChecksum;
    }

    // ---- data files

    private void load() throws IOException {
        long now = System.currentTimeMillis() / 60000L * 60000L;
        List<Channel> chans = new ArrayList<>();
        for (String[] f : readRecords("channels.txt", 7)) {
            Channel c = new Channel();
            c.id = Integer.parseInt(f[0].trim());
            c.title = f[1];
            c.plId = f[2];
            c.group = f[3];
            c.urlHash = f[4];
            c.iconId = f[5];
            c.played = Integer.parseInt(f[6].trim());
            chans.add(c);
        }
        List<String[]> favs = readRecords("favorites.txt", 2);
        List<Prog> progs = new ArrayList<>();
        for (String[] f : readRecords("epg.txt", 6)) {
            Prog p = new Prog();
            p.channelId = Integer.parseInt(f[0].trim());
            p.start = now + Long.parseLong(f[1].trim()) * 60000L;
            p.stop = now + Long.parseLong(f[2].trim()) * 60000L;
            p.title = f[3];
            p.category = f[4];
            p.descr = f[5];
            progs.add(p);
        }
        progs.sort(Comparator.comparingLong(p -> p.start));

        CRC32 crc = new CRC32();
        for (Channel c : chans) {
            update(crc, c.id + "|" + c.title + "|" + c.plId + "|" + c.group + "|" + c.urlHash + "|" + c.iconId + "\n");
        }
        int plChk = checksum(crc);
        crc.reset();
        for (String[] f : favs) {
            update(crc, f[0] + "|" + f[1] + "\n");
        }
        int favChk = checksum(crc);

        synchronized (channels) {
            channels.clear();
            channels.addAll(chans);
            favorites.clear();
            favorites.addAll(favs);
            programmes.clear();
            programmes.addAll(progs);
            playlistChecksum = plChk;
            favoritesChecksum = favChk;
        }
    }

    /** Non-empty lines not starting with '#', split on '|' into exactly n fields. */
    private List<String[]> readRecords(String file, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f.length != n) {
                throw new IOException(file + ":" + lineNo + ": expected " + n + " fields");
            }
            out.add(f);
        }
        return out;
    }

    private static void update(CRC32 crc, String s) {
        crc.update(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Positive and non-zero: the app treats 0 as "no playlist yet" and -1 as "no favourites yet". */
    private static int checksum(CRC32 crc) {
        int v = (int) (crc.getValue() & 0x7fffffffL);
        return v == 0 ? 1 : v;
    }

    private Channel channel(int id) {
        for (Channel c : channels) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    // ---- UDP discovery

    private String discoveryReply() {
        return "DISCOVER_PPSERVER_RESPONSE NAME=\"" + name + "\" UUID=\"" + uuid + "\" VER=\"" + version + "\"";
    }

    private void discoveryLoop(DatagramSocket sock) {
        byte[] buf = new byte[512];
        byte[] reply = discoveryReply().getBytes(StandardCharsets.UTF_8);
        while (running && !sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                if (msg.equals("DISCOVER_PPSERVER_REQUEST")) {
                    sock.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running && !sock.isClosed()) {
                    log("udp: " + e);
                }
            }
        }
    }

    // ---- TCP protocol

    private void acceptLoop(ServerSocket sock) {
        while (running && !sock.isClosed()) {
            try {
                Socket s = sock.accept();
                synchronized (clients) {
                    if (!running) {
                        closeQuietly(s);
                        break;
                    }
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s), "ppserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running && !sock.isClosed()) {
                    log("tcp: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        log("client connected: " + s.getRemoteSocketAddress());
        try {
            JsonWriter out = new JsonWriter(new OutputStreamWriter(
                    StreamCrypto.wrapOutput(s.getOutputStream(), uuid), StandardCharsets.UTF_8));
            out.beginObject();
            out.flush();
            JsonReader in = new JsonReader(new InputStreamReader(
                    StreamCrypto.wrapInput(s.getInputStream(), uuid), StandardCharsets.UTF_8));
            in.beginObject();
            while (in.hasNext()) {
                String req = in.nextName();
                if (in.peek() != JsonToken.BEGIN_OBJECT) {
                    in.skipValue();
                    log("ignored non-object request: " + req);
                    continue;
                }
                Map<String, String> f = readFields(in);
                handle(req, f, out);
                out.flush();
            }
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            if (running) {
                log("client " + s.getRemoteSocketAddress() + " closed: " + e);
            }
        } finally {
            closeQuietly(s);
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    /** Reads a flat request object into name -> value text, in the order sent. */
    private static Map<String, String> readFields(JsonReader in) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        in.beginObject();
        while (in.hasNext()) {
            String key = in.nextName();
            JsonToken t = in.peek();
            if (t == JsonToken.STRING || t == JsonToken.NUMBER) {
                f.put(key, in.nextString());
            } else if (t == JsonToken.BOOLEAN) {
                f.put(key, String.valueOf(in.nextBoolean()));
            } else if (t == JsonToken.NULL) {
                in.nextNull();
                f.put(key, "null");
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return f;
    }

    private void handle(String req, Map<String, String> f, JsonWriter out) throws IOException {
        switch (req) {
            case "ppr_playlist_req":
                writePlaylist(out);
                break;
            case "ppr_favorites_req":
                writeFavorites(out);
                break;
            case "ppr_epg_req":
                writeEpg(out, (int) num(f, "item_id"), (int) num(f, "depth"), num(f, "time_now"));
                break;
            case "ppr_icon_req":
                writeIcon(out, (int) num(f, "item_id"), f.get("icon_id"));
                break;
            // The stub starts no playback: it only records the request as a line and raises the
            // channel's played_num, which the next playlist response reports.
            case "ppr_play_req":
                print(req, f);
                synchronized (channels) {
                    Channel c = channel((int) num(f, "item_id"));
                    if (c != null) {
                        c.played++;
                    }
                }
                break;
            case "ppr_btn_click_req":
                print(req, f);
                break;
            default:
                log("unknown request: " + req + " " + f);
        }
    }

    private static long num(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? 0 : Long.parseLong(v);
    }

    private void print(String req, Map<String, String> f) {
        StringBuilder sb = new StringBuilder(req);
        for (Map.Entry<String, String> e : f.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        String line = sb.toString();
        System.out.println(line);
        System.out.flush();
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    private void writePlaylist(JsonWriter out) throws IOException {
        out.name("ppr_playlist_resp").beginObject();
        out.name("checksum").value(playlistChecksum);
        out.name("playlist").beginArray();
        synchronized (channels) {
            for (Channel c : channels) {
                out.beginObject();
                out.name("id").value(c.id);
                out.name("title").value(c.title);
                out.name("pl_id").value(c.plId);
                out.name("grp_name").value(c.group);
                out.name("url_hash").value(c.urlHash);
                out.name("played_num").value(c.played);
                out.name("icon_id").value(c.iconId);
                out.endObject();
            }
        }
        out.endArray();
        out.endObject();
    }

    private void writeFavorites(JsonWriter out) throws IOException {
        out.name("ppr_favorites_resp").beginObject();
        out.name("checksum").value(favoritesChecksum);
        out.name("favorites").beginArray();
        synchronized (channels) {
            for (String[] fav : favorites) {
                out.beginObject();
                out.name("pl_id").value(fav[0]);
                out.name("title").value(fav[1]);
                out.endObject();
            }
        }
        out.endArray();
        out.endObject();
    }

    /**
     * depth > 0: the next depth programmes ending at or after timeNow, oldest first;
     * depth < 0: the last -depth finished ones (stop < timeNow), newest first.
     */
    private void writeEpg(JsonWriter out, int itemId, int depth, long timeNow) throws IOException {
        List<Prog> sel = new ArrayList<>();
        synchronized (channels) {
            if (depth > 0) {
                for (Prog p : programmes) {
                    if (p.channelId == itemId && p.stop >= timeNow && sel.size() < depth) {
                        sel.add(p);
                    }
                }
            } else if (depth < 0) {
                for (int i = programmes.size() - 1; i >= 0; i--) {
                    Prog p = programmes.get(i);
                    if (p.channelId == itemId && p.stop < timeNow && sel.size() < -depth) {
                        sel.add(p);
                    }
                }
            }
        }
        out.name("ppr_epg_resp").beginObject();
        out.name("item_id").value(itemId);
        out.name("epg").beginArray();
        for (Prog p : sel) {
            out.beginObject();
            out.name("title").value(p.title);
            out.name("category").value(p.category);
            out.name("descr").value(p.descr);
            out.name("start").value(p.start);
            out.name("stop").value(p.stop);
            out.endObject();
        }
        out.endArray();
        out.endObject();
    }

    /** Sends icons/<icon_id>.png when some channel uses that icon id; otherwise no icon_data. */
    private void writeIcon(JsonWriter out, int itemId, String iconId) throws IOException {
        boolean known = false;
        synchronized (channels) {
            for (Channel c : channels) {
                known |= c.iconId.equals(iconId);
            }
        }
        File file = new File(new File(dataDir, "icons"), iconId + ".png");
        out.name("ppr_icon_resp").beginObject();
        out.name("item_id").value(itemId);
        if (known && file.isFile()) {
            out.name("icon_data").value(Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
        } else {
            log("no icon for icon_id=" + iconId);
        }
        out.endObject();
    }

    // ---- helpers

    private void closeSockets() {
        if (udp != null) {
            udp.close();
        }
        closeQuietly(tcp);
        udp = null;
        tcp = null;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void log(String msg) {
        System.err.println("ppserver: " + msg);
    }

    /** Arguments: NAME UUID VERSION [DATA_DIR] (DATA_DIR defaults to stubs/ppserver/data). */
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: ppserver.PpServer NAME UUID VERSION [DATA_DIR]");
            System.exit(2);
        }
        File data = new File(args.length > 3 ? args[3] : DEFAULT_DATA_DIR);
        PpServer server = new PpServer(args[0], args[1], Integer.parseInt(args[2]), data);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }
}
