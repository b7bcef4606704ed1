/*
 * Starts downloading the selected game, then appends its package name to DownloadRecorder only if
 * the list read back does not already contain it.
 */
package cn.valnetia.gamemaster.download.manager;

import android.content.Context;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.DownloadRecorder;
import cn.valnetia.gamemaster.download.GameCallback;

import com.dalvolin.common.Logger;

import java.util.List;

public class StartDownloadGameState implements GameCallback {

    @Override
    public void onGameSelected(Context context, DisplayGame game) {
        DownloaderManager.downloadGame(context, game);

        String packageName = game.getPackageName();
        List<String> packageNameList = DownloadRecorder.readLines();
        Logger.debug("XmboxDownload", String.format("[%s] - StartDownloadGameState packageName=%s, saved packageNameList=%s", "APK", packageName, packageNameList));
        // Each saved line is compared by exact, case-sensitive equality; e.g. saved lines [a.b]
        // and package a.b skip the append.
        boolean isSaved = false;
        for (String str : packageNameList) {
            if (str.equals(packageName)) {
                isSaved = true;
                break;
            }
        }

        // 若在文件中没搜到当前遍历到的packageName,则写入
        if (!isSaved) {
            DownloadRecorder.append(packageName);
        }
    }

    @Override
    public void onGameUpdated(DisplayGame game) {

    }
}
