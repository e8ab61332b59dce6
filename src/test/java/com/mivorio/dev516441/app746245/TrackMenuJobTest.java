/*
 * Covers Radio211419's track menu by building ScreenJobsTest for that screen, calling its
 * openScreen and taking its activity by reflection, so menu.select drives that same activity. Some
 * tests point a playlist item's URL at a local HttpServer so the status lookup or a download meets
 * a response the test controls, and that server is stopped after each test along with Host.
 * Host.fileDurationMs is set to 60000 before setup and set back to 2000 afterwards.
 * Host.workerTimeoutMs is lowered to 300 around steps that wait on a cancelled worker and always
 * set back to 20000 in a finally block.
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen Radio211419's track menu beyond what ScreenJobsTest runs on every screen: the track-info error paths,
 * sharing from the toolbar, setting a system sound, pausing and playing on the current track, and the cache's
 * download-and-play and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuJobTest {
    private Radio211419 screen;
    private ScreenJobsTest menu;
    private HttpServer statusServer;

    @Before
    public void openScreen() throws Exception {
        // Set before openScreen so it takes effect for the screen being opened; the pause test
        // needs the first track still playing after 1200 ms.
        Host.fileDurationMs = 60000;
        menu = new ScreenJobsTest("Radio211419");
        menu.openScreen();
        // The field name must match ScreenJobsTest's activity field.
        screen = (Radio211419) ReflectionHelpers.getField(menu, "activity");
    }

    @After
    public void stopHost() {
        if (statusServer != null) {
            statusServer.stop(0);
        }
        Host.stop();
        // Set back so later tests see the value they start from.
        Host.fileDurationMs = 2000;
    }

    /** Points the live track at a stream whose status page is the given body (or missing when null). */
    private AtomicInteger statusPage(String body, int delayMs) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a delayed handler does not hold up
        // other requests.
        statusServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        statusServer.createContext("/7.html", exchange -> {
            // Counted on arrival, so a request whose answer is delayed or cut off still counts.
            requests.incrementAndGet();
            try {
                // The delay keeps a request in flight long enough for a test to cancel it.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null body answers 404 with no body, since -1 means no response body; a body such
            // as "abc" answers 200 with length 3.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        statusServer.start();
        // Only item 1's host and port change, and the lookup asks this server for /7.html.
        PlaylistJobTest.adapter(screen).getItem(1).url = "http://127.0.0.1:" + statusServer.getAddress().getPort() + "/live";
        return requests;
    }

    private String trackInfoStatus() {
        menu.select(1, R.string.audio_context_menu_track_info);
        // Polls up to 20 rounds of 100 ms until an AlertDialog, the info dialog, has taken the
        // place of the progress dialog.
        for (int round = 0; round < 20 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); round++) {
            Host.pump();
            Host.advance(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
        // An empty string stands for a hidden status line.
        String text = status.isShown() ? status.getText().toString() : "";
        // The managed dialog is removed so the next call shows a new one.
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger requests = statusPage("<html><body>no status here</body></html>", 0);
        assertEquals("", trackInfoStatus());                        // the dialog shows the track without status
        // lastBadHtml holds the URL whose page was not a status page.
        assertEquals(PlaylistJobTest.adapter(screen).getItem(1).url, screen.lastBadHtml);
        trackInfoStatus();
        // The second lookup makes no request, so the counter stays at 1.
        assertEquals(1, requests.get());
    }

    @Test
    public void aStatusPageThatCannotBeReachedIsAskedAgain() throws Exception {
        AtomicInteger requests = statusPage("<html><body>1,1,2,32,1,128,Song</body></html>", 0);
        // The server stops after its URL is set, so the lookup cannot connect; an unreachable page
        // is not recorded in lastBadHtml.
        statusServer.stop(0);
        assertEquals("", trackInfoStatus());
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The 3000 ms delay keeps the request open while the progress dialog is cancelled.
        statusPage("<html><body>1,1,2,32,1,128,Song</body></html>", 3000);
        menu.select(1, R.string.audio_context_menu_track_info);
        // The task is read right after select, while the lookup is still running.
        LoaderTask task = screen.currentTask;
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowDialog.getLatestDialog().cancel();
        // A short timeout lets the advance end quickly instead of waiting up to 20 s on a worker
        // still blocked on the slow server.
        Host.workerTimeoutMs = 300;
        try {
            Host.advance(100);
        } finally {
            Host.workerTimeoutMs = 20000;
        }
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);   // no info dialog follows
    }

    @Test
    public void theToolbarSharesTheTrackThatPlays() {
        // Item 0's title is expected because the first track is the one playing when the screen
        // opens.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Station jingle"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNotificationSoundIsSetFromTheTrack() {
        // notificationAllowed is forced true by reflection so the menu entry does its work without
        // the usual grant.
        ReflectionHelpers.setField(screen, "notificationAllowed", true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 1 is the live stream, which cannot become a system sound, so only a toast follows.
        menu.select(1, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Row 0 is a file, so it becomes the default notification sound.
        menu.select(0, R.string.audio_context_menu_notification_sound);
        Host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theCurrentTracksMenuPausesAndPlaysOnWhereItWas() {
        AudioService service = Host.service(AudioService.class);
        // 1200 ms of Host time lets the position pass 1000 ms before the pause.
        Host.advance(1200);
        menu.select(0, R.string.audio_context_menu_pause);
        Host.pump();
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        assertTrue(String.valueOf(paused), paused >= 1000);
        menu.select(0, R.string.audio_context_menu_play);      // the current track's entry (group 15)
        Host.pump();
        assertTrue(service.isPlaying());
        // Play carries on from the paused position rather than from the start.
        assertTrue(service.getPosition() >= paused);
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() {
        File cached = new File(AudioCacheMap.EMPTY.createPath(PlaylistJobTest.adapter(screen).getItem(2).url));
        menu.select(2, R.string.audio_context_menu_download_and_play);
        // Polls up to 50 rounds of 100 ms until the service's current track is the song.
        for (int round = 0; round < 50 && !"Song of the day".equals(title()); round++) {
            Host.pump();
            Host.advance(100);
        }
        assertTrue(String.valueOf(title()), cached.exists());
        AudioService service = Host.service(AudioService.class);
        assertEquals("Song of the day", service.getCurrentItem().title);
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // The player's data source, read through its shadow by reflection, is the cached file's
        // path, so playback comes from the cache and not the URL.
        assertEquals(cached.getPath(), ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch cancelSent = new CountDownLatch(1);
        statusServer.createContext("/slow.mp3", exchange -> {       // a large file that arrives once the cancel is sent
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 3,000,000 bytes, then blocks on the latch, so the download stays
            // DOWNLOADING until the cancel is sent.
            exchange.sendResponseHeaders(200, 3000000);
            try (OutputStream out = exchange.getResponseBody()) {
                cancelSent.await();
                out.write(new byte[3000000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        statusServer.start();
        String url = "http://127.0.0.1:" + statusServer.getAddress().getPort() + "/slow.mp3";
        String song = PlaylistJobTest.adapter(screen).getItem(2).url;
        PlaylistJobTest.adapter(screen).getItem(2).url = url;
        // Kept short so waits on the cancelled worker end in 300 ms of Host time.
        Host.workerTimeoutMs = 300;
        try {
            menu.select(2, R.string.audio_context_menu_download);
            Host.pump();
            AudioCacheService cache = Host.service(AudioCacheService.class);
            // A single pump is enough for the slow download to be under way.
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(url).state);
            PlaylistJobTest.adapter(screen).getItem(2).url = song;     // a second download waits behind it
            // The menu acts on item 2's current URL, so swapping it queues the song while the slow
            // file still downloads.
            menu.select(2, R.string.audio_context_menu_download);
            PlaylistJobTest.adapter(screen).getItem(2).url = url;
            // The cancel goes to the slow URL, once item 2 points at it again.
            menu.select(2, R.string.audio_context_menu_cancel_download);
            cancelSent.countDown();
            // Waits at most 20 rounds of 100 ms for the queued song to finish, which shows the
            // queue moves on after the cancel.
            for (int round = 0; round < 20 && cache.getCacheItem(song).state != CacheItem.CacheState.DOWNLOADED; round++) {
                Host.pump();
                Host.advance(100);
            }
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
            // The partial file for the cancelled URL does not remain.
            assertFalse(new File(AudioCacheMap.EMPTY.createPath(url)).exists());
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(song).state);
            PlaylistJobTest.adapter(screen).getItem(2).url = song;     // deleted again: the cache's records outlast the test
            menu.select(2, R.string.audio_context_menu_delete_download);
            for (int round = 0; round < 20 && new File(AudioCacheMap.EMPTY.createPath(song)).exists(); round++) {
                Host.advance(100);
            }
        } finally {
            Host.workerTimeoutMs = 20000;
        }
    }

    private String title() {
        AudioService service = Host.service(AudioService.class);
        // Null when no service runs or nothing is current, so the polling loop keeps going.
        return service == null || service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }
}
