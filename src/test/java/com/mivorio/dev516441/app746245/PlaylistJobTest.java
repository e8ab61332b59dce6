/*
 * Tests how screen Radio211419 gets its playlist: picked from the launcher list, expanded by
 * Radio211419_PlaylistManager against Host's server and saved, loaded from the saved file on a
 * later open, expanded again by Refresh, and the failure when the server is down. The static
 * helpers open, settle and adapter are also used by PlaybackJobTest. settle pumps work and
 * advances the clock in rounds until the manager is neither loading nor saving.
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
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
 * Screen Radio211419 opening with its playlist: picked on the launcher, expanded by its PlaylistManager from the
 * radio server and saved; loaded from the saved file when opened again within a day; expanded anew by Refresh;
 * and the expansion's error path with the server down.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @After
    public void stopHost() {
        Host.stop();
    }

    /**
     * Builds the screen through setup and waits until the manager is idle before handing back the
     * controller.
     */
    static ActivityController<Radio211419> open() {
        ActivityController<Radio211419> controller = Robolectric.buildActivity(Radio211419.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Lets the playlist manager and the services finish their work. */
    static void settle(Activity activity) {
        // Always runs at least 4 rounds, then keeps going while the manager is loading or saving,
        // up to 100 rounds (100 × 250 ms = 25 s of clock); after the cap it just returns.
        for (int round = 0; round < 100 && (round < 4 || Radio211419_PlaylistManager.isLoading(activity)
                || Radio211419_PlaylistManager.isSaving(activity)); round++) {
            Host.pump();
            Host.advance(250);
        }
    }

    static PlaylistAdapter adapter(Activity activity) {
        // Yields null when the RecyclerView has no adapter set yet.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsExpandedAndSavedPlaylist() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        int row = -1;
        // Finds the launcher row by its label; the last match wins, and row stays −1 if none
        // matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = (TextView) list.getAdapter().getView(i, null, list);
            if ("Radio 211419".contentEquals(view.getText())) {
                row = i;
            }
        }
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Radio211419.class.getName(), started.getComponent().getClassName());

        Radio211419 screen = Robolectric.buildActivity(Radio211419.class, started).setup().get();
        settle(screen);
        PlaylistAdapter adapter = adapter(screen);
        // Four entries, with item 3's URL pointing at Host's server /live, show the list came from
        // expansion.
        assertEquals(4, adapter.getItemCount());
        assertEquals(Host.server().url("/live"), adapter.getItem(3).url);
        assertTrue(screen.getFileStreamPath("Radio211419_playlist.json").exists());
    }

    @Test
    public void openedAgainWithinADayItLoadsTheSavedFile() {
        open().pause().stop().destroy();
        // With the server stopped, the four entries can only come from the file saved by the first
        // open.
        Host.server().stop();               // only the saved file can give the expanded list now
        Radio211419 screen = open().get();
        assertEquals(4, adapter(screen).getItemCount());
        // The URL is compared as a literal, so it must equal the address Host's server had when
        // the file was saved.
        assertEquals("http://localhost:8765/live", adapter(screen).getItem(3).url);
    }

    @Test
    public void refreshExpandsThePlaylistAnew() throws Exception {
        Radio211419 screen = open().get();
        long expandedAt = Radio211419_PlaylistManager.getCurrentPlaylist().timestamp;
        // Sleeping 5 ms keeps the refreshed timestamp from landing on the same millisecond as the
        // first one.
        Thread.sleep(5);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        settle(screen);
        assertTrue(Radio211419_PlaylistManager.getCurrentPlaylist().timestamp > expandedAt);
        assertEquals(4, adapter(screen).getItemCount());
    }

    @Test
    public void withTheServerDownTheExpansionFails() {
        Host.server().stop();
        Radio211419 screen = open().get();
        // The failure message shows item 3's URL in case the adapter unexpectedly holds entries.
        assertTrue(String.valueOf(adapter(screen) == null ? null : adapter(screen).getItem(3).url),
                adapter(screen) == null || adapter(screen).getItemCount() == 0);
        // A failed expansion writes no file, leaves loading false and still leaves a current
        // playlist set.
        assertFalse(screen.getFileStreamPath("Radio211419_playlist.json").exists());
        assertFalse(Radio211419_PlaylistManager.isLoading(screen));
        assertNotNull(Radio211419_PlaylistManager.getCurrentPlaylist());
    }
}
