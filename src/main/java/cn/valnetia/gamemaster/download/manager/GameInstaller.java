/*
 * Installs a downloaded game package, choosing the path by file suffix. A plain .apk goes straight
 * to the system installer, unless an Android folder sits beside it; then ObbInstallTask copies the
 * obb files first. An .xapk is unzipped and its obb folder copied by XapkInstallTask, and an .apks
 * is handed to ApkInstallViewModel. Each path moves the game through UNZIPING, INSTALL or
 * INSTALLED and calls InstallListenerHub so registered listeners hear of the change. A
 * ROM-specific dialog from MiuiOptimizeHelper can hold back the whole install until the user
 * chooses to continue.
 */
package cn.valnetia.gamemaster.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import cn.valnetia.gamemaster.AppException;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.apksinstaller.model.ApkInstallViewModel;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.dialog.MainPageDialog;
import cn.valnetia.gamemaster.download.BaseGameAction;
import cn.valnetia.gamemaster.download.InstallPermissionHelper;
import cn.valnetia.gamemaster.statistic.GameStatistics;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.util.ApkZipExtractor;
import cn.valnetia.gamemaster.util.AppOperationHelper;
import cn.valnetia.gamemaster.util.ObbFileCopier;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.FileUtil;
import com.brisario.viewcommon.util.LogUtil;
import com.brisario.viewcommon.util.RomUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.ObserverList;
import com.dalvolin.common.thread.PoolExecutors;
import com.dalvolin.dreambox.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于处理游戏安装操作动作的 实现类
 */
public class GameInstaller extends BaseGameAction {
    /**
     * The hub passes no game to this method, so a listener only learns that some install status
     * changed.
     */
    public interface InstallListener {
        void onStateChanged();
    }

    /**
     * Receives the user's choice from the optimization dialog; true means go ahead with the
     * install.
     */
    interface InstallCallback {
        void callBack(boolean success);
    }

    private static final String LOG_TAG = "XmboxGameInstall";

    /**
     * Set only by the File constructor; when null, startInstall asks PortalGameManager for the
     * download path instead.
     */
    private File installFile;
    // 静态引用一个activity，安装apks时作为上下文使用
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    // 使用系统的apk安装器安装的包名列表
    private static final List<String> pendingInstallPackages = new ArrayList<>();

