/*
 * Listens for package install and removal, network, hotspot, Wi-Fi and media-mount broadcasts
 * through one shared receiver that register attaches once. onReceive acts only on package added,
 * package removed and media mounted, and the other registered actions are only logged. For an
 * install or a removal it takes the package name from the intent data and updates the matching
 * portal game's status. It then requests a reload of the installed-app list and forwards the event
 * through GameEventDispatcher, which delivers it to observers on the main thread.
 */
package cn.valnetia.gamemaster.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.InstalledAppList;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.statistic.GameStatistics;

import com.dalvolin.common.Logger;

public class DynamicReceiver extends BroadcastReceiver {

    /**
     * One shared receiver, so every registerReceiver call in register attaches the same object and
     * the single registered flag covers all of them.
     */
    private final static DynamicReceiver instance = new DynamicReceiver();

    private boolean registered;

    public static void register(Context context) {
        final DynamicReceiver receiver = instance;
        // registered is set before any filter is added and is never cleared in this class, so any
        // later call returns at once, even with a different context.
        if (instance.registered) {
            return;
        }
        instance.registered = true;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter with these actions but no
        // data scheme would not match them.
        intentFilter.addDataScheme("package");
        intentFilter.setPriority(1000);
        context.registerReceiver(receiver, intentFilter); // 监听app安装和卸载
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); // 监听网络变化
        context.registerReceiver(receiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")); // 监听热点变化
        context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)); //监听wifi状态变化
        final IntentFilter sdcardIntentFilter = new IntentFilter();
        sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media-mount broadcasts carry a file: data URI, so this filter needs the file scheme to
        // match.
        sdcardIntentFilter.addDataScheme("file");
        context.registerReceiver(receiver, sdcardIntentFilter); //监听SD卡变化
    }

    private void handlePackageAdded(String intentData, Context context) {
        if (TextUtils.isEmpty(intentData)) {
            return;
        }
        // Data looks like package:com.example.game, which splits into [package, com.example.game],
        // so parts[1] is the name; without a colon the array has one element and nothing happens.
        final String[] parts = intentData.split(":");
        if (parts.length < 2) {
            return;
        }
        final String packageName = parts[1];
        onAppInstalled(packageName, context);
    }

    /**
     * Unlike the removal path, this is public and takes a bare package name rather than the raw
     * intent data.
     */
    public void onAppInstalled(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName) || context == null) {
            return;
        }
        Logger.debug("XmboxData", String.format("DynamicReceiver do app %s installed ", packageName));
        final PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package cannot be found; the catch below logs
            // it and nothing is reported or dispatched.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            final InstalledAppList.InstalledApp appInfoWrapper = new InstalledAppList.InstalledApp(
                    appInfo, appInfo.loadLabel(pm).toString(),
                    InstalledAppList.hasSdkPermission(pm, packageName));
            // The reload is requested with null as its second argument, and observers get the
            // wrapper built above, not an entry from the reloaded list.
            InstalledAppList.loadAsync(context, null);
            DisplayGame displayGame = PortalGameManager.getInstance().getPortalGameByPackage(packageName);
            if (displayGame != null) {
                displayGame.setGameStatus(DisplayGame.GameStatus.INSTALLED);
            }
            // Reported as a successful install even when no portal game matches, in which case
            // displayGame is passed as null.
            GameStatistics.reportDownloadEvent("app_dream_box_download_install_result",
                    displayGame, null, true, "");
            GameEventDispatcher.getInstance().notifyAppInfo(appInfoWrapper);
        } catch (Exception e) {
            Logger.error("", "dynamic receiver on app installed error", e);
        }
    }

    private void onAppRemoved(Context context, String intentData) {
        if (TextUtils.isEmpty(intentData)) {
            return;
        }
        final String[] parts = intentData.split(":");
        if (parts.length < 2) {
            return;
        }
        final String packageName = parts[1];
        DisplayGame displayGame = PortalGameManager.getInstance().getPortalGameByPackage(packageName);
        if (displayGame != null) {
            displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
        }
        // Observers receive only the bare package name under message id 9, not an InstalledApp.
        GameEventDispatcher.getInstance().notifyPackage(packageName);

        InstalledAppList.loadAsync(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.debug("XmboxData", "DynamicReceiver onReceive action: " + action);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            handlePackageAdded(intent.getDataString(), context);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            onAppRemoved(context, intent.getDataString());
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // A media mount only asks MainHandler to schedule its idle check with 5000L; no list
            // is reloaded here.
            MainHandler.getInstance().scheduleIdleCheck(5000L);
        }
    }
}
