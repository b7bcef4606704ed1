/*
 * Marker subtype of ApkSource with no extra methods, implemented by ZipFileApkSource.
 */
package cn.valnetia.gamemaster.apksinstaller.model.source;

public interface StreamableApkSource extends ApkSource {
}
