/*
 * Runs the Launch class through JUnitCore from a plain main method, so the Robolectric environment
 * can be used outside the test phase. It prints each failure's trace and turns the result into the
 * exit status. Launch starts the station server, resolves the launcher activity, opens it and
 * optionally follows one drawer entry, stopping the server in the finally block whatever happens.
 * Every screen opened goes through open, which lets the Device run before the view tree is
 * printed.
 */
package com.mivorio.dev665279.app896739;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app under Robolectric as the launcher does and prints what the screen shows.
 * With -Dscreen=&lt;drawer title&gt; it then picks that entry of the navigation drawer. The stand-in
 * station server runs meanwhile on the port of -Dstation.port (8700), and Device plays the
 * services' and the media decoder's part.
 * Not a test: run it with `mvn -B -ntp -q test-compile exec:exec [-Dscreen=...]`.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 1 on any failure, so a calling script can tell a failed run from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        /**
         * Assigned at the start of start(), before open is first called; open relies on it being
         * non-null.
         */
        private Device device;

        @Test
        public void start() throws Exception {
            StationServer stations = new StationServer(Integer.getInteger("station.port", 8700));
            device = new Device();
            try {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
                // Takes the first matching launcher activity; if none is declared, get(0) throws
                // and the run fails. setClassName makes the intent explicit, which open needs
                // because it reads getComponent().
                Activity activity = open(main.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name));
                String screen = System.getProperty("screen", "");
                if (!screen.isEmpty()) {
                    pick(activity, screen);
                }
            } finally {
                stations.stop();
            }
        }

        private void pick(Activity activity, String screen) throws Exception {
            ListView drawer = activity.findViewById(R.id.drawer_list);
            for (int i = 0; i < drawer.getCount(); i++) {
                // Compares the raw adapter item with the title, so an entry is picked only when it
                // equals the -Dscreen value exactly, case included.
                if (screen.equals(drawer.getItemAtPosition(i))) {
                    System.out.println("Picked from the drawer: " + screen);
                    // Robolectric records the started activity instead of launching it.
                    // getNextStartedActivity retrieves it, and open builds it by hand only when it
                    // belongs to this package.
                    drawer.performItemClick(drawer.getChildAt(i), i, i);
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next != null && next.getComponent() != null
                            && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                        open(next);
                    } else {
                        System.out.println("Handed to another app: " + (next == null ? null : next.toUri(0)));
                    }
                    return;
                }
            }
            System.out.println("No drawer entry " + screen);
        }

        private Activity open(Intent intent) throws Exception {
            // Requires an explicit component; asSubclass throws ClassCastException when the named
            // class is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The cast assumes every screen extends AppCompatActivity, since the toolbar title is
            // read through getSupportActionBar.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, intent).setup().get();
            // Runs after setup, so whatever the screen started during creation has been handled
            // before its views are read.
            device.run();
            System.out.println("Screen: " + screen.getSimpleName());
            System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
            // Every screen is expected to have the drawer list; a missing one gives null and
            // throws on getCount.
            ListView drawer = activity.findViewById(R.id.drawer_list);
            for (int i = 0; i < drawer.getCount(); i++) {
                System.out.println("Drawer entry: " + drawer.getItemAtPosition(i));
            }
            WebView webView = activity.findViewById(R.id.webView1);
            if (webView != null) {
                System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            }
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The null check sits in the loop condition, so screens without a recycler print no
            // tracks. The adapter is assumed to be a TrackListAdapter.
            for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
                AudioItem track = ((TrackListAdapter) list.getAdapter()).getItem(i);
                System.out.println("Track " + (i + 1) + ": " + track.title + " (" + track.url + ")");
            }
            TextView playing = activity.findViewById(R.id.track_title);
            // A screen with a playing title is expected to have the time_current view as well.
            if (playing != null) {
                TextView time = activity.findViewById(R.id.time_current);
                System.out.println("Playing: " + playing.getText() + " " + time.getText());
            }
            return activity;
        }
    }
}
