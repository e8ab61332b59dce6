/*
 * Plays screen Radio211419's playlist through AudioService under Robolectric. Each test opens the
 * screen with open, which waits through PlaylistJobTest.settle. It then acts through view clicks,
 * menu items or item clicks and checks the service's state and the screen's views. Host's pump
 * runs queued work and advance moves the clock. fileDurationMs is set to 60000 before Host starts
 * and put back to 2000 afterwards. The track titles checked are, by index: 0 "Station jingle", 1
 * "Live stream", 2 "Song of the day".
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Playing screen Radio211419's playlist through AudioService: autoplay, the controls and their layout, a pause
 * while a track is prepared, the end of a track and the repeat mode, the notification, the error path and a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {
    /**
     * Kept so a test can pause, stop and destroy the screen, or recreate it.
     */
    private ActivityController<Radio211419> controller;
    private Radio211419 screen;

    @Before
    public void openScreen() throws Exception {
        // Set before Host.start, and the repeat test advances by this same value plus 500 ms to
        // get past a track's end.
        Host.fileDurationMs = 60000;
        Host.start();
        open(new Intent(Host.app(), Radio211419.class));
    }

    @After
    public void stopHost() {
        Host.stop();
        // Put back so other test classes see the value they start with.
        Host.fileDurationMs = 2000;
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume before settling.
        controller = Robolectric.buildActivity(Radio211419.class, intent).setup();
        screen = controller.get();
        PlaylistJobTest.settle(screen);
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    /**
     * After the click, pump runs any posted work and a 300 ms advance gives the service and views
     * time to update.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.pump();
        Host.advance(300);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aFreshLaunchPlaysTheFirstTrackAndTheControlsDriveTheService() {
        // A fresh launch with no extras autoplays track 0.
        assertTrue(service().isPlaying());
        assertEquals("Station jingle", service().getCurrentItem().title);
        assertEquals("Station jingle", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service().isPaused());
        // The play and pause buttons swap visibility with the service state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("Live stream", service().getCurrentItem().title);
        // Track 1 is the stream entry of the playlist.
        assertTrue(service().isStreaming());
        click(R.id.prev);
        assertEquals("Station jingle", service().getCurrentItem().title);

        click(R.id.stop);
        assertTrue(service().isStopped());
        // Stopping resets the elapsed-time display to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPauseWhileTheTrackIsPreparedKeepsItPaused() {
        screen.onItemClick(2);
        // No clock advance happens between choosing track 2 and pressing pause, so the pause lands
        // while the track is still being prepared.
        Host.pump();                                   // still preparing: no time has passed
        screen.findViewById(R.id.pause).performClick();
        Host.pump();
        // After 500 ms preparing could have finished; the track must still be the chosen one and
        // stay paused.
        Host.advance(500);
        assertEquals("Song of the day", service().getCurrentItem().title);
        assertTrue(service().isPaused());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Repeat single: advancing past the end of track 0 must start track 0 again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        Host.advance(Host.fileDurationMs + 500);
        assertEquals("Station jingle", service().getCurrentItem().title);   // played again
        assertTrue(service().isPlaying());

        // Repeat off: the next end moves on to track 1.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        Host.advance(Host.fileDurationMs + 500);
        assertEquals("Live stream", service().getCurrentItem().title);      // on to the next track
    }

    @Test
    public void anAutoPlayTrackIsPlayedAndAReturnFromTheNotificationKeepsPlayback() {
        // The first screen is torn down and Host reinstalled, so track 2 is chosen only by the
        // AutoPlayTrack extra.
        controller.pause().stop().destroy();
        Host.stop();
        Host.install();
        Intent intent = new Intent(Host.app(), Radio211419.class).putExtra("AutoPlayTrack", 2);
        open(intent);
        assertEquals("Song of the day", service().getCurrentItem().title);

        // The foreground notification's content intent must reopen Radio211419 and carry
        // fromNotification set to true.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio211419.class.getName(), content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));

        AudioService playing = service();
        // The screen is closed and reopened from that intent; the same service instance must still
        // be playing track 2, not track 0.
        controller.pause().stop().destroy();
        open(content);
        assertSame(playing, service());
        assertEquals("Song of the day", service().getCurrentItem().title);   // not restarted at track 0
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesError() {
        screen.onItemClick(2);
        Host.pump();
        // The playlist's folder becomes a name with no files in it, so the track chosen next
        // cannot be found.
        service().getPlaylist().folder = "missing";
        screen.onItemClick(0);
        Host.pump();
        Host.advance(300);
        // service() may be null at this point, hence the null check before isPlaying.
        assertFalse(service() != null && service().isPlaying());
        assertEquals(screen.getString(R.string.selected_track_not_available), text(R.id.track_title));
    }

    @Test
    public void aRotatedScreenKeepsTheServiceAndItsPlaylist() {
        AudioService playing = service();
        // Recreating the activity, as a rotation does, must leave the same service, still playing.
        controller.recreate();
        screen = controller.get();
        PlaylistJobTest.settle(screen);
        assertSame(playing, service());
        assertTrue(service().isPlaying());
        Playlist playlist = service().getPlaylist();
        assertEquals(Radio211419.class.getName(), playlist.id);
        // The adapter's item at the current index is the very object the playlist holds, so the
        // screen shows the service's own list.
        assertSame(playlist.getCurrentItem(), PlaylistJobTest.adapter(screen).getItem(playlist.getCurrentIndex()));
        assertEquals("Station jingle", service().getCurrentItem().title);
    }
}
