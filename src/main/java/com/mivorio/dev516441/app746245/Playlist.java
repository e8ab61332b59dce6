package com.mivorio.dev516441.app746245;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current track, and the shuffle and repeat modes that decide
 * which track comes next. A screen builds it from its four track arrays (files, titles,
 * descriptions and types) with a PlaylistExpander. When those arrays name playlist files on the
 * web, the screen's PlaylistManager expands them into live streams and saves the result with a
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the current track changes: MANUAL when the user asks for the next track, AUTOMATIC when
     * a track has finished playing.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * When playlist entries are expanded: AUTOMATIC means by the PlaylistManager, without asking.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    // Names of the track types in the Radio2114xx_track_types arrays
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_FILE = "file";
    private static final String TYPE_PLAYLIST = "playlist";

    private static final String[] PLAYLIST_EXTENSIONS = {".pls", ".m3u", ".m3u8", ".xspf", ".asx"};

    /**
     * Class name of the screen that owns the playlist
     */
    public String id;

    public String title;

    /**
     * Asset folder of the tracks; an asset's path is folder + "/" + url
     */
    public String folder;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * The player's state, as last seen by the screen
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public ExpandMode expandMode = ExpandMode.AUTOMATIC;

    // Optional metadata, named as in XSPF
    public String creator;
    public String annotation;
    public String info;
    public String image;

    /**
     * When the tracks were expanded, in milliseconds since the epoch; 0 if never
     */
    public long timestamp;

    private final ArrayList<AudioItem> items;

    // -1 means no current track
    private int currentIndex = -1;

    // The order of play while shuffling. It starts with the track that was current when it was
    // made, and is made again when it has been played through or the current track is changed.
    private ArrayList<Integer> shuffleOrder;

    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    /**
     * @return The item at index i, or null if there is none
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * @return The index of the current track, or -1 if there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        if (i != currentIndex) {
            shuffleOrder = null;
        }
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i >= 0 && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return The index of the first item that is the same track, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first item with this url, or -1
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The url of the item at index i, which is also its key in the audio cache, or null
     */
    public String urlAt(int i) {
        return isValidIndex(i) ? items.get(i).url : null;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     *
     * @return true if there is a current track now, false for an empty playlist
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }

        if (shuffleMode != ShuffleMode.SHUFFLE) {
            currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
            return true;
        }

        final List<Integer> order = getShuffleOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the next track. A MANUAL move always finds one: it ignores ONE_TRACK and wraps
     * from the last track to the first. An AUTOMATIC move follows the repeat mode: ONE_TRACK stays
     * on the current track, ALL_TRACKS wraps, and OFF stops after the last track.
     *
     * @return true if there is a track to play now, false if the playlist is empty or has been
     * played to its end (the current index is then left as it was)
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }

        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }

        final boolean wrap = (mode == AdvanceMode.MANUAL) || (repeatMode != RepeatMode.OFF);

        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            int index = currentIndex + 1;
            if (index >= items.size()) {
                if (!wrap) {
                    return false;
                }
                index = 0;
            }
            currentIndex = index;
            return true;
        }

        List<Integer> order = getShuffleOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (!wrap) {
                return false;
            }
            // A new round, which starts with the current track: skip it unless it is the only one
            order = shuffleOrder = newShuffleOrder();
            position = (order.size() > 1) ? 1 : 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> getShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffleOrder = newShuffleOrder();
        }
        return shuffleOrder;
    }

    private ArrayList<Integer> newShuffleOrder() {
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        return order;
    }

    /**
     * Whether the other playlist belongs to the same screen, that is has the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Whether the track arrays name a playlist file, so the screen must have its PlaylistManager
     * expand them (and keeps the result in a file) instead of building the playlist itself.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (needsExpanding(types[i], at(files, i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs setting up before a playlist is used; screens call this before they sync
     * their playlist with the AudioService.
     */
    public static void ensureInitialized() {
    }

    private static String at(String[] strings, int i) {
        return (strings != null && i < strings.length && strings[i] != null) ? strings[i].trim() : "";
    }

    private static String typeName(String type) {
        return (type == null) ? "" : type.trim().toLowerCase(Locale.US);
    }

    private static boolean isHttpUrl(String url) {
        final String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean hasPlaylistExtension(String url) {
        final String path = url.replaceFirst("[?#].*$", "").toLowerCase(Locale.US);
        for (String extension : PLAYLIST_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown type is a stream for an http(s) URL, and an asset otherwise.
     */
    private static AudioItem.Source sourceOf(String type, String url) {
        switch (typeName(type)) {
            case TYPE_ASSET:
                return AudioItem.Source.ASSET;
            case TYPE_FILE:
                return AudioItem.Source.FILE;
            case TYPE_STREAM:
            case TYPE_PLAYLIST:
                return AudioItem.Source.STREAM;
            default:
                return isHttpUrl(url) ? AudioItem.Source.STREAM : AudioItem.Source.ASSET;
        }
    }

    /**
     * Playlist entries, and streams whose URL names a playlist file, are expanded.
     */
    private static boolean needsExpanding(String type, String url) {
        return TYPE_PLAYLIST.equals(typeName(type))
                || (sourceOf(type, url) == AudioItem.Source.STREAM && hasPlaylistExtension(url));
    }

    /**
     * Builds a Playlist. A screen sets the fields, adds its track arrays with fromResources and
     * calls build(), on the main thread and without network access; playlist entries stay single
     * stream items with the playlist's URL. A PlaylistManager copies the fields of the old
     * playlist, and calls expand() and then build() on its worker thread; expand() fetches the
     * playlist files and turns every stream they name into a live stream item. A manager may
     * cancel() an expansion from another thread.
     */
    public static class PlaylistExpander {

        // Caps the download of one playlist file
        private static final int MAX_PLAYLIST_BYTES = 64 * 1024;
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator;
        public String annotation;
        public String info;
        public String image;

        private final ArrayList<AudioItem> items = new ArrayList<>();

        private long timestamp;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * For a screen: the id starts as the screen's class name.
         */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        /**
         * For a PlaylistManager, which expands the playlist with this id and title.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four index-aligned arrays, without expanding anything.
         *
         * @return This expander
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                final String url = at(files, i);
                items.add(new AudioItem(url, at(titles, i), at(descriptions, i),
                        sourceOf(at(types, i), url)));
            }
            return this;
        }

        /**
         * Adds the tracks of the four index-aligned arrays, and replaces every playlist entry by
         * the streams its file names. This downloads, so it must not run on the main thread. An
         * entry whose file cannot be read or names no stream stays a single stream item.
         *
         * @return This expander
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }

            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final String url = at(files, i);
                final String title = at(titles, i);
                final String description = at(descriptions, i);
                final String type = at(types, i);

                if (!needsExpanding(type, url)) {
                    items.add(new AudioItem(url, title, description, sourceOf(type, url)));
                    continue;
                }

                List<String[]> streams;
                try {
                    streams = fetchStreams(url);
                } catch (IOException e) {
                    // The playlist can't be had, so the expansion fails: build() gives null.
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                    break;
                }
                if (streams.isEmpty()) {
                    streams.add(new String[]{url, ""});
                }
                for (String[] stream : streams) {
                    items.add(new AudioItem(stream[0], title.length() > 0 ? title : stream[1],
                            description, AudioItem.Source.STREAM));
                }
            }

            timestamp = System.currentTimeMillis();
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * @return A new playlist with this expander's fields and tracks, or null when expand()
         * failed to fetch a playlist
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.timestamp = timestamp;
            return playlist;
        }

        /**
         * Stops expand() before its next download.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /**
         * Downloads a playlist file and reads the streams it names.
         *
         * @return Pairs of {url, title}; empty if the file names no stream of its own (an HLS
         * playlist is played as it is)
         */
        private static List<String[]> fetchStreams(String url) throws IOException {
            final HttpURLConnection connection =
                    HttpFetcher.openConnection(url, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try {
                final String text = HttpFetcher.readText(connection.getInputStream(), MAX_PLAYLIST_BYTES);
                // Relative entries are resolved against the URL after redirects
                return parseStreams(text, connection.getURL());
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads a .pls, .m3u/.m3u8, .xspf or .asx playlist, telling them apart by their content.
         */
        private static List<String[]> parseStreams(String text, URL base) {
            final List<String[]> streams = new ArrayList<>();
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            text = text.trim();
            final String lower = text.toLowerCase(Locale.US);

            if (lower.startsWith("[playlist]")) {
                // FileN=url, TitleN=title
                final Map<Integer, String> files = new TreeMap<>();
                final Map<Integer, String> titles = new HashMap<>();
                final Matcher line = Pattern.compile("(?im)^\\s*(file|title)(\\d+)\\s*=(.*)$").matcher(text);
                while (line.find()) {
                    final int n = Integer.parseInt(line.group(2));
                    if ("file".equalsIgnoreCase(line.group(1))) {
                        files.put(n, line.group(3).trim());
                    } else {
                        titles.put(n, line.group(3).trim());
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    final String title = titles.get(file.getKey());
                    streams.add(new String[]{resolve(base, file.getValue()), title != null ? title : ""});
                }
            } else if (lower.contains("<asx")) {
                final Matcher ref = Pattern.compile("(?is)<ref\\s+href\\s*=\\s*[\"']([^\"']*)[\"']").matcher(text);
                while (ref.find()) {
                    streams.add(new String[]{resolve(base, unescape(ref.group(1).trim())), ""});
                }
            } else if (lower.contains("<playlist")) {
                // XSPF: one <location> and an optional <title> per <track>
                final Matcher track = Pattern.compile("(?is)<track\\b.*?</track>").matcher(text);
                while (track.find()) {
                    final String location = unescape(tagText(track.group(), "location"));
                    if (location.length() > 0) {
                        streams.add(new String[]{resolve(base, location),
                                unescape(tagText(track.group(), "title"))});
                    }
                }
            } else if (!lower.contains("#ext-x-")) {
                // M3U: every line that is not a comment names a stream; #EXTINF:seconds,title
                // gives the title of the next one
                String title = "";
                for (String line : text.split("\\r?\\n|\\r")) {
                    line = line.trim();
                    if (line.startsWith("#")) {
                        if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                            final int comma = line.indexOf(',');
                            title = (comma >= 0) ? line.substring(comma + 1).trim() : "";
                        }
                    } else if (line.length() > 0) {
                        streams.add(new String[]{resolve(base, line), title});
                        title = "";
                    }
                }
            }
            return streams;
        }

        private static String tagText(String xml, String tag) {
            final Matcher matcher = Pattern.compile("(?is)<" + tag + "\\b[^>]*>(.*?)</" + tag + "\\s*>").matcher(xml);
            return matcher.find() ? matcher.group(1).trim() : "";
        }

        private static String unescape(String xml) {
            return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
        }

        private static String resolve(URL base, String url) {
            try {
                return new URL(base, url).toString();
            } catch (MalformedURLException e) {
                return url;
            }
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files. A manager
     * may set state to CANCELLED from another thread; a load then ends without a playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        private static final int FILE_VERSION = 1;

        /**
         * After load: when the loaded playlist was expanded, in milliseconds since the epoch (the
         * file's modification time if the file does not say)
         */
        public long timestamp;

        public volatile LoaderState state = LoaderState.PENDING;

        // The playlist to save, or the one loaded
        private Playlist playlist;

        /**
         * For loading
         */
        public PlaylistLoader() {
        }

        /**
         * For saving the given playlist
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist file written by save().
         *
         * @throws java.io.FileNotFoundException If there is no such file
         * @throws IOException If the file cannot be read or is not a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            start();
            try {
                final String text = HttpFetcher.readText(context.openFileInput(fileName), 0);
                if (isCancelled()) {
                    return;
                }

                final JSONObject json = new JSONObject(text);
                final Playlist loaded = fromJson(json);
                timestamp = json.optLong("timestamp", 0L);
                if (timestamp == 0L) {
                    timestamp = context.getFileStreamPath(fileName).lastModified();
                }
                loaded.timestamp = timestamp;
                playlist = loaded;
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * @return The playlist read by load()
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, replacing the file.
         */
        public void save(Context context, String fileName) throws IOException {
            start();
            try {
                final byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        // A cancel that came first is kept
        private void start() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("version", FILE_VERSION);
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("creator", playlist.creator);
            json.put("annotation", playlist.annotation);
            json.put("info", playlist.info);
            json.put("image", playlist.image);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("expandMode", playlist.expandMode.name());
            json.put("currentIndex", playlist.currentIndex);

            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                        track.optString("description"),
                        AudioItem.Source.valueOf(track.optString("source", AudioItem.Source.STREAM.name())));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }

            final Playlist playlist = new Playlist(items);
            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            playlist.folder = optString(json, "folder");
            playlist.creator = optString(json, "creator");
            playlist.annotation = optString(json, "annotation");
            playlist.info = optString(json, "info");
            playlist.image = optString(json, "image");
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
            final int index = json.optInt("currentIndex", -1);
            if (playlist.isValidIndex(index)) {
                playlist.currentIndex = index;
            }
            return playlist;
        }

        // Keeps a missing or null value null
        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
