/*
 * Lists the apps installed on the device as InstalledApp entries and keeps the last result as a
 * cache. queryInstalledApps asks the PackageManager for every app. It drops system apps unless
 * told to keep them, always drops the calling app itself, flags each app that requests a
 * permission starting with a fixed prefix, and then replaces the copy-on-write cache.
 * getInstalledApps serves the cache when it is non-empty and not bypassed, and otherwise queries
 * again. loadAsync runs a query on a pool thread and then calls the optional callback.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.valnetia.gamemaster.AppMain;
import com.brisario.common.Callback;
import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.thread.PoolExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Record package name and app name
 */
public class InstalledAppList {

    /**
     * The label is resolved once, when the entry is built; the icon is loaded fresh on each
     * request.
     */
    public static class InstalledApp {

        private final ApplicationInfo appInfo;

        private final String label;

        private final boolean sdkEmbedded;

        public InstalledApp(@NonNull ApplicationInfo ai, @NonNull String label, boolean isSDKEmbedded) {
            this.appInfo = ai;
            this.label = label;
            this.sdkEmbedded = isSDKEmbedded;
        }

        public String getPackageName() {
            return appInfo.packageName;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Nothing is cached. The result is null when there is no PackageManager or when loading
         * throws a runtime exception.
         */
        @Nullable
        public Drawable loadIcon(@NonNull Context context) {
            Drawable result = null;
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    result = appInfo.loadIcon(pm);
                }
                catch (RuntimeException ignored) {
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "InstalledApp {" +
                    "app=" + appInfo.packageName +
                    ", label='" + label + '\'' +
                    ", isSDKEmbed=" + sdkEmbedded +
                    '}';
        }
    }

    /**
     * A permission shorter than this prefix can't start with it, so the length test skips it
     * before startsWith is called.
     */
    private static final int SDK_PERMISSION_MIN_LENGTH = "com.dalvolin.permission.USE_SDK".length();

    /**
     * cache the app list
     */
    private static volatile List<InstalledApp> cachedApps = null;

    /**
     * 异步加载安装App的列表
     * @param context Context
     * @param callback 回调（可为null）
     */
    public static void loadAsync(@NonNull Context context, Callback<Void> callback) {
        // The callback runs on the pool thread, not on the caller's thread.
        PoolExecutors.execute("installed-app-list", () -> loadAndNotify(context, callback));
    }

    private static void loadAndNotify(@NonNull Context context, Callback<Void> callback) {
        // Always leaves out system apps. The callback runs even when the query returned null.
        queryInstalledApps(context, false);
        if (callback != null) {
            callback.call(null);
        }
    }


    /**
     * @see #loadAsync(Context, Callback)
     */
    @Nullable
    public static List<InstalledApp> getInstalledApps(boolean ignoreCache) {

        Logger.debugLong("Xmbox", String.format("[%s] - get installed apps real:%s, cached app list size:%s",
                "InstalledApp", ignoreCache, (cachedApps == null) ? 0 : cachedApps.size()));
        // An empty cached list counts as a miss, so it triggers a new query. A query made
        // elsewhere with needSystem set also fills this cache, so the cached list can include
        // system apps.
        if (cachedApps != null && !cachedApps.isEmpty()) {
            if (!ignoreCache) {
                return cachedApps;

            }
        }
        // Uses the application context and always leaves out system apps.
        return queryInstalledApps(AppMain.getAppContext(), false);
    }

    /**
     * @see #loadAsync(Context, Callback)
     * @param context  Context
     * @param needSystem 是否返回系统App信息
     * @return App列表. null表示出错或没有App
     */
    @Nullable
    public static List<InstalledApp> queryInstalledApps(@NonNull Context context, boolean needSystem) {

        Logger.debug("Xmbox", String.format("[%s] - real get installed apps, include system:%s",
                "InstalledApp", needSystem));
        final String itsName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            final List<ApplicationInfo> installedApps;
            try {
                installedApps = pm.getInstalledApplications(0);
            }
            catch (RuntimeException e) {
                Logger.error("", "get installed apps error", e);
                return null;
            }
            // An empty list returns null and leaves the cache unchanged, the same as a missing
            // PackageManager or a failed query.
            if (!installedApps.isEmpty()) {
                final List<InstalledApp> result = new ArrayList<>(installedApps.size());
                for (ApplicationInfo app : installedApps) {
                    // Without needSystem, an app is kept only when its uid passes
                    // IoUtil.isInUidRange and FLAG_SYSTEM is clear.
                    if (needSystem || (IoUtil.isInUidRange(app.uid) && ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0))) {
                        if (!IoUtil.equalsSafe(itsName, app.packageName)) {
                            String label = app.loadLabel(pm).toString();
                            // hasSdkPermission makes one more PackageManager call for each kept
                            // app.
                            result.add(new InstalledApp(app, label, hasSdkPermission(pm, app.packageName)));
                        }
                    }
                }
                // The cache gets a copy-on-write copy and the caller gets the plain list. The
                // cache is replaced after every query that got apps back, and it may end up empty
                // if every app was filtered out.
                cachedApps = new CopyOnWriteArrayList<>(result);
                Logger.debugLong("Xmbox", String.format("[%s] - real get installed apps size:[%s]", "InstalledApp", result.size()));
                return result;
            }
        }
        return null;
    }

    /**
     * 是否有声明接入SDK的权限
     * @param pm PackageManager
     * @param packageName 包名
     * @return true表示有该权限
     */
    public static boolean hasSdkPermission(@NonNull PackageManager pm, @NonNull String packageName) {
        // Any exception from getPackageInfo, such as NameNotFoundException for a package removed
        // since it was listed, counts as not having the permission.
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo == null) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        final String[] permissions = packageInfo.requestedPermissions;
        if (permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (permission != null) {
                if (permission.length() >= SDK_PERMISSION_MIN_LENGTH) {
                    // Prefix match: a longer permission name that begins with this text also
                    // counts.
                    if (permission.startsWith("com.dalvolin.permission.USE_SDK")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
