/*
 * Holds one game entry read from a JSON list, along with state the client sets for it. The server
 * supplies the labels, icon URL, bit flags, nested download info and search keywords; the client
 * adds the current download/install status, a portal marker, a retry action and a description.
 * getGameName picks a label for the app's locale on each call and caches it in gameName.
 * getDownloadApkFileName prefers the nested file name and otherwise builds one from the package
 * name and download URL. setGameState hands the object to a GameCallback, first as updated and
 * then as selected.
 */
package cn.valnetia.gamemaster.bean;

import android.content.Context;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.download.DownloadHelper;
import cn.valnetia.gamemaster.download.GameCallback;
import cn.valnetia.gamemaster.util.JsonUtil;
import cn.valnetia.gamemaster.util.UiHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class DisplayGame {

    /**
     * Stages of the download, update, verify, unzip and install flow shown for a game; gameStatus
     * starts at DOWNLOAD.
     */
    public enum GameStatus {
        DOWNLOAD,
        INSTALL,
        INSTALLED,
        UPDATE,
        DOWNLOAD_PAUSE,
        UPDATE_PAUSE,
        DOWNLOADING,
        UPDATING,
        WAITTINGDOWNLOAD,
        WAITTINGUPDATE,
        DOWNLOAD_VERIFYING,
        UPDATE_VERIFYING,
        UNZIPING
    }

    /**
     * Bit 10 of bitFlag, value 1024; isDreamBoxGame tests only this bit.
     */
    private static final int DREAM_BOX_FLAG = 1 << 10;  // 0x400

    private final String appLabel;
    private final String appLabelCn;
    private final String appLabelEn;
    private final String packageName;
    /**
     * The JSON key is "icon", so renaming the field keeps the wire format but changing the
     * annotation does not.
     */
    @SerializedName("icon")
    private final String appIconUrl;
    private final int bitFlag;
    //for download
    @SerializedName("pkg")
    private final DownloadAccelGame downloadAccelGame;
    /**
     * Mutable client-side status, changed through setGameStatus as the game moves between stages.
     */
    private GameStatus gameStatus = GameStatus.DOWNLOAD;
    //for search
    @SerializedName("keyWords")
    private final PinyinSearchWords pinyinSearchWords;
    private final String uniqueId;

    /**
     * Transient, so Gson neither writes nor reads it; only setPortalGame sets it.
     */
    private transient boolean isPortalGame;
    /**
     * Transient action kept with the game so a failed download can be retried; only the setter
     * fills it.
     */
    private transient Runnable retryDownloadRunnable;

    // 该字段由客户端根据语言动态设置
    private String gameName;

    /**
     * Not set by the constructor; null until setGameDescription is called.
     */
    private String gameDescription;

    public DisplayGame(String appLabel, String appLabelCn, String appLabelEn, String packageName, String appIconUrl,
                       int bitFlag, DownloadAccelGame downloadAccelGame, PinyinSearchWords pinyinSearchWords,
                       String uniqueId) {
        this.appLabel = appLabel;
        this.appLabelCn = appLabelCn;
        this.appLabelEn = appLabelEn;
        this.packageName = packageName;
        this.appIconUrl = appIconUrl;
        this.bitFlag = bitFlag;
        this.downloadAccelGame = downloadAccelGame;
        this.pinyinSearchWords = pinyinSearchWords;
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public PinyinSearchWords getPinyinSearchWords() {
        return pinyinSearchWords;
    }

    public boolean isPortalGame() {
        return isPortalGame;
    }

    public void setPortalGame(boolean portalGame) {
        isPortalGame = portalGame;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * 获取游戏图标的 URL
     *
     * @return 游戏图标的URL
     */
    public String getAppIconUrl() {
        return appIconUrl;
    }

    public int getBitFlag() {
        return bitFlag;
    }

    public DownloadAccelGame getDownloadAccelGame() {
        return downloadAccelGame;
    }

    public GameStatus getGameStatus() {
        return gameStatus;
    }

    public void setGameStatus(GameStatus gameStatus) {
        this.gameStatus = gameStatus;
    }

    public Runnable getRetryDownloadRunnable() {
        return retryDownloadRunnable;
    }

    public void setRetryDownloadRunnable(Runnable retryDownloadRunnable) {
        this.retryDownloadRunnable = retryDownloadRunnable;
    }

    /**
     * Calls onGameUpdated before onGameSelected. The selection callback gets the application
     * context instead of the caller's context, so a callback that keeps it does not hold an
     * activity.
     */
    public void setGameState(GameCallback callBack, Context context) {
        callBack.onGameUpdated(this);
        callBack.onGameSelected(context.getApplicationContext(), this);
    }

    /**
     * The anonymous TypeToken subclass carries the full List<DisplayGame> type, which erasure
     * would otherwise lose when passed to JsonUtil.
     */
    public static List<DisplayGame> deserialize(String content) {
        return JsonUtil.fromJson(content, new TypeToken<List<DisplayGame>>() {
        }.getType());
    }

    /**
     * 获取游戏名称
     *
     * @return 游戏名称
     */
    public String getGameName() {
        // 如果应用的语言设置为中文
        if (UiHelper.isChineseLocale(AppMain.getAppContext())) {
            // For a Chinese locale, an empty or null appLabelCn falls back to appLabel; for
            // example, appLabelCn "" with appLabel "Foo" gives "Foo".
            gameName = TextUtils.isEmpty(appLabelCn) ? appLabel : appLabelCn;
        } else {
            // Every other locale uses appLabelEn the same way, falling back to appLabel when it is
            // empty or null.
            gameName = TextUtils.isEmpty(appLabelEn) ? appLabel : appLabelEn;
        }
        //为了防止get到null的情况
        if (TextUtils.isEmpty(gameName)) {
            // Reached only when the chosen label was empty and appLabel is empty too, so the
            // result stays the empty or null appLabel.
            gameName = appLabel;
        }
        return gameName;
    }

    /**
     * getGameName overwrites this field on every call, so a value set here lasts only until the
     * next call to getGameName.
     */
    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameDescription() {
        return gameDescription;
    }

    public void setGameDescription(String gameDescription) {
        this.gameDescription = gameDescription;
    }

    public String getAppLabelCn() {
        return appLabelCn;
    }

    public String getAppLabelEn() {
        return appLabelEn;
    }

    /**
     * 获取下载的游戏 apk 文件名：优先返回downloadAccelGame中设置的fileName，
     * 否则根据包名和下载地址生成
     *
     * @return 游戏apk文件名，没有下载信息时为 null
     */
    public String getDownloadApkFileName() {
        // No download info means no file name can be produced.
        if (downloadAccelGame == null) {
            return null;
        }
        String url = downloadAccelGame.getDownloadUrl();
        // A non-empty fileName from the download info wins; otherwise the name is built from
        // packageName and the download URL, even when that URL is null.
        return TextUtils.isEmpty(downloadAccelGame.getFileName())
                ? DownloadHelper.buildTargetPath(packageName, url) : downloadAccelGame.getFileName();
    }

    /**
     * 判断是否为梦想盒子程序：bit flag 的 bit 10 为1
     *
     * @return true if this program is dream box ready
     */
    public boolean isDreamBoxGame() {
        // Example: bitFlag 1025 (0x401) gives 1025 & 1024 = 1024, which is non-zero, so true;
        // bitFlag 1023 gives 0, so false.
        return (bitFlag & DREAM_BOX_FLAG) != 0;
    }

    @Override
    public String toString() {
        // Prints gameName as last cached by getGameName or setGameName, not a freshly chosen
        // label.
        return "DisplayGame{" +
                "appLabel=" + appLabel +
                ", appLabelCn=" + appLabelCn +
                ", appLabelEn=" + appLabelEn +
                ", packageName=" + packageName +
                ", appIconUrl=" + appIconUrl +
                ", isPortalGame=" + isPortalGame +
                ", bitFlag=" + bitFlag +
                ", gameName=" + gameName +
                ", gameDescription=" + gameDescription +
                ", downloadAccelGame=" + downloadAccelGame +
                ", gameStatus=" + gameStatus +
                ", pinyinSearchWords=" + pinyinSearchWords +
                ", uniqueId=" + uniqueId +
                "}";
    }

}
