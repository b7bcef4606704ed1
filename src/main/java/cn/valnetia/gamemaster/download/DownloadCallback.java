/*
 * Covers a download's visible lifecycle: start, progress and speed, pause and cancel, errors given
 * as string resource ids plus a code, then the verify, unzip and install steps.
 */
package cn.valnetia.gamemaster.download;

/**
 * 下载任务对界面的回调，由 Downloader 在主线程通知
 */
public interface DownloadCallback {

    void onStart();

    void onProgress(long progress, long total);

    void onSpeed(String speed);

    void onCancelling();

    void onPause();

    void onCancel();

    void onError(int titleId, int strId, int errCode, boolean isFirstListener);

    void onVerify();

    void onVerifyResult(boolean success);

    void onUnzip();

    void onInstall();

    void onInstallApks();

    void onUpdateUi();
}
