/*
 * Keeps a process-wide view of connectivity for the app. A broadcast receiver on the application
 * context reacts to connectivity broadcasts, and a background check queued on PoolExecutors turns
 * the active network into a NetworkType. Every result goes through NetworkChangeHandler, which
 * updates the connected, wifi and mobile flags. Only when the type differs from the previous one
 * does it notify the listener field, if set, and NetworkStateDispatcher. The first check is queued
 * at construction, so the flags read false until it finishes.
 */
package com.dalvolin.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.brisario.common.Constants;
import com.dalvolin.common.Logger;
import com.dalvolin.common.thread.PoolExecutors;

/**
 * 网络状态监听管理类
 *
 */
public class NetworkMonitor implements NetworkStateCallback {


    /**
     * Created once in getInstance by double-checked locking; volatile ensures other threads see a
     * fully built instance.
     */
    private static volatile NetworkMonitor sInstance = null;

    // 网络类型
    private NetworkType networkType = null;

    // 回调接口
    private NetworkStateListener listener;

    /**
     * These three flags are written by the mark methods on whichever thread delivers a result, and
     * read without locking by isConnected and isWifi; volatile makes each write visible.
     */
    private volatile boolean connected;

    private volatile boolean wifi;

    private volatile boolean mobile;

    /**
     * One shared instance for the receiver and every check thread, so all results are serialized
     * on its lock.
     */
    private final NetworkChangeHandler handler;

    private final Context appContext;


    private interface NetworkTypeCallback {
        void onNetworkType(NetworkType networkType);
    }

    private static class NetworkTypeResolver {

        /**
         * Maps a NetworkInfo to a NetworkType. A mobile subtype that
         * MobileNetworkTypes.fromSubtype reports as UNKNOWN becomes MOBILE_4G. Types that are
         * neither mobile nor WiFi become UNKNOWN.
         */
        private static NetworkType resolve(@NonNull Context context, @NonNull NetworkInfo networkInfo) {
            if (!networkInfo.isConnectedOrConnecting()) {
                return NetworkType.DISCONNECT;
            }
            switch(networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    NetworkType networkType = MobileNetworkTypes.fromSubtype(context, networkInfo.getSubtype());
                    if (networkType == NetworkType.UNKNOWN) {
                        return NetworkType.MOBILE_4G;
                    }
                    return networkType;
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkType.WIFI;
                default:
                    Logger.warn("XmboxNet", String.format("[%s] - NetworkInfo.getType() return: %s",
                            "NetManager", networkInfo.getType()));
                    return NetworkType.UNKNOWN;
            }
        }

    }

    private static class NetworkChangeHandler implements NetworkTypeCallback {

        private final NetworkMonitor monitor;

        public NetworkChangeHandler(@NonNull NetworkMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public synchronized void onNetworkType(NetworkType networkType) {
            Logger.debug("XmboxNet", String.format("[%s] - network type:%s", "NetManager", networkType));
            switch (networkType) {
                case DISCONNECT:
                // default shares the disconnected branch, so any type not listed below clears all
                // three flags.
                default:
                    monitor.markDisconnected();
                    break;
                case WIFI:
                    monitor.markWifi();
                    break;
                case MOBILE_5G:
                case MOBILE_4G:
                case MOBILE_3G:
                case MOBILE_2G:
                // UNKNOWN is counted as a mobile connection for the flags.
                case UNKNOWN:
                    monitor.markMobile();
                    break;
            }
            // The flags are refreshed on every call, but listeners hear only about changes; for
            // example, WIFI followed by WIFI notifies once.
            if (monitor.updateNetworkType(networkType)) {
                monitor.notifyListeners();
            }
        }

    }

    private static class ConnectivityReceiver extends BroadcastReceiver {

        private final NetworkChangeHandler changeHandler;

        public ConnectivityReceiver(@NonNull NetworkChangeHandler changeHandler) {
            this.changeHandler = changeHandler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored; the filter registered in the constructor contains only
            // CONNECTIVITY_ACTION.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                // 表示网络断开，不需要异步干活。
                Logger.debug("XmboxNet", String.format("[%s] - extra EXTRA_NO_CONNECTIVITY is true means the internet disconnects!!!", "NetManager"));
                changeHandler.onNetworkType(NetworkType.DISCONNECT);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // 网络状态变化，可能没有完全连上，需要异步。
                Logger.debug("XmboxNet", String.format("[%s] - extra CONNECTIVITY_ACTION", "NetManager"));
                // Each broadcast queues its own check task under the "netManager" name.
                PoolExecutors.execute("netManager", new ConnectivityCheckThread(context, changeHandler));
            }
        }
    }

    /**
     * Extends Thread but is passed to PoolExecutors as a task. Each run looks up the active
     * network once and reports the resulting type to the callback.
     */
    private static class ConnectivityCheckThread extends Thread {

        private final Context context;

