/*
 * Tests, under Robolectric, three pieces that run with no screen open: the playlist manager
 * service, the scrim layout's drawing of window insets, and the Glide module declared in the
 * manifest. The manager is driven only by intents and answers with local broadcasts. The manager
 * test is one ordered sequence: a LOAD of a file not yet written, an EXPAND that also saves, then
 * a LOAD of the saved file. Each broadcast is appended to one shared list, so the indices 0 to 3
 * checked below follow that order.
 */
package com.mivorio.dev516441.app746245;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** First-commit classes outside the screens: a screenless PlaylistManager, the scrim layout, the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class OutsideScreensTest {
    /**
     * Prefix of every extra key the manager reads or sends; each name is appended to it, e.g.
     * EXTRA + "STATUS" or EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.mivorio.dev516441.app746245.PlaylistManager.extra.";
    /**
     * The same file name is used by the EXPAND that saves and by the final LOAD, so that LOAD
     * reads exactly what the expansion wrote.
     */
    private static final String FILE = "Radio211420_playlist.json";

    @After
    public void stopHost() {
        // JUnit runs this after each test, whether the test passed or failed.
        Host.stop();
    }

    @Test
    public void aManagerWithoutAScreenLoadsExpandsAndSaves() {
        // Installed before any service is started, since the test later pumps work and looks up
        // the running AudioService through Host.
        Host.install();
        Context context = RuntimeEnvironment.getApplication();
        // One prefix serves both actions and broadcasts; the receiver strips it, so the recorded
        // entries read like "broadcast.PLAYLIST_SAVED".
        String prefix = Radio211420_PlaylistManager.getActionPrefix();
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // ERROR is registered too, so an unexpected outcome lands in the list and shifts the
        // indices the assertions check.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent only matches a filter that holds every one of its categories, so broadcasts
        // carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Records the action without the prefix plus the status extra when present, e.g.
                // "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(prefix.length()) + (status == null ? "" : " " + status));
            }
        }, filter);

        // A LOAD with a one-day maximum age (86400000 ms = 24 × 60 × 60 × 1000) for a file nothing
        // has written yet, so NOT_FOUND is expected.
        context.startService(new Intent(prefix + "action.LOAD", null, context, Radio211420_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        // Pumping lets the service handle the queued intent before the broadcast is checked.
        Host.pump();
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", received.get(0));

        // The skeleton has an id and title but no tracks; its folder is set so the test can see
        // the folder survive expansion, saving and loading.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander("Radio211420", "t");
        skeleton.folder = "Radio211420";
        Radio211420_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // The service is started and handed the skeleton, so the assertSame below shows it ends up
        // with the expanded list.
        context.startService(new Intent(context, AudioService.class));
        Host.pump();
        Host.service(AudioService.class).setPlaylist(Radio211420_PlaylistManager.getCurrentPlaylist());
        // Any four arrays do: this one names no URL, so nothing is fetched and its entry becomes an asset track.
        context.startService(new Intent(prefix + "action.EXPAND", null, context, Radio211420_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.activity_000_classes)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.activity_000_classes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.activity_000_classes)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.pump();
        // EXPANDED comes before SAVED because SAVE_AFTER_EXPANDING asks for the save only once
        // expansion is done.
        assertEquals("broadcast.PLAYLIST_EXPANDED", received.get(1));
        assertEquals("broadcast.PLAYLIST_SAVED", received.get(2));
        // The one asset entry from the resource array gives a single track.
        assertEquals(1, Radio211420_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Radio211420", Radio211420_PlaylistManager.getCurrentPlaylist().folder);
        // with no screen to hand it over, the service has the expanded list from the manager
        assertSame(Radio211420_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
        // Both flags are back to false once the expand-and-save work has finished.
        assertFalse(Radio211420_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
        assertFalse(Radio211420_PlaylistManager.isSaving(RuntimeEnvironment.getApplication()));

        // Clearing the in-memory playlist means the next LOAD can only get its list from the file.
        Radio211420_PlaylistManager.setCurrentPlaylist(null);
        // The factory intent must name the same action and file as the hand-built LOAD above,
        // since entry 3 has to be PLAYLIST_LOADED.
        context.startService(Radio211420_PlaylistManager.createLoadIntent(context, FILE));
        Host.pump();
        assertEquals("broadcast.PLAYLIST_LOADED", received.get(3));
        // Exactly four broadcasts: no ERROR and no repeats along the way.
        assertEquals(4, received.size());
        Playlist loaded = Radio211420_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio211420", loaded.id);
        assertEquals("Radio211420", loaded.folder);
        // The asset source set at expansion survives the save and load round trip.
        assertEquals(AudioItem.Source.ASSET, loaded.getItem(0).source);
    }

    @Test
    public void theScrimIsDrawnOverTheInsetsOnceTheyArrive() {
        Context context = RuntimeEnvironment.getApplication();
        // The foreground is opaque green 0xff00ff00, so the recording canvas below can tell scrim
        // strips apart from other drawing by paint colour.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build());
        // The layout is measured and laid out at exactly 100 × 1000 px, the bounds the strip
        // rectangles are checked against.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 1000);
        List<Rect> strips = new ArrayList<>();
        // Records only rectangles drawn in the scrim colour, copying each one in case the caller
        // reuses the Rect object.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                if (paint.getColor() == 0xff00ff00) {
                    strips.add(new Rect(rect));
                }
            }
        };

        layout.draw(canvas);
        // Before any insets arrive, nothing is drawn in the scrim colour and the view is still
        // marked as not drawing.
        assertTrue(strips.isEmpty());
        assertTrue(layout.willNotDraw());

        // Insets are left 10, top 24, right 20 and bottom 48; the call returns true and turns
        // drawing on.
        assertTrue(layout.fitSystemWindows(new Rect(10, 24, 20, 48)));
        assertFalse(layout.willNotDraw());
        layout.draw(canvas);
        // Worked strips: the top strip is 24 high; the bottom one starts at 1000 − 48 = 952; the
        // left one is 10 wide between 24 and 952; the right one starts at 100 − 20 = 80.
        assertEquals(new Rect(0, 0, 100, 24), strips.get(0));       // top
        assertEquals(new Rect(0, 952, 100, 1000), strips.get(1));   // bottom
        assertEquals(new Rect(0, 24, 10, 952), strips.get(2));      // left, between top and bottom
        assertEquals(new Rect(80, 24, 100, 952), strips.get(3));    // right
        assertEquals(4, strips.size());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndItAsksForArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the GlideModule entries from the manifest metadata; exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The decode format is read by reflection from the builder's field named decodeFormat
        // after applyOptions has run.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
