/*
 * Starts another installed app through the launch intent that the package manager reports for it.
 * launchPackage returns false when no intent is found or when starting it throws; otherwise it
 * returns true.
 */
package cn.valnetia.gamemaster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

public class AppLaunchHelper {

    public static boolean launchPackage(Context ctx, String pckName) {
        try {
            Intent intent = getLaunchIntent(ctx, pckName);
            if (intent == null) return false;
            ctx.startActivity(intent);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }


    @Nullable
    private static Intent getLaunchIntent(Context ctx, String pckName) {
        final PackageManager packageManager = ctx.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        Intent intent = null;
        try {
            // Null when the package is not installed or has no launcher entry; a lookup exception
            // is printed and also gives null.
            intent = packageManager.getLaunchIntentForPackage(pckName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

}
