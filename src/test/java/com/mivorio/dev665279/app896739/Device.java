/*
 * Keeps one created instance per service class and routes both binding and starting to that
 * instance. As a result, screens that bind to AudioService and intents that start it reach the
 * same object the test inspects. run() drains the services the app has started: IntentService work
 * goes to onHandleIntent on the test thread, and other services go to onStartCommand. It idles the
 * main looper after each one, so follow-up starts are picked up in the same call.
 */
package com.mivorio.dev665279.app896739;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's part under Robolectric: the app's services are created, bound and run as
 * Android runs them, and the media decoder plays every source it is given: the station server's
 * files for their three seconds, anything else (a live stream) for a day.
 */
final class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Device() {
        // Every source prepares in 100 ms, which the 200 ms at the end of run() covers.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.toString().contains("/files/") ? 3000 : 86_400_000, 100));
        // The binder comes from the cached instance, so the service is created here, before any
        // screen binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Each class is created once, and later calls, run() included, reuse that instance.
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create());
        }
        return (T) services.get(type).get();
    }

    /** The row of the screen's track list, laid out as a 480 x 800 screen shows it. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views. getChildAt then
        // counts only the rows that fit in the 800-pixel height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** Runs what the app has started, and what that starts in turn, then lets 0.2 s pass. */
    void run() throws Exception {
        // onHandleIntent is protected, so it is called by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns. The loop ends only when the queue
        // is still empty after idling, so a service started by another service is still handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Only explicit intents can be run here, since the class is taken from the component
            // name.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                handle.invoke(service, intent);
            } else {
                // The start id grows by one with every start for the life of this Device.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
