/*
 * Handles selecting a game whose download failed. It logs the fail code through the composite
 * action, pauses the game, reports an error dialog, drops its downloader and schedules a
 * RetryDownloadTask 200 ms later. The task polls the network every 2 s for a 30 s window. On Wi-Fi
 * it restarts the download through StartDownloadGameState. On mobile data it shows a toast once
 * and keeps waiting. Once the window passes, it stores the failure flag and either resumes or
 * pauses the pending queue. The runnable sits on the game while it waits; the Wi-Fi and timeout
 * branches clear it.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.download.CompositeGameAction;
import cn.valnetia.gamemaster.download.DownloadCallback;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.common.thread.MainThreadDispatcher;
import com.dalvolin.dreambox.R;

import java.util.Map;

public class FailedGameState extends CompositeGameAction {
    /**
     * Static, so it is shared by every retry task: once the mobile-network toast has shown, later
     * polls skip it until a Wi-Fi hit or a timeout resets the flag.
     */
    private static boolean retryWarningShown = false;

    private final int failCode;

    FailedGameState(Map<String, DownloadCallback> downloadCallbackMap, int failCode) {
        super(downloadCallbackMap);
        this.failCode = failCode;
    }

    @Override
    public void onGameSelected(Context context, DisplayGame game) {
        onGameAction("failed(" + failCode + ")", context, game);
        //暂停该game
        DownloaderManager.pauseGame(game);
        dispatchError(R.string.upgrade_fail_dialog_title_exception, R.string.upgrade_fail_dialog_content_exception_single, failCode);
        DownloaderManager.removeDownloader(game.getPackageName());

        long startTime = System.currentTimeMillis();
        RetryDownloadTask runnable = new RetryDownloadTask(context, game, startTime, failCode);
        MainThreadDispatcher.getInstance().postDelayed(runnable, 200L);
        // Stored after posting; only the Wi-Fi and timeout branches set it back to null, so it
        // stays set while polling continues.
        game.setRetryDownloadRunnable(runnable);
    }

    @Override
    public void onGameUpdated(DisplayGame game) {

    }

    static class RetryDownloadTask implements Runnable {

        private final DisplayGame game;
        private long startTime;
        private final Context context;
        private final int failCode;

        RetryDownloadTask(Context context, DisplayGame game, long startTime, int failCode) {
            this.game = game;
            this.startTime = startTime;
            this.context = context;
            this.failCode = failCode;
        }

        @Override
        public void run() {
            NetworkInfo networkInfo = UiHelper.getActiveNetworkInfo(context);
            // Window is 30 s from startTime; e.g. with startTime at t=0, a poll at t=29.9 s still
            // checks the network, while one at t=30.1 s takes the timeout branch.
            if (System.currentTimeMillis() <= startTime + 30000L) {
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // 切换到非wifi网络时，弹出提示
                    if (!retryWarningShown) {
                        UiHelper.showToastById(R.string.toast_download_wifi_to_mobile);
                        retryWarningShown = true;
                        // Restarting the clock after the first warning gives a fresh 30 s; e.g. a
                        // toast at t=10 s moves the deadline to about t=40 s.
                        startTime = System.currentTimeMillis();
                    }
                    MainThreadDispatcher.getInstance().postDelayed(this, 2000);
                } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    retryWarningShown = false;
                    game.setGameState(new StartDownloadGameState(), context);
                    game.setRetryDownloadRunnable(null);
                } else {
                    // No network info, or a type that is neither mobile nor Wi-Fi: keep polling
                    // every 2 s without a toast.
                    MainThreadDispatcher.getInstance().postDelayed(this, 2000);
                }
            } else {
                // Once the window runs out, the download-failed flag is saved. Pending downloads
                // then resume only with no network info or on Wi-Fi, otherwise they are paused.
                retryWarningShown = false;
                game.setRetryDownloadRunnable(null);
                setDownloadFailedNotification(context, game.getGameStatus());
                if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    DownloaderManager.startNextPending(context);
                } else {
                    DownloaderManager.pausePendingDownloads();
                }
            }
        }

        private void setDownloadFailedNotification(Context context, GameStatus gameStatus) {
            AppPreferences.getInstance().setDownloadFailedNotification(true);
        }
    }
}
