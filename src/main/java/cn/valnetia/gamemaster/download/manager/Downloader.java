/*
 * Wraps one okdownload task for a single game package. The constructor derives the temporary and
 * final file names and a per-package, per-status-group, per-version directory, writes a JSON
 * record there and builds the task. start enqueues the task with the nested listener, which
 * forwards speed and progress to the keyed DownloadCallback map and routes the end cause either to
 * success handling on a pool thread or to error and cancel handling. On success the file is
 * renamed, optionally MD5-checked and sorted by extension, and each step is posted to the main
 * thread, where it notifies the callbacks and replaces the DisplayGame state.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.download.DownloadCallback;
import cn.valnetia.gamemaster.download.DownloadHelper;
import cn.valnetia.gamemaster.download.InstallPermissionHelper;
import cn.valnetia.gamemaster.util.ApkZipExtractor;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.FileUtil;
import com.brisario.viewcommon.util.IoUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.dalvolin.common.Logger;
import com.dalvolin.common.thread.MainThreadDispatcher;
import com.dalvolin.common.thread.PoolExecutors;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Download apk task, and report progress.
 * okDownload 下载任务类，进行一个下载任务
 * 1 进行下载管理
 * 2 进行md5校验和实际的重命名
 */
public class Downloader {


    /**
     * 当前下载后的文件路径
     */
    File fileApk;
    /**
     * 下载的临时文件
     */
    private File fileTmp;
    /**
     * Source of the download info and the target of every setGameState call; setDisplayGame can
     * swap it later, but the task, names and directory stay as the constructor built them.
     */
    private DisplayGame displayGame;


    private final Context context;

    /**
     * md5信息
     */
    private final String serverMD5;
    /**
     * Name the task writes to; it is the final name plus ".tmp" in the same directory, so
     * finishing the download only needs a rename.
     */
    private String tmpFileName;
    private String realFileName;
    /**
     * Set in createTask; a null value there aborts construction, so afterwards it is non-null and
     * holds the record file and the downloaded file.
     */
    private File dir;

    // 是否由于用户暂停而停止下载
    private boolean isPause = false;
    // 未开始时被取消，start 不再入队
    private boolean cancelled = false;
    // 已入队后再 start 不再入队，只通知已开始，如同任务已在下载时
    private boolean enqueued = false;
    /**
     * 下载类型
     */
    private int downloadType = 0;
    /**
     * Denominator for progress callbacks, because okdownload's progress callback gives only the
     * current offset; filled by infoReady or prepare.
     */
    private long totalBytes = 0;


    // 需要回调用户的界面进行更新，由一个下载任务，对应多个界面

    private final Map<String, DownloadCallback> listeners = new HashMap<>();

