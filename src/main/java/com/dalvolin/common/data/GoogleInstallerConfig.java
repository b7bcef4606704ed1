/*
 * Holds ten descriptive values for an app package (labels, package name, download URL, version
 * code and name, md5, icon URL, size) as final fields that can also cross process boundaries as a
 * Parcelable. New instances come from the nested Builder, whose build returns null unless at least
 * one setter ran and the required fields are present. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. copyOf rebuilds through the Builder, so copies pass
 * the same checks.
 */
package com.dalvolin.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brisario.viewcommon.util.IoUtil;

import java.util.Objects;

/**
 * Google Installer配置
 */
public class GoogleInstallerConfig implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<GoogleInstallerConfig> CREATOR = new Creator<GoogleInstallerConfig>() {

        @Override
        public GoogleInstallerConfig createFromParcel(Parcel in) {
            return new GoogleInstallerConfig(in);
        }

        @Override
        public GoogleInstallerConfig[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new GoogleInstallerConfig[size];
        }
    };

    /**
     * APP名称
     */
    private final String appLabel;

    /**
     * Optional: build does not check it, so it may be null.
     */
    private final String appCn;

    private final String appEn;

    /**
     * 包名
     */
    private final String packageName;

    /**
     * 下载链接
     */
    private final String downloadUrl;

    /**
     * APP版本号
     */
    private final int versionCode;

    /**
     * 版本名称
     */
    private final String versionName;

    /**
     * Optional and not validated; stored and compared as a plain string.
     */
    private final String md5;

    /**
     * APP图标
     */
    private final String iconUrl;

    /**
     * Kept as a String, optional, and included in parceling, equals and hashCode.
     */
    private final String size;

    /**
     * 构造普通的实例
     */
    private GoogleInstallerConfig(String appLabel,
                                  String appCn,
                                  String appEn,
                                  String packageName,
                                  String downloadUrl,
                                  int versionCode,
                                  String versionName,
                                  String md5,
                                  String iconUrl,
                                  String size) {

        // No checks here: the constructor is private, so normal instances only arise after
        // Builder.build has validated the values.
        this.appLabel = appLabel;
        this.appCn = appCn;
        this.appEn = appEn;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.md5 = md5;
        this.iconUrl = iconUrl;
        this.size = size;
    }

    /**
     * Reads must mirror writeToParcel field for field; versionCode is the single readInt, between
     * downloadUrl and versionName, and any reordering on either side shifts every later field.
     */
    protected GoogleInstallerConfig(Parcel in) {
        this.appLabel = in.readString();
        this.appCn = in.readString();
        this.appEn = in.readString();
        this.packageName = in.readString();
        this.downloadUrl = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.md5 = in.readString();
        this.iconUrl = in.readString();
        this.size = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because only strings and an int are written, no file descriptors.
        return 0;
    }

    /**
     * Collects values before validation; unset strings stay null and versionCode stays 0.
     */
    public static class Builder {

        private String appLabel;

        private String appCn;

        private String appEn;

        private String packageName;

        private String downloadUrl;

        private int versionCode;

        private String versionName;

        private String md5;

        private String iconUrl;

        private String size;

        /**
         * Becomes true after any setter call, even one that passes null.
         */
        private boolean modified;

        public GoogleInstallerConfig build() {
            // A builder with no setter calls yields null rather than an empty config.
            if (!modified) {
                return null;
            }
            // Requires a non-empty label, package name and download URL and a non-zero
            // versionCode; for example only setVersionCode(0) marks modified but still returns
            // null, while a negative code passes.
            if (TextUtils.isEmpty(appLabel) || TextUtils.isEmpty(packageName) ||
                    TextUtils.isEmpty(downloadUrl) || versionCode == 0) {
                return null;
            }
            return new GoogleInstallerConfig(appLabel, appCn, appEn, packageName, downloadUrl,
                    versionCode, versionName, md5, iconUrl, size);
        }

        /**
         * Each setter stores its value, sets modified and returns this for chaining.
         */
        public Builder setAppLabel(String appLabel) {
            this.appLabel = appLabel;
            modified = true;
            return this;
        }

        public Builder setAppCn(String appCn) {
            this.appCn = appCn;
            modified = true;
            return this;
        }

        public Builder setAppEn(String appEn) {
            this.appEn = appEn;
            modified = true;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            modified = true;
            return this;
        }

        public Builder setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            modified = true;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            modified = true;
            return this;
        }

        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            modified = true;
            return this;
        }

        public Builder setMd5(String md5) {
            this.md5 = md5;
            modified = true;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            modified = true;
            return this;
        }

        public Builder setSize(String size) {
            this.size = size;
            modified = true;
            return this;
        }
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getAppCn() {
        return appCn;
    }

    public String getAppEn() {
        return appEn;
    }

    public String getPackageName() {
        return packageName;
    }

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

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order.
        dest.writeString(this.appLabel);
        dest.writeString(this.appCn);
        dest.writeString(this.appEn);
        dest.writeString(this.packageName);
        dest.writeString(this.downloadUrl);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.md5);
        dest.writeString(this.iconUrl);
        dest.writeString(this.size);
    }

    /**
     * Compares the nine string fields through IoUtil.equalsSafe and versionCode with ==;
     * instanceof also accepts subclasses.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GoogleInstallerConfig)) {
            return false;
        }
        GoogleInstallerConfig other = (GoogleInstallerConfig) obj;
        return IoUtil.equalsSafe(this.appLabel, other.appLabel) && IoUtil.equalsSafe(this.appCn, other.appCn)
                && IoUtil.equalsSafe(this.appEn, other.appEn) && IoUtil.equalsSafe(this.packageName, other.packageName)
                && IoUtil.equalsSafe(this.downloadUrl, other.downloadUrl)
                && IoUtil.equalsSafe(this.versionName, other.versionName) && IoUtil.equalsSafe(this.md5, other.md5)
                && IoUtil.equalsSafe(this.iconUrl, other.iconUrl) && IoUtil.equalsSafe(this.size, other.size)
                && versionCode == other.versionCode;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares.
        return Objects.hash(appLabel, appCn, appEn, packageName, downloadUrl, versionCode, versionName, md5,
                iconUrl, size);
    }

    /**
     * Copies every field through the Builder, so modified is always true and the result is null
     * only when the source lacks a required field; a null source throws NullPointerException on
     * the first field access.
     */
    public static GoogleInstallerConfig copyOf(GoogleInstallerConfig source) {
        Builder builder = new Builder();
        builder.setAppLabel(source.appLabel).setAppCn(source.appCn).setAppEn(source.appEn)
                .setPackageName(source.packageName).setDownloadUrl(source.downloadUrl).setVersionCode(source.versionCode)
                .setVersionName(source.versionName).setMd5(source.md5).setIconUrl(source.iconUrl).setSize(source.size);
        return builder.build();
    }
}
