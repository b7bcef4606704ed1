/*
 * Base class whose callbacks do nothing, so a subclass overrides only the events it needs;
 * GameEventDispatcher calls them on the main thread.
 */
package cn.valnetia.gamemaster.event;

import cn.valnetia.gamemaster.data.InstalledAppList;

import com.dalvolin.common.net.NetworkStateCallback;

public abstract class GameObserver {

    public void onNetworkType(NetworkStateCallback.NetworkType networkType) {
        // Nothing
    }

    public void onAppInfo(InstalledAppList.InstalledApp app) {
        // Nothing
    }

    public void onPackageEvent(String packageName) {
        // Nothing
    }
}
