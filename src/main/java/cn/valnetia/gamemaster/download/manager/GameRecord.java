/*
 * Package-private, immutable value. Fields are set only by the constructor and have no accessors,
 * so the field names become the JSON keys that Gson writes to record.info and reads back from it.
 */
package cn.valnetia.gamemaster.download.manager;

/**
 * 下载目录中 record.info 记录的下载信息，以 Gson 序列化
 */
class GameRecord {
    private final String appLabel;
    private final String packageName;
    private final String appIconUrl;
    private final String downloadUrl;
    private final String fileName;
    private final int versionCode;
    private final String md5;
    private final String statusType;
    private final int bitFlag;

    /**
     * Five String parameters come before versionCode, so swapped arguments still compile; keep
     * callers in this exact order.
     */
    GameRecord(String appLabel, String packageName, String appIconUrl, String downloadUrl, String fileName,
               int versionCode, String md5, String statusType, int bitFlag) {
        this.appLabel = appLabel;
        this.packageName = packageName;
        this.appIconUrl = appIconUrl;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.versionCode = versionCode;
        this.md5 = md5;
        this.statusType = statusType;
        this.bitFlag = bitFlag;
    }
}
