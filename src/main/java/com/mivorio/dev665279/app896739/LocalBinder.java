/*
 * Holds the service only weakly, so the binder does not keep it alive and serviceRef.get() can
 * return null.
 */
package com.mivorio.dev665279.app896739;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
