package com.valmetra.musictube.utimate.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> reference;

    public WeakHandler(T data) {
        reference = new WeakReference<T>(data);
    }

    public T getReference() {
        return reference.get();
    }
}
