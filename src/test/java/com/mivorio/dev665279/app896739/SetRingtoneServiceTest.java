/*
 * Runs SetRingtoneService's intent handler directly under Robolectric and checks the outcome
 * through the local broadcasts it sends. An asset file should become the default alarm sound, and
 * a live stream should be refused. The results list collects the suffix of each broadcast action
 * in arrival order, so the two calls in one test build up one shared list.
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
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev665279.app896739.SetRingtoneService.";

    private final List<String> results = new ArrayList<>();

    /**
     * Registers a one-shot receiver for both outcome actions and runs onHandleIntent synchronously
     * on the test thread. It then idles the main looper so the queued local broadcast is delivered
     * before the caller asserts.
     */
    private void set(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so "...SetRingtoneService.RINGTONE_SET" becomes
                // RINGTONE_SET. Unregistering here keeps a later set() call from adding a second
                // entry through an old receiver.
                results.add(intent.getAction().replace(PREFIX, ""));
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio250700").putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsTheAlarmSoundAndRefusesALiveStream() {
        set(new AudioItem("chime.mp3", "Chime", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("RINGTONE_SET"), results);
        String alarm = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM).toString();
        assertTrue(alarm, alarm.startsWith("content://media/"));

        set(new AudioItem("http://127.0.0.1:8701/", "Mivorio One", "", AudioItem.Type.LIVE), RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
    }
}
