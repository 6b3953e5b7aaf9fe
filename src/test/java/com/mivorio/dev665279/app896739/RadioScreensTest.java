/*
 * Opens the radio screens with a Device and a station server on port 8700. It checks behavior that
 * spans screen, playlist manager and player: the station list's expansion and refresh, the repeat
 * and shuffle indicators, and an asset track with its info. open() builds a screen and runs the
 * services it starts, so a screen's first expansion or load has finished when open() returns.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {

    private StationServer stations;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Info tasks run inline on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        stations = new StationServer(8700);
        device = new Device();
    }

    @After
    public void tearDown() {
        stations.stop();
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        device.run();
        return activity;
    }

    @Test
    public void theStationListIsExpandedRefreshedFromTheMenuAndSaved() throws Exception {
        Radio250701 radio = open(Radio250701.class);
        RecyclerView list = radio.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Mivorio Three", ((TrackListAdapter) list.getAdapter()).getItem(2).title);
        // Opening the screen saved the expanded list. Deleting the file lets the refresh below
        // prove that it saves again.
        File saved = radio.getFileStreamPath("Radio250701_playlist.json");
        assertTrue(saved.exists());
        saved.delete();

        // The menu is taken from the toolbar, where this screen puts it, and its items are
        // triggered through it.
        Menu menu = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the refresh is pending and collapses
        // once device.run() has carried it out.
        assertTrue(refresh.isActionViewExpanded());
        device.run();
        assertFalse(refresh.isActionViewExpanded());
        // readStatus on the screen's own manager reports the save.
        assertEquals(PlaylistStatus.SAVED, Radio250701_PlaylistManager.readStatus(radio));
        assertTrue(saved.exists());
        assertEquals(4, list.getAdapter().getItemCount());
        // The refreshed playlist handed to the player keeps the repeat and shuffle modes chosen
        // before the refresh.
        Playlist playing = device.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, playing.playMode);
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffleOnEveryScreen() throws Exception {
        // The screens share one preferences file. Each pass ends on OFF and SEQUENTIAL, the values
        // the next screen's cycle expects to start from.
        for (Class<? extends Activity> screen : Arrays.asList(Radio250699.class, Radio250700.class, Radio250701.class)) {
            Activity radio = open(screen);
            SharedPreferences prefs = radio.getSharedPreferences("com.mivorio.dev665279.app896739.AudioActivity", Context.MODE_PRIVATE);
            // radio_controls has no indicators: these views send the clicks that they would.
            View repeat = new View(radio);
            repeat.setId(R.id.indicator_repeat);
            View shuffle = new View(radio);
            shuffle.setId(R.id.indicator_shuffle);
            for (String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
                ((View.OnClickListener) radio).onClick(repeat);
                assertEquals(screen.getSimpleName(), mode, prefs.getString("REPEAT_MODE", null));
            }
            for (String mode : new String[]{"SHUFFLE", "SEQUENTIAL"}) {
                ((View.OnClickListener) radio).onClick(shuffle);
                assertEquals(screen.getSimpleName(), mode, prefs.getString("PLAYLIST_MODE", null));
            }
        }
    }

    @Test
    public void anAssetTrackPlaysAndShowsItsInfo() throws Exception {
        // Robolectric's retriever reads no file: it is told the tags a device would read from it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        Radio250700 radio = open(Radio250700.class);
        AssetFileDescriptor chime = radio.getAssets().openFd("Radio250700/chime.mp3");
        // The tags must be added under the same source the app's retriever will be given.
        DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");

        // Row 2 is the asset track.
        Device.row(radio, 2).performClick();
        device.run();
        AudioService player = device.service(AudioService.class);
        assertTrue(player.getCurrentItem().isAsset());
        assertTrue(player.isPlaying());
        assertEquals("Chime", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());

        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        Device.row(radio, 2).createContextMenu(menu);
        // Item 0 of the context menu is the track info entry.
        radio.onContextItemSelected(menu.getItem(0));
        device.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the track's title over the tags' artist and title, followed by the
        // description kept with the track.
        assertEquals("Chime\n\nMivorio - Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The station chime, kept in the app.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
