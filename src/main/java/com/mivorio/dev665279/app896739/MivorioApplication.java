/*
 * Stores the application instance in a static field when the process starts; the field stays null
 * until onCreate runs.
 */
package com.mivorio.dev665279.app896739;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one.
 */
public class MivorioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
