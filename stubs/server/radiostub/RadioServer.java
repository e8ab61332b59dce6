/*
 * Stand-in for the stations' Shoutcast/HTTP radio servers, which can't be had here (no network but this machine).
 * The app's playlists name http://localhost:PORT/... and the app talks to this server as it would to a station:
 *   /live       an endless MP3 stream (the bundled stream.mp3 frames looped at their bitrate), Content-Type audio/mpeg,
 *               ICY headers (icy-name, icy-br, ...; icy-metaint with StreamTitle blocks when asked by Icy-MetaData: 1);
 *               each connected client counts as a listener
 *   /song.mp3   the same mp3 as a file (Content-Length, Range)
 *   /live.pls   a PLS playlist naming http://localhost:PORT/live ; /live.m3u the same as M3U
 *   /7.html     the Shoutcast v1 status page CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE computed from its state
 *   anything else (/index.html, /) gives 404.
 * Plain Java 17 + JDK, HTTP/1.0 style (one request per connection), bound to the loopback address only.
 * Settings (system properties): radio.port (8765), radio.mp3 (stubs/server/radiostub/stream.mp3), radio.name,
 * radio.maxListeners (32), radio.songTitle (fixed title; otherwise "ARTIST - TITLE (part N)" from the mp3's tags,
 * N advancing every radio.rotateSeconds, 30).
 * Use: new RadioServer(port).start() ... stop(); or run main() alone.
 */
