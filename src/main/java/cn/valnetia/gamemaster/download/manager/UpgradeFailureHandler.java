/*
 * Handles a failed download or upgrade for one error code, in two steps inherited from
 * CompositeGameAction. onGameUpdated resets the game's status, cancels its notification and
 * dispatches an error whose title, message and code are chosen from the error code. onGameSelected
 * records the action with a failure label and resets the status again. It then drops the running
 * downloader and promotes the next pending task.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.download.CompositeGameAction;
import cn.valnetia.gamemaster.download.DownloadCallback;
import cn.valnetia.gamemaster.notification.DownloadNotifier;

import com.dalvolin.dreambox.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 升级/下载失败处理动作。
 * 根据错误码处理校验失败、文件不存在、解压失败等错误场景的兜底逻辑。
 */
public class UpgradeFailureHandler extends CompositeGameAction {

    /**
     * Fixed at construction; it selects the branch in onGameUpdated and the label in
     * onGameSelected.
     */
    private final int errorCode;

    /**
     * Package-private, so only classes in this package construct it; the callbacks are handed to
     * CompositeGameAction.
     */
    UpgradeFailureHandler(Map<String, DownloadCallback> callbacks, int errorCode) {
        super(callbacks);
        this.errorCode = errorCode;
    }

    @Override
    public void onGameUpdated(DisplayGame game) {
        //更新游戏按钮状态
        DownloaderManager.resumeGame(game);
        DownloadNotifier.getInstance().cancelNotification(game, 0);

        // Codes 8 and 13 share a branch and both dispatch 13, while 301 and 401 pass through
        // unchanged. Any other code, 9 included, is dispatched as 9.
        switch (errorCode) {
            case 8:
            case 13:
                dispatchError(R.string.upgrade_fail_dialog_title_verify,
                        R.string.upgrade_fail_dialog_file_not_exist,
                        13);
                break;
            case 301:
                dispatchError(R.string.upgrade_fail_dialog_title_verify,
                        R.string.upgrade_fail_dialog_content_verify_single,
                        errorCode);
                break;
            case 401:
                dispatchError(R.string.upgrade_fail_dialog_title_exception,
                        R.string.toast_download_success_unzip_failed, errorCode);
                break;
            default:
                dispatchError(R.string.upgrade_fail_dialog_title_verify,
                        R.string.upgrade_fail_dialog_content_other_exception,
                        9);
                break;
        }
    }

    @Override
    public void onGameSelected(Context context, DisplayGame game) {
        //错误码 9 记为网络失败
        if (errorCode == 9) {
            onGameAction("failed(web)", context, game);
        } else {
            onGameAction("failed(" + errorCode + ")", context, game);
        }
        // Called before resumeGame so it still sees the pause status; after the reset, a
        // DOWNLOAD_PAUSE game would read as DOWNLOAD.
        reportFailure(context, game, errorCode);

        DownloaderManager.resumeGame(game);
        DownloaderManager.removeDownloader(game.getPackageName());
        // The failed task leaves the running map first, which frees a slot under the two-task
        // limit that createDownloader checks.
        DownloaderManager.startNextPending(context);
    }

    /**
     * 下载暂停状态下构建失败事件参数
     */
    private static void reportFailure(Context context, DisplayGame game, int errorCode) {
        // Only a DOWNLOAD_PAUSE status builds the event map, holding the game label and the raw
        // error code.
        DisplayGame.GameStatus gameStatus = game.getGameStatus();
        if (!DisplayGame.GameStatus.UPDATE_PAUSE.equals(gameStatus)
                && DisplayGame.GameStatus.DOWNLOAD_PAUSE.equals(gameStatus)) {
            Map<String, String> eventValue = new HashMap<>();
            eventValue.put("game_name", game.getAppLabel());
            eventValue.put("failed_reason", String.valueOf(errorCode));
        }
    }
}