    /**
     * 计算md5的，md5信息不是32位时返回null
     */
    static MessageDigest getMd5Digest(String serverMD5) {
        // Only a 32-character value counts as an MD5 to check; null, empty or any other length
        // yields null, which verifyAndInstall reads as "skip verification".
        if (null == serverMD5 || 32 != serverMD5.length()) {
            return null;
        }
        try {
            // A missing MD5 provider also yields null, so it behaves the same as having no server
            // MD5.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * 得到临时文件名
     */
    public static String getTmpFileName(String gameName, int versionCode, String md5) {
        // Example: ("game.apk", 12, empty md5) gives "12_game.apk.tmp"; with md5 M it gives
        // "12_M_game.apk.tmp".
        return buildRealFileName(gameName, versionCode, md5) + ".tmp";
    }

    /**
     * 获取下载文件夹
     */
    private static File getDownloadDir(String pkgName, DisplayGame.GameStatus status, int versionCode) {
        // A status outside the update and download groups gives an empty type and a null
        // directory, which createTask turns into IllegalArgumentException.
        String type = getStatusType(status);
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        // Example: package "com.x", status UPDATING, version 7 gives "com.x_update_7" under the
        // apks directory; UPDATE, UPDATE_PAUSE and WAITTINGUPDATE map to the same folder, so
        // pausing and resuming reuse the partial file.
        return new File(AppStorage.getApksDir(), pkgName + "_" + type + "_" + versionCode);
    }


    /**
     * One listener per Downloader, holding a back-reference to it; the same instance is passed to
     * the task on enqueue.
     */
    private final DownloadListener downloadListener;
    private final DownloadTask task;

    // ----------------------------------------- 主要的方法--------------------------------------------

    Downloader(Context context, DisplayGame displayGame) throws IllegalArgumentException {
        this.context = context;

        this.displayGame = displayGame;

        // A game without download info cannot be downloaded, so construction fails before any file
        // is touched.
        DownloadAccelGame downloadAccelGame = displayGame.getDownloadAccelGame();
        if (downloadAccelGame == null) {
            throw new IllegalArgumentException("没有下载信息");
        }
        final String downloadUrl = downloadAccelGame.getDownloadUrl();//下载地址
        int versionCode = downloadAccelGame.getVersionCode();//版本号
        serverMD5 = downloadAccelGame.getMd5();//md5信息
        // Without a server file name, one is built from the package name and URL; either way it
        // ends both file names, so its extension decides how verifyAndInstall installs it.
        final String gameName = TextUtils.isEmpty(downloadAccelGame.getFileName()) ? DownloadHelper.buildTargetPath(displayGame.getPackageName(), downloadUrl) :
                downloadAccelGame.getFileName();//文件名
        // createTask sets tmpFileName, realFileName and dir as side effects, so it must run before
        // anything reads those fields.
        task = createTask(displayGame.getPackageName(), displayGame.getGameStatus(), downloadUrl, versionCode, serverMD5, gameName);
        downloadListener = new DownloadListener(this);

    }

    /**
     * 创建一个下载任务
     */
    private DownloadTask createTask(String pkgName, DisplayGame.GameStatus status, String downloadUrl,
                                                  int versionCode, String serverMD5, String gameName)
            throws IllegalArgumentException {


        //临时文件名
        this.tmpFileName = getTmpFileName(gameName, versionCode, serverMD5);

        // 实际完整的下载文件名
        this.realFileName = buildRealFileName(gameName, versionCode, serverMD5);

        // Besides creating this directory, the call removes other versions' directories for the
        // same package first.
        dir = createDownloadDir(pkgName, status, versionCode);
        if (null == dir) {
            throw new IllegalArgumentException("创建下载任务失败");
        }

        //创建一个配置文件，里面是配置信息
        writeRecord(downloadUrl, gameName, versionCode, serverMD5, getStatusType(status));
        // Progress callbacks arrive at most once per second; passIfAlreadyCompleted(false) keeps
        // okdownload from reporting the task as finished just because a completed file already
        // exists.
        return new DownloadTask.Builder(downloadUrl, dir)
                .setFilename(tmpFileName)
                .setMinIntervalMillisCallbackProcess(1000)
                .setReadBufferSize(8 * 1024)
                .setFlushBufferSize(32 * 1024)
                .setPassIfAlreadyCompleted(false)
                // One connection: okdownload 1.0.7's multi-block output stream can park a finished
                // block's thread for good, and runs past its SparseArray once a block has closed.
                .setConnectionCount(1)
                .build();

    }

    /**
     * 进行一个配置文件的记录
     */
    private void writeRecord(String downloadUrl, String gameName, int versionCode, String serverMD5, String statusType) {
        // The writer is opened with append false, so each new Downloader overwrites the previous
        // record in the same directory.
        File recordFile = new File(dir, "record.info");
        FileWriter fw = null;
        try {
            fw = new FileWriter(recordFile, false);
            GameRecord record = new GameRecord(displayGame.getAppLabel(), displayGame.getPackageName(),
                    displayGame.getAppIconUrl(), downloadUrl, gameName, versionCode, serverMD5, statusType, displayGame.getBitFlag());
            // Gson serializes the GameRecord built from the game and download info; any
            // IOException is logged and swallowed, so a missing record never stops task creation.
            String content = new Gson().toJson(record);
            fw.write(content);
        } catch (IOException e) {
            Logger.error("", "create download record error", e);
        } finally {
            // Runs whether or not the write failed; fw is still null if opening the file threw.
            IoUtil.closeQuietly(fw);
        }
    }

    /**
     * 根据游戏状态得到下载类型
     */
    private static String getStatusType(DisplayGame.GameStatus status) {
        String type;
        // Switching on the enum requires a non-null status; a null one throws
        // NullPointerException.
        switch (status) {
            case UPDATE:       //需要更新
            case UPDATING:
            case UPDATE_PAUSE:
            case WAITTINGUPDATE:
                type = "update";
                break;
            case DOWNLOAD:     //需要下载
            case DOWNLOADING:
            case DOWNLOAD_PAUSE:
            case WAITTINGDOWNLOAD:
                type = "download";
                break;
            default:
                type = "";
                break;
        }
        return type;
    }

    /**
     * 得到创建的下载文件夹
     */
    private static File createDownloadDir(String pkgName, DisplayGame.GameStatus status, int versionCode) {
        File dir = getDownloadDir(pkgName, status, versionCode);
        // Old-version cleanup runs even when dir is null, before the constructor's failure check.
        UiHelper.deleteOldVersionDirs(AppStorage.getApksDir(), pkgName, versionCode);//清理掉上一个版本的历史文件
        // An existing directory is reused as it is, together with any partial .tmp file and record
        // already inside it.
        if (null != dir && !(dir.exists() && dir.isDirectory())) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 创建真实的文件名
     */
    static String buildRealFileName(String gameName, int versionCode, String serverMD5) {
        // Example: ("game.apk", 12, "") gives "12_game.apk"; with md5 M, "12_M_game.apk". The game
        // name stays last so its extension survives for the endsWith checks.
        return TextUtils.isEmpty(serverMD5) ? versionCode + "_" + gameName : versionCode + "_" + serverMD5 + "_" + gameName;
    }

    /**
     * 下载被取消，或者暂停
     */
    public void onCancelled(boolean isPause) {
        // Reached from onTaskEnd on CANCELED with the flag stored by setPaused; each callback gets
        // onPause or onCancel, and the map is then emptied, so views must register again through
        // addCallback.
        Logger.debug(TAG, String.format("[%s] - onCancelled pause:%s", Downloader.class.getSimpleName(), isPause));
        if (!listeners.isEmpty()) {
            synchronized (listeners) {
                DownloadCallback listener;
                for (Map.Entry<String, DownloadCallback> entry : listeners.entrySet()) {
                    listener = entry.getValue();
                    if (isPause) {
                        listener.onPause();
                    } else {
                        listener.onCancel();
                    }
                }
            }
            clearListeners();
        }
    }

    /**
     * Checks run in order and the first match wins: SocketException 51, ProtocolException 52,
     * SSLException 53, SocketTimeoutException 54, UnknownHostException 55; any other exception, or
     * null, gives 9. Only 51 to 55 reach FailedGameState in postErrorState.
     */
    static int getErrorCode(final Exception e) {
        if (e instanceof SocketException) {
            return 51;
        } else if (e instanceof ProtocolException) {
            return 52;
        } else if (e instanceof SSLException) {
            return 53;
        } else if (e instanceof SocketTimeoutException) {
            return 54;
        } else if (e instanceof UnknownHostException) {
            return 55;
        }
        return 9;
    }

    /**
     * Must be called before stop(): onTaskEnd reads isPause when the cancel arrives to choose
     * between onPause and onCancel. The callbacks are told to show a cancelling state at once.
     */
    void setPaused(boolean isPause) {
        Logger.debug(TAG, String.format("[%s] - notifyWillCancel, pause:%s", Downloader.class.getSimpleName(), isPause));
        this.isPause = isPause;

        if (!listeners.isEmpty()) {
            synchronized (listeners) {
                for (DownloadCallback listener : listeners.values()) {
                    listener.onCancelling();
                }
            }
        }
    }

    // 改变游戏状态，包含取消或暂停
    private void postGameState(final Integer gameState) {
        // verifyAndInstall runs on a pool thread, so the state change and setGameState are posted
        // to the main thread.
        MainThreadDispatcher.getInstance().post(() -> onStateChanged(gameState));
    }

    protected void onStateChanged(Integer gameState) {
        // Codes come from verifyAndInstall. 301 reports a failed check, deletes the directory and
        // falls through to the failure handler; 8 and 13 delete without notifying; 14, 15, 16 and
        // 17 return early; other codes such as 401 and 12 go straight to the failure handler.
        switch (gameState) {
            case 301:
                // md5校验失败
                notifyVerifyResult(false);
                deleteDownloadDir();
                break;
            case 8:
            case 13:
                deleteDownloadDir();
                break;
            case 14:
                synchronized (listeners) {
                    for (DownloadCallback listener : listeners.values()) {
                        listener.onInstall();
                    }
                }
                // Code 14 is posted when an xapk still needs install permission, so no extracted
                // file is passed along.
                this.displayGame.setGameState(new InstallGameState(), context);
                return;
            case 15:
            case 17:
                synchronized (listeners) {
                    for (DownloadCallback listener : listeners.values()) {
                        listener.onInstall();
                    }
                }
                // Code 15 follows xapk extraction and 17 a plain apk; in both cases fileApk was
                // set on the pool thread before posting.
                this.displayGame.setGameState(new GameInstaller(this.fileApk), context);
                return;
            case 16:
                synchronized (listeners) {
                    for (DownloadCallback listener : listeners.values()) {
                        // Code 16 is for .apks files and uses onInstallApks instead of onInstall.
                        listener.onInstallApks();
                    }
                }
                this.displayGame.setGameState(new GameInstaller(this.fileApk), context);
                return;
            default:
                break;
        }
        // Reached by every code that breaks out of the switch, including 301, 8 and 13 after their
        // cleanup.
        this.displayGame.setGameState(new UpgradeFailureHandler(listeners, gameState), context);
    }


    // 开始任务
    public void start() {
        // A cancel set through setCancelled before the first start stops the task from ever being
        // enqueued.
        if (cancelled) {
            return;
        }
        // enqueued is only ever set, never cleared, in this class, so after the first enqueue
        // every later start only posts onStart again.
        if (enqueued) {
            postStartTask();
            return;
        }
        enqueued = true;
        task.enqueue(this.downloadListener);
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // 取消任务
    void stop() {
        Logger.debug(TAG, String.format("[%s] - cancelDownload", Downloader.class.getSimpleName()));
        // okdownload then ends the task with CANCELED, which onTaskEnd sends to onCancelled
        // together with the stored pause flag.
        task.cancel();
    }

    //判断是否在下载中
    boolean isStarted() {
        // Only RUNNING counts; pending or idle tasks report false.
        return StatusUtil.Status.RUNNING == StatusUtil.getStatus(task);
    }


    // 根据结束原因进行处理
    private void onTaskEnd(EndCause endCause, Exception realCause) {
        // Runs on okdownload's callback thread. SAME_TASK_BUSY becomes 6, which postErrorState
        // turns into a plain onStart; any cause not listed becomes 10.
        switch (endCause) {
            case COMPLETED: {
                //下载成功
                onTaskSuccess();
                break;
            }
            case ERROR: {
                //下载失败
                postErrorState(getErrorCode(realCause));
                break;
            }
            case CANCELED: {
                onCancelled(isPause);
                break;
            }
            case SAME_TASK_BUSY:
                postErrorState(6);
                break;
            default: {
                postErrorState(10);
                break;
            }
        }
    }

    private void onTaskSuccess() {
        // Moves the rename, MD5 hashing and unzipping off the callback thread onto a pool thread.
        PoolExecutors.execute("downloader-success", this::finishDownload);
    }

    private void finishDownload() {
        // Both files are rebuilt from dir and the stored names; fileTmp is kept only for toString.
        fileTmp = new File(dir, tmpFileName);
        File fileReal = new File(dir, realFileName);

        // 处理下载完成后的事物
        verifyAndInstall(fileTmp, fileReal);
    }

    /**
     * 进行校验和验证文件是否存在，进行重命名，是否是正常的安装包
     **/
    void verifyAndInstall(final File fileIn, final File fileTarget) {
        //比对md5信息，
        MessageDigest digest = getMd5Digest(serverMD5);
        boolean needVerifyMD5 = digest != null;
        // The rename happens before hashing, so the MD5 is taken on the final name; when
        // verification is off, a missing target is caught by the exists check below.
        fileIn.renameTo(fileTarget);
        //进行校验md5
        if (needVerifyMD5) {
            postStepState(3L);
            // 校验失败，MD5不同
            if (!StringUtil.equals(FileUtil.getFileMd5(fileTarget), serverMD5)) {
                // A mismatch deletes the whole directory on the main thread, so the next attempt
                // downloads again from zero.
                postGameState(301);
                return;
            }
        }

        // 完成拷贝
        postStepState(302L);
        // The 302 step just posted reports onVerifyResult(true) even when no MD5 was checked.
        if (!fileTarget.exists()) {
            postGameState(13);
            return;
        }

        String fileName = fileTarget.getName();
        // ".xapk" must be tested first: the later "apk" test has no dot and would also match
        // "game.xapk", while ".apks" names end in "s" and miss it.
        if (fileName.endsWith(".xapk")) {
            InstallPermissionHelper permissionHelper = new InstallPermissionHelper();
            //查看是否有权限
            if (permissionHelper.needsInstallPermission()) {
                //申请权限
                permissionHelper.requestInstallPermission();
                // The file is left unextracted; code 14 only moves the game to an install state.
                postGameState(14);
                return;
            }
            //进行xapk安装
            try {
                // 解压中
                postStepState(4L);
                // Both a null result and an IOException post 401, which ends in the failure
                // handler.
                File fileApk = ApkZipExtractor.unzipAndFindApk(fileTarget);
                boolean success = fileApk != null;
                if (!success) {
                    //解压失败。
                    postGameState(401);
                    return;
                }
                // Set before code 15 is posted so the main-thread handler passes the extracted apk
                // to GameInstaller.
                this.fileApk = fileApk;
                // 解压完成
                postStepState(402L);
                //下载成功
                postGameState(15);
            } catch (IOException e) {
                //解压失败。
                postGameState(401);
            }
        } else if (fileName.endsWith("apk")) {
            //下载成功
            fileApk = fileTarget;
            // A plain apk is installed directly from the renamed file.
            postGameState(17);
        } else if (fileName.endsWith("apks")) {
            //下载成功
            fileApk = fileTarget;
            // An .apks file is handed over as is and reported through onInstallApks.
            postGameState(16);
        } else {
            //下载的文件格式不对
            postGameState(12);
        }
    }

    /**
     * 改变游戏状态，出现错误
     */
    void postErrorState(int errorCode) {
        // Unlike postGameState, this runs on the caller's thread, here okdownload's callback
        // thread. Codes 51 to 55 give FailedGameState, 6 re-sends onStart, and anything else, such
        // as 9 or 10, gives UpgradeFailureHandler.
        switch (errorCode) {
            //网络的错误信号
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                //网络错误
                this.displayGame.setGameState(new FailedGameState(listeners, errorCode), context);
                break;
            case 6:
                postStartTask();
                break;
            default:
                //其余的为下载失败
                this.displayGame.setGameState(new UpgradeFailureHandler(listeners, errorCode), context);
                break;
        }
    }


    // ---------------------------------------------------- 设置状态的回调相关，UI的更新回调相关---------------------------------------------

    // 改变状态：校验、拷贝完成、解压、解压完成
    private void postStepState(final Long... step) {
        // The varargs array is captured by the lambda, but only its first element is read.
        MainThreadDispatcher.getInstance().post(() -> onStepChanged(step));
    }

    protected void onStepChanged(Long... step) {
        // 3 gives onVerify, 302 onVerifyResult(true), 4 onUnzip, and 402 fills the bar to 100/100
        // after extraction; other values are ignored.
        switch (step[0].intValue()) {
            case 3:
                notifyVerify();
                break;
            case 302:
                //拷贝成功通知，
                notifyVerifyResult(true);
                break;
            case 4:
            {
                synchronized (listeners) {
                    for (DownloadCallback listener : listeners.values()) {
                        listener.onUnzip();
                    }
                }
                break;
            }
            case 402:
                //解压完成
                notifyProgress(100, 100);
                break;
        }
    }

    /**
     * 更新进度，这里会去读取下载的长度
     */
    void prepare() {
        // Lets a view show saved progress before any progress callback arrives, and stores the
        // total for later callbacks.
        long[] lens = Downloader.getDownloadLength(task, dir, tmpFileName);
        this.totalBytes = lens[1];
        notifyProgress(lens[0], lens[1]);
    }


    static final String TAG = "XmboxDownload";

    /**
     * 获取文件的进度信息，下载的长度和总长度
     */
    public static long[] getDownloadLength(DownloadTask task, File dir, String tmpFile) {
        long totalLength = 0, downloadLength = 0;
        // With breakpoint info, both the offset and the total come from it. Without it, only the
        // file's size is known and goes into the total with 0 done: a 30 MB .tmp file gives {0,
        // 31457280}. The log divides by 1048576 to show MB.
        BreakpointInfo breakpointInfo = StatusUtil.getCurrentInfo(task);
        if (breakpointInfo == null) {
            Logger.debug(TAG, "getDownloadLength info == null");
            File file = new File(dir, tmpFile);
            if (file.exists() && file.isFile()) {
                totalLength = file.length();
            }
        } else {
            downloadLength = breakpointInfo.getTotalOffset();
            totalLength = breakpointInfo.getTotalLength();
        }
        Logger.debug(TAG, "getDownloadLength " + String.format("%3.1fMB/%3.1fMB", downloadLength / 1048576f, totalLength / 1048576f));
        return new long[]{downloadLength, totalLength};
    }

    private void notifyProgress(long completedSize, long totalSize) {
        // Clamps to the total: 120 of 100 becomes 100; before the total is known (0), every offset
        // is shown as 0 of 0.
        if (completedSize > totalSize) {
            completedSize = totalSize;
        }
        synchronized (listeners) {
            for (DownloadCallback listener : listeners.values()) {
                listener.onProgress(completedSize, totalSize);
            }
        }
    }

    private void notifySpeed(String speed) {
        synchronized (listeners) {
            for (DownloadCallback listener : listeners.values()) {
                listener.onSpeed(speed);
            }
        }
    }

    private void notifyVerify() {
        synchronized (listeners) {
            for (DownloadCallback listener : listeners.values()) {
                listener.onVerify();
            }
        }
    }

    private void notifyVerifyResult(boolean success) {
        synchronized (listeners) {
            for (DownloadCallback listener : listeners.values()) {
                listener.onVerifyResult(success);
            }
        }
    }

    // 在主线程通知各回调
    private void postStartTask() {
        // Used by taskStart, by repeated start calls and by code 6, so onStart always reaches the
        // callbacks on the main thread.
        MainThreadDispatcher.getInstance().post(this::notifyStart);
    }

    private void notifyStart() {
        synchronized (listeners) {
            for (DownloadCallback listener : listeners.values()) {
                listener.onStart();
            }
        }

    }


    /**
     * A null listener changes nothing and returns false. The key must be non-null, since it is
     * split on "|".
     */
    boolean addCallback(String key, DownloadCallback listener) {
        if (null != listener) {
            synchronized (listeners) {
                // 按 | 拆分 key，取第一段和第三段
                String[] params = key.split("\\|");
                String prefix = "";
                String suffix = "";
                // Only a three-part key sets prefix and suffix; any other key keeps both empty and
                // matches stored keys whose first and third parts compare equal to empty.
                if (params.length == 3) {
                    prefix = params[0];
                    suffix = params[2];
                }

                // 删除第一段和第三段都相同的旧回调
                Iterator<Map.Entry<String, DownloadCallback>> iterator = listeners.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, DownloadCallback> next = iterator.next();
                    //进行拆分
                    params = next.getKey().split("\\|");
                    // Example: adding "list|9|game" removes a stored "list|4|game", so one view
                    // slot keeps a single callback even when the middle part changes.
                    if (params.length >= 3) {
                        if (StringUtil.equals(params[0], prefix)) {
                            if (StringUtil.equals(params[2], suffix)) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // put also replaces an entry under exactly the same key.
                listeners.put(key, listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Called only after a cancel or pause has been reported; callbacks added later get no end
     * notice for that run.
     */
    private void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    void deleteDownloadDir() {
        // Removes the whole per-version directory, including record.info and the downloaded file.
        if (null != dir && dir.exists()) {
            UiHelper.deleteRecursively(dir);
        }
    }

    public DisplayGame getDisplayGame() {
        return displayGame;
    }

    public void setDisplayGame(DisplayGame displayGame) {
        this.displayGame = displayGame;
    }

    public int getDownloadType() {
        return downloadType;
    }

    /**
     * Stored only; no code in this class reads it.
     */
    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    /**
     * 获得当前的游戏状态
     */
    public DisplayGame.GameStatus getGameStatus() {
        return displayGame.getGameStatus();
    }

    @Override
    public String toString() {
        return "Downloader{" +
                "fileTmp=" + fileTmp +
                ", fileApk=" + fileApk +
                ", displayGame=" + displayGame +
                ", serverMD5='" + serverMD5 + '\'' +
                ", tmpFileName='" + tmpFileName + '\'' +
                ", realFileName='" + realFileName + '\'' +
                ", dir=" + dir +
                ", isPause=" + isPause +
                ", downloadType=" + downloadType +
                ", task=" + task +
                ", downloadListener=" + downloadListener +
                ", totalBytes=" + totalBytes +
                '}';
    }

    /**
     * Static nested class with an explicit back-reference, so okdownload holds this listener
     * rather than an implicit outer instance.
     */
    private static class DownloadListener extends DownloadListener4WithSpeed {
        final Downloader downloader;

        DownloadListener(Downloader downloader) {
            Logger.debug(TAG, String.format("OkDownloadListener create:[%s]", downloader.getDisplayGame().getAppLabel()));
            this.downloader = downloader;
        }

        //下载任务开始
        @Override
        public void taskStart(DownloadTask task) {
            Logger.debug(TAG, String.format("OkDownloadListener taskStart:[%s], " +
                            " task id:%s", downloader.getDisplayGame().getAppLabel(),
                    task.getId()));
            downloader.postStartTask();
        }

        //下载任务文件信息
        @Override
        public void infoReady(DownloadTask task,
                BreakpointInfo info, boolean fromBreakpoint,
                Listener4SpeedAssistExtend.Listener4SpeedModel model) {
            Logger.debug(TAG, String.format("OkDownloadListener infoReady:[%s], task id: %s, BreakpointInfo:%s, " +
                            "fromBreakpoint:%s", downloader.getDisplayGame().getAppLabel(), task.getId()
                    , info, fromBreakpoint));
            // Sets the total that progress callbacks divide against; until then totalBytes holds 0
            // or the value from prepare.
            downloader.totalBytes = info.getTotalLength();

        }

        @Override
        public void connectStart(DownloadTask task, int blockIndex,
                      Map<String, List<String>> requestHeaderFields) {
            Logger.debug(TAG, String.format("OkDownloadListener connectStart:[%s], task id:%s, blockIndex:%s",
                    downloader.getDisplayGame().getAppLabel(), task.getId(), blockIndex));
        }

        @Override
        public void connectEnd(DownloadTask task, int blockIndex, int responseCode,
                      Map<String, List<String>> responseHeaderFields) {
            Logger.debug(TAG, String.format("OkDownloadListener connectEnd:[%s], task id:%s, blockIndex:%s, responseCode:%s",
                    downloader.getDisplayGame().getAppLabel(), task.getId(), blockIndex, responseCode));
        }

        /**
         * Per-block callbacks do nothing; progress is reported only for the whole task.
         */
        @Override
        public void progressBlock(DownloadTask task, int blockIndex, long
                currentOffset, SpeedCalculator taskSpeed) {
        }

        // 进度
        @Override
        public void progress(DownloadTask task, long currentOffset,
                      SpeedCalculator taskSpeed) {
            // Upper-casing with Locale.US keeps the speed text independent of the device locale; a
            // null speed is sent as an empty string.
            String speed = taskSpeed.speed();
            downloader.notifySpeed(speed != null ? speed.toUpperCase(Locale.US) : "");
            downloader.notifyProgress(currentOffset, downloader.totalBytes);
        }

        // 任务结束，按结束原因处理
        @Override
        public void taskEnd(DownloadTask task,
                EndCause cause,
                              Exception realCause,
                      SpeedCalculator taskSpeed) {
            Logger.debug(TAG, String.format("OkDownloadListener taskEnd:[%s], task id:%s, " +
                            "EndCause:%s, Exception:%s, taskSpeed:%s", downloader.getDisplayGame().getAppLabel(),
                    task.getId(), cause, realCause, taskSpeed.speed()));
            // Hands control to the outer class on the same thread, where the end cause picks the
            // next step.
            downloader.onTaskEnd(cause, realCause);
        }

        @Override
        public void blockEnd(DownloadTask task, int blockIndex,
                      BlockInfo info,
                      SpeedCalculator taskSpeed) {
        }

    }
}
