/*
 * Static checks of the running API level: earlier than Android O, or exactly Android 7.1 (N_MR1).
 */
package cn.valnetia.gamemaster.util;

import android.os.Build;

public class AndroidVersionUtil {
    public static boolean isBeforeAndroidO() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static boolean isAndroid7() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }
}
