/*
 * Reads versionName and versionCode through PackageManager and caches each in one static field.
 * That field is shared by every packageName argument, so once a value is cached it is returned
 * whichever package is asked for.
 */
package com.brisario.viewcommon.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

public class PackageUtil {

    /**
     * -1 marks an unknown value; a failed lookup stores -1 again, so the next call retries.
     */
    private static int versionCode = -1;
    private static String versionName;

    public static String getVersionName(Context context, String packageName) {
        // Empty or null results are not treated as cached and are fetched again.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        versionName = packageInfo == null ? "" : packageInfo.versionName;
        return versionName;
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, null);
    }

    public static int getVersionCode(Context context, String packageName) {
        if (versionCode != -1) {
            return versionCode;
        }
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        versionCode = packageInfo == null ? -1 : packageInfo.versionCode;
        return versionCode;
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, null);
    }

    public static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            // A null or empty pkg falls back to the calling app's own package; any exception, such
            // as an unknown name, yields null.
            pkg = TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg;
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception localError) {
            return null;
        }
    }
}
