/*
 * Resolves the app's distribution channel from a manifest meta-data entry and caches it in a
 * static field. readMetaData does the lookup and turns every failure into an empty string: a null
 * context, no package manager, a lookup exception, no meta-data bundle or a missing key.
 */
package com.brisario.viewcommon.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.brisario.common.Constants;

public class AppChannel {
    public static String channel;
    public static String defaultChannel = "";
    public static Constants.UiType mode = Constants.UiType.UI;

    public static String getChannel(Context context) {
        // Only a non-empty value stays cached: an empty result leaves this test true, so the next
        // call reads the manifest again.
        if (TextUtils.isEmpty(channel)) {
            channel = readMetaData(context, "UMENG_CHANNEL");
        }
        return channel;
    }

    public static String readMetaData(final Context context, final String name) {
        if (context == null) {
            return "";
        }
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return "";
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final Exception e) {
            return "";
        }
        if (applicationInfo == null) {
            return "";
        }
        final Bundle metaData = applicationInfo.metaData;
        if (metaData == null) {
            return "";
        }
        final Object val = metaData.get(name);
        // Non-string values are turned into text, so an integer entry 123 comes back as "123".
        return val != null ? val.toString() : "";
    }
}
