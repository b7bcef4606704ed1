/*
 * Holds one process-wide listener list and sends each load outcome to the listeners on it. Each
 * dispatch method iterates the list returned by snapshot() and returns early when that is null.
 */
package cn.valnetia.gamemaster.data;

import com.dalvolin.common.ObserverList;

import java.util.List;

/**
 * Process-wide singleton that fans load succeeded, empty, failed and finished events out to
 * registered listeners.
 */
public class EventDispatcher extends ObserverList<EventDispatcher.EventListener> {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final EventDispatcher instance = new EventDispatcher();
    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    /**
     * Listeners are called synchronously, in list order, on the calling thread. An exception from
     * one listener stops delivery to the listeners after it.
     */
    public void dispatchLoadSucceeded() {
        final List<EventDispatcher.EventListener> list = snapshot();
        if (list == null) {
            return;
        }
        for (EventDispatcher.EventListener listener: list) {
            listener.onLoadSucceeded();
        }
    }

    public void dispatchLoadEmpty() {
        final List<EventDispatcher.EventListener> list = snapshot();
        if (list == null) {
            return;
        }
        for (EventDispatcher.EventListener listener: list) {
            listener.onLoadEmpty();
        }
    }

    /**
     * The status value is passed through unchanged; no range is enforced here.
     */
    public void dispatchLoadFailed(int status) {
        final List<EventDispatcher.EventListener> list = snapshot();
        if (list == null) {
            return;
        }
        for (EventDispatcher.EventListener listener: list) {
            listener.onLoadFailed(status);
        }
    }

    public void dispatchLoadFinished() {
        final List<EventDispatcher.EventListener> list = snapshot();
        if (list == null) {
            return;
        }
        for (EventDispatcher.EventListener listener: list) {
            listener.onLoadFinished();
        }
    }

    /**
     * Each callback runs on whichever thread called the matching dispatch method.
     */
    public interface EventListener {
        void onLoadSucceeded();
        void onLoadFailed(int status);
        void onLoadEmpty();
        void onLoadFinished();
    }

}
