/*
 * Process-wide registry of StateListener callbacks, fed by NetworkMonitor each time the network
 * type changes. The holder class creates the single instance on the first getInstance call, and
 * JVM class initialization makes that thread-safe. dispatch walks a snapshot, so a listener added
 * or removed during a dispatch takes effect from the next one. Callbacks run on the calling thread
 * in registration order.
 */
package com.dalvolin.common.net;

import androidx.annotation.NonNull;

import com.dalvolin.common.ObserverList;

import java.util.List;

public class NetworkStateDispatcher extends ObserverList<NetworkStateDispatcher.StateListener> {

    private static class InstanceHolder {
        private static final NetworkStateDispatcher INSTANCE = new NetworkStateDispatcher();
    }

    public static NetworkStateDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * No exception is caught here, so a listener that throws stops the loop, and the listeners
     * after it are not called for that change.
     */
    public void dispatch(NetworkStateCallback.NetworkType newNetworkType) {
        List<StateListener> list = snapshot();
        if (list != null) {
            for (StateListener item : list) {
                item.onEvent(newNetworkType);
            }
        }
    }

    public interface StateListener {

        /**
         * 当网络状态变化时，会调用此回调
         *
         * @param newNetworkType 联网类型。可能的值有：<br>
         *                       {@link NetworkStateCallback.NetworkType#WIFI}<br>
         *                       {@link NetworkStateCallback.NetworkType#MOBILE_5G}<br>
         *                       {@link NetworkStateCallback.NetworkType#MOBILE_4G}<br>
         *                       {@link NetworkStateCallback.NetworkType#MOBILE_3G}<br>
         *                       {@link NetworkStateCallback.NetworkType#MOBILE_2G}<br>
         *                       {@link NetworkStateCallback.NetworkType#UNKNOWN}<br>
         *                       {@link NetworkStateCallback.NetworkType#DISCONNECT}<br>
         */
        void onEvent(@NonNull NetworkStateCallback.NetworkType newNetworkType);

    }

}
