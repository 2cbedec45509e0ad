package com.valvoria.didi.kempot.offline.ambyar;

import android.os.Binder;

/**
 * Hands a bound caller the service it is bound to.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
