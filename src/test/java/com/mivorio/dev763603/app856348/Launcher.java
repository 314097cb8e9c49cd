/*
 * Runs one screen end to end, outside the test suite. main passes the screen name to the nested
 * Robolectric test through a system property, runs it with JUnit, prints any failure traces and
 * exits with 0 on success or 1 otherwise. The test builds a Host, makes the player and cache
 * services bindable before the activity binds to them, and finds the screen's activity among the
 * package's launcher entries. It then taps the first row, waits until that row shows "Playing",
 * and lets three seconds of main-looper time pass before printing the rows, the title and the
 * times, and saving a picture.
 */
package com.mivorio.dev763603.app856348;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts a screen in its host, Robolectric, the way a user does: the playlists' URLs are served
 * on 127.0.0.1, the screen is started from its launcher entry, its first track is tapped and
 * plays a few seconds; then what the screen shows is printed and drawn to target/SCREEN.png.
 * Usage: Launcher Audio427047|Audio427050|Audio427052
 */
public final class Launcher {
    public static void main(String[] args) {
        // The property carries the choice into the test, because JUnit runs the class without
        // arguments. With no argument, Audio427047 is used.
        System.setProperty("screen", args.length > 0 ? args[0] : "Audio427047");
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session in the host; run by main, not by the test suite. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            String screen = System.getProperty("screen");
            Host host = new Host();
            // Both services are made bindable before the activity is set up, so the activity's
            // binds receive their binders.
            host.bindable(new Intent("com.mivorio.dev763603.app856348.audio.action.START", null, host.app, AudioService.class));
            host.bindable(new Intent(host.app, AudioCacheService.class));
            Intent launch = null;
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            // An entry matches when its class name ends in "." plus the screen name. If several
            // match, the last one wins.
            for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (entry.activityInfo.name.endsWith("." + screen)) {
                    launch = new Intent(launcher).setClassName(host.app, entry.activityInfo.name);
                }
            }
            if (launch == null) {
                throw new IllegalArgumentException("No launcher entry for " + screen);
            }
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch)
                    .setup().get();
            // The rows are the children of the recycler view's first child, not of the recycler
            // itself.
            ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
            // The rows appear only once waitFor has run the main looper and the services the
            // screen started.
            host.waitFor(() -> rows.getChildCount() > 0);
            rows.getChildAt(0).performClick();
            host.waitFor(() -> "Playing".equals(text(rows.getChildAt(0), R.id.row_state)));
            // Advances the main looper's clock by 3 s without real waiting. Host reports every
            // source as 30 s long, so the track is still under way when the screen is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            System.out.println("Screen: " + activity.getTitle() + " (" + screen + ")");
            for (int i = 0; i < rows.getChildCount(); i++) {
                String state = text(rows.getChildAt(i), R.id.row_state);
                // Rows with an empty state are printed without brackets.
                System.out.println("  " + (i + 1) + ". " + text(rows.getChildAt(i), R.id.row_title) + (state.isEmpty() ? "" : "  [" + state + "]"));
            }
            System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
            System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(activity.getWindow().getDecorView(), R.id.time_total));

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // The path is relative to the working directory, and FileOutputStream does not create
            // the target directory.
            String file = "target/" + screen + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file);
        }

        private static String text(View parent, int id) {
            // The view must exist under the parent and be a TextView; otherwise this throws.
            return ((TextView) parent.findViewById(id)).getText().toString();
        }
    }
}