    /**
     * The field is static, so this replaces the activity reference for every instance; installFile
     * stays null, so this instance takes the download-path branch.
     */
    public GameInstaller(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public GameInstaller(File installFile) {
        Logger.debug(LOG_TAG, String.format("[%s] - new install file:%s",
                "InstallGameState", installFile == null ? "" : installFile.getAbsolutePath()));
        this.installFile = installFile;
    }

    /**
     * MIUI优化检测
     *
     * @return true - 显示对话框， false - 未显示对话框
     */
    private boolean checkMiuiOptimize(InstallCallback installCallback) {
        // 小米手机上弹出关闭MIUI优化的提示
        return MiuiOptimizeHelper.showMiuiOptimizeDialog(installCallback);
    }

    @Override
    public void onGameSelected(Context context, DisplayGame game) {
        // When the dialog shows, the game is marked INSTALL and removed from downloads at once.
        // startInstall runs later only if the user picks install; choosing settings leaves the
        // game in INSTALL with nothing installed.
        if (checkMiuiOptimize(success -> onMiuiOptimizeResult(context, game, success))) {
            setInstallingStatus(game);
        } else {
            startInstall(context, game);
        }
    }

    private void onMiuiOptimizeResult(Context context, DisplayGame game, boolean result) {
        if (result) {
            startInstall(context, game);
        }
    }

    private void setInstallingStatus(DisplayGame game) {
        game.setGameStatus(GameStatus.INSTALL);
        // 从下载任务中移除
        DownloaderManager.removeDownloader(game.getPackageName());
    }

    /**
     * Two sources: an explicit installFile (only .apk or .apks act; other suffixes or a missing
     * file do nothing) or the recorded download path (.apk, .xapk or .apks).
     */
    private void startInstall(Context context, DisplayGame game) {
        if (null != installFile) {
            Logger.debug(LOG_TAG, String.format("Install game:%s, file:%s", game.getPackageName(), installFile.getAbsolutePath()));
            // Reported as succeeded before the install itself runs.
            onGameAction("succeed", context, game);
            try {
                setInstallingStatus(game);
                if (installFile.exists()) {
                    if (installFile.getName().endsWith(".apk")) {
                        installApkFile(context, installFile, game, null);
                    } else if (installFile.getName().endsWith(".apks")) {
                        installApks(game, installFile);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Reached whether or not the install threw, since RuntimeException is caught above;
            // the download-path branch below never starts the next pending download.
            DownloaderManager.startNextPending(context);
        } else {
            PortalGameManager portalGameManager = PortalGameManager.getInstance();
            String filePath = portalGameManager.getDownloadFilePath(context, game);
            Logger.debug(LOG_TAG, String.format("Install game:%s, file path:%s", game.getPackageName(), filePath));
            if (filePath != null) {
                if (filePath.endsWith(".apk")) {
                    // Only this route passes a permission helper, so installApkFile checks install
                    // permission only for download-path apks, and only when obb data exists.
                    installApkFile(context, new File(filePath), game, new InstallPermissionHelper());
                } else {
                    // 判断权限，没有权限则提示用户设置弹窗，不继续执行安装任务
                    InstallPermissionHelper installPermissionHelper = new InstallPermissionHelper();
                    // For .xapk and .apks, missing install permission stops here: the helper
                    // requests it and the game status is left as it was.
                    if (installPermissionHelper.needsInstallPermission()) {
                        installPermissionHelper.requestInstallPermission();
                    } else if (filePath.endsWith(".xapk")) {
                        // Returns without touching status when the helper reports that obb
                        // permission is needed.
                        if (InstallPermissionHelper.needRequestObbPermission(ActivityBase.getTopActivity())) {
                            return;
                        }
                        // Unzipping runs on the "install-apk" pool; onPreExecute marks UNZIPING on
                        // the main thread first.
                        new XapkInstallTask(context, game).executeOnExecutor(
                                PoolExecutors.getExecutor("install-apk"),
                                filePath);
                    } else if (filePath.endsWith(".apks")) {
                        installApks(game, new File(filePath));
                    }
                }
            }
        }
    }

    /**
     * An Android folder beside the apk means obb data must be copied before install; e.g.
     * /dl/game.apk with /dl/Android gives the source folder /dl/Android/obb.
     */
    private void installApkFile(Context context, File file, DisplayGame game, InstallPermissionHelper installPermissionHelper) {
        File obbFile = findObbDirectory(file);
        Logger.debug(LOG_TAG, String.format("Install apk game:%s, obbFile:%s, install permission requester:%s", game.getPackageName(), obbFile == null ? "null" : obbFile.getAbsolutePath(), installPermissionHelper));
        if (obbFile != null) {
            // 只有apk文件判断权限
            if ((installPermissionHelper != null) && installPermissionHelper.needsInstallPermission()) {
                // 没有权限，则提示用户设置弹窗，不继续执行安装任务
                installPermissionHelper.requestInstallPermission();
                // Marked INSTALL and listeners notified, but nothing is installed in this call.
                game.setGameStatus(GameStatus.INSTALL);
                InstallListenerHub.getInstance().notifyInstallListeners(game);
            } else if (InstallPermissionHelper.needRequestObbPermission(ActivityBase.getTopActivity())) {
                game.setGameStatus(GameStatus.INSTALL);
                InstallListenerHub.getInstance().notifyInstallListeners(game);
            } else {
                // 安装apk并拷贝obb文件
                String folder = String.format("%s/Android/obb", file.getParent());
                new ObbInstallTask(context, game).executeOnExecutor(PoolExecutors.getExecutor("install-apk-obb"), folder, file.getAbsolutePath());
            }
        } else {
            // No obb data beside the apk, so it goes directly to the system installer with no
            // permission check here.
            installWithSystemInstaller(context, file, game);
        }
    }

    /**
     * Returns the first entry in the apk's folder named exactly "Android", file or directory; null
     * when the apk has no parent or the parent cannot be listed.
     */
    private File findObbDirectory(File file) {
        String parent = file.getParent();
        if (parent == null) {
            return null;
        }
        File[] files = new File(parent).listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.getName().equals("Android")) {
                return f;
            }
        }
        return null;
    }

    @Override
    public void onGameUpdated(DisplayGame game) {
    }

    private void installApks(final DisplayGame game, File zipFile) {
        Logger.debug(LOG_TAG, String.format("Install Apks start:%s", game.getPackageName()));
        // Prefers the activity saved by the Activity constructor, falling back to the top
        // activity; with neither, it returns before any status change.
        Activity context = activityRef.get() == null ? ActivityBase.getTopActivity() : activityRef.get();
        if (context == null) {
            return;
        }
        // Marked UNZIPING and tracked as unzipping before the view model starts; both callbacks
        // below remove that tracking.
        setUnzippingStatus(game);
        ApkInstallViewModel viewModel = new ApkInstallViewModel(context.getApplication(), new ApkInstallViewModel.InstallCallback() {
            @Override
            public void onSuccess() {
                Logger.debug(LOG_TAG, String.format("Install Apks success:%s", game.getPackageName()));
                recordInstallResult("complete");
                game.setGameStatus(GameStatus.INSTALLED);
                PortalGameManager.getInstance().removeUnzippingGame(game.getPackageName());
                InstallListenerHub.getInstance().notifyInstallListeners(game);
                GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", game, null, true, "");
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Logger.debug(LOG_TAG, String.format("Install Apks fail:%s, code:%s, msg:%s", game.getPackageName(), errorCode, errorMessage));
                game.setGameStatus(GameStatus.INSTALL);
                PortalGameManager.getInstance().removeUnzippingGame(game.getPackageName());
                // Of the failures, only error code -3 is reported to statistics; the others are
                // only logged and possibly shown to the user.
                if (-3 == errorCode) {
                    GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", game, null, false, "decompress_failed");
                }
                Activity topActivity = ActivityBase.getTopActivity();
                // If the top activity is gone, listeners are not notified and no toast or dialog
                // shows, even though the status was already reset to INSTALL.
                if (UiHelper.isActivityDead(topActivity)) {
                    return;
                }
                InstallListenerHub.getInstance().notifyInstallListeners(game);
                // When the ROM check holds and the installer reports INSTALL_FAILED_ABORTED, the
                // user gets guidance through checkApksInstallSupport instead of a toast.
                if (RomUtil.isMiui() && StringUtil.equals("INSTALL_FAILED_ABORTED", errorMessage)) {
                    checkApksInstallSupport(topActivity);
                } else {
                    recordInstallResult("failed");
                    if (StringUtil.equals("INSTALL_FAILED_ABORTED", errorMessage)) {
                        UiHelper.showToast(UiHelper.getStringById(topActivity, R.string.installer_error_aborted));
                    } else if (errorMessage != null) {
                        UiHelper.showToast(errorMessage);
                    }
                }
            }
        });
        viewModel.installFromZip(zipFile);
    }

    /**
     * Shared by every unzip path; removeUnzippingGame undoes the tracking when the install
     * succeeds or fails.
     */
    private static void setUnzippingStatus(DisplayGame game) {
        game.setGameStatus(GameStatus.UNZIPING);
        PortalGameManager.getInstance().addUnzippingGame(game);
        InstallListenerHub.getInstance().notifyInstallListeners(game);
    }

    /**
     * Below API 23, apks install is reported as unsupported. API 33 and up gets an informational
     * dialog, and API 23 to 32 a dialog that links to developer options.
     */
    public static void checkApksInstallSupport(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            UiHelper.showToast(UiHelper.getStringById(activity, R.string.apks_install_not_support));
        } else {
            recordInstallResult("error");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                showAndroid13Dialog(activity);
            } else {
                showDeveloperDialog(activity);
            }
        }
    }

