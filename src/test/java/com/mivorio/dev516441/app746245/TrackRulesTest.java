/*
 * Checks the pieces under the track menu directly: TrackMetadata.parse on status-page bodies,
 * TrackInfoLoader's fetch and delivery against local HttpServers, AudioCacheMap's records,
 * listener, save, read and merge, and FileDownloader's cancel action with no download running.
 * Both @After methods run, one stopping Host and one stopping every server a test registered.
 * Tests that run services or posted work call Host.install first.
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the track menu rests on: the status page and its error codes, the cache records, and a cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {
    @After
    public void stopHost() {
        Host.stop();
    }

    @Test
    public void aStatusPageIsParsedWithCommasInTheSongTitle() {
        // The fields are read in order as current listeners, status, peak, max, unique and
        // bitrate, and everything after the sixth comma is the song title, so "Artist, Title,
        // Live" stays whole.
        TrackMetadata m = TrackMetadata.parse("<html><body>3,1,7,32,2,128,Artist, Title, Live</body></html>", "u");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist, Title, Live", m.getSongTitle());
        // A page without the comma fields gives null, as do seven fields that are not numbers.
        assertNull(TrackMetadata.parse("<html><body>It works!</body></html>", "u"));
        assertNull(TrackMetadata.parse("<html><body>a,b,c,d,e,f,g</body></html>", "u"));
    }

    /**
     * Each callback is recorded as one string in call order; JUnit makes a new instance per test,
     * so the list starts empty.
     */
    private final List<String> outcome = new ArrayList<>();
    /**
     * Kept in creation order, which the index used in the failure test relies on.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
    }

    /** A stream server whose status page is the body, or that has none when the body is null. */
    private String streamServer(String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a null body no context is created, so the server answers 404 for /7.html.
        if (body != null) {
            s.createContext("/7.html", exchange -> {
                // a Shoutcast v1 server sends the page only to a browser
                byte[] bytes = (exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla") ? body : "audio")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/live";
    }

    /** Runs the loader's fetch and delivery in turn, as its AsyncTask does. */
    private void fetch(String url) {
        TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoLoader.FetchCallback() {
            @Override
            public void onMetadata(TrackMetadata m) {
                outcome.add(m == null ? "null" : m.getSongTitle());
            }

            @Override
            public void onError(String failedUrl, int errorCode) {
                outcome.add(failedUrl + " " + errorCode);
            }
        });
        // Both steps run on this thread, background work first and then delivery.
        loader.onPostExecute(loader.doInBackground(url));
    }

    @Test
    public void theStatusFetchReportsEachKindOfFailure() throws Exception {
        fetch(streamServer("<html><body>1,1,1,9,1,64,Song</body></html>"));
        assertEquals(List.of("Song"), outcome);

        String notAStatusPage = streamServer("<html><body>It works!</body></html>");
        String noStatusPage = streamServer(null);
        String down = streamServer(null);
        // Servers in order are the first, notAStatusPage, noStatusPage and down, so index 3 makes
        // the down URL unreachable.
        servers.get(3).stop(0);
        outcome.clear();
        fetch(notAStatusPage);
        fetch(noStatusPage);
        fetch(down);
        // Each failure calls onError with its URL and code and then onMetadata with null: -1 for a
        // page that is not a status page, -3 for a missing page and -2 for an unreachable server.
        assertEquals(List.of(notAStatusPage + " -1", "null", noStatusPage + " -3", "null", down + " -2", "null"), outcome);
    }

    @Test
    public void cacheRecordsReportChangesAndSurviveASave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        // Only setStatus reports to the listener, so setPath and setSaved add no entries and one
        // change is seen.
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        assertFalse(map.isDownloaded("k"));
        map.setStatus("k", CacheItem.CacheState.DOWNLOADING);
        map.setPath("k", map.createPath("http://h/a.mp3"));
        map.setSaved("k", true);
        assertEquals(List.of("k DOWNLOADING"), changes);
        assertTrue(map.isDownloaded("k"));
        assertTrue(map.isCached("k"));
        assertEquals(map.createPath("http://h/a.mp3"), map.getPath("k"));

        // Written to the app's files as c.dat and read back; the cached flag, path and status all
        // survive.
        map.write(context, "c.dat");
        AudioCacheMap read = AudioCacheMap.read(context, "c.dat");
        assertTrue(read.isCached("k"));
        assertEquals(map.getPath("k"), read.getPath("k"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, read.getStatus("k"));
    }

    @Test
    public void aMergeReplacesRecordsAndDeletesTheFileItSupersedes() throws Exception {
        Host.install();
        File old = new File(new AudioCacheMap(null).createPath("http://h/old.mp3"));
        old.getParentFile().mkdirs();
        // An empty file is enough for the deletion to be seen.
        new FileOutputStream(old).close();
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        map.setPath("k", old.getPath());
        map.setSaved("k", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("k", other.createPath("http://h/new.mp3"));
        other.setSaved("k", true);
        // The merge takes other's record for k, deletes the file at the old path and reports "k
        // true" to the callback.
        map.merge(other);
        // The pump runs the work posted by the merge before the file and callback are checked.
        Host.pump();
        assertEquals(other.getPath("k"), map.getPath("k"));
        assertFalse(old.exists());
        assertEquals(List.of("k true"), deleted);
    }

    /** A cancel for a download that is not running is not queued as a download of its own. */
    @Test
    public void aCancelIsNotTakenForADownload() {
        Host.install();
        Context context = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_ERROR);
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The URL given names a download that was never started.
        Intent cancel = new Intent("com.mivorio.dev516441.app746245.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, "http://h/a.mp3");
        context.startService(cancel);
        Host.pump();
        // Only the absence of ACTION_ERROR is checked; ACTION_CANCELLED may still be sent.
        assertFalse(broadcasts.contains(FileDownloader.ACTION_ERROR));
    }
}
