/*
 * Base class for permission-request callbacks. It tracks which requested names are still
 * unanswered and decides when the request is finished. PermissionsManager records the names
 * through addPendingPermissions and then reports each outcome through onPermissionStateChanged or
 * onPermissionResult. A return value of true tells the manager to drop this callback. onAllGranted
 * and onPermissionFailed are always posted to the main looper, never run inline.
 */
package cn.valnetia.gamemaster.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dalvolin.common.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 权限请求结果回调
 */
public abstract class PermissionsResultAction {

    private final Set<String> pendingPermissions = new HashSet<>(1);
    private Looper looper;

    public PermissionsResultAction() {
        // The main looper, so that subclass callbacks run on the UI thread whatever thread reports
        // the result.
        looper = Looper.getMainLooper();
    }

    public abstract void onAllGranted();

    public abstract void onPermissionFailed(@NonNull String permission);

    /**
     * The default return of true treats an unknown permission like a granted one. A subclass that
     * returns false has onPermissionFailed called for that name instead.
     */
    public synchronized boolean onPermissionNotFound(@NonNull String permission) {
        Logger.debug("Xmbox", String.format("[%s] - Permission not found:%s", "PermissionsResultAction", permission));
        return true;
    }

    protected final synchronized boolean onPermissionResult(@NonNull String permission, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            return onPermissionStateChanged(permission, PermissionState.GRANTED);
        } else {
            return onPermissionStateChanged(permission, PermissionState.DENIED);
        }
    }

    /**
     * A DENIED result finishes the request at once. A GRANTED one finishes it only when it was the
     * last pending name. Otherwise false is returned and the callback keeps waiting.
     */
    protected final synchronized boolean onPermissionStateChanged(@NonNull String permission, @NonNull PermissionState state) {
        pendingPermissions.remove(permission);
        if (state == PermissionState.GRANTED) {
            if (pendingPermissions.isEmpty()) {
                new Handler(looper).post(this::onAllGranted);
                return true;
            }
        } else if (state == PermissionState.DENIED) {
            new Handler(looper).post(() -> notifyDenied(permission));
            return true;
        } else if (state == PermissionState.NOT_FOUND) {
            // onPermissionNotFound is called synchronously here. Its return decides between
            // posting a failure and counting the name as answered.
            if (!onPermissionNotFound(permission)) {
                new Handler(looper).post(() -> notifyNotFound(permission));
                return true;
            } else if (pendingPermissions.isEmpty()) {
                new Handler(looper).post(this::onAllGranted);
                return true;
            }
        }
        return false;
    }

    private void notifyDenied(@NonNull String permission) {
        onPermissionFailed(permission);
    }

    private void notifyNotFound(@NonNull String permission) {
        onPermissionFailed(permission);
    }

    protected final synchronized void addPendingPermissions(final String[] permissions) {
        Collections.addAll(pendingPermissions, permissions);
    }

}
