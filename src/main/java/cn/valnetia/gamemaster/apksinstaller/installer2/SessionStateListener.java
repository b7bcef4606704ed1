/*
 * Receives each InstallSessionState that InstallManager reports, for success and failure alike.
 */
package cn.valnetia.gamemaster.apksinstaller.installer2;

import cn.valnetia.gamemaster.apksinstaller.installer2.session.InstallSessionState;

/**
 * 安装会话状态的监听，在主线程回调
 */
public interface SessionStateListener {

    void onSessionStateChanged(InstallSessionState state);
}
