/*
 * Keeps the in-memory list of portal games fetched from the server, plus one extra portal game
 * built from the installer config, and works out each game's status from three sources: active or
 * pending downloaders, archive and .tmp files under the APK download directory, and installed
 * packages. fetchPortalGames requests the list. On success updatePortalGames replaces portalGames,
 * syncGameStatus rescans disk and installed apps, and refreshPortalState reloads the installer
 * config and resets statuses before scanning again. scanDownloadDir fills downloadFilePaths and
 * downloadTempFilePaths, which rebuildDisplayGame then reads, so the scan must run before
 * installed apps are compared. While unzippingGames is non-empty, a fetch is refused.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.bean.PinyinSearchWords;
import cn.valnetia.gamemaster.download.DownloadHelper;
import cn.valnetia.gamemaster.download.manager.Downloader;
import cn.valnetia.gamemaster.download.manager.DownloaderManager;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.common.Logger;
import com.dalvolin.common.data.GoogleInstallerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**    
 * @brief 传送门管理
 */
public class PortalGameManager {

    /**
     * Parsed form of one download subdirectory name; parseDirName leaves apkVersionCode at 0 when
     * the name has no parsable version suffix.
     */
    public static class DirInfo {
        public final String packageName;
        public final String action;
        public final int apkVersionCode;

        DirInfo(String packageName, String action, int apkVersionCode) {
            this.packageName = packageName;
            this.action = action;
            this.apkVersionCode = apkVersionCode;
        }

        @Override
        public String toString() {
            return "DirInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", action='" + action + '\'' +
                    ", apkVersionCode=" + apkVersionCode +
                    '}';
        }
    }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PortalGameManager instance;
    /**
     * Set while a list request is in flight, so overlapping fetchPortalGames calls return early;
     * each listener callback clears it.
     */
    private static boolean refreshing;

    /**
     * The single portal game built from the installer config, kept apart from portalGames;
     * getPortalGameByPackage returns it ahead of the list for its package.
     */
    DisplayGame portalGame;
    /**
     * Config that portalGame was last built from; updateInstallerConfig compares the reloaded
     * config against it.
     */
    private GoogleInstallerConfig installerConfig;
    /**
     * Server games keyed by package name; LinkedHashMap keeps server order, which getTopGames and
     * getAllPortalGames follow. The whole map is replaced on every successful fetch.
     */
    private final LinkedHashMap<String, DisplayGame> portalGames = new LinkedHashMap<>();
    /**
     * Installed packages that have a portal label; replaced on each updateInstalledGames run that
     * finds installed apps.
     */
    private final List<String> scannedPackages = new ArrayList<>(8);
    /**
     * Games being unzipped, keyed by package; any entry makes fetchPortalGames skip the request.
     */
    private final HashMap<String, DisplayGame> unzippingGames = new HashMap<>();
    /** key为packageName，value为文件路径(完整文件路径包括文件名) */
    private final Map<String, String> downloadFilePaths = new HashMap<>(8);
    /**
     * Same keying as downloadFilePaths, but for partial .tmp files; scanDownloadDir clears and
     * refills both maps.
     */
    private final Map<String, String> downloadTempFilePaths = new HashMap<>(8);

