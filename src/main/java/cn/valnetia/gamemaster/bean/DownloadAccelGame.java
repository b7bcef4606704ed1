/*
 * Download details for one game's APK, as read from server JSON. They cover the full package (URL,
 * version, size, MD5, local file name) and a separate incremental update package with its own
 * version, size, URL, MD5 and display texts. Every field is final except fileName, which can be
 * replaced after construction; DisplayGame.getDownloadApkFileName uses it when it is non-empty.
 * The short constructor builds an instance with no update package.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 从服务器端数据中获得的，游戏下载加速的游戏实体类
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class DownloadAccelGame {

    private static final String DOWNLOAD_KEY = "download";

    // JSON keys here differ from field names ("url", "verCode", "verName", "size"), so the
    // annotations, not the field names, define the wire format.
    @SerializedName("url")
    private final String downloadUrl;
    @SerializedName("verCode")
    private final int versionCode;
    @SerializedName("verName")
    private final String versionName;
    @SerializedName("size")
    private final long apkSize;
    // Has no annotation, so its JSON key is the field name "md5".
    private final String md5;
    // The only mutable field; when it is empty, DisplayGame builds a name from the package name
    // and URL instead.
    private String fileName;
    @SerializedName("hasUpdatePackage")
    private final boolean hasUpdatePackage; //是否有増量包
    @SerializedName("newVersionCode")
    private final long newVersionCode; //增量包版本
    @SerializedName("newSize")
    private final long newSize;
    @SerializedName("newUrl")
    private final String newUrl;
    @SerializedName("newMd5")
    private final String newMd5;
    @SerializedName("newMainTitle")
    private final String newMainTitle;
    @SerializedName("newSubTitle")
    private final String newSubTitle;
    @SerializedName("newDescription")
    private final String newDescription;
    @SerializedName("newTutorialUrl")
    private final String newTutorialUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getMd5() {
        return md5;
    }

    public long getApkSize() {
        return apkSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isHasUpdatePackage() {
        return hasUpdatePackage;
    }

    public long getNewVersionCode() {
        return newVersionCode;
    }

    public long getNewSize() {
        return newSize;
    }

    public String getNewUrl() {
        return newUrl;
    }

    public String getNewMd5() {
        return newMd5;
    }

    public String getNewMainTitle() {
        return newMainTitle;
    }

    public String getNewSubTitle() {
        return newSubTitle;
    }

    public String getNewDescription() {
        return newDescription;
    }

    public String getNewTutorialUrl() {
        return newTutorialUrl;
    }

    public DownloadAccelGame(String downloadUrl, int versionCode, String versionName, long apkSize, String md5,
                             String fileName) {
        // Builds an instance with no update package: hasUpdatePackage false, newVersionCode and
        // newSize 0, and each "new" string empty rather than null.
        this(downloadUrl, versionCode, versionName, apkSize, md5, fileName, false, 0, 0,
                "", "", "", "", "", "");
    }

    public DownloadAccelGame(String downloadUrl, int versionCode, String versionName, long apkSize, String md5, String
            fileName, boolean hasUpdatePackage, long newVersionCode, long newSize, String newUrl, String newMd5,
                             String newMainTitle, String newSubTitle, String newDescription, String newTutorialUrl) {
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkSize = apkSize;
        this.md5 = md5;
        this.fileName = fileName;
        this.hasUpdatePackage = hasUpdatePackage;
        this.newVersionCode = newVersionCode;
        this.newSize = newSize;
        this.newUrl = newUrl;
        this.newMd5 = newMd5;
        this.newMainTitle = newMainTitle;
        this.newSubTitle = newSubTitle;
        this.newDescription = newDescription;
        this.newTutorialUrl = newTutorialUrl;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null shows as 'null' and an empty value
        // as ''.
        return "DownloadAccelGame{" +
                "downloadUrl='" + downloadUrl + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", apkSize=" + apkSize +
                ", md5='" + md5 + '\'' +
                ", fileName='" + fileName + '\'' +
                ", hasUpdatePackage=" + hasUpdatePackage +
                ", newVersionCode=" + newVersionCode +
                ", newSize=" + newSize +
                ", newUrl='" + newUrl + '\'' +
                ", newMd5='" + newMd5 + '\'' +
                ", newMainTitle='" + newMainTitle + '\'' +
                ", newSubTitle='" + newSubTitle + '\'' +
                ", newDescription='" + newDescription + '\'' +
                ", newTutorialUrl='" + newTutorialUrl + '\'' +
                '}';
    }

}
