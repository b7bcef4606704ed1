/*
 * A singleton Dispatcher that posts tasks through one Handler on the main looper. Its boolean
 * results come straight from Handler.post and postDelayed, which return false when the looper is
 * quitting.
 */
package com.dalvolin.common.thread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadDispatcher implements Dispatcher {

    /**
     * Bound to the main looper at class load, so callers on any thread can post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final MainThreadDispatcher INSTANCE = new MainThreadDispatcher();

    private MainThreadDispatcher() {
    }

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean post(Runnable task) {
        return handler.post(task);
    }

    @Override
    public boolean postDelayed(Runnable task, long delayInMilliseconds) {
        return handler.postDelayed(task, delayInMilliseconds);
    }

}
