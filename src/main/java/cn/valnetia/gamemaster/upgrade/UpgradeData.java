/*
 * Value types for upgrade checks, all fields public and final. As built by
 * UpdateResponse.toUpdateInfo, an UpdateInfo has exactly one non-null field, and the whole result
 * is null when no newer version applies.
 */
package cn.valnetia.gamemaster.upgrade;

/**
 * 升级数据
 */
public class UpgradeData {

    /**
     * 检查结果：未忽略的新版本，或被用户忽略的新版本
     */
    public static class UpdateInfo {

        /**
         * Null when the newest eligible version has been ignored.
         */
        public final UpdateItem newVersion;

        /**
         * Set only when the filter reports the newest version as ignored.
         */
        public final UpdateItem ignoredVersion;

        public UpdateInfo(UpdateItem newVersion, UpdateItem ignoredVersion) {
            this.newVersion = newVersion;
            this.ignoredVersion = ignoredVersion;
        }

        @Override
        public String toString() {
            return "UpdateInfo{newVersion=" + newVersion + ", ignoredVersion=" + ignoredVersion + '}';
        }
    }

    /**
     * 服务器上的一个版本
     */
    public static class UpdateItem {

        public final int versionCode;
        public final String versionName;
        public final String versionTag;
        /**
         * 版本说明
         */
        public final String info;
        /**
         * 下载地址
         */
        public final String url;
        /**
         * Null or empty means the item applies to every channel in UpdateResponse.toUpdateInfo.
         */
        public final String channel;

        public UpdateItem(int versionCode, String versionName, String versionTag, String info, String url, String channel) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.versionTag = versionTag;
            this.info = info;
            this.url = url;
            this.channel = channel;
        }

        @Override
        public String toString() {
            // The release notes (info) are left out of this text.
            return String.format("[VC=%d, VN=%s, T=%s, C=%s, url=%s]", versionCode, versionName, versionTag, channel, url);
        }
    }
}