    private static void showAndroid13Dialog(Activity context) {
        MainPageDialog dialog = new MainPageDialog(context);
        dialog.setTitle(R.string.dialog_installer_error_title);
        dialog.setMessageResource(R.string.dialog_install_apks_fail_above_13);
        dialog.setNegativeButtonRes(R.string.i_known, (d, i) -> dialog.dismiss());
        dialog.show();
    }

    // 引导用户打开开发者选项
    private static void showDeveloperDialog(Activity context) {
        MainPageDialog dialog = new MainPageDialog(context);
        dialog.setTitle(R.string.dialog_installer_error_title);
        dialog.setMessageResource(R.string.dialog_develop_des);
        // If developer settings cannot be opened, the exception is caught and a toast is shown
        // instead.
        dialog.setNegativeButtonRes(R.string.dialog_develop_button, (d, i) -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                context.startActivity(intent);
            } catch (Exception e) {
                UiHelper.showToastById(R.string.develop_not_open);
            }
        });
        dialog.setPositiveButtonRes(R.string.cancel, (d, i) -> {
            Log.w("", "");
        });
        dialog.show();
    }

    private static void recordInstallResult(String installResult) {
        Map<String, String> params = new HashMap<>(1);
        params.put("result", installResult);
    }

    /**
     * Does nothing when the context or file is null, e.g. when XapkInstallTask's weak context has
     * been cleared. The package is added to pendingInstallPackages once, and the status is set to
     * INSTALL before the installer launches. Only a false return from installApk is reported as
     * install_failed.
     */
    private static void installWithSystemInstaller(Context context, File apkFile, DisplayGame game) {
        if ((context != null) && (apkFile != null)) {
            String packageName = game.getPackageName();
            if (!pendingInstallPackages.contains(packageName)) {
                pendingInstallPackages.add(packageName);
            }
            game.setGameStatus(GameStatus.INSTALL);
            PortalGameManager.getInstance().removeUnzippingGame(packageName);
            InstallListenerHub.getInstance().notifyInstallListeners(game);
            boolean result = AppOperationHelper.installApk(context.getApplicationContext(), apkFile);
            Log.d(LOG_TAG, String.format("[%s] - system install fake result:%s, file:%s",
                    "InstallGameState", result, apkFile.getAbsolutePath()));
            if (!result) {
                GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", game, null, false, "install_failed");
            }
        }
    }

    /**
     * Takes strings[0] as the obb source folder and strings[1] as the apk path. Progress 1 marks
     * UNZIPING on the main thread before each copy, and progress 0 reports failure.
     */
    public static class ObbInstallTask extends AsyncTask<String, Integer, Void> {
        private final WeakReference<Context> contextRef;
        private final DisplayGame game;

        public ObbInstallTask(Context context, DisplayGame game) {
            this.contextRef = new WeakReference<>(context);
            this.game = game;
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                Logger.debug(LOG_TAG, String.format("install apk with obb:%s", game.getPackageName()));
                Context context = contextRef.get();
                if (context != null) {
                    File obbFolder = new File(strings[0]);
                    File[] files = obbFolder.listFiles();
                    // An empty or unlistable obb folder ends the task with no install and no
                    // status change.
                    if (files == null || files.length == 0) {
                        return null;
                    }
                    copyObbFiles(context, files);
                    // 安装apk, on the main thread after the copy's progress, so that INSTALL follows UNZIPING
                    MainHandler.getInstance().post(() -> GameInstaller.installWithSystemInstaller(context, new File(strings[1]), game));
                }
            } catch (Exception e) {
                // Any exception is logged, and progress 0 resets the game to INSTALL with a toast;
                // an AppException is also reported as copy_failed.
                LogUtil.logError("", "install apk with obb", e);
                // 显示错误
                publishProgress(0);
                if (e instanceof AppException) {
                    GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", game, null, false, "copy_failed");
                }
            }
            return null;
        }

        private void copyObbFiles(Context context, File[] files) throws IOException {
            String sdcardObbDir;
            for (File obbFile : files) {
                // Target is <external storage>/Android/obb/<source entry name>; e.g. source
                // .../Android/obb/com.x gives <sdcard>/Android/obb/com.x.
                sdcardObbDir = String.format("%s%s%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "/Android/obb/", obbFile.getName());
                // 检测文件是否存在,相同大小则认为已经复制
                if (isObbCopied(context, obbFile, sdcardObbDir)) {
                    continue;
                }
                publishProgress(1);
                ObbFileCopier.copyObbFileForVersion(obbFile, sdcardObbDir + File.separator);
            }
        }

        /**
         * On API 31 only, sizes are compared through document files, with the package's obb target
         * dir as the destination; other versions compare plain paths. A zero size never counts as
         * copied, so an empty source is always copied again.
         */
        private boolean isObbCopied(Context context, File obbFile, String sdcardObbDir) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
                long oldObbSize = ObbFileCopier.getFileOrFilesSize(ObbFileCopier.toDocumentFile(obbFile));
                long obbSize = ObbFileCopier.getFileOrFilesSize(ObbFileCopier.getObbTargetDir(context, game.getPackageName()));
                return (oldObbSize > 0) && (oldObbSize == obbSize);
            } else {
                long obbSize = FileUtil.getSize(obbFile.getAbsolutePath());
                long sdcardObbSize = FileUtil.getSize(sdcardObbDir);
                return (obbSize > 0) && (obbSize == sdcardObbSize);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 0) {
                UiHelper.showToastById(R.string.toast_unzip_failed);
                game.setGameStatus(GameStatus.INSTALL);
                PortalGameManager.getInstance().removeUnzippingGame(game.getPackageName());
                InstallListenerHub.getInstance().notifyInstallListeners(game);
            } else if (values[0] == 1) {
                setUnzippingStatus(game);
            }
        }
    }

    /**
     * Takes the .xapk path as strings[0]. It unzips the apk, copies the sibling Android/obb
     * folder, then posts the system install to the main thread.
     */
    private static class XapkInstallTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<Context> contextRef;
        private final DisplayGame game;

        private XapkInstallTask(Context context, DisplayGame game) {
            this.contextRef = new WeakReference<>(context);
            this.game = game;
        }

        @Override
        protected void onPreExecute() {
            setUnzippingStatus(game);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                Logger.debug(LOG_TAG, String.format("Install xapk:%s", game.getPackageName()));
                File apkZip = new File(strings[0]);
                // 解压Apk，获取取出的路径
                File apkFile = ApkZipExtractor.unzipAndFindApk(apkZip);
                ObbFileCopier.copyObbFolder(apkZip.getParent() + "/Android/obb");
                // 启动安装apk, on the main thread, which tells the row
                MainHandler.getInstance().post(() -> GameInstaller.installWithSystemInstaller(contextRef.get(), apkFile, game));
            } catch (IOException e) {
                // 显示错误
                publishProgress();
                if (e instanceof AppException) {
                    GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", game, null, false, "copy_failed");
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            UiHelper.showToastById(R.string.toast_unzip_failed);
            game.setGameStatus(GameStatus.INSTALL);
            PortalGameManager.getInstance().removeUnzippingGame(game.getPackageName());
            InstallListenerHub.getInstance().notifyInstallListeners(game);
        }

    }

    /**
     * Lazy singleton with double-checked locking on a volatile field; the lock object is
     * PortalGameManager.class.
     */
    public static class InstallListenerHub extends ObserverList<InstallListener> {
        private static volatile InstallListenerHub instance = null;

        public static InstallListenerHub getInstance() {
            if (instance == null) {
                synchronized (PortalGameManager.class) {
                    if (instance == null) {
                        instance = new InstallListenerHub();
                    }
                }
            }
            return instance;
        }

        /**
         * Loops over the list returned by snapshot(); a null result notifies nobody. The game
         * argument is not passed to listeners.
         */
        public void notifyInstallListeners(DisplayGame game) {
            List<InstallListener> listeners = this.snapshot();
            if (listeners != null) {
                for (InstallListener listener : listeners) {
                    listener.onStateChanged();
                }
            }
        }
    }
}
