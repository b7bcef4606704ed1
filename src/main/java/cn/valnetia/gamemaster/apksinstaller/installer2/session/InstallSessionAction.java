/*
 * Immutable holder for the ApkSource that InstallManager.submit stores and execute later hands to
 * install, where the source is closed.
 */
package cn.valnetia.gamemaster.apksinstaller.installer2.session;

import cn.valnetia.gamemaster.apksinstaller.model.source.ApkSource;

/**
 * 一次待执行的安装：要写入会话的 apk 来源
 */
public class InstallSessionAction {

    private final ApkSource apkSource;

    public InstallSessionAction(ApkSource apkSource) {
        this.apkSource = apkSource;
    }

    public ApkSource getApkSource() {
        return apkSource;
    }
}
