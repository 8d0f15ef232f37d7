package com.taldenix.ikonsongs2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder handed out by the bound services. It only holds a weak reference to the service, so
 * a client that keeps the binder does not keep a destroyed service alive.
 */
public class CacheBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    CacheBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
