/*
 * Selecting a game in this state cancels that package's download, pauses the game, then lets
 * DownloaderManager start the next pending download.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.download.GameCallback;

public class CompleteGameState implements GameCallback {
    @Override
    public void onGameSelected(Context context, DisplayGame game) {
        DownloaderManager.cancelByPackage(game.getPackageName(), true);
        DownloaderManager.pauseGame(game);
        DownloaderManager.startNextPending(context);
    }

    @Override
    public void onGameUpdated(DisplayGame game) {

    }
}
