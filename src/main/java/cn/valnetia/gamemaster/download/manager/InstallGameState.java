/*
 * Selecting a game in this state only marks it INSTALL and removes its downloader; no install is
 * started, and updates are ignored.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.download.GameCallback;

public class InstallGameState implements GameCallback {

    @Override
    public void onGameSelected(Context context, DisplayGame game) {
        game.setGameStatus(GameStatus.INSTALL);
        // 从下载任务中移除
        DownloaderManager.removeDownloader(game.getPackageName());
    }

    @Override
    public void onGameUpdated(DisplayGame game) {
    }
}
