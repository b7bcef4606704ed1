/*
 * Starts game downloads from the UI. A single game is wrapped in a list, the network is checked,
 * and storage permissions are requested; the permission result comes back through a callback. The
 * install-unknown-apps check then decides whether each game is given a new StartDownloadGameState.
 * With no connection, each game only gets an error toast. The helper also supplies localized game
 * names and target file paths.
 */
package cn.valnetia.gamemaster.download;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.download.manager.StartDownloadGameState;
import cn.valnetia.gamemaster.finddreambox.ActivityFindDreamBoxMain;
import cn.valnetia.gamemaster.permission.PermissionsManager;
import cn.valnetia.gamemaster.permission.PermissionsResultAction;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.common.Callback;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {

    /**
     * 启动下载
     */
    public static void downloadGame(final Activity activity, final DisplayGame displayGame, boolean isJump) {

        List<DisplayGame> selectedGames = new ArrayList<>();

        // A null activity or game stops the flow with a log entry, so downloadGames always
        // receives a non-null activity and a one-item list from this path.
        if (null != activity && null != displayGame) {
            selectedGames.add(displayGame);
        } else {
            logDownload(String.format("[%s] - set download event error:params null", "DownloadHelper"));
            return;
        }

        downloadGames(activity, selectedGames, isJump);
    }

    /**
     * @param activity        当前Activity
     * @param displayGames    资源列表
     * @param needJumpToMGame 是否需要跳转首页
     */
    private static void downloadGames(final Activity activity,
                                      final List<DisplayGame> displayGames,
                                      boolean needJumpToMGame) {
        // An empty list ends the flow before any network check, toast or permission prompt.
        if (displayGames.isEmpty()) {
            return;
        }

        NetworkMonitor networkMonitor = NetworkMonitor.peekInstance();
        boolean isAvailableNetwork = networkMonitor.isConnected();

        if (isAvailableNetwork) {
            boolean isWifi = networkMonitor.isWifi();

            // A connection that is not wifi only gets a warning toast, and the flow still goes on
            // to the permission request.
            if (!isWifi) {
                Logger.debug("XmboxDownload", String.format("[%s] - setDownloadEvent isWifi=false", "APK"));
                UiHelper.showToastById(R.string.toast_download_not_wifi);
            }

            // The lambda runs later, when the permission manager reports a result, so the download
            // starts asynchronously.
            requestStoragePermissions(activity, (auth) -> onPermissionResult(activity, displayGames, needJumpToMGame, auth));

        } else {
            // With no connection nothing is downloaded, and every game in the list gets its own
            // error toast that names it in the current locale.
            for (DisplayGame downloadGame : displayGames) {
                UiHelper.showToast(String.format(UiHelper.getStringById(null, R.string.toast_message_net_error_download_single),
                        getGameName(activity, downloadGame), 7));
            }
        }
    }

    /**
     * 请求存储权限结果回调
     */
    private static void onPermissionResult(Activity activity, List<DisplayGame> gameList, boolean needJumpToMGame, Boolean auth) {
        // auth is only logged, and the flow continues whether or not storage access was granted.
        Log.d("XmboxDownload", String.format("request external write permisson result:%s", auth));
        // A true result means the install-permission dialog has already been posted, so this
        // attempt ends without downloading and nothing here retries it.
        if (checkInstallPermission()) {
            Logger.debug("XmboxDownload",
                    String.format("[%s] - tryShowDownloadAccelDialog install permission denied", "APK"));
            return;
        }
        startDownload(activity, gameList, needJumpToMGame);
    }

    private static void requestStoragePermissions(Activity activity, Callback<Boolean> callback) {
        String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Both permissions are requested together. The callback gets true only when all are
        // granted and false on any failure.
        PermissionsManager.getInstance().requestPermissions(activity, new String[]{readPermission, writePermission}, new PermissionsResultAction() {
            @Override
            public void onAllGranted() {
                callback.call(true);
            }

            @Override
            public void onPermissionFailed(String s) {
                callback.call(false);
            }
        });
    }

    /**
     * @return 是否需要弹出应用安装权限提示弹窗
     */
    private static boolean checkInstallPermission() {
        InstallPermissionHelper helper = new InstallPermissionHelper();
        // Besides answering, this has a side effect: when the permission is missing, it posts the
        // explanatory dialog before returning true.
        if (helper.needsInstallPermission()) {
            helper.requestInstallPermission();
            return true;
        }
        return false;
    }

    /**
     * 启动下载
     *
     * @param activity        当前Activity
     * @param displayGameList 游戏列表
     * @param needJumpToGame  是否需要跳转游戏首页
     */
    private static void startDownload(Activity activity, List<DisplayGame> displayGameList, boolean needJumpToGame) {

        Logger.debug("XmboxDownload", String.format("[%s] - startDownload needJumpToMainGame=%s", "APK", needJumpToGame));
        if (needJumpToGame) {
            jumpToMainGame(activity);
        }
        // Null entries are skipped. Every other game gets its own new StartDownloadGameState,
        // applied with the activity as context.
        for (DisplayGame downloadGame : displayGameList) {
            if (null == downloadGame) continue;
            downloadGame.setGameState(new StartDownloadGameState(), activity);
        }
    }

    /**
     * 跳转到游戏主页面，并关闭搜索页面
     */
    public static void jumpToMainGame(Activity activity) {
        // The search page is closed after 100 ms, while the main page is started right away.
        if (activity instanceof ActivitySearchGame) {
            ((ActivitySearchGame) activity).closeWithDelay(100L);
        }
        UiHelper.startActivity(activity, ActivityFindDreamBoxMain.class);
    }

    /**
     * 根据当前语言返回游戏应用名称
     *
     * @param context     当前页面上下文，Context
     * @param displayGame 游戏模型，DisplayGame
     */
    public static String getGameName(Context context, DisplayGame displayGame) {
        String localGameName;

        // Example: with a Chinese locale the Cn label is read, and if it is null or empty,
        // whatever getAppLabel returns is used instead.
        if (UiHelper.isChineseLocale(context)) {
            localGameName = displayGame.getAppLabelCn();
        } else {
            localGameName = displayGame.getAppLabelEn();
        }

        if (TextUtils.isEmpty(localGameName)) {
            localGameName = displayGame.getAppLabel();
        }

        return localGameName;
    }

    /**
     * 用下载路径加上文件地址的后缀名拼出本地文件路径
     * @param downloadPath 本地下载路径
     * @param fileUrl      文件下载地址
     */
    public static String buildTargetPath(String downloadPath, String fileUrl) {
        // A null or empty argument returns the empty string instead of a path.
        if (StringUtil.isEmpty(fileUrl) || StringUtil.isEmpty(downloadPath)) {
            return "";
        }

        // 获取后缀名位置
        int last = fileUrl.lastIndexOf(".");

        // A URL with no dot also gives the empty string.
        if (last < 0) {
            return "";
        }

        // Example: downloadPath "/cache/123" and fileUrl "dl/pkg/game.apk" give the suffix ".apk"
        // and the result "/cache/123.apk". The suffix starts at the last dot anywhere in the URL.
        String suffix = fileUrl.substring(last);
        return String.format("%s%s", downloadPath, suffix);
    }

    private static void logDownload(String log) {
        Logger.debug("XmboxDownload", log);
    }

}
