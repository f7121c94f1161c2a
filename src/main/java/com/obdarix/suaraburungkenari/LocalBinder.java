package com.obdarix.suaraburungkenari;

import android.os.Binder;

/**
 * Hands a bound client in this process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
