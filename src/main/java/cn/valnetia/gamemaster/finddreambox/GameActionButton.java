/*
 * Renders one game's action control, switching between a labelled button and a download progress
 * bar according to the bound DisplayGame's status, and drives downloads, installs and status
 * changes from it. The host calls bindActivity first, because every redraw reads strings, colors
 * and listeners from that activity, then bindData, which redraws and attaches a DownloadObserver
 * to the game's task. Observer callbacks update the progress bar and notifications, move
 * displayGame through verifying, unzipping and install states, and redraw through applyGameStatus.
 * Button clicks start a download or install and are passed on to the ButtonCallback, which also
 * hears install state changes.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.download.DownloadCallback;
import cn.valnetia.gamemaster.download.DownloadHelper;
import cn.valnetia.gamemaster.download.InstallHelper;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.DownloadRecorder;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.download.manager.CallbackRegistry;
import cn.valnetia.gamemaster.download.manager.CompleteGameState;
import cn.valnetia.gamemaster.download.manager.Downloader;
import cn.valnetia.gamemaster.download.manager.DownloaderManager;
import cn.valnetia.gamemaster.download.manager.GameInstaller;
import cn.valnetia.gamemaster.notification.DownloadNotifier;
import cn.valnetia.gamemaster.statistic.GameStatistics;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

public class GameActionButton extends ConstraintLayout implements GameInstaller.InstallListener {

    /**
     * Host hooks: onActionClicked fires after a download or start click has been handled, with the
     * action string and the game. onButtonUpdated fires when the installer reports a state change.
     */
    public interface ButtonCallback {
        void onActionClicked(String actionType, DisplayGame game);

        void onButtonUpdated();
    }

    private static final String TAG = "GameActionButton";

    /**
     * Set by bindActivity. Every branch of applyGameStatus reads resources, colors or listeners
     * from it, so it must be set before bindData or refresh runs.
     */
    private Activity activity;
    /**
     * The game whose status drives the view. Verify, unzip and decompress callbacks change its
     * status in place and then redraw from it.
     */
    private DisplayGame displayGame;
    private String sourceTag;
    private ButtonCallback callback;
    private TextView actionButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private Group progressGroup;
    private String statusTag;
    /**
     * Page name from bindActivity. getFrom maps it to the source label sent with download
     * statistics.
     */
    private String fromPage;
    private String statSource;

    public GameActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the layout into this view and caches its children. Every other method assumes these
     * references are already set.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_game_action_button, this);
        progressBar = findViewById(R.id.download_progressbar);
        actionButton = findViewById(R.id.tv_action_button);
        progressText = findViewById(R.id.tv_download_progress);
        progressGroup = findViewById(R.id.group_download_progress);
    }

    public void bindActivity(Activity activity, String fromPage) {
        this.activity = activity;
        this.fromPage = fromPage;
    }

    /**
     * Stores the binding, redraws at once, then hooks the game's download task under a key built
     * from its package name and statSource. data must be non-null, because the redraw reads its
     * status directly.
     */
    public void bindData(String sourceTag, DisplayGame data, String statSource, ButtonCallback callback) {
        this.sourceTag = sourceTag;
        this.displayGame = data;
        this.callback = callback;
        this.statSource = statSource;
        refresh();
        startDownloadTask(data, buildTaskKey(data, statSource));
    }

    public void refresh() {
        Logger.debug(TAG, String.format("setButtonState displayGame:%s", displayGame));
        applyGameStatus(displayGame);
    }

    /**
     * Maps each status to one visual. Running downloads and updates hide the button and show the
     * progress group. Queued, verifying and unzipping states show an amber label with no click.
     * The rest show a clickable button. Any status not named here falls to the default branch,
     * which offers to start the game.
     */
    private void applyGameStatus(DisplayGame game) {
        DisplayGame.GameStatus status = game.getGameStatus();
        switch (status) {
            case DOWNLOAD:
                statusTag = "to_be_download";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(activity.getResources().getString(R.string.text_download));
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                actionButton.setBackgroundResource(R.drawable.shape_009fd1_void_16);
                // Download, update, both pause states and install all use the download_game
                // action; handleDownloadClick tells install apart by rereading the status at click
                // time.
                actionButton.setOnClickListener(new ActionClickListener(activity, "download_game", game));
                break;
            case UPDATE:
                statusTag = "to_be_update";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(activity.getResources().getString(R.string.text_update));
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                actionButton.setBackgroundResource(R.drawable.shape_ffc138_void_16);
                actionButton.setOnClickListener(new ActionClickListener(activity, "download_game", game));
                break;
            case DOWNLOAD_PAUSE:
                statusTag = "cont_download";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(R.string.text_continue_download);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                actionButton.setBackgroundResource(R.drawable.shape_009fd1_void_16);
                actionButton.setOnClickListener(new ActionClickListener(activity, "download_game", game));
                break;
            case DOWNLOADING:
                statusTag = "download_ing";
                actionButton.setVisibility(GONE);
                progressGroup.setVisibility(VISIBLE);
                // Only the drawable and the click handler change here. The bar's value and the
                // percent text come from updateProgress as the observer reports.
                progressBar.setProgressDrawable(UiHelper.getDrawableById(null, R.drawable.download_progress_bg));
                progressBar.setOnClickListener(this::onDownloadProgressClick);
                break;
            case UPDATE_PAUSE:
                statusTag = "cont_update";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(R.string.text_continue_update);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                actionButton.setBackgroundResource(R.drawable.shape_ffc138_void_16);
                actionButton.setOnClickListener(new ActionClickListener(activity, "download_game", game));
                break;
            case UPDATING:
                statusTag = "update_ing";
                actionButton.setVisibility(GONE);
                progressGroup.setVisibility(VISIBLE);
                // The update variant differs only in its drawable and takes the same click path
                // through onProgressClicked.
                progressBar.setProgressDrawable(UiHelper.getDrawableById(null, R.drawable.download_progress_update_bg));
                progressBar.setOnClickListener(this::onUpdateProgressClick);
                break;
            // Queued states show a label with no click action.
            case WAITTINGDOWNLOAD:
            case WAITTINGUPDATE:
                statusTag = "queue";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(R.string.main_game_download_waiting);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.color_FFC138));
                actionButton.setBackgroundResource(R.drawable.shape_void_ffc138_16);
                actionButton.setOnClickListener(null);
                break;
            case UPDATE_VERIFYING:
            case DOWNLOAD_VERIFYING:
            case UNZIPING:
                statusTag = "install_ing";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(R.string.text_in_install);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.color_FFC138));
                actionButton.setBackgroundResource(R.drawable.shape_void_ffc138_16);
                actionButton.setOnClickListener(null);
                break;
            case INSTALL:
                statusTag = "to_be_install";
                actionButton.setVisibility(VISIBLE);
                progressGroup.setVisibility(GONE);
                actionButton.setText(R.string.text_install);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                actionButton.setBackgroundResource(R.drawable.shape_ffc138_void_16);
                actionButton.setOnClickListener(new ActionClickListener(activity, "download_game", game));
                break;
            default:
                statusTag = "to_start_game";
                actionButton.setVisibility(VISIBLE);
                actionButton.setText(R.string.text_start_game);
                progressGroup.setVisibility(GONE);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                actionButton.setBackgroundResource(R.drawable.shape_00d176_void_16);
                actionButton.setOnClickListener(new ActionClickListener(activity, "start_game", game));
                break;
        }
    }

    private void onDownloadProgressClick(View v) {
        onProgressClicked();
    }

    private void onUpdateProgressClick(View v) {
        onProgressClicked();
    }

    /**
     * Gives the game a new CompleteGameState, passing the activity, then redraws from whatever
     * status that leaves on it. Nothing happens before a game is bound.
     */
    private void onProgressClicked() {
        if (displayGame == null) {
            return;
        }
        displayGame.setGameState(new CompleteGameState(), activity);
        applyGameStatus(displayGame);
    }

    /**
     * A new listener is built on each redraw, so its action string reflects the status at that
     * redraw. The game is the same object that later callbacks update.
     */
    private class ActionClickListener implements OnClickListener {
        private final String actionType;
        private final DisplayGame game;
        private final Activity activity;

        public ActionClickListener(Activity activity, String actionType, DisplayGame game) {
            this.activity = activity;
            this.actionType = actionType;
            this.game = game;
        }

        @Override
        public void onClick(View v) {
            // Only clicks on the action button view are handled; a click from any other view is
            // ignored.
            int id = v.getId();
            if (id == R.id.tv_action_button) {
                handleAction(actionType);
            }
        }

        /**
         * A download_game click with a game starts the download or install and records the package
         * in the download history. The callback is notified even when game is null. Unknown action
         * strings do nothing.
         */
        private void handleAction(String actionType) {
            if (actionType == null) {
                return;
            }
            Log.d(TAG, "onActionButtonClick actionType = " + actionType);
            switch (actionType) {
                case "download_game":
                    if (game != null) {
                        handleDownloadClick(activity, game);
                        AppPreferences.getInstance().addDownloadHistory(game.getPackageName());
                    }
                    notifyCallback(actionType, game);
                    break;
                case "start_game":
                    notifyCallback(actionType, game);
                    break;
            }
        }
    }

    /**
     * A game already in INSTALL status goes straight to the installer and skips the click
     * statistic. Every other status reports the click and hands the game to DownloadHelper.
     */
    private void handleDownloadClick(Activity activity, DisplayGame game) {
        if (game.getGameStatus() == DisplayGame.GameStatus.INSTALL) {
            // 如果是安装包，直接安装
            InstallHelper.installGame(activity, game);
            return;
        }
        GameStatistics.reportDownloadEvent("app_dream_box_download_click", game, getFrom(), false, "");
        DownloadHelper.downloadGame(activity, game, false);
    }

    /**
     * Maps fromPage to the statistics source label, e.g. "history" gives "history_list". Null or
     * any other value gives an empty string.
     */
    private String getFrom() {
        if ("library".equals(fromPage)) {
            return "game_library";
        }
        if ("history".equals(fromPage)) {
            return "history_list";
        }
        if ("search".equals(fromPage)) {
            return "game_search";
        }
        return "";
    }

    private void notifyCallback(String actionType, DisplayGame game) {
        if (callback != null) {
            callback.onActionClicked(actionType, game);
        }
    }

    /**
     * Returns at once for a null game or one the portal manager does not allow to download. An
     * observer is registered only for queued, paused, running or not-yet-started download and
     * update states. Any downloader that already exists for the package has its callbacks
     * registered and is started whatever the status.
     */
    private void startDownloadTask(DisplayGame data, String taskKey) {
        if (data == null || !PortalGameManager.getInstance().isDownloadEnabled(data)) {
            return;
        }

        DisplayGame.GameStatus status = data.getGameStatus();
        if (status == DisplayGame.GameStatus.DOWNLOADING || status == DisplayGame.GameStatus.UPDATING
                || status == DisplayGame.GameStatus.DOWNLOAD_PAUSE || status == DisplayGame.GameStatus.UPDATE_PAUSE
                || status == DisplayGame.GameStatus.WAITTINGDOWNLOAD || status == DisplayGame.GameStatus.WAITTINGUPDATE
                || status == DisplayGame.GameStatus.DOWNLOAD || status == DisplayGame.GameStatus.UPDATE) {
            DownloadObserver observer = new DownloadObserver(data);
            CallbackRegistry.register(taskKey, observer);
        }

        Downloader downloader = DownloaderManager.getDownloader(data.getPackageName());
        if (downloader != null) {
            DownloaderManager.registerCallbacks(data.getPackageName(), downloader);
            downloader.start();
        }
    }

    /**
     * Joins the package name, a fixed 0 and the source, e.g. package "pkg.a" with source "list"
     * gives "pkg.a|0|list". A null game gives an empty key.
     */
    public String buildTaskKey(DisplayGame game, String from) {
        if (game == null) {
            return "";
        }
        return game.getPackageName() + "|" + 0 + "|" + from;
    }

    //下载观察者
    private class DownloadObserver implements DownloadCallback {
        /**
         * The game captured at bindData. Notifications use it, and onUpdateUi redraws from it
         * rather than from displayGame.
         */
        private final DisplayGame game;
        /**
         * Latest rate from onSpeed, passed to the notification with each progress report. It is
         * null until the first speed report.
         */
        private String speed;

        public DownloadObserver(DisplayGame game) {
            this.game = game;
        }

        @Override
        public void onProgress(long progress, long total) {
            // Computed in long arithmetic before narrowing, e.g. 250 of 1000 bytes gives
            // 100*250/1000 = 25. An unknown total of 0 gives 0.
            int percent = (int) (total > 0 ? 100L * progress / total : 0);
            DownloadNotifier.getInstance().showDownloading(game, percent, speed, 0);
            updateProgress(progress, total, percent);
        }

        @Override
        public void onError(int titleId, int strId, int errCode, boolean isFirstListener) {
            // The toast text is the strId string formatted with the game name and the code. Any
            // code not matched below produces only this debug log.
            Logger.debug(TAG, String.format("GameActionButton DownloadObserver showErrorDialog errorCode:%s", errCode));
            // Code 9 shows the toast, pauses the download and resets the button. The network codes
            // 51–55 only reset the button. Codes 301 and 13 only show the toast.
            if (errCode == 9) {
                UiHelper.showToast(String.format(UiHelper.getStringById(null, strId), game.getGameName(), errCode));
                DownloaderManager.pauseGame(game);
                onDownloadError();
                return;
            } else if (errCode == 51 || errCode == 52 || errCode == 53 || errCode == 54 || errCode == 55) {
                onDownloadError();
                return;
            } else if (errCode == 301 || errCode == 13) {
                UiHelper.showToast(String.format(UiHelper.getStringById(null, strId), game.getGameName(), errCode));
                return;
            } else if (errCode == 401) {
                UiHelper.showToast(String.format(UiHelper.getStringById(null, strId), game.getGameName(), errCode));
                onDecompressFailed();
                return;
            }
        }

        @Override
        public void onSpeed(String speed) {
            this.speed = speed;
        }

        @Override
        public void onPause() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver pauseDownload");
            onDownloadPause();
        }

        @Override
        public void onCancel() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver cancelDownload");
            DownloadNotifier.getInstance().cancelNotification(game, 0);
            onDownloadCanceled();
        }

        @Override
        public void onCancelling() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver cancellingDownload");
            DownloadNotifier.getInstance().cancelNotification(game, 0);
            onDownloadCancelling();
        }

        @Override
        public void onStart() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver onDownloadStart");
            onDownloadStart();
        }

        @Override
        public void onUpdateUi() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver updateUI");
            // Switches the notification to its preparing form if the game is still downloading or
            // updating, then redraws from the observer's game.
            stopProgressUpdate();
            applyGameStatus(game);
        }


        @Override
        public void onVerify() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver onVerifyFile");
            onVerifying();
        }

        @Override
        public void onVerifyResult(boolean success) {
            Logger.debug(TAG, String.format("GameActionButton ApkDownloadObserver onVerifyFileResult:%s", success));
            GameActionButton.this.onVerifyResult(success);
        }

        @Override
        public void onUnzip() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver unZipAndCopyFile");
            onUnzipping();
        }


        /**
         * Only the notifications change here; the button is not redrawn.
         */
        @Override
        public void onInstall() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver onInstall");
            DownloadNotifier.getInstance().showFinished(game, 0);
            DownloadNotifier.getInstance().cacheGame(game);
        }

        @Override
        public void onInstallApks() {
            Logger.debug(TAG, "GameActionButton ApkDownloadObserver installApksWithUiChange");
            DownloadNotifier.getInstance().showFinished(game, 0);
            // The unzipping status and the redraw are skipped once the activity is gone, but the
            // finished notification is still shown.
            if (!UiHelper.isActivityDead(activity)) {
                onUnzipping();
            }
        }
    }

    /**
     * Runs stopProgressUpdate before the redraw, then reports the start statistic.
     */
    private void onDownloadStart() {
        if (displayGame == null) {
            return;
        }
        stopProgressUpdate();
        applyGameStatus(displayGame);
        GameStatistics.reportDownloadEvent("app_dream_box_download_start", displayGame, getFrom(), false, "");
    }

    /**
     * Pause, error and cancel handlers do not change the status. They redraw from whatever status
     * the game already has.
     */
    private void onDownloadPause() {
        if (displayGame == null) {
            return;
        }
        DownloadNotifier.getInstance().cancelNotification(displayGame, 0);
        Logger.debug(TAG, String.format("GameActionButton setPauseDownload = %s", displayGame.getGameStatus()));
        applyGameStatus(displayGame);
    }

    private void onDownloadError() {
        if (displayGame == null) {
            return;
        }
        DownloadNotifier.getInstance().cancelNotification(displayGame, 0);
        Logger.debug(TAG, String.format("GameActionButton onDownloadError = %s", displayGame.getGameStatus()));
        applyGameStatus(displayGame);
    }

    /**
     * Unlike pause and error, this handler leaves the notification alone, because
     * DownloadObserver.onCancelling has already cancelled it.
     */
    private void onDownloadCancelling() {
        if (displayGame == null) {
            return;
        }
        applyGameStatus(displayGame);
    }

    private void onDownloadCanceled() {
        if (displayGame == null) {
            return;
        }
        Logger.debug(TAG, String.format("GameActionButton onDownloaderCanceled=%s", displayGame.getGameStatus()));
        applyGameStatus(displayGame);
    }

    /**
     * Only while DOWNLOADING or UPDATING does this switch the notification to its preparing form.
     * Other statuses are left alone.
     */
    private void stopProgressUpdate() {
        if (displayGame == null) {
            return;
        }
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        if (gameStatus == DisplayGame.GameStatus.DOWNLOADING || gameStatus == DisplayGame.GameStatus.UPDATING) {
            DownloadNotifier.getInstance().showPreparing(displayGame, 0);
        }
    }

    /**
     * A zero total resets the bar to 0 and leaves the percent text as it was. Otherwise the text
     * shows percent and the bar gets the same ratio, e.g. 250 of 1000 gives 25 and "25%".
     */
    private void updateProgress(long progress, long total, int percent) {
        if (total == 0) {
            progressBar.setProgress(0);
            return;
        }
        progressText.setText(String.format("%s%s", percent, "%"));
        progressBar.setProgress((int) (progress * 100L / total));
    }

    /**
     * UPDATING becomes UPDATE_VERIFYING and any other status becomes DOWNLOAD_VERIFYING. Either
     * one redraws as the installing label with no click.
     */
    private void onVerifying() {
        if (displayGame == null) {
            return;
        }
        DisplayGame.GameStatus currentStatus = displayGame.getGameStatus();
        displayGame.setGameStatus(currentStatus == DisplayGame.GameStatus.UPDATING ? DisplayGame.GameStatus.UPDATE_VERIFYING : DisplayGame.GameStatus.DOWNLOAD_VERIFYING);
        Logger.debug(TAG, String.format("GameActionButton setVerifyingFile preStatus:%s, after:%s", currentStatus, displayGame.getGameStatus()));
        applyGameStatus(displayGame);
    }

    /**
     * Success moves the game to INSTALL. Failure returns DOWNLOAD_VERIFYING to DOWNLOAD and any
     * other status to UPDATE, drops the package's download record and reports verify_failed. Both
     * paths redraw.
     */
    private void onVerifyResult(boolean isVerifySuccess) {
        Logger.debug(TAG, String.format("GameActionButton setVerifyFileResult=%s", isVerifySuccess));
        if (displayGame == null) {
            return;
        }
        if (isVerifySuccess) {
            displayGame.setGameStatus(DisplayGame.GameStatus.INSTALL);
        } else {
            DisplayGame.GameStatus currentStatus = displayGame.getGameStatus();
            displayGame.setGameStatus(currentStatus == DisplayGame.GameStatus.DOWNLOAD_VERIFYING ? DisplayGame.GameStatus.DOWNLOAD : DisplayGame.GameStatus.UPDATE);
            DownloadRecorder.remove(displayGame.getPackageName());
            GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", displayGame, getFrom(), false, "verify_failed");
        }
        applyGameStatus(displayGame);
    }

    /**
     * Also reached from DownloadObserver on unzip and on APK install. It marks the game UNZIPING,
     * adds it to the manager's unzipping set and redraws to the installing label.
     */
    public void onUnzipping() {
        if (displayGame == null) {
            return;
        }
        displayGame.setGameStatus(DisplayGame.GameStatus.UNZIPING);
        PortalGameManager.getInstance().addUnzippingGame(displayGame);
        applyGameStatus(displayGame);
    }

    @Override
    public void onStateChanged() {
        if (callback != null) {
            callback.onButtonUpdated();
        }
    }

    /**
     * Removes the game from the unzipping set and cancels its notification. It then resets the
     * game to INSTALL before the redraw, so the button offers install again, and reports
     * decompress_failed.
     */
    private void onDecompressFailed() {
        if (displayGame == null) {
            return;
        }
        PortalGameManager.getInstance().removeUnzippingGame(displayGame.getPackageName());
        DownloadNotifier.getInstance().cancelNotification(displayGame, 0);
        displayGame.setGameStatus(DisplayGame.GameStatus.INSTALL);
        applyGameStatus(displayGame);
        GameStatistics.reportDownloadEvent("app_dream_box_download_install_result", displayGame, getFrom(), false, "decompress_failed");
    }

}
