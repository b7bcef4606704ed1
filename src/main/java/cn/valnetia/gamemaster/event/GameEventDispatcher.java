/*
 * Fans app and network events out to registered GameObserver instances on the main thread. The
 * notify methods can be called from any thread; each wraps its payload in a Message with a fixed
 * id and sends it to a Handler bound to the main Looper. handleMessage copies the observer list
 * and calls the callback matching the id on each entry of the copy. ObserverList guards its list
 * with its own monitor and keeps each observer at most once.
 */
package cn.valnetia.gamemaster.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valnetia.gamemaster.data.InstalledAppList;

import com.dalvolin.common.net.NetworkStateCallback;

import java.util.ArrayList;
import java.util.List;

public class GameEventDispatcher {

    private final static GameEventDispatcher instance = new GameEventDispatcher();

    private final ObserverList observers = new ObserverList();

    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Looping over the copied array lets a callback call addObserver or removeObserver
            // without a ConcurrentModificationException; such changes take effect from the next
            // message on.
            final GameObserver[] cache = observers.snapshot();
            if (cache == null) {
                return;
            }
            // Message ids are 4 for a network type, 8 for app info and 9 for a package name. Other
            // ids reach no observer.
            switch (msg.what) {
                case 4:
                    NetworkStateCallback.NetworkType networkType = (NetworkStateCallback.NetworkType) msg.obj;
                    for (GameObserver observer : cache) {
                        observer.onNetworkType(networkType);
                    }
                    break;
                case 8:
                    InstalledAppList.InstalledApp appInfo = (InstalledAppList.InstalledApp) msg.obj;
                    for (GameObserver observer : cache) {
                        observer.onAppInfo(appInfo);
                    }
                    break;
                case 9:
                    String event = (String) msg.obj;
                    for (GameObserver observer : cache) {
                        observer.onPackageEvent(event);
                    }
                    break;
            }
        }
    };

    private GameEventDispatcher() {
        // Nothing
    }

    public static GameEventDispatcher getInstance() {
        return instance;
    }

    private void sendEvent(int msgId, Object obj) {
        // Messages are handled one at a time on the main thread, in the order they were sent.
        handler.sendMessage(handler.obtainMessage(msgId, obj));
    }

    public void addObserver(GameObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(GameObserver observer) {
        observers.remove(observer);
    }

    public void notifyAppInfo(InstalledAppList.InstalledApp appInfo) {
        sendEvent(8, appInfo);
    }

    public void notifyPackage(String packageName) {
        sendEvent(9, packageName);
    }

    public void notifyReset() {
        sendEvent(27, null);
    }

    private static class ObserverList {

        private final List<GameObserver> observers = new ArrayList<>(16);

        ObserverList() {
            // Nothing
        }

        public void add(GameObserver observer) {
            insert(observers.size(), observer);
        }

        /**
         * index must lie in 0..size or ArrayList.add throws IndexOutOfBoundsException; an observer
         * already present by equals is ignored, so adding twice registers it once.
         */
        public void insert(int index, GameObserver observer) {
            if (observer == null) {
                throw new IllegalArgumentException("The observer can not be null");
            }
            synchronized (this) {
                if (!observers.contains(observer)) {
                    observers.add(index, observer);
                }
            }
        }

        public void remove(GameObserver observer) {
            synchronized (this) {
                observers.remove(observer);
            }
        }

        /**
         * Returns a fresh array sized to the current count, empty rather than null when no
         * observer is registered.
         */
        GameObserver[] snapshot() {
            synchronized (this) {
                GameObserver[] result = new GameObserver[observers.size()];
                observers.toArray(result);
                return result;
            }
        }
    }
}