    private PortalGameManager() {
        // Nothing
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static PortalGameManager getInstance() {
        if(instance == null) {
            synchronized (PortalGameManager.class) {
                if(instance == null) {
                    instance = new PortalGameManager();
                }
            }
        }
        return instance;
    }

    public void fetchPortalGames() {
        Logger.debug("XmboxDisplayGame", String.format("getPortalDataFromNet start, exist " +
                "unzipping apk:%s", unzippingGames.size()));
        // The dispatchLoadEmpty event is sent instead of a refresh, and refreshing is not set, so a
        // later call can still fetch.
        if (!unzippingGames.isEmpty()) {
            // 解压中不刷新数据
            EventDispatcher.getInstance().dispatchLoadEmpty();
            return;
        }

        if (refreshing) {
            return;
        }

        // Set before the request, so a second call made before any callback fires returns early.
        refreshing = true;
        final Context context = AppMain.getAppContext();
        PortalGameRequest.PortalGameListener listener = new PortalGameRequest.PortalGameListener() {
            @Override
            public void onGamesLoaded(List<DisplayGame> games) {
                Logger.debug("XmboxDisplayGame", String.format("getPortalDataFromNet " +
                        "onDisplayGameListDownload list size=%s", games.size()));

                // The list replacement and the status sync run under one lock together, so other
                // code locking the same class object sees the new list only with its statuses
                // already synced.
                synchronized (PortalGameRequest.class) {
                    // (从服务器)刷新传送门游戏列表
                    updatePortalGames(games);
                    // 刷新融合后的游戏列表状态
                    syncGameStatus();
                }

                EventDispatcher.getInstance().dispatchLoadSucceeded();
                // 最后更新传送门游戏安装状态
                refreshPortalState(context);
                // Cleared only after refreshPortalState, which itself ends with another
                // syncGameStatus.
                refreshing = false;
            }

            @Override
            public void onNetworkError() {
                // 网络错误时刷新本地的游戏安装列表
                Logger.error("XmboxDisplayGame", "getPortalDataFromNet onNetworkError");
                syncGameStatus(); // 该函数中会更新游戏状态
                EventDispatcher.getInstance().dispatchLoadFinished();
                refreshing = false;
            }

            @Override
            public void onServiceError(int subErrorCode) {
                Logger.error("XmboxDisplayGame", "getPortalDataFromNet onServiceError");
                syncGameStatus(); // 该函数中会更新游戏状态
                EventDispatcher.getInstance().dispatchLoadFailed(subErrorCode);
                refreshing = false;
            }
        };

        // Passing true lets the request use its local cache, so cached games can still reach
        // onGamesLoaded.
        PortalGameRequest.requestGames(context,true, listener);
    }

    /**
     * 更新传送门游戏列表
     * @param games 从服务器获取到的最新的游戏列表
     */
    private void updatePortalGames(List<DisplayGame> games) {
        // Cleared first, so games missing from the new response drop out; a null entry or a
        // filtered one is skipped, and duplicate package names keep the last entry.
        portalGames.clear();
        for (DisplayGame newDispGame : games) {
            if (newDispGame != null && newDispGame.getPackageName() != null) {
                // Only downloadable games marked as this box's games enter the list, and each has
                // its status reset from downloaders before insertion.
                if (isDownloadEnabled(newDispGame) && newDispGame.isDreamBoxGame()) {
                    refreshGameStatus(newDispGame);
                    newDispGame.setPortalGame(true);
                    portalGames.put(newDispGame.getPackageName(), newDispGame);
                }

            }
        }
        Logger.debugLong("XmboxDisplayGame", String.format("refreshPortalGameList size:%s, [%s]",
                portalGames.size(), portalGames));
    }

    /**
     * 刷新融合后的游戏列表状态
     */
    public void syncGameStatus() {
        // Order matters: the disk scan fills the path maps that rebuildDisplayGame reads for each
        // installed game.
        scanDownloadDir(AppStorage.getApksDir().getPath());
        updateInstalledGames(AppMain.getAppContext());
    }

    /** 获取已安装的游戏列表 */
    private void updateInstalledGames(Context context) {
        // With no installed apps this returns early and leaves scannedPackages unchanged.
        List<InstalledAppList.InstalledApp> installedApps = InstalledAppList.getInstalledApps(false);
        if (installedApps == null || installedApps.size() == 0) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return;
        }
        List<String> installedGames = new ArrayList<>();

        for (InstalledAppList.InstalledApp installedApp : installedApps) {
            if (installedApp == null) {
                continue;
            }
            String packageName = installedApp.getPackageName();
            // Yields "" for any package that is neither a portal-list game nor the installer game.
            String appLabel = getPortalLabel(packageName);

            // Skips packages that are not portal games; a portal game whose stored label is empty
            // is skipped too.
            if (TextUtils.isEmpty(appLabel) || TextUtils.isEmpty(packageName)) {
                continue;
            }
            // Recorded before the lookups below, so scannedPackages lists every installed package
            // that has a portal label.
            installedGames.add(packageName);

            DisplayGame portalGame = getPortalGameByPackage(packageName);
            if (portalGame == null) {
                // 传送门游戏列表中不存在该已安装游戏，跳过
                continue;
            }
            // The installed game carries the device's version code, or -1 when the lookup failed,
            // inside its DownloadAccelGame.
            DisplayGame installedGame = buildInstalledGame(pm, packageName, appLabel);
            if (installedGame == null) {
                continue;
            }
            // 对比已安装游戏和传送门游戏，并刷新传送门游戏的状态
            rebuildDisplayGame(portalGame, installedGame);
        }
        scannedPackages.clear();
        scannedPackages.addAll(installedGames);
    }

