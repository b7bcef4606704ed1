/*
 * Tells whether the caller is running on the Android main looper's thread.
 */
package com.dalvolin.common.thread;

import android.os.Looper;

public class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
