/*
 * Starts installation of a game whose status is INSTALL by giving it a GameInstaller state.
 */
package cn.valnetia.gamemaster.download;

import android.app.Activity;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.download.manager.GameInstaller;

import com.dalvolin.common.Logger;

public class InstallHelper {

    public static void installGame(final Activity activity, final DisplayGame game) {
        Logger.debug("XmboxGameInstall", String.format("[%s] - install game:%s", "InstallHelper", game));
        // A null argument or any other status makes the call a no-op. The log line above runs
        // first in every case.
        if (null == activity || null == game || !game.getGameStatus().equals(DisplayGame.GameStatus.INSTALL)){
            return;
        }
        game.setGameState(new GameInstaller(activity), activity.getApplicationContext());
    }

}
