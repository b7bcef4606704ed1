/*
 * A Handler that holds its target only through a weak reference, so queued messages do not keep
 * the target reachable. Once the target has been collected, handleMessage drops incoming messages
 * instead of calling onMessage.
 */
package com.dalvolin.common;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> ref;

    public WeakHandler(T object) {
        // The no-argument Handler constructor binds to the Looper of the constructing thread.
        super();
        this.ref = new WeakReference<>(object);
    }

    @Override
    public final void handleMessage(@NonNull Message msg) {
        T object = ref.get();
        if (object != null) {
            onMessage(object, msg);
        }
    }

    protected abstract void onMessage(@NonNull T object, @NonNull Message msg);

}
