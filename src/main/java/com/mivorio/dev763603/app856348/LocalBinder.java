package com.mivorio.dev763603.app856348;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it gives them the service object itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once it is
     * collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