package radiostub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RadioServer {

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
    private static final int META_INT = 8192;

    private final int requestedPort;
    private final byte[] file;          // the whole mp3, tags included (served as /song.mp3)
    private final byte[] frames;        // the audio frames only (looped on /live)
    private final int bitrateKbps;
    private final long loopMillis;
    private final Map<String, String> tags;
    private final String name = System.getProperty("radio.name", "Radio stub");
    private final long rotateMillis = Long.getLong("radio.rotateSeconds", 30) * 1000;

    private final int maxListeners = Integer.getInteger("radio.maxListeners", 32);
    private final String fixedTitle = System.getProperty("radio.songTitle");
    private int current, peak;
    private final Set<String> unique = new HashSet<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private long startedAt;
    private volatile boolean running;

    public RadioServer(int port) throws IOException {
        this(port, Files.readAllBytes(Paths.get(System.getProperty("radio.mp3", "stubs/server/radiostub/stream.mp3"))));
    }

    public RadioServer(int port, byte[] mp3) {
        requestedPort = port;
        file = mp3;
        int start = id3Length(mp3);
        frames = Arrays.copyOfRange(mp3, start, mp3.length);
        tags = readTags(mp3);
        // first frame header: version, bitrate, sample rate -> bitrate and duration of one loop
        int h = ((frames[0] & 0xff) << 24) | ((frames[1] & 0xff) << 16) | ((frames[2] & 0xff) << 8) | (frames[3] & 0xff);
        if ((h >>> 21) != 0x7ff) {
            throw new IllegalArgumentException("no MPEG frame after the ID3 tag");
        }
        int version = (h >>> 19) & 3;                 // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
        bitrateKbps = (version == 3 ? BITRATES_V1 : BITRATES_V2)[(h >>> 12) & 15];
        int sampleRate = RATES[version][(h >>> 10) & 3];
        int samplesPerFrame = version == 3 ? 1152 : 576;
        int frameCount = 0;
        for (int i = 0; i + 4 <= frames.length; frameCount++) {
            int fh = ((frames[i] & 0xff) << 24) | ((frames[i + 1] & 0xff) << 16) | ((frames[i + 2] & 0xff) << 8);
            if ((fh >>> 21) != 0x7ff) {
                break;
            }
            int br = (version == 3 ? BITRATES_V1 : BITRATES_V2)[(fh >>> 12) & 15];
            i += (version == 3 ? 144 : 72) * br * 1000 / sampleRate + ((fh >>> 9) & 1);
        }
        loopMillis = frameCount * samplesPerFrame * 1000L / sampleRate;
    }

    /** Starts listening (a daemon thread accepts; one daemon thread per connection). */
    public synchronized RadioServer start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        } catch (IOException e) {
            server.close();
            server = null;
            throw e;
        }
        running = true;
        startedAt = System.currentTimeMillis();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "radiostub-accept-" + getPort());
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops listening and drops every connected client. */
    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            closeQuietly(s);
        }
    }

    public int getPort() {
        return server != null ? server.getLocalPort() : requestedPort;
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public int getBitrateKbps() {
        return bitrateKbps;
    }

    public long getLoopMillis() {
        return loopMillis;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public String getSongTitle() {
        if (fixedTitle != null) {
            return fixedTitle;
        }
        long part = 1 + (System.currentTimeMillis() - startedAt) / Math.max(1, rotateMillis);
        return tags.getOrDefault("artist", name) + " - " + tags.getOrDefault("title", "stream") + " (part " + part + ")";
    }

    /** The body of /7.html for the current state. */
    public synchronized String statusPage() {
        // The second field, the stream status, is always 1 in this stub, whereas a Shoutcast v1
        // server reports 0 there when no source is connected.
        return "<html><body>" + current + ",1," + peak + "," + maxListeners + ","
                + unique.size() + "," + bitrateKbps + "," + getSongTitle() + "</body></html>";
    }

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;                      // closed by stop()
            }
            clients.add(s);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(s);
                    } catch (IOException ignored) {
                        // client went away
                    } finally {
                        clients.remove(s);
                        closeQuietly(s);
                    }
                }
            }, "radiostub-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket s) throws IOException {
        s.setSoTimeout(15000);
        InputStream in = s.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "/";
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        boolean head = "HEAD".equals(method);
        OutputStream out = s.getOutputStream();
        if (!head && !"GET".equals(method)) {
            send(out, 405, "Method Not Allowed", "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8), false, null);
        } else if (path.equals("/live")) {
            live(s, out, head, "1".equals(headers.get("icy-metadata")));
        } else if (path.equals("/song.mp3")) {
            song(out, head, headers.get("range"));
        } else if (path.equals("/live.pls")) {
            String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + url("/live") + "\nTitle1=" + name + "\nLength1=-1\nVersion=2\n";
            send(out, 200, "OK", "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8), head, null);
        } else if (path.equals("/live.m3u")) {
            String m3u = "#EXTM3U\n#EXTINF:-1," + name + "\n" + url("/live") + "\n";
            send(out, 200, "OK", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8), head, null);
        } else if (path.equals("/7.html")) {
            send(out, 200, "OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8), head, null);
        } else {
            // Paths such as /index.html get 404 in this stub, unlike a Shoutcast v1 server, which
            // serves an HTML status page at /index.html.
            send(out, 404, "Not Found", "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8), head, null);
        }
    }

    private void song(OutputStream out, boolean head, String range) throws IOException {
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] r = range.substring(6).split("-", -1);
            int from = r[0].isEmpty() ? Math.max(0, file.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            int to = r[0].isEmpty() || r[1].isEmpty() ? file.length - 1 : Math.min(file.length - 1, Integer.parseInt(r[1]));
            if (from >= file.length || from > to) {
                send(out, 416, "Range Not Satisfiable", "text/plain", new byte[0], head, "Content-Range: bytes */" + file.length);
                return;
            }
            send(out, 206, "Partial Content", "audio/mpeg", Arrays.copyOfRange(file, from, to + 1), head,
                    "Accept-Ranges: bytes\r\nContent-Range: bytes " + from + "-" + to + "/" + file.length);
            return;
        }
        send(out, 200, "OK", "audio/mpeg", file, head, "Accept-Ranges: bytes");
    }

    private void live(Socket s, OutputStream out, boolean head, boolean metadata) throws IOException {
        String address = s.getInetAddress().getHostAddress();
        synchronized (this) {
            if (current >= maxListeners) {
                send(out, 503, "Server Full", "text/plain", "Server Full\n".getBytes(StandardCharsets.UTF_8), head, null);
                return;
            }
            if (!head) {
                current++;
                peak = Math.max(peak, current);
                unique.add(address);
            }
        }
        // icy-genre and icy-pub are fixed here ("Test" and 0), while a station sends the genre and
        // listing flag it is configured with.
        String icy = "icy-name: " + name + "\r\nicy-br: " + bitrateKbps + "\r\nicy-pub: 0\r\nicy-genre: Test\r\n"
                + "icy-url: " + url("/") + "\r\nCache-Control: no-cache\r\n"
                + (metadata ? "icy-metaint: " + META_INT + "\r\n" : "");
        try {
            // The status line is HTTP/1.0 200 OK in this stub, unlike a Shoutcast v1 server, which
            // answers a stream request with ICY 200 OK.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n" + icy + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            if (head) {
                return;
            }
            long begin = System.currentTimeMillis();
            long sent = 0;                        // audio bytes
            int pos = 0;
            int untilMeta = META_INT;
            long burst = bitrateKbps * 1000L / 8 * 2;   // two seconds sent at once, then real time
            while (running) {
                int n = Math.min(1024, frames.length - pos);
                if (metadata) {
                    n = Math.min(n, untilMeta);
                }
                out.write(frames, pos, n);
                pos = (pos + n) % frames.length;
                sent += n;
                if (metadata && (untilMeta -= n) == 0) {
                    out.write(metaBlock());
                    untilMeta = META_INT;
                }
                out.flush();
                long due = begin + (sent - burst) * 8 / Math.max(1, bitrateKbps);
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (!head) {
                synchronized (this) {
                    current--;
                }
            }
        }
    }

    private byte[] metaBlock() {
        byte[] text = ("StreamTitle='" + getSongTitle().replace("'", "`") + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] b = new byte[1 + blocks * 16];
        b[0] = (byte) blocks;
        System.arraycopy(text, 0, b, 1, Math.min(text.length, blocks * 16));
        return b;
    }

    private static void send(OutputStream out, int code, String reason, String type, byte[] body, boolean head,
                             String extra) throws IOException {
        String h = "HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + (extra != null ? extra + "\r\n" : "") + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
            if (b.size() > 8192) {
                throw new IOException("header line too long");
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Length of a leading ID3v2 tag (header + body + footer), 0 if none. */
    public static int id3Length(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return 0;
        }
        int size = ((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f);
        return 10 + size + ((b[5] & 0x10) != 0 ? 10 : 0);
    }

    /** Tags of the mp3 whose first bytes come from in (reads only the ID3v2 tag). */
    public static Map<String, String> readTags(InputStream in) throws IOException {
        byte[] head = in.readNBytes(10);
        byte[] tag = Arrays.copyOf(head, Math.max(head.length, id3Length(head)));
        in.readNBytes(tag, head.length, tag.length - head.length);
        return readTags(tag);
    }

    /** Tags of the mp3 starting at offset in a file, read without moving the channel's position. */
    public static Map<String, String> readTags(FileChannel ch, long offset) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(10);
        ch.read(head, offset);
        ByteBuffer tag = ByteBuffer.allocate(id3Length(head.array()));
        ch.read(tag, offset);
        return readTags(tag.array());
    }

    /** title/artist/album/year from the ID3v2.2/2.3/2.4 text frames at the start of an mp3 (empty map if none). */
    public static Map<String, String> readTags(byte[] b) {
        Map<String, String> tags = new LinkedHashMap<>();
        int end = Math.min(b.length, id3Length(b));
        if (end == 0) {
            return tags;
        }
        int version = b[3];
        int idLen = version == 2 ? 3 : 4;
        int headLen = version == 2 ? 6 : 10;
        int i = 10;
        if (version == 3 && (b[5] & 0x40) != 0) {      // extended header
            i += 4 + (((b[10] & 0xff) << 24) | ((b[11] & 0xff) << 16) | ((b[12] & 0xff) << 8) | (b[13] & 0xff));
        }
        while (i + headLen <= end && b[i] != 0) {
            String id = new String(b, i, idLen, StandardCharsets.ISO_8859_1);
            int size = 0;
            for (int k = 0; k < (version == 2 ? 3 : 4); k++) {
                int v = b[i + idLen + k] & 0xff;
                size = version == 4 ? (size << 7) | (v & 0x7f) : (size << 8) | v;
            }
            int data = i + headLen;
            if (size <= 0 || data + size > end) {
                break;
            }
            String key = null;
            switch (id) {
                case "TIT2": case "TT2": key = "title"; break;
                case "TPE1": case "TP1": key = "artist"; break;
                case "TALB": case "TAL": key = "album"; break;
                case "TYER": case "TYE": case "TDRC": key = "year"; break;
                default: break;
            }
            if (key != null && !tags.containsKey(key)) {
                tags.put(key, text(b, data, size));
            }
            i = data + size;
        }
        return tags;
    }

    private static String text(byte[] b, int off, int len) {
        int enc = b[off];
        String s;
        if (enc == 1 || enc == 2) {
            s = new String(b, off + 1, len - 1, enc == 1 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_16BE);
        } else {
            s = new String(b, off + 1, len - 1, enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        }
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    public static void main(String[] args) throws Exception {
        RadioServer r = new RadioServer(Integer.getInteger("radio.port", 8765)).start();
        System.out.println("radio stub on " + r.url("/live") + " (" + r.getBitrateKbps() + " kbps, loop "
                + r.getLoopMillis() + " ms, tags " + r.getTags() + "); Ctrl-C stops");
        Thread.currentThread().join();
    }
}
