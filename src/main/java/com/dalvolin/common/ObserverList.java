/*
 * Base class for thread-safe listener registries. add and remove lock on the item list and ignore
 * null, and add also skips entries already present. Subclasses iterate over the copy returned by
 * snapshot, so callbacks run outside the lock and may add or remove listeners while a pass is
 * under way.
 */
package com.dalvolin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class ObserverList<T> {

    /**
     * Also serves as the lock object for every read and write of the list.
     */
    @NonNull
    protected final List<T> items;

    public ObserverList() {
        this(4);
    }

    public ObserverList(int initialSize) {
        this.items = new ArrayList<>(initialSize);
    }

    public boolean add(@Nullable T listener) {
        if (listener != null) {
            synchronized (items) {
                // Duplicates are found with equals, so adding an equal listener a second time
                // leaves the list unchanged and returns false.
                if (!items.contains(listener)) {
                    return items.add(listener);
                }
            }
        }
        return false;
    }

    public boolean remove(@Nullable T listener) {
        if (listener != null) {
            synchronized (items) {
                return items.remove(listener);
            }
        }
        return false;
    }

    @Nullable
    protected final List<T> snapshot() {
        synchronized (items) {
            // An empty registry yields null instead of an empty copy, so callers can skip work
            // with a single null check.
            if (items.isEmpty()) {
                return null;
            }
            return new ArrayList<>(items);
        }
    }

}
