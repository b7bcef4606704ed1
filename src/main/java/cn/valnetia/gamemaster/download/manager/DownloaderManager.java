/*
 * Keeps a per-package download queue: a new downloader goes into a running map unless two are
 * already running, in which case it waits in an insertion-ordered pending map. downloadGame
 * creates the downloader, attaches the callbacks CallbackRegistry holds for that package, and
 * starts it unless it was queued. The cancel, pause and resume helpers move a DisplayGame between
 * its status values. applyToAll and restoreWaitingStatus rebind a game list to the downloaders in
 * both maps. Both maps are static, so every caller shares them, and each is created on first use.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;

import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.data.PortalGameManager;

import com.dalvolin.common.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloaderManager {

    /**
     * Running downloaders by package name; stays null until the first createDownloader call and is
     * never set back to null in this class.
     */
    private static Map<String, Downloader> downloaders = null;
    /**
     * Queued downloaders by package name in insertion order, so startNextPending takes the oldest;
     * pausePendingDownloads sets it back to null.
     */
    private static Map<String, Downloader> pendingDownloaders = null;

    private static final ConcurrentHashMap<String, Integer> downloadCounts = new ConcurrentHashMap<>();

    /**
     * Any running task for the same package is first cancelled as a pause, so its staged files are
     * kept. Example: with two packages already running, a third goes into the pending map with a
     * waiting status and is returned without entering downloaders, so getDownloader for it returns
     * null. Only the running map is checked for an existing task, so a package that is already
     * pending is simply overwritten by the put.
     */
    public static Downloader createDownloader(Context context, DisplayGame displayGame) throws IllegalArgumentException {

        String packageName = displayGame.getPackageName();
        if (getDownloader(packageName) != null) {
            //如果该包已经存在一个任务，先以暂停方式取消它
            cancelByPackage(packageName, true);
        }
        Downloader downloader = new Downloader(context, displayGame);

        if (downloaders == null) {
            // Initial capacity 2 matches the two-task limit checked in the branch below.
            downloaders = new HashMap<>(2);
        } else if (downloaders.size() >= 2) {
            //执行中的任务已达 2 个，将新的任务放入等待队列并设置为等待状态
            if(pendingDownloaders == null){
                pendingDownloaders = new LinkedHashMap<>(4);
            }
            pendingDownloaders.put(packageName, downloader);
            // Sets the game to a waiting status and records the download type that
            // restoreWaitingStatus later reads back.
            waitForDownload(displayGame, downloader);
            return downloader;
        }

        downloaders.put(packageName, downloader);
        // The status changes only after the task is in the running map; statuses outside the
        // listed ones are left unchanged.
        markDownloading(displayGame);
        return downloader;
    }

    //执行下一个等待下载的任务
    public static void startNextPending(Context context) {
        // Does nothing when nothing is pending. Only the game's state is changed here; this method
        // neither adds the removed Downloader to downloaders nor calls start on it.
        if (pendingDownloaders != null && !pendingDownloaders.isEmpty()) {
            Iterator<Map.Entry<String, Downloader>> iterator = pendingDownloaders.entrySet().iterator();
            Map.Entry<String, Downloader> entry = iterator.next();
            Downloader downloader = entry.getValue();
            // The entry is removed before the state change, so the package is no longer pending
            // when that state runs.
            iterator.remove();
            downloader.getDisplayGame().setGameState(new StartDownloadGameState(), context);
        }
    }

    public static Downloader getDownloader(String packageName) {
        return downloaders == null ? null : downloaders.get(packageName);
    }

    public static Downloader getPendingDownloader(String packageName) {
        return pendingDownloaders == null ? null : pendingDownloaders.get(packageName);
    }


    /**
     * Package-private; UpgradeFailureHandler calls it to drop a failed task. It touches only the
     * running map and returns null when the map is absent, empty or lacks the key.
     */
    static Downloader removeDownloader(String packageName) {
        if (downloaders != null && !downloaders.isEmpty()) {
            return downloaders.remove(packageName);
        }
        return null;
    }




    /**
     * Only the running map is searched, so a pending downloader for the same package is not
     * cancelled; with no running task, cancelDownloader receives null and does nothing.
     */
    public static void cancelByPackage(String packageName, boolean isPause) {
        Downloader downloader = removeDownloader(packageName);
        cancelDownloader(downloader, isPause);
    }


    /**
     * A started downloader is stopped, and when isPause is false its download directory is also
     * deleted. One that has not started only gets its cancelled flag set, so it is neither stopped
     * nor has files deleted, whatever isPause is.
     */
    static void cancelDownloader(Downloader downloader, boolean isPause) {
        Logger.debug("XmboxDownload", String.format("[%s] - cancelDownloader:%s, isPause=%s", "DownloaderManager", downloader, isPause));
        if (downloader != null) {
            if (downloader.isStarted()) {
                downloader.setPaused(isPause);
                downloader.stop();
                //如果不是暂停，则删除所有的暂存文件
                if (!isPause) {
                    downloader.deleteDownloadDir();
                }
            } else {
                downloader.setCancelled(true);
            }
        }
    }


    /**
     * Every waiting game is first turned back into a plain or paused status. A game with a staged
     * directory becomes a *_PAUSE status and is cancelled as a pause, which keeps its files.
     * Afterwards the pending map is dropped, so startNextPending finds nothing.
     */
    public static void pausePendingDownloads() {
        if (pendingDownloaders != null) {
            for (Map.Entry<String, Downloader> entry : pendingDownloaders.entrySet()) {
                Downloader downloader = entry.getValue();
                DisplayGame game = downloader.getDisplayGame();
                resolveWaitingStatus(game);
                // If resolveWaitingStatus returned early because the game has no
                // DownloadAccelGame, the status stays waiting and the downloader is cancelled with
                // isPause false.
                boolean isPause = game.getGameStatus() == DisplayGame.GameStatus.DOWNLOAD_PAUSE || game.getGameStatus() == DisplayGame.GameStatus.UPDATE_PAUSE;
                cancelDownloader(downloader, isPause);
            }
            pendingDownloaders.clear();
            pendingDownloaders = null;
        }
    }


    /**
     * Passes the application context, not the caller's, to the Downloader. An
     * IllegalArgumentException from createDownloader is logged and does not propagate.
     */
    public static void downloadGame(Context context, DisplayGame displayGame) {
        try {
            Downloader downloader = createDownloader(context.getApplicationContext(), displayGame);
            //注册监听
            registerCallbacks(displayGame.getPackageName(), downloader);
            DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
            Logger.debug("XmboxDownload", String.format("[%s] - downloadGame:%s, gameStatus=%s, downloader=%s", "DownloaderManager", displayGame.getPackageName(), gameStatus, downloader));
            // Callbacks were attached above even for a queued task. Example: a third concurrent
            // request comes back from createDownloader as WAITTINGDOWNLOAD or WAITTINGUPDATE and
            // returns here unstarted, to be picked up later by startNextPending.
            if(gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD || gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE){
                return;
            }
            startDownloader(downloader);
            buildGameNameMap(context, displayGame.getAppLabelCn());
        } catch (IllegalArgumentException e) {
            Logger.error("", "download error", e);
        }
    }

    private static void buildGameNameMap(Context context, String appLabelCn) {
        Map<String, String> eventValue = new HashMap<>(4);
        eventValue.put("game_name", appLabelCn);
    }

    private static void startDownloader(Downloader downloader) {
        downloader.prepare();
        downloader.start();
    }


    //注册监听状态
    public static void registerCallbacks(String packageName, Downloader downloader) {
        // Every callback whose key's package part equals packageName is attached to this
        // downloader and told to refresh its UI.
        CallbackRegistry.dispatchTo(packageName, downloader);
    }

    // ==================================================================
    // 状态管理
    // ==================================================================

    /**
     * 将显示状态设为"下载/更新中"（任务加入执行队列后调用）
     */
    private static void markDownloading(DisplayGame displayGame) {
        // Example: DOWNLOAD_PAUSE becomes DOWNLOADING and WAITTINGUPDATE becomes UPDATING; a
        // status that is already DOWNLOADING is left as is.
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        if (gameStatus == DisplayGame.GameStatus.DOWNLOAD
                || gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE
                || gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD) {
            displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOADING);
        } else if (gameStatus == DisplayGame.GameStatus.UPDATE
                || gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE
                || gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE) {
            displayGame.setGameStatus(DisplayGame.GameStatus.UPDATING);
        }
    }


    /**
     * Records download type 0 for the download statuses and 1 for the update statuses;
     * restoreWaitingStatus maps those values back to WAITTINGDOWNLOAD and WAITTINGUPDATE. Any
     * other status, such as one already waiting, leaves both the status and the type untouched.
     */
    public static void waitForDownload(DisplayGame displayGame, Downloader downloader) {
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        if (gameStatus == DisplayGame.GameStatus.DOWNLOAD
                || gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE) {
            displayGame.setGameStatus(DisplayGame.GameStatus.WAITTINGDOWNLOAD);
            downloader.setDownloadType(0);
        } else if (gameStatus == DisplayGame.GameStatus.UPDATE
                || gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE) {
            displayGame.setGameStatus(DisplayGame.GameStatus.WAITTINGUPDATE);
            downloader.setDownloadType(1);
        }
    }


    /**
     * Only the two active statuses change, and the downloader itself is not touched.
     */
    public static void pauseGame(DisplayGame displayGame) {
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        if (gameStatus == DisplayGame.GameStatus.DOWNLOADING) {
            displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD_PAUSE);
        } else if (gameStatus == DisplayGame.GameStatus.UPDATING) {
            displayGame.setGameStatus(DisplayGame.GameStatus.UPDATE_PAUSE);
        }
    }

    //将等待状态还原为下载/更新状态，已有暂存目录的还原为暂停状态
    static void resolveWaitingStatus(DisplayGame displayGame) {
        // The staged directory is looked up under the APK directory as
        // packageName_download_versionCode or packageName_update_versionCode. For example, package
        // pkg with version 12 checks pkg_download_12. Without a DownloadAccelGame the method
        // returns before changing anything.
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        Logger.debug("XmboxDownload", String.format("[%s] - setWaitting2Download begin:%s, gameStatus=%s", "DownloaderManager", displayGame.getPackageName(), gameStatus));
        File file = AppStorage.getApksDir();
        DownloadAccelGame downloadAccelGame = displayGame.getDownloadAccelGame();
        if (downloadAccelGame == null) {
            return;
        }
        if (gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD) {
            String fileName = displayGame.getPackageName() + "_download_" + downloadAccelGame.getVersionCode();
            File downloadFile = new File(file, fileName);
            if (downloadFile.isDirectory() && downloadFile.exists()) {
                displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD_PAUSE);
            } else {
                displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
            }
        } else if (gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE) {
            String updateFileName = displayGame.getPackageName() + "_update_" + downloadAccelGame.getVersionCode();
            File updateFile = new File(file, updateFileName);
            if (updateFile.isDirectory() && updateFile.exists()) {
                displayGame.setGameStatus(DisplayGame.GameStatus.UPDATE_PAUSE);
            } else {
                displayGame.setGameStatus(DisplayGame.GameStatus.UPDATE);
            }
        }
        Logger.debug("XmboxDownload", String.format("[%s] - setWaitting2Download end:%s, gameStatus=%s", "DownloaderManager", displayGame.getPackageName(), displayGame.getGameStatus()));
    }



    public static void resumeGame(DisplayGame displayGame) {
        // Resets any active, paused, waiting or verifying status to the plain DOWNLOAD or UPDATE
        // status; UpgradeFailureHandler relies on this after a failure.
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        if (gameStatus == DisplayGame.GameStatus.DOWNLOADING
                || gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE
                || gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD
                || gameStatus == DisplayGame.GameStatus.DOWNLOAD_VERIFYING) {
            displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
        } else if (gameStatus == DisplayGame.GameStatus.UPDATING
                || gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE
                || gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE
                || gameStatus == DisplayGame.GameStatus.UPDATE_VERIFYING) {
            displayGame.setGameStatus(DisplayGame.GameStatus.UPDATE);
        }
    }

    public static void restoreWaitingStatus(LinkedHashMap<String, DisplayGame> gameList) {
        // Reapplies waiting statuses to the games in gameList from the type saved by
        // waitForDownload. A package missing from the list falls back to the portal game when
        // PortalGameManager recognises it, and is otherwise skipped.
        if (pendingDownloaders == null || pendingDownloaders.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Downloader> entry : pendingDownloaders.entrySet()
        ) {
            String packageName = entry.getKey();
            DisplayGame displayGame = gameList.get(packageName);
            if(displayGame == null && PortalGameManager.getInstance().isPortalPackage(packageName)){
                displayGame = PortalGameManager.getInstance().getPortalGame();
            }
            if(displayGame == null){
                continue;
            }
            // Type 0 means download; every other value is treated as update.
            if (entry.getValue().getDownloadType() == 0) {
                displayGame.setGameStatus(DisplayGame.GameStatus.WAITTINGDOWNLOAD);
            } else {
                displayGame.setGameStatus(DisplayGame.GameStatus.WAITTINGUPDATE);
            }
        }
    }

    //用列表中的 DisplayGame 对象更新各下载器持有的对象
    public static void applyToAll(LinkedHashMap<String, DisplayGame> gameList) {
        // Both running and pending downloaders are covered. A package that is absent from the list
        // and is not a portal package keeps its old DisplayGame.
        if (downloaders != null && !downloaders.isEmpty())
            applyToGames(gameList, downloaders);
        if (pendingDownloaders != null && !pendingDownloaders.isEmpty())
            applyToGames(gameList, pendingDownloaders);
    }

    private static void applyToGames(LinkedHashMap<String, DisplayGame> gameList, Map<String, Downloader> map) {
        for (Map.Entry<String, Downloader> entry : map.entrySet()
        ) {
            String packageName = entry.getKey();
            DisplayGame displayGame = gameList.get(packageName);
            if(displayGame == null && PortalGameManager.getInstance().isPortalPackage(packageName)){
                displayGame = PortalGameManager.getInstance().getPortalGame();
            }
            if(displayGame != null){
                entry.getValue().setDisplayGame(displayGame);
            }
        }
    }
}
