/*
 * Game action that sends errors to every listener in a shared map of download callbacks.
 */
package cn.valnetia.gamemaster.download;

import java.util.Map;

public abstract class CompositeGameAction extends BaseGameAction {

    private final Map<String, DownloadCallback> listeners;

    protected CompositeGameAction(Map<String, DownloadCallback> listeners)
    {
        this.listeners = listeners;
    }

    protected void dispatchError(int titleId, int strId, int errCode)
    {
        // The loop holds the map's lock while it iterates. The last argument is true only for the
        // first listener in the map's iteration order.
        synchronized (listeners) {
            int i = 0;
            for (DownloadCallback callback : listeners.values()) {
                callback.onError(titleId, strId, errCode, i == 0);
                i++;
            }
        }
    }

}
