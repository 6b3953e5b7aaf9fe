/*
 * Checks the three info tasks against a local station server. Each task runs with a handler that
 * collects its results, and answer() expects exactly one. Because the executor runs work inline,
 * execute() finishes the background part on the test thread. Only the result delivery waits on the
 * main looper, which answer() idles.
 */
package com.mivorio.dev665279.app896739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    private StationServer stations;
    private final List<TrackInfo> results = new ArrayList<>();
    /**
     * Only onSuccess is collected, so every case, TrackInfo.none() included, must arrive through
     * it.
     */
    private final InfoTask.ResultHandler collect = new InfoTask.ResultHandler() {
        @Override
        public void onSuccess(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        stations = new StationServer(0);
    }

    @After
    public void tearDown() {
        stations.stop();
    }

    /** The one answer the task gave. */
    private TrackInfo answer() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Removing the answer leaves the list empty for the next task in the same test.
        return results.remove(0);
    }

    @Test
    public void aLiveStationsStatusLineFillsTheInfo() throws Exception {
        // A listener connects and reads 100 bytes first, so the station counts one listener while
        // the task reads its status. The stream stays open until the checks are done.
        URLConnection listener = new URL(stations.stationUrl(1)).openConnection();
        try (InputStream stream = listener.getInputStream()) {
            stream.read(new byte[100]);
            new StreamInfoTask(collect).execute(stations.stationUrl(1));
            TrackInfo info = answer();
            assertEquals(1, info.serverStatus);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(64, info.bitrate);
            assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Mivorio One - "));
        }
    }

    @Test
    public void noStatusLineOrNoServerGivesNone() throws Exception {
        new StreamInfoTask(collect).execute(stations.url("/files/morning.wav"));
        // assertSame checks that a source without a status line gives the shared none instance,
        // not an empty copy.
        assertSame(TrackInfo.none(), answer());
        // The URL is taken before stop(), so the second task asks a server that is gone.
        String station = stations.stationUrl(2);
        stations.stop();
        new StreamInfoTask(collect).execute(station);
        assertSame(TrackInfo.none(), answer());
    }

    @Test
    public void aUrlsIcyAnswerGivesItsBitrateAndTitle() {
        // No listener is connected here, so only bitrate and title are checked.
        new ShoutcastInfoTask(collect).execute(stations.stationUrl(2));
        TrackInfo info = answer();
        assertEquals(64, info.bitrate);
        assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Mivorio Two - "));

        new ShoutcastInfoTask(collect).execute(stations.url("/files/morning.wav"));
        assertSame(TrackInfo.none(), answer());
    }

    @Test
    public void anAssetsTagsComeBack() throws Exception {
        // The descriptor, offset and length must match those the task hands to the retriever, or
        // the tags below are not found.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Radio250700/chime.mp3");
        // Robolectric's retriever decodes nothing: it is told the tags a device would read.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        new AssetInfoTask(collect).execute(file);
        // Artist and title are joined with a dash.
        assertEquals("Mivorio - Chime", answer().getSongTitle());
    }
}
