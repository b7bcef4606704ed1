/*
 * Abstract GameCallback base that adds an empty onGameAction hook for subclasses to override.
 */
package cn.valnetia.gamemaster.download;

import android.content.Context;

import cn.valnetia.gamemaster.bean.DisplayGame;

/**
 * 游戏操作的基类
 */
public abstract class BaseGameAction implements GameCallback {

    protected void onGameAction(String tag, Context context, DisplayGame game) {
    }

}
