/*
 * Callback contract notified when a game is updated or selected.
 */
package cn.valnetia.gamemaster.download;

import android.content.Context;

import cn.valnetia.gamemaster.bean.DisplayGame;

public interface GameCallback {

    void onGameUpdated(DisplayGame game);

    void onGameSelected(Context context, DisplayGame game);

}
