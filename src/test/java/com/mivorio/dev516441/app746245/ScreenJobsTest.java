/*
 * Runs one set of Robolectric checks against each radio activity that the manifest declares and
 * the test classpath holds, with the parameterized runner building a fresh instance per screen
 * name. Before each test the shared Host is started and the activity is built and set up. Host is
 * then pumped and its clock advanced until the playlist adapter holds four items, and Host is
 * stopped after each test. Tests reach rows through a RecyclerView they measure themselves and a
 * context menu they build by hand, then pump Host again so services and background work can answer
 * before asserting. openScreen and select are not private, so another test can drive an opened
 * instance.
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every radio screen offers, run on each screen of the build as the program joins them: it opens with
 * its playlist expanded and saved, a tapped track plays, track info shows a file's tags and a stream's status,
 * a track is shared, and the shuffle and repeat indicators cycle through their modes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    static final String PACKAGE = "com.mivorio.dev516441.app746245";

    /** The radio screens that the manifest declares and the build holds. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the module root.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        // Only activities declared with a leading dot and named Radio2114 plus exactly two digits
        // match, for example ".Radio211419".
        Matcher m = Pattern.compile("activity android:name=\"\\.(Radio2114\\d\\d)\"").matcher(manifest);
        List<Object[]> screens = new ArrayList<>();
        while (m.find()) {
            // A declared screen whose compiled class is not on the classpath, such as
            // com/mivorio/dev516441/app746245/Radio211419.class, is skipped rather than failing in
            // setup.
            if (ScreenJobsTest.class.getClassLoader().getResource(PACKAGE.replace('.', '/') + "/" + m.group(1) + ".class") != null) {
                screens.add(new Object[] {m.group(1)});
            }
        }
        return screens;
    }

    private final String screen;
    /**
     * Set in openScreen; TrackMenuJobTest reads it by reflection under the name "activity", so
     * renaming it breaks that test.
     */
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        Host.start();
        // asSubclass throws ClassCastException if the named class is not an Activity; setup runs
        // the create, start and resume steps.
        activity = Robolectric.buildActivity(Class.forName(PACKAGE + "." + screen).asSubclass(Activity.class)).setup().get();
        // Allows at most 200 rounds of 250 ms, 50 s of Host time, and stops as soon as an adapter
        // exists with four or more items; it does not fail on timeout, the assertions of each test
        // do.
        for (int round = 0; round < 200 && (adapter() == null || adapter().getItemCount() < 4); round++) {
            Host.pump();
            Host.advance(250);
        }
    }

    @After
    public void stopHost() {
        Host.stop();
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSaved() {
        PlaylistAdapter adapter = adapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Station jingle", adapter.getItem(0).title);
        // the .pls entry is expanded into the live stream it names
        assertEquals("http://localhost:8765/live", adapter.getItem(3).url);
        assertTrue(adapter.getItem(3).source.isLiveStream());
        // The playlist is saved in the app's private files under the screen name, for example
        // Radio211419_playlist.json.
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlays() {
        row(2).performClick();
        Host.pump();
        // The extra 500 ms of Host time gives the service a chance to reach playing before it is
        // checked.
        Host.advance(500);
        AudioService service = Host.service(AudioService.class);
        assertNotNull(service);
        assertTrue(service.isPlaying());
        assertEquals("Song of the day", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        Dialog dialog = trackInfo(0);
        assertEquals("Mivorio Test Tones", text(dialog, R.id.artist_text));
        assertEquals("Radio2114 Test Assets", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoShowsTheStreamsStatus() {
        Dialog dialog = trackInfo(1);
        // Row 1 is the stream; the check is a substring match on the formatted bitrate for 32, and
        // a failure prints the text that was shown.
        assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).contains(
                activity.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void aTrackIsShared() {
        assertTrue(select(2, R.string.audio_context_menu_share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        // The SEND intent is unwrapped when it comes inside a chooser, so either form passes.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Song of the day"));
    }

    @Test
    public void aTrackIsDownloadedToTheCacheAndDeleted() {
        // The expected cache path is derived from the track URL before the download, so the loops
        // below can watch for that file.
        java.io.File cached = new java.io.File(AudioCacheMap.EMPTY.createPath(adapter().getItem(2).url));
        assertTrue(select(2, R.string.audio_context_menu_download));
        // Waits at most 100 rounds of 100 ms, 10 s of Host time, for the file to appear.
        for (int round = 0; round < 100 && !cached.exists(); round++) {
            Host.pump();
            Host.advance(100);
        }
        assertTrue(cached.exists());
        // One pump lets pending work finish before the menu is built again for the delete entry.
        Host.pump();
        assertTrue(select(2, R.string.audio_context_menu_delete_download));
        for (int round = 0; round < 100 && cached.exists(); round++) {
            Host.pump();
            Host.advance(100);
        }
        assertTrue(!cached.exists());
    }

    @Test
    public void theShuffleAndRepeatIndicatorsCycleThroughTheirModes() {
        // Each pair is the view to tap and the toast it must show; the order matters because each
        // tap moves on from the mode the previous one left.
        int[][] taps = {
                {R.id.indicator_shuffle, R.string.audio_shuffle_is_on},
                {R.id.indicator_shuffle, R.string.audio_shuffle_is_off},
                {R.id.indicator_repeat, R.string.repeating_current_song},
                {R.id.indicator_repeat, R.string.repeating_all_songs},
                {R.id.indicator_repeat, R.string.repeat_is_off}};
        for (int[] tap : taps) {
            activity.findViewById(tap[0]).performClick();
            Host.pump();
            // Only the latest toast is read, so every tap must raise a toast of its own.
            assertEquals(activity.getString(tap[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    private PlaylistAdapter adapter() {
        // Returns null while the recycler has no adapter, which openScreen's wait loop relies on.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480 by 2000 px makes the recycler bind view holders,
        // so the lookup below finds rows that fit in that height.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        // The position must be among the rows laid out above, since an unbound position gives no
        // view holder.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the row's context menu as the window does on a long press and picks the entry titled titleRes. */
    boolean select(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals is used because getTitle returns a CharSequence that need not be a
            // String.
            if (activity.getString(titleRes).contentEquals(item.getTitle())) {
                // Returns what the activity returns, true when it handled the entry.
                return activity.onContextItemSelected(item);
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(titleRes) + " in " + menu);
    }

    private Dialog trackInfo(int position) {
        select(position, R.string.audio_context_menu_track_info);
        // Polls up to 20 rounds of 100 ms until the latest dialog shows a visible title_text, so
        // an earlier dialog without one is passed over.
        for (int round = 0; round < 20 && text(ShadowDialog.getLatestDialog(), R.id.title_text) == null; round++) {
            Host.pump();
            Host.advance(100);
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        // Gives null for a missing dialog, a missing view or a hidden view, which lets callers
        // poll on it.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }
}
