/*
 * Drives AudioService directly through its start-command intents and checks what it broadcasts and
 * reports. setUp gives the service a two-track playlist and records every state and now-playing
 * text sent over LocalBroadcastManager. send delivers one command, then advances the main looper
 * past the player's preparation delay, so that command's broadcasts have arrived before the test
 * reads them. states() hands back and clears the recorded states, so each assertion sees only what
 * happened since the previous read.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Actions, broadcasts and extras are all named by this prefix plus a suffix, so a mismatch in
     * either half leaves the receiver without the broadcast.
     */
    private static final String PREFIX = "com.mivorio.dev665279.app896739.";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * The receiver fills both lists on the main looper. states is drained by states(), while texts
     * only grows, so its last entry is the latest text.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric's player decodes nothing: each track lasts three seconds and prepares in 0.1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        playlist = new Playlist.PlaylistExpander("Radio250699/test", "Test").addTracks(
                new String[]{"http://127.0.0.1:8700/files/a.wav", "http://127.0.0.1:8700/files/b.wav"},
                new String[]{"Track A", "Track B"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
        // The notification's content intent is expected to reopen this class, as the first test
        // checks.
        playlist.ownerClassName = Website672887.class.getName();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each state broadcast carries the state extra, and any other broadcast is taken
                // as a text change, so one receiver serves both actions.
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                } else {
                    texts.add(intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        // create() runs onCreate only. The playlist is set before any command because the first
        // command of every test plays a track by its index.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        // A negative index sends no track extra, for commands such as PAUSE or NEXT that take
        // none.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // 200 ms covers the 100 ms preparation, so a PLAY has reached Playing, not only Preparing,
        // before send returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        // Copying before clearing keeps the returned list intact while later broadcasts refill the
        // field.
        List<String> seen = new ArrayList<>(states);
        states.clear();
        return seen;
    }

    @Test
    public void playsPausesStopsAndMovesThroughThePlaylist() {
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track A", texts.get(texts.size() - 1));
        assertEquals("Track A", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Website672887.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        assertEquals(List.of("Paused"), states());
        // Resuming from pause broadcasts Playing alone, with no second Preparing.
        send("PLAY", 0);
        assertEquals(List.of("Playing"), states());

        send("NEXT", -1);
        assertEquals("Track B", service.getCurrentItem().title);
        // Moving on stops the current track and prepares the next, which gives three states.
        assertEquals(List.of("Stopped", "Preparing", "Playing"), states());
        send("PREV", -1);
        assertEquals("Track A", service.getCurrentItem().title);

        // The states from PREV are not read before this point, so they appear ahead of STOP's own
        // Stopped in the list checked below.
        send("STOP", -1);
        assertEquals(List.of("Stopped", "Preparing", "Playing", "Stopped"), states());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Starts the last track under the given mode and discards the states so far. It then lets 4 s
     * pass, one second more than the track's 3 s, so the end of the track is handled.
     */
    private void playToTheEnd(Playlist.RepeatMode repeatMode) {
        service.setRepeatMode(repeatMode);
        send("PLAY", 1);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        playToTheEnd(Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last track stops playback, so Stopped is the only state
        // after the discarded ones.
        assertEquals(List.of("Stopped"), states());
        assertFalse(service.hasCurrentTrack());

        playToTheEnd(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts index 1 rather than moving on.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // STOP clears the replayed track before the next run. Its Stopped state is then discarded
        // inside playToTheEnd.
        send("STOP", -1);
        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from index 1 back to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotPlayIsReported() {
        // The shadow player now has no media info for any source, so starting Track B fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        send("PLAY", 1);
        // The failure is reported through the ERROR broadcast with the track's title in the
        // message, and the service ends stopped.
        assertEquals(List.of("Unable to play Track B"), errors);
        assertTrue(service.isStopped());
    }
}