        private final NetworkTypeCallback callback;

        public ConnectivityCheckThread(Context context, NetworkTypeCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    callback.onNetworkType(NetworkType.DISCONNECT);
                    return;
                }
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // isConnected is stricter than the isConnectedOrConnecting check in the resolver,
                // so a network that is still connecting is reported here as DISCONNECT.
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    callback.onNetworkType(NetworkType.DISCONNECT);
                    return;
                }
                if (ConnectivityManager.TYPE_WIFI == activeNetwork.getType()) {
                    callback.onNetworkType(NetworkType.WIFI);
                    return;
                }
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    callback.onNetworkType(NetworkTypeResolver.resolve(context, activeNetwork));
                    return;
                }
            } catch (RuntimeException e) {
                Logger.error("XmboxNet", "", e);
            }
            // Reached for active network types other than WiFi and mobile, and after a caught
            // exception.
            callback.onNetworkType(NetworkType.DISCONNECT);
        }
    }


    /**
     * 获取实例
     */
    public static NetworkMonitor getInstance(Context context) {
        // Only the first caller's context is used; contexts passed in later calls are ignored once
        // the instance exists.
        if (sInstance == null) {
            synchronized (NetworkMonitor.class) {
                if (sInstance == null) {
                    sInstance = new NetworkMonitor(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null until getInstance has run, and never creates the monitor itself.
     */
    public static NetworkMonitor peekInstance() {
        return sInstance;
    }

    /**
     * 监听网络状态变化
     */
    private NetworkMonitor(@NonNull Context context) {
        // Keeping the application context lets the singleton and its receiver hold no reference to
        // the caller's activity or service.
        this.appContext = context.getApplicationContext();
        this.handler = new NetworkChangeHandler(this);

        //监听网络变化广播
        ConnectivityReceiver receiver = new ConnectivityReceiver(handler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered before the initial check is queued, so a change that arrives
        // during startup is still observed.
        appContext.registerReceiver(receiver, filter);

        //监听线程
        PoolExecutors.execute("netManager", new ConnectivityCheckThread(this.appContext, this.handler));
    }


    /**
     * 网络监听接口
     */
    public interface NetworkStateListener {

        /**
         * 当网络状态变化时，会调用此回调
         *
         * @param newNetworkType 联网类型。可能的值有：{@link NetworkType#WIFI}, {@link NetworkType#MOBILE_5G},
         *                 {@link NetworkType#MOBILE_4G}, {@link NetworkType#MOBILE_3G}, {@link NetworkType#MOBILE_2G},
         *                 {@link NetworkType#UNKNOWN}, {@link NetworkType#DISCONNECT}
         */
        void onNetworkStateChanged(@NonNull Context context, @NonNull NetworkType newNetworkType);

    }

    /**
     * Mark the monitor as Mobile connected.
     */
    private void markMobile() {
        this.connected = true;
        this.mobile = true;
        this.wifi = false;
    }

    /**
     * Mark the monitor as Wifi connected.
     */
    private void markWifi() {
        this.connected = true;
        this.wifi = true;
        this.mobile = false;
    }


    /**
     * Mark the monitor as Disconnected.
     */
    private void markDisconnected() {
        this.connected = false;
        this.wifi = false;
        this.mobile = false;
    }

    /**
     * Runs while holding this monitor's lock and, when called from onNetworkType, the handler's
     * lock too. Listener callbacks therefore run on the reporting thread with both locks held.
     */
    private synchronized void notifyListeners() {
        if (this.listener != null) {
            this.listener.onNetworkStateChanged(appContext, this.networkType);
        }
        NetworkStateDispatcher.getInstance().dispatch(this.networkType);
    }

    /**
     * Records the type and returns true only when it changed. The first result always counts as a
     * change because networkType starts as null, which the log shows as -1.
     */
    private synchronized boolean updateNetworkType(NetworkType newNetworkType) {
        if (Logger.isDebugEnabled("XmboxNet")) {
            Logger.debug("XmboxNet", String.format("[%s] - Connection Changed notifyListener newNetworkType:[%s]", "NetManager", newNetworkType));
        }
        if (this.networkType == newNetworkType) {
            return false;
        }
        if (Logger.isDebugEnabled("XmboxNet")) {
            Logger.debug("XmboxNet", String.format(Constants.LOCALE, "[%s] - Connection Changed: %d -> %d", "NetManager",
                    this.networkType == null ? -1 :this.networkType.value, newNetworkType.value));
        }
        this.networkType = newNetworkType;
        return true;
    }

    /**
     * 是否连接上网络
     *
     * @return true: 认为连上了网
     */
    public boolean isConnected() {
        // Lock-free read of a volatile flag; it stays false until the first check completes.
        return connected;
    }

    /**
     * 是否连接上WiFi网络
     *
     * @return true: 认为连上了Wi-Fi网
     */
    public boolean isWifi() {
        return wifi;
    }

}
