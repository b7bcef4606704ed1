/*
 * Checked by ConfigLoader between steps; true stops the load without calling onLoadFinished.
 */
package com.dalvolin.common.data;

public interface CancelChecker {
    boolean isCanceled();
}
