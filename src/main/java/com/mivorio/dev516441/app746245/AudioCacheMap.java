package com.mivorio.dev516441.app746245;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, keyed by track URI. The service changes a map on the UI thread
 * while the saver and updater write it on their worker threads, so access is synchronized.
 * Maps are stored as JSON in an app-private file (see read and write).
 */
public class AudioCacheMap {
    /**
     * Reports asynchronous deletions made by the map.
     */
    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Cached files go to the app's own directory on external storage, the same place
     * Context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) names, so no Context is needed.
     */
    private static final String CACHE_DIRECTORY = "Android/data/com.mivorio.dev516441.app746245/files/"
            + Environment.DIRECTORY_MUSIC;

    Listener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(Listener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True when a record exists for the key, whatever its state.
     */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the record says its file has been saved in the cache.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * Sets the state, creating the record if needed, and tells statusListener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            getOrCreate(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * NONE when there is no record.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSaved(String key, boolean saved) {
        getOrCreate(key).saved = saved;
    }

    public synchronized void setProgress(String key, int percentage) {
        getOrCreate(key).progress = percentage;
    }

    /**
     * Records the file for the key. A path inside the cache directory is kept as its name there.
     */
    public synchronized void setPath(String key, String path) {
        String directory = getCacheDirectory() + File.separator;
        getOrCreate(key).fileName = path.startsWith(directory) ? path.substring(directory.length()) : path;
    }

    /**
     * The full path of the key's file. The key may also be a record's fileName. "" when there is
     * no such record or it has no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return resolve(item.fileName);
        }
        for (CacheItem other : items.values()) {
            if (other.fileName.length() > 0 && other.fileName.equals(key)) {
                return resolve(key);
            }
        }
        return "";
    }

    /**
     * A path in the cache directory for the URI: its file name, prefixed with the URI's hash so
     * that URIs ending in the same name get different files.
     */
    public String createPath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getAbsolutePath();
    }

    /**
     * A copy of the key's record, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Absorbs the other map's records, which replace this map's records for the same keys. A
     * replaced record whose saved file differs from the new record's saved file would leave that
     * file orphaned, so it is deleted and the result reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> absorbed = other.copyItems();
        final List<String> keys = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : absorbed.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.put(entry.getKey(), item);
                if (old != null && old.saved && item.saved && old.fileName.length() > 0
                        && !old.fileName.equals(item.fileName)) {
                    keys.add(entry.getKey());
                    paths.add(resolve(old.fileName));
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            final String path = paths.get(i);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean success) {
                    Listener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Reads the map stored in the app-private file. Throws FileNotFoundException when there is
     * no such file. The map has no listeners.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        String text;
        synchronized (AudioCacheMap.class) {
            text = HttpFetcher.readText(context.openFileInput(filename), 0);
        }
        JSONObject jsonItems = new JSONObject(text).getJSONObject("items");
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = jsonItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonItem = jsonItems.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(jsonItem.getString("state"));
            item.saved = jsonItem.getBoolean("saved");
            item.fileName = jsonItem.getString("fileName");
            item.progress = jsonItem.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Stores the map in the app-private file, replacing its contents. Reads and writes of all
     * maps take turns, and the records are copied inside that turn, so the last write holds the
     * latest records.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        synchronized (AudioCacheMap.class) {
            JSONObject jsonItems = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("state", item.state.name());
                jsonItem.put("saved", item.saved);
                jsonItem.put("fileName", item.fileName);
                jsonItem.put("progress", item.progress);
                jsonItems.put(entry.getKey(), jsonItem);
            }
            byte[] data = new JSONObject().put("items", jsonItems).toString().getBytes("UTF-8");
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The full path for a record's fileName; "" stays "".
     */
    private String resolve(String fileName) {
        if (fileName.length() == 0 || new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }
}