    private String getPortalLabel(String packageName) {
        DisplayGame portalGame = getPortalGameByPackage(packageName);
        if (portalGame == null) {
            return "";
        }
        return portalGame.getAppLabel();
    }

    /**
     * Wraps an installed package in a DisplayGame marked INSTALLED; if getPackageInfo throws, the
     * version stays -1, so in rebuildDisplayGame any portal version of 0 or more counts as newer.
     */
    DisplayGame buildInstalledGame(PackageManager pm, String pkgName, String appLabel) {
        if (pm == null) {
            return null;
        }
        int versionCode = -1;
        String versionName = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Logger.error("XmboxDisplayGame", String.format("[%s] - buildDisplayGame error",
                    "APK"), e);
        }
        DownloadAccelGame accelGame = new DownloadAccelGame("", versionCode,
                versionName, 0, "", "",
                false, versionCode, 0, "",
                "", "", "", "",
                "");
        DisplayGame retGame = new DisplayGame(appLabel, null, null, pkgName, null, -1,
                accelGame, null, null);
        retGame.setPortalGame(true);
        retGame.setGameStatus(DisplayGame.GameStatus.INSTALLED);
        return retGame;
    }

    /** 对比传送门游戏与已安装游戏，并刷新传送门游戏的状态 */
    void rebuildDisplayGame(DisplayGame portalGame, DisplayGame installedGame) {
        // Sets the portal game's status by comparing three version codes: installed (I), portal
        // (P) and, when a finished archive is recorded, the archive directory's suffix (D).
        final String packageName = installedGame.getPackageName();
        DisplayGame.GameStatus gameStatus = installedGame.getGameStatus();

        if (TextUtils.isEmpty(packageName)) {
            Logger.warn("XmboxDisplayGame", String.format("[%s] - " +
                    "rebuildDisplayGame packageName isEmpty", "APK"));
            return;
        }
        // Without a download URL the installed status is copied as is, since no update can be
        // offered.
        if (!isDownloadEnabled(portalGame)) {
            Logger.warn("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame " +
                    "download disable, packageName:%s, gameStatus:%s", "APK", packageName, gameStatus));
            portalGame.setGameStatus(gameStatus);
            return;
        }

        /* 传送门游戏的version code */
        int portalVersionCode = getPortalVersionCode(portalGame);
        DownloadAccelGame dagame = installedGame.getDownloadAccelGame();
        /* 已安装游戏的version code */
        int dagameVersionCode = dagame != null ? dagame.getVersionCode() : -1;

        Logger.debug("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame " +
                        "portalGame:%s, portalVersion:%s, installedGame:%s, installedGameVersion:%s",
                "APK", portalGame.getPackageName(), portalVersionCode, packageName, dagameVersionCode));

        // Worked cases with a finished archive: I=7, D=7, P=7 keeps the installed status; I=5,
        // D=6, P=7 means even the archive is stale, so an update is offered; I=5, D=7, P=7 falls
        // to the else branch and offers INSTALL of the downloaded archive.
        if (!TextUtils.isEmpty(downloadFilePaths.get(packageName))) {
            // 指定的apk压缩包已下载完成，如果版本高，则为已安装，否则为安装高版本
            // 取出下载APK的版本号
            int downloadApkVersion = getDownloadFileVersionCode(packageName);
            Logger.debug("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame " +
                            "downloadFilePath = %s, downloadApkVersion:%s", "APK",
                    downloadFilePaths.get(packageName), downloadApkVersion));
            if (dagameVersionCode >= downloadApkVersion &&
                    dagameVersionCode >= portalVersionCode) {
                Logger.debug("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame " +
                        "set installed game status = %s", "APK", gameStatus));
                portalGame.setGameStatus(gameStatus);
            } else if (dagameVersionCode < portalVersionCode &&
                    downloadApkVersion < portalVersionCode) {
                // 下载完成后的版本和已安装的版本都比传送门的版本小，则更新
                setUpdateStatus(portalGame, installedGame, DisplayGame.GameStatus.UPDATE);
            } else {
                Logger.debug("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame " +
                        "set portal game status = %s", "APK", portalGame.getGameName()));
                // A game that is unzipping keeps that status.
                if (DisplayGame.GameStatus.UNZIPING != portalGame.getGameStatus()) {
                    portalGame.setGameStatus(DisplayGame.GameStatus.INSTALL);
                }
            }

        } else if (!TextUtils.isEmpty(downloadTempFilePaths.get(packageName))) {
            // 指定的apk压缩包下载中或暂停，显示为更新中或者继续更新
            Logger.debug("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame " +
                    "downloadTempFilePath = %s", "APK", downloadTempFilePaths.get(packageName)));
            setUpdateStatus(portalGame, installedGame, DisplayGame.GameStatus.UPDATE_PAUSE);

        } else if (portalVersionCode > dagameVersionCode) {
            // 传送门版本高于已安装版本，则更新
            setUpdateStatus(portalGame, installedGame, DisplayGame.GameStatus.UPDATE);
        } else {
            // Installed version equal to or newer than the portal version: keep the installed
            // status.
            portalGame.setGameStatus(gameStatus);
        }
        Logger.debug("XmboxDisplayGame", String.format("[%s] - rebuildDisplayGame end " +
                "game:%s, gameStatus:%s", "APK", packageName, portalGame.getGameStatus()));
    }

    void setUpdateStatus(DisplayGame portalGame, DisplayGame installedGame,
                         DisplayGame.GameStatus paramsStatus) {
        // An active downloader turns the requested status into UPDATING, a pending one into
        // WAITTINGUPDATE; otherwise paramsStatus is used as given.
        final String packageName = installedGame.getPackageName();
        DisplayGame.GameStatus gameStatus = paramsStatus;
        if (DownloaderManager.getDownloader(packageName) != null) {
            gameStatus = DisplayGame.GameStatus.UPDATING;

        } else if (DownloaderManager.getPendingDownloader(packageName) != null) {
            gameStatus = DisplayGame.GameStatus.WAITTINGUPDATE;
        }

        portalGame.setGameStatus(gameStatus);
        Logger.debug("XmboxDisplayGame", String.format("[%s] - " +
                        "setGameStatusForUpdate paramsStatus = %s resultStatus = %s",
                "APK", paramsStatus, gameStatus));
    }

    private void scanDownloadDir(String path) {
        // Both maps are rebuilt from scratch on every scan, so a file removed from disk stops
        // counting as downloaded or paused.
        downloadFilePaths.clear();
        downloadTempFilePaths.clear();

        DownloaderManager.applyToAll(portalGames);

        File dir = new File(path); // 下载存储目录
        // 获取下载目录下的所有子目录
        File subDirs[] = dir.listFiles();
        // listFiles returns null when the path is not a readable directory; restoreWaitingStatus
        // below runs only when the directory has entries.
        if (subDirs != null && subDirs.length != 0) {
            for (File subDir : subDirs) {
                if (subDir != null) {
                    Logger.debug("XmboxDisplayGame", String.format("update portal games by " +
                            "download dir:%s", subDir == null ? "" : subDir.getName()));
                    if (subDir.isDirectory()) {
                        File files[] = subDir.listFiles();
                        if (files == null) {
                            continue;
                        }
                        for (File file : files) {
                            if (file == null) {
                                continue;
                            }
                            String filePath = file.getAbsolutePath();
                            String fileName = file.getName();
                            // Each matching file in a subdirectory triggers its own status update,
                            // so when a directory holds several, the last one listed decides the
                            // status and the recorded path.
                            if (fileName.endsWith(".apk") || fileName.endsWith(".apks")
                                    || fileName.endsWith(".xapk") || fileName.endsWith(".tmp")) {
                                // 根据子目录名解析其中游戏的包名等信息
                                DirInfo dirInfo = parseDirName(subDir.getName());
                                String pkg = dirInfo.packageName;
                                int apkVersionCode = dirInfo.apkVersionCode;
                                DisplayGame game = getPortalGameByPackage(pkg);

                                // Directories for packages that are neither in portalGames nor the
                                // portal game are ignored.
                                if (game != null) {
                                    initGameStatusWithAction(game, pkg, dirInfo.action, fileName,
                                            filePath, apkVersionCode, isDownloadEnabled(game));
                                }
                            }
                        }
                    }
                }
            }

            DownloaderManager.restoreWaitingStatus(portalGames);
        }
    }

    /**
     * 从下载目录中的文件初始化游戏状态 【注意】有区分更新和下载
     * @param fileName 文件名，包含后缀
     * @param filePath 下载文件的全路径，包含后缀
     * @param apkVersionCode 下载的安装包中的版本号
     */
    void initGameStatusWithAction(DisplayGame portalGame, String packageName, String action,
                                  String fileName, String filePath, int apkVersionCode,
                                  boolean isEnableDownload) {
        // Branches in priority order: a live downloader, then a partial .tmp file, then a finished
        // archive. The first two apply only when the game is not verifying and downloads are
        // enabled, so a verifying game can reach only the archive branch.
        DisplayGame.GameStatus gameStatus = portalGame.getGameStatus();
        final boolean notVerifying = (DisplayGame.GameStatus.UPDATE_VERIFYING != gameStatus &&
                DisplayGame.GameStatus.DOWNLOAD_VERIFYING != gameStatus);
        Downloader downloader = DownloaderManager.getDownloader(packageName);

        Logger.debug("XmboxDisplayGame", String.format("initGameStatusWithAction" +
                        " packageName:%s, gameStatus:%s, action:%s, fileName:%s, notVerifying:%s" +
                        ", isEnableDownload:%s, downloader:%s", packageName, gameStatus, action, fileName,
                notVerifying, isEnableDownload, downloader == null ? "null" : "NonNull"));

        if (downloader != null && notVerifying && isEnableDownload) {
            // The action comes from the directory name; anything other than "update" counts as a
            // fresh download.
            if ("update".equals(action)) {
                // 正在下载更新包的游戏
                portalGame.setGameStatus(DisplayGame.GameStatus.UPDATING);
            } else {
                // 正在下载的游戏
                portalGame.setGameStatus(DisplayGame.GameStatus.DOWNLOADING);
            }
        } else if (fileName.endsWith(".tmp") && notVerifying && isEnableDownload) {
            if ("update".equals(action)) {
                // 更新被暂停的文件
                portalGame.setGameStatus(DisplayGame.GameStatus.UPDATE_PAUSE);
            } else {
                // 下载被暂停的文件
                portalGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD_PAUSE);
            }
            // Recorded so that rebuildDisplayGame shows a paused update for an installed game.
            downloadTempFilePaths.put(packageName, filePath);

        } else if (fileName.endsWith(".apk") || fileName.endsWith(".apks") || fileName.endsWith(".xapk")) {
            // 下载完成的apk压缩包文件
            if (apkVersionCode >= getPortalVersionCode(portalGame) || !isEnableDownload){
                // Reached when the archive is at least as new as the portal version, or downloads
                // are disabled: archive 120 against portal 120 is usable, while 119 leads to
                // DOWNLOAD.
                DisplayGame.GameStatus curStatus = portalGame.getGameStatus();
                if (DisplayGame.GameStatus.INSTALLED == curStatus) {
                    // An INSTALLED game returns here without its archive path being recorded.
                    return;
                }
                if (DisplayGame.GameStatus.UNZIPING != curStatus) {
                    portalGame.setGameStatus(DisplayGame.GameStatus.INSTALL);

                }
                downloadFilePaths.put(packageName, filePath);
            } else {
                // 下载的安装包版本低于传送门版本，需重新下载
                portalGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
            }

        }
        Logger.debug("XmboxDisplayGame", String.format("initGameStatusWithAction end " +
                "packageName:%s, gameStatus:%s", packageName, portalGame.getGameStatus()));
    }

    /* 解析下载目录中子目录的名称，识别包名，动作和版本号，对于不包含version的value为0表示异常目录 */
    public DirInfo parseDirName(String dirName) {
        // Parses from the right, so underscores inside a package name survive:
        // "com.example.my_game_update_120" gives version 120, action "update" and package
        // "com.example.my_game". With a single underscore, as in "com.example.game_120", the
        // version parses but substring(0, -1) throws, so packageName stays empty. A non-numeric
        // suffix throws NumberFormatException and keeps all the defaults.
        String action = "download";
        int apkVersionCode = 0;
        String packageName = "";
        try {
            int index1stUnderBar = dirName.lastIndexOf("_");

            if (index1stUnderBar > 0) {
                String versionCodeStr = dirName.substring(index1stUnderBar + 1);
                apkVersionCode = Integer.parseInt(versionCodeStr);
            }
            dirName = dirName.substring(0, index1stUnderBar); //去掉版本号部分
            int index2ndUnderBar = dirName.lastIndexOf("_");
            if (index2ndUnderBar > 0) {
                action = dirName.substring(index2ndUnderBar + 1);
            }

            packageName = dirName.substring(0, index2ndUnderBar); //去掉动作部分，剩下的即为包名

        } catch (NumberFormatException e) {
            Logger.error("XmboxDisplayGame", "process download dir info version code error!",
                    e);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("XmboxDisplayGame", "process download dir info error!", e);
        }

        return new DirInfo(packageName, action, apkVersionCode);
    }

    /**
     * Reads the version back from the suffix of the archive's parent directory name, e.g.
     * ".../com.example.game_download_120/x.apk" gives 120; the result is 0 when no path is
     * recorded or the suffix is not a number.
     */
    private int getDownloadFileVersionCode(String packageName) {
        int versionCode = 0;
        String downloadFilePath = downloadFilePaths.get(packageName);
        if (downloadFilePath == null) {
            return 0;
        }

        File filePath = new File(downloadFilePath);
        File parentDir = filePath.getParentFile();
        if (parentDir == null) {
            return 0;
        }
        final String fileDirName = parentDir.getName();

        try {
            int i = fileDirName.lastIndexOf("_"); //找出分隔符"_"的位置
            String versionCodeName = fileDirName.substring(i + 1); //取出版本号部分
            versionCode = Integer.parseInt(versionCodeName);

        } catch (NumberFormatException e) {
            Logger.error("XmboxDisplayGame", "getDownloadFileVersionCode error", e);
        }
        return versionCode;
    }

    /**
     * 获取游戏下载信息中的版本号
     * @param game 游戏
     * @return 游戏下载信息中的版本号，无下载信息时为0
     */
    int getPortalVersionCode(DisplayGame game) {
        DownloadAccelGame dagame = game.getDownloadAccelGame();
        return dagame != null ? dagame.getVersionCode() : 0;
    }

    public String getDownloadFilePath(Context context, DisplayGame game) {
        // Rescans disk and installed apps first so the path reflects current files; the result is
        // null when no finished archive is recorded for the package.
        this.syncGameStatus();
        return  downloadFilePaths.get(game.getPackageName());
    }

    /**
     * 刷新传送门状态
     * @param context Context
     */
    public void refreshPortalState(Context context) {
        if (context == null) {
            return;
        }
        // The config is reloaded before statuses are refreshed, so a rebuilt portalGame is
        // included in refreshAllGameStatus.
        updateInstallerConfig();
        refreshAllGameStatus(context);
    }

    private boolean updateInstallerConfig() {
        GoogleInstallerConfigHolder googleInstallerConfigHolder = GoogleInstallerConfigHolder.getInstance();
        googleInstallerConfigHolder.reload();
        GoogleInstallerConfig newInstallerConfig = googleInstallerConfigHolder.getConfig();
        // Rebuilds when portalGame is missing, or when an earlier config exists and differs from
        // the reloaded one.
        if (portalGame != null && (installerConfig == null || installerConfig.equals
                (newInstallerConfig))) {
            // 传送门游戏已存在，且没有旧配置或配置未变化，不重建
            return false;
        }
        return buildPortalGameFromConfig();
    }

    /* 从配置文件加载传送门游戏信息 */
    private boolean buildPortalGameFromConfig() {
        GoogleInstallerConfigHolder holder = GoogleInstallerConfigHolder.getInstance();
        if (holder.hasValidConfig()) {
            GoogleInstallerConfig config = holder.getConfig();
            if (config == null) {
                return false;
            }
            String downloadUrl = config.getDownloadUrl();
            DownloadAccelGame downloadAccelGame = new DownloadAccelGame(downloadUrl, config.getVersionCode(),
                    config.getVersionName(), 0,
                    config.getMd5(), DownloadHelper.buildTargetPath(config.getPackageName(), downloadUrl));
            DisplayGame.GameStatus portalDownloadState = DisplayGame.GameStatus.DOWNLOAD;
            // 沿用已有传送门游戏的状态
            DisplayGame oldPortalGame = portalGame;
            if (oldPortalGame != null) {
                portalDownloadState = oldPortalGame.getGameStatus();
            }
            // A new object replaces the old one, and only the old status carries over; callers
            // holding the previous reference keep that object.
            portalGame = new DisplayGame(config.getAppLabel(), config.getAppCn(), config.getAppEn(),
                    config.getPackageName(), config.getIconUrl(), 1, downloadAccelGame, null, null);
            portalGame.setGameStatus(portalDownloadState);
            // Stored through copyOf for the comparison in updateInstallerConfig.
            installerConfig = GoogleInstallerConfig.copyOf(config);
            return true;
        }
        return false;
    }

    private void refreshAllGameStatus(Context context) {
        // Statuses are first reset from the downloaders; syncGameStatus then refines them from
        // disk files and installed apps.
        synchronized (portalGames) {
            for (Map.Entry<String, DisplayGame> entry : portalGames.entrySet()) {
                DisplayGame game = entry.getValue();
                refreshGameStatus(game);
            }
        }
        if (portalGame != null) {
            refreshGameStatus(portalGame);
        }

        syncGameStatus();
    }

    public boolean isDownloadEnabled(DisplayGame game) {
        // The portal game is always downloadable, even without a URL; other games need a
        // DownloadAccelGame with a valid download URL.
        if (isPortalGame(game)) {
            return true;
        }
        DownloadAccelGame dagame = game.getDownloadAccelGame();
        if (dagame == null || !UiHelper.isValidUrl(dagame.getDownloadUrl())) {
            return false;
        }

        return true;
    }

    private void refreshGameStatus(DisplayGame game) {
        DisplayGame.GameStatus gameStatus = game.getGameStatus();
        // Unzipping and verifying states are kept, since the work behind them is still running.
        if (gameStatus == DisplayGame.GameStatus.UNZIPING ||
                gameStatus == DisplayGame.GameStatus.UPDATE_VERIFYING ||
                gameStatus == DisplayGame.GameStatus.DOWNLOAD_VERIFYING) {
            return;
        }
        Downloader downloader = DownloaderManager.getDownloader(game.getPackageName());
        if (downloader != null) {
            /* 存在下载任务时，沿用下载任务的状态 */
            game.setGameStatus(downloader.getGameStatus());
        } else {
            /* 没有下载任务，设置为下载 */
            game.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
        }
    }

    public DisplayGame getPortalGameByPackage(String packageName) {
        // The portal game takes precedence over a list entry with the same package name.
        if(isPortalPackage(packageName)) {
            return portalGame;
        }
        synchronized (portalGames) {
            return portalGames.get(packageName);
        }
    }

    public DisplayGame getPortalGame() {
        return portalGame;
    }

    public boolean isPortalGame(DisplayGame game) {
        if (portalGame == null) {

            return false;
        }
        // Matches by package name only; other fields are not compared.
        return game.getPackageName().equals(portalGame.getPackageName());

    }

    public boolean isPortalPackage(String packageName) {
        return portalGame != null && packageName != null && packageName.equals(portalGame.getPackageName());
    }

    public boolean isPortalListEmpty() {
        synchronized (portalGames) {
            return portalGames.isEmpty();
        }
    }

    public List<DisplayGame> getTopGames(int limit) {
        List<DisplayGame> gamesList = new ArrayList<>();
        int index = 0;
        // Takes the first limit entries in server order; a limit of 0 or below gives an empty
        // list.
        for (Map.Entry<String, DisplayGame> entry : portalGames.entrySet()) {
            if (index >= limit) {
                break;
            }
            gamesList.add(entry.getValue());
            index++;
        }
        return gamesList;
    }

    public List<DisplayGame> getAllPortalGames() {
        List<DisplayGame> gamesList = new ArrayList<>();
        for (Map.Entry<String, DisplayGame> entry : portalGames.entrySet()) {
            gamesList.add(entry.getValue());
        }
        return gamesList;
    }

    public List<DisplayGame> searchGames(String name) {
        List<DisplayGame> result = new ArrayList<>(8);
        // Matches a case-insensitive substring of any label, or a pinyin word starting with the
        // lower-cased term.
        String nameTmp = name.toLowerCase();
        synchronized (portalGames) {
            for (DisplayGame displayGame : portalGames.values()) {
                String labelCn = displayGame.getAppLabelCn();
                String labelEn = displayGame.getAppLabelEn();
                String labelAll = displayGame.getAppLabel();
                if (labelAll.toLowerCase().contains(nameTmp) ||
                        (!TextUtils.isEmpty(labelCn) && labelCn.toLowerCase().contains(nameTmp)) ||
                        (!TextUtils.isEmpty(labelEn) && labelEn.toLowerCase().contains(nameTmp)) || matchesPinyin(displayGame, nameTmp)) {
                    result.add(displayGame);
                }
            }
        }
        return result;
    }

    boolean matchesPinyin(DisplayGame displayGame, String searchName) {
        // Tries hot-search words, then full pinyin, then short pinyin, and stops at the first
        // prefix hit.
        PinyinSearchWords searchWords = displayGame.getPinyinSearchWords();
        if (searchWords == null) {
            return false;
        }
        if (anyStartsWith(searchName, searchWords.getHotSearch())) {
            return true;
        }
        if (anyStartsWith(searchName, searchWords.getFullPinyin())) {
            return true;
        }
        if (anyStartsWith(searchName, searchWords.getShortPinyin())) {
            return true;
        }
        return false;
    }

    private boolean anyStartsWith(String searchName, List<String> secondarySearchWords) {
        if (TextUtils.isEmpty(searchName)) {
            return false;
        }
        if (secondarySearchWords == null || secondarySearchWords.isEmpty()) {
            return false;
        }
        for (String one : secondarySearchWords) {
            // The search term is already lower-cased, so a stored word with capitals does not
            // match it.
            if (one.startsWith(searchName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addUnzippingGame(DisplayGame game) {
        // Keyed by package, so adding the same game twice needs only one remove before
        // fetchPortalGames runs again.
        this.unzippingGames.put(game.getPackageName(), game);
    }

    public synchronized void removeUnzippingGame(String packageName) {
        this.unzippingGames.remove(packageName);
    }
}
