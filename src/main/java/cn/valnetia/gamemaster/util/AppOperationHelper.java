/*
 * Opens the system installer for a downloaded APK and launches installed games, reporting failures
 * by toast. installApk checks the extension, parses the archive, builds a content or file URI
 * depending on the API level, and hands a VIEW intent to UiHelper.startActivitySafely, whose
 * result it returns. Game launches go through AppLaunchHelper and show a toast on failure.
 */
package cn.valnetia.gamemaster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

import java.io.File;

public class AppOperationHelper {
    private static final String LOG_TAG = "AppOperationUtil";

    public static boolean installApk(Context context, File file) {
        if (!file.getName().endsWith(".apk")) {
            return false;
        }

        // A null PackageInfo means the file is missing or cannot be parsed as a package, so no
        // installer is opened.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (info == null) {
            Logger.error("XmboxGameInstall", String.format("[%s] - install apk file not exist", LOG_TAG));
            UiHelper.showToastById(R.string.toast_apk_file_abnormal);
            return false;
        }

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String packageName = context.getPackageName();
                // From API 24 a file URI cannot be shared with another app, so the file is served
                // through the FileProvider with authority "<package>.download" and read access is
                // granted. getUriForFile throws when the file lies outside that provider's paths.
                uri = FileProvider.getUriForFile(context, packageName + ".download", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (RuntimeException e) {
            return false;
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return UiHelper.startActivitySafely(context, intent);
    }

    public static void startGame(Context context, String packageName) {
        startGameWithFallback(context, packageName, 0);
    }

    public static void startGameWithFallback(Context context, String packageName, int failedTextRes) {
        if (!AppLaunchHelper.launchPackage(context, packageName)) {
            // Zero or a negative value selects the default message; startGame passes 0.
            if (failedTextRes <= 0) {
                failedTextRes = R.string.text_start_game_failed;
            }
            UiHelper.showToastById(failedTextRes);
        }
    }
}
