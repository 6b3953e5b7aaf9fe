/*
 * Plays Radio250699's stations through the real screen and AudioService inside Device, with the
 * station server on port 8700 answering. Each user action is followed by device.run(), which
 * delivers the services the screen started. The checks then read the screen's views, the player's
 * state, its shared preferences or the dialog it shows.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Radio250699Test {

    private StationServer stations;
    private Device device;
    private Radio250699 radio;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // Info tasks run inline, so their results wait only on the main looper that device.run()
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        stations = new StationServer(8700);
        device = new Device();
        // This is the same AudioService the screen binds to, already created by the Device
        // constructor.
        player = device.service(AudioService.class);
        radio = Robolectric.buildActivity(Radio250699.class).setup().get();
        // Handles whatever the screen started while it was being created.
        device.run();
    }

    @After
    public void tearDown() {
        stations.stop();
    }

    private void click(int viewId) throws Exception {
        radio.findViewById(viewId).performClick();
        // Running the device after a click lets the command reach the player and its broadcasts
        // reach the screen.
        device.run();
    }

    private String text(int viewId) {
        return ((TextView) radio.findViewById(viewId)).getText().toString();
    }

    private boolean shown(int viewId) {
        return radio.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingAStationPlaysItAndTheButtonsPauseAndStopIt() throws Exception {
        // Row 1 is the second station.
        Device.row(radio, 1).performClick();
        device.run();
        assertEquals("http://127.0.0.1:8702/", player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        assertEquals("Mivorio Two", text(R.id.track_title));
        // A live source lasts a day in Device, so after five more seconds it is still playing and
        // the clock shows 0:05 as minutes and seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0:05", text(R.id.time_current));
        // While playing, only the pause button shows, and pausing swaps the two buttons back.
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        click(R.id.stop);
        assertTrue(player.isStopped());
        // Stopping clears the title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        // Nothing has been played, yet the shared text names the first station and its URL.
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio One http://127.0.0.1:8701/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAreStored() {
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        // Both menu choices are stored under this preferences name and also applied at once to the
        // player's playlist and play mode.
        SharedPreferences prefs = radio.getSharedPreferences("com.mivorio.dev665279.app896739.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlayMode());
    }

    @Test
    public void theTrackInfoOfALiveStationShowsItsListenersAndSong() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        // Builds the context menu Android would show on a long press of the first row. Its first
        // item is Track info.
        Device.row(radio, 0).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals("Track info", trackInfo.getTitle());
        radio.onContextItemSelected(trackInfo);
        // The info task runs here, and the dialog is checked once its result has come back.
        device.run();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Mivorio One\n\nMivorio One - "));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // No one is connected to the station, so both listener counts are 0. The status ends with
        // the bitrate line.
        assertTrue(status, status.startsWith("Station online\nListeners: 0 (0 different)\n"));
        assertTrue(status, status.endsWith("Bitrate: 64 kbit/s"));
    }
}
