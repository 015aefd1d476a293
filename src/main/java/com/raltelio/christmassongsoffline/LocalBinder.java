package com.raltelio.christmassongsoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the client takes the service from it.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
