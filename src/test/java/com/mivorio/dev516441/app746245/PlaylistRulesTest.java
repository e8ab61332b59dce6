/*
 * Tests the playlist rules directly: expansion of playlist files served over HTTP, the
 * resource-based check for expandability, the save and load round trip, the manager's LOAD against
 * file age, and repeat and shuffle order. serve starts a JDK HttpServer on a free local port that
 * answers with fixed bodies, and stopServer shuts it down after each test. expand marks every URL
 * as type "playlist", while tracks(n) builds n plain file entries for the order tests.
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: playlist files, expansion, the saved file and its age, and track order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Created by serve only in tests that need HTTP; stopped after the test when it was created.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        Host.stop();
    }

    /** Serves each body at /p<index> with the given file name, e.g. /p0/list.pls. */
    private String serve(String... namesAndBodies) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in name and body pairs, each answered at base + name, e.g. serve("a.pls",
        // body) at base + "a.pls"; an odd count would index past the end.
        for (int i = 0; i < namesAndBodies.length; i += 2) {
            // Each handler captures its own byte array, and the response length is set to its byte
            // count.
            byte[] body = namesAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext("/" + namesAndBodies[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        // The base URL ends in a slash so a file name can be appended to it directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static Playlist expand(String... urls) {
        // Every entry is typed "playlist", and one array of empty strings serves as both titles
        // and descriptions.
        String[] types = new String[urls.length];
        String[] empty = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            types[i] = "playlist";
            empty[i] = "";
        }
        return new Playlist.PlaylistExpander("id", "title").expand(urls, empty, empty, types).build();
    }

    @Test
    public void playlistFilesOfEachFormatExpandIntoTheirStreams() throws Exception {
        // One .pls with two entries plus one entry each from .m3u, .xspf and .asx gives five
        // stream URLs in order, and Title1 gives the first title.
        String base = serve("a.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://h/one\nTitle1=One\nFile2=http://h/two\nVersion=2\n",
                "b.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://h/three\n",
                "c.xspf", "<playlist><trackList><track><location>http://h/four</location></track></trackList></playlist>",
                "d.asx", "<asx version=\"3.0\"><entry><ref href=\"http://h/five\"/></entry></asx>");
        Playlist playlist = expand(base + "a.pls", base + "b.m3u", base + "c.xspf", base + "d.asx");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItem(i).url);
            // Each entry coming from a playlist file is a live stream.
            assertTrue(playlist.getItem(i).source.isLiveStream());
        }
        assertEquals(List.of("http://h/one", "http://h/two", "http://h/three", "http://h/four", "http://h/five"), urls);
        assertEquals("One", playlist.getItem(0).title);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedFailsTheExpansion() throws Exception {
        String base = serve("a.pls", "File1=http://h/one\n");
        // No context exists for missing.pls, so the server answers 404, and the whole expansion
        // yields null rather than a partial list.
        assertNull(expand(base + "a.pls", base + "missing.pls"));
    }

    @Test
    public void onlyListsNamingAPlaylistAreExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // Radio211419's type and file arrays name a playlist, so they count as expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Radio211419_track_types, R.array.Radio211419_track_files));
        Playlist built = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Radio211419_track_files,
                R.array.Radio211419_track_titles, R.array.Radio211419_track_descriptions, R.array.Radio211419_track_types).build();
        // Built from resources without expansion: item 0 is an asset, 1 a live stream and 2
        // downloadable.
        assertTrue(built.getItem(0).isAsset());
        assertTrue(built.getItem(1).source.isLiveStream());
        assertTrue(built.getItem(2).isDownloadable());
    }

    @Test
    public void theSavedFileGivesBackThePlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two entries, one asset and one stream, with one description set and one left empty.
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(new String[] {"a.mp3", "http://h/live"},
                new String[] {"A", "Live"}, new String[] {"first", ""}, new String[] {"asset", "stream"}).build();
        playlist.folder = "folder";
        // A shuffle mode and current index other than their defaults are set to show that both are
        // saved.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, "x.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "x.json");
        Playlist loaded = loader.createPlaylist(context);
        assertEquals("id", loaded.id);
        assertEquals("folder", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The loader reports the timestamp written at save time.
        assertEquals(playlist.timestamp, loader.timestamp);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("first", loaded.getItem(0).description);
        assertEquals("http://h/live", loaded.getItem(1).url);
    }

    /** LOAD gives the saved list only while it is younger than the maximum age; otherwise STALE. */
    @Test
    public void theManagerLoadsOnlyAFreshFile() throws Exception {
        Host.install();
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistExpander(Radio211419.class.getName(), "t").expand(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        // The file is made two days old: 2 × 86400000 = 172800000 ms before now.
        playlist.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(playlist).save(context, "Radio211419_playlist.json");
        List<Intent> received = new ArrayList<>();
        // Only NOT_LOADED broadcasts are recorded, so a successful load leaves the list unchanged.
        android.content.IntentFilter filter = new android.content.IntentFilter(Radio211419_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // A one-day limit is less than the file's two-day age, so the status is STALE.
        load(context, 86400000L);
        assertEquals("STALE", received.get(0).getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS"));

        // A three-day limit exceeds the two-day age, so the file loads, no new NOT_LOADED arrives
        // and the list holds one entry.
        load(context, 3 * 86400000L);
        assertEquals(1, received.size());
        assertEquals(playlist.id, Radio211419_PlaylistManager.getCurrentPlaylist().id);

        // With the file deleted, the same one-day LOAD reports NOT_FOUND.
        new File(context.getFilesDir(), "Radio211419_playlist.json").delete();
        load(context, 86400000L);
        assertEquals("NOT_FOUND", received.get(1).getStringExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.STATUS"));
    }

    /**
     * Sends a LOAD for Radio211419's file with the given maximum age and pumps so the service
     * handles it before returning.
     */
    private static void load(Context context, long maxAge) {
        Intent intent = new Intent(Radio211419_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio211419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.FILENAME", "Radio211419_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app746245.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
        Host.pump();
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
        }
        // Only file names are given; titles, descriptions and types are zero-length arrays.
        return new Playlist.PlaylistExpander("id", "t").expand(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // Repeat is off at the last index, so an automatic next returns false and the index stays
        // 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));      // repeat off: the end stops
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));          // a manual next wraps
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());                                 // and so does previous
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all: an automatic next from 2 wraps to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one: an automatic next keeps index 0, while a manual next still moves to 1.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));       // the track plays again
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));          // a manual next still moves on
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRound() {
        // With 5 tracks and shuffle on, starting at 0, four automatic nexts must visit the other
        // four, giving a set of 5.
        Playlist playlist = tracks(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        Set<Integer> played = new HashSet<>();
        played.add(0);
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        // A fifth automatic next finds the round used up and, with repeat off, returns false.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));      // repeat off: the round ends
    }
}
