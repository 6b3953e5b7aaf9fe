/*
 * Runs Radio250699_PlaylistManager's LOAD, SAVE and EXPAND requests and checks both the result
 * broadcast and the status the manager stores. run() calls onHandleIntent directly on a created
 * service, then idles the main looper so LocalBroadcastManager delivers. It returns the last
 * result's action suffix followed by readStatus, as in "PLAYLIST_SAVED SAVED". The current
 * playlist is static state on the manager, so each test sets it before its first request.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this fixed prefix, while actions and broadcasts use the manager's own action
     * prefix.
     */
    private static final String EXTRA = "com.mivorio.dev665279.app896739.PlaylistManager.extra.";
    private static final String PREFIX = Radio250699_PlaylistManager.getActionPrefix();

    private Application app;
    private StationServer stations;
    /**
     * Holds every result broadcast in a test, oldest first. run() reads only the newest.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server runs on port 8700, the port the station list's entry points at.
        stations = new StationServer(8700);
        IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        stations.stop();
    }

    /** Runs the request through the manager and returns the result broadcast last. */
    private String run(String action, Intent extras) {
        Intent intent = new Intent(PREFIX + "action." + action).putExtras(extras);
        // onHandleIntent runs on the test thread, so its broadcasts are queued by the time it
        // returns.
        Robolectric.buildService(Radio250699_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = results.get(results.size() - 1);
        return result.getAction().replace(PREFIX + "broadcast.", "") + " " + Radio250699_PlaylistManager.readStatus(app);
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    private static Playlist stationList() {
        // One entry of type playlist points at the server's station list. EXPAND is expected to
        // turn that entry into separate tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio250701/radio_playlist_4", "Radio");
        // The owner class is expected to carry over into the expanded playlist.
        expander.ownerClassName = "com.mivorio.dev665279.app896739.Radio250701";
        return expander.addTracks(new String[]{"http://127.0.0.1:8700/stations.pls"}, new String[]{"Stations"},
                new String[]{""}, new String[]{"playlist"}).build();
    }

    /** An expansion of Radio250701's station arrays, saved to the file. */
    private static Intent expandInto(String name) {
        // SAVE_AFTER_EXPANDING makes the request end with a save into the named file. The four
        // resource arrays supply the files, titles, descriptions and types that expansion works
        // from.
        return file(name).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio250701_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio250701_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio250701_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio250701_track_types);
    }

    @Test
    public void expandsAStationListAndSavesIt() {
        Radio250699_PlaylistManager.setCurrentPlaylist(stationList());
        assertEquals("PLAYLIST_SAVED SAVED", run("EXPAND", expandInto("expanded.json")));
        // Expansion is broadcast first and the save last, so results holds both in that order.
        assertTrue(results.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = Radio250699_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // The expanded list keeps the stations' order: the third entry is a live stream and the
        // fourth a file. The owner class and audio folder come through from the station list.
        assertEquals(stations.stationUrl(1), expanded.getUrl(0));
        assertEquals("Mivorio Three", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Evening tone", expanded.getItem(3).title);
        assertEquals("com.mivorio.dev665279.app896739.Radio250701", expanded.ownerClassName);
        assertEquals("Radio250701", expanded.audioFolder);

        // Loading the file just saved finds it fresh and gives a playlist with the same id.
        assertEquals("PLAYLIST_LOADED FRESH", run("LOAD", file("expanded.json")));
        Playlist loaded = Radio250699_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(4, loaded.size());
        assertEquals(expanded.getUrl(2), loaded.getUrl(2));
    }

    @Test
    public void reportsAStaleOrMissingPlaylist() throws Exception {
        Radio250699_PlaylistManager.setCurrentPlaylist(stationList());
        assertEquals("PLAYLIST_SAVED SAVED", run("SAVE", file("saved.json")));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", file("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", file("missing.json")));
        // The text written to the app's private storage is not a playlist, so loading it ends in
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run("LOAD", file("broken.json")));
    }

    @Test
    public void aStationListThatCannotBeFetchedFailsTheExpansion() {
        Radio250699_PlaylistManager.setCurrentPlaylist(stationList());
        // With the server stopped, the station list cannot be fetched, and the failure arrives as
        // ERROR with status ERROR_EXPANDING.
        stations.stop();
        assertEquals("ERROR ERROR_EXPANDING", run("EXPAND", expandInto("failed.json")));
    }
}
