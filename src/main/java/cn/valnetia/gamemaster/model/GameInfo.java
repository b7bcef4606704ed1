/*
 * Immutable description of a game in the install guide. The icon comes either from the installed
 * package, looked up on every call, or from the remote URL. Statistics identify the game by its
 * package name.
 */
package cn.valnetia.gamemaster.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * 安装指南中展示的游戏
 */
public class GameInfo {

    private final String gameName;
    private final String packageName;
    private final String iconUrl;

    public GameInfo(String gameName, String packageName, String iconUrl) {
        this.gameName = gameName;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
    }

    /**
     * 统计上报用的名字
     */
    public String getReportName() {
        // Statistics get the package name, not the display name.
        return packageName;
    }

    /**
     * The icon of the installed package, or null when it is not installed.
     */
    public Drawable getIconDrawable(Context context) {
        try {
            // getApplicationIcon throws NameNotFoundException for a package that is not installed.
            // The lookup is not cached, so the result follows install state at call time.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getGameName() {
        return gameName;
    }
}
