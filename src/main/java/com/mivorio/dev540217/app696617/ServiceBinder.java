package com.mivorio.dev540217.app696617;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound local service to its clients. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
