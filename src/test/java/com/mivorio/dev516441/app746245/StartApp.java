/*
 * Launches the app by hand instead of testing it: it starts Host, opens the home activity, finds
 * the list row whose text equals the chosen screen's title string, clicks it and builds the
 * activity that the click started. It then pumps Host and advances its clock until the visible
 * texts stop changing, prints them and draws the window into a PNG. The Host.Tags shadow is
 * installed through Config, and native graphics mode makes drawing produce real pixels. Host is
 * stopped after the run even when it fails.
 */
package com.mivorio.dev516441.app746245;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would and shows one screen: not a test (Surefire's default patterns skip it).
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=Radio211419
 * Launches Activity000 with the radio stub running, clicks the row titled R.string.<screen>_activity_title,
 * pumps the Host until the screen settles, prints its visible texts and writes target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Tags.class)
public class StartApp {

    @After
    public void stopHost() {
        Host.stop();
    }

    @Test
    public void start() throws Exception {
        // The screen name comes from -Dscreen and falls back to Radio211419.
        String screen = System.getProperty("screen", "Radio211419");
        Host.start();
        ActivityController<Activity000> launcher = Robolectric.buildActivity(Activity000.class).setup();
        // The pump lets the home screen's startup work finish before its list is read.
        Host.pump();
        Activity000 home = launcher.get();

        // getIdentifier returns 0 when no string of that name exists, for example when no
        // Radio211419_activity_title is defined.
        int titleId = home.getResources().getIdentifier(screen + "_activity_title", "string", home.getPackageName());
        if (titleId == 0) {
            throw new AssertionError("no string " + screen + "_activity_title");
        }
        String title = home.getString(titleId);
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        // The loop ends at the first match because position becomes non-negative; getView with no
        // recycled view inflates a new row each time, and only a row that is itself a TextView can
        // match.
        for (int i = 0; i < adapter.getCount() && position < 0; i++) {
            View row = adapter.getView(i, null, list);
            if (row instanceof TextView && title.contentEquals(((TextView) row).getText())) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("no row \"" + title + "\" in screen_list");
        }
        shadowOf(list).performItemClick(position);
        Host.pump();

        // Robolectric records the started intent instead of launching it, so the next activity is
        // built by hand from that intent and sees its extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            throw new AssertionError("clicking \"" + title + "\" started no activity");
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
        Activity activity = controller.get();

        // settle: pump (playlist manager, services, server) and let time pass until the texts stop changing
        List<String> texts = null;
        // At most 40 rounds of 250 ms, 10 s of Host time; it stops only when a round's texts equal
        // the last round's and round is at least 3, so the earliest stop comes after four rounds
        // even if the screen is still at first.
        for (int round = 0; round < 40; round++) {
            Host.pump();
            Host.advance(250);
            List<String> now = texts(activity.getWindow().getDecorView());
            // On the first round texts is still null, so equals is false and no early stop can
            // happen.
            if (now.equals(texts) && round >= 3) {
                break;
            }
            texts = now;
        }

        System.out.println("=== " + screen + " (" + cls.getSimpleName() + ") visible texts ===");
        for (String t : texts(activity.getWindow().getDecorView())) {
            System.out.println(t);
        }
        File png = screenshot(activity, new File("target/screenshots", screen + ".png"));
        System.out.println("=== screenshot " + png.getAbsolutePath() + " ===");
    }

    /** Texts of the shown TextViews (buttons included) under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) {
            return;
        }
        // Buttons extend TextView, so their labels are collected too.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are left out so blank views do not make the settle loop see changes.
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // A decor view never laid out has zero size; it is then measured and laid out at the
        // display's size so the bitmap has a real area.
        if (w == 0 || h == 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        // ARGB_8888 uses four bytes per pixel, so a 480 by 800 screen takes 1,536,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/screenshots when it is missing; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
