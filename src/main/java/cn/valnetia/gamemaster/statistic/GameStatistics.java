/*
 * Builds and sends analytics events about game downloads and about installed apps that match a
 * fixed package-name table. reportDownloadEvent adds the file format and an action, chosen by
 * event name, and sends the result straight through SensorsStatistics.trackMapEvent.
 * reportCompetitiveOnce uses an AppPreferences flag to run the installed-app scan at most once.
 * The scan matches installed package names against the table and sends one queued event per match
 * through trackEventWithMap.
 */
package cn.valnetia.gamemaster.statistic;

import android.text.TextUtils;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.InstalledAppList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 关于游戏信息需要做的一些埋点，都策略到该类进行操作
 */
public class GameStatistics {


    /**
     * 对游戏的下载的一些行为的统计
     */
    public static void reportDownloadEvent(String event, DisplayGame displayGame, String from, boolean isSuccess, String failedReason) {
        // A null game sends nothing.
        if (displayGame == null) {
            return;
        }
        HashMap<String, Object> eventMap = new HashMap<>();
        //基本信息
        eventMap.put("game_name", displayGame.getGameName());
        String format = "";
        String downloadApkFileName = displayGame.getDownloadApkFileName();
        if (!TextUtils.isEmpty(downloadApkFileName)) {
            // The checks must run in this order, because ".apks" and ".xapk" both contain ".apk".
            // For example, "a.xapk" fails the ".apks" test, matches ".xapk", and is recorded as
            // "xapk". A name with none of the three extensions, or an empty name, leaves format as
            // "".
            if (downloadApkFileName.contains(".apks")) {
                format = "apks";
            } else if (downloadApkFileName.contains(".xapk")) {
                format = "xapk";
            } else if (downloadApkFileName.contains(".apk")) {
                format = "apk";
            }
        }
        eventMap.put("format", format);
        String action = "";
        switch (event) {
            // For a click, DOWNLOAD maps to "download" and UPDATE maps to "update". Any other
            // status, or a null status, sends an empty action.
            case "app_dream_box_download_click":
                if (displayGame.getGameStatus() != null) {
                    if (DisplayGame.GameStatus.DOWNLOAD.equals(displayGame.getGameStatus())) {
                        action = "download";
                    } else if (DisplayGame.GameStatus.UPDATE.equals(displayGame.getGameStatus())) {
                        action = "update";
                    }
                }
                eventMap.put("action", action);
                eventMap.put("from", from);
                break;
            // For a start event, the in-progress statuses decide the action: DOWNLOADING maps to
            // "download" and UPDATING maps to "update".
            case "app_dream_box_download_start":
                if (displayGame.getGameStatus() != null) {
                    if (DisplayGame.GameStatus.DOWNLOADING.equals(displayGame.getGameStatus())) {
                        action = "download";
                    } else if (DisplayGame.GameStatus.UPDATING.equals(displayGame.getGameStatus())) {
                        action = "update";
                    }
                }
                eventMap.put("action", action);
                break;
            // Only the install-result event carries the success flag and the failure reason. The
            // other recognised events carry from or action instead, and unknown events carry just
            // the name and the format.
            case "app_dream_box_download_install_result":
                eventMap.put("is_succeed", isSuccess);
                eventMap.put("failed_reason", failedReason);
                break;
            default:
                break;
        }
        SensorsStatistics.trackMapEvent(event, eventMap);
    }

    /**
     * 对于怀疑存在竞品功能的事件埋点的调用
     */
    public static void reportCompetitiveOnce() {
        // The flag is stored before the scan runs, so the report happens once even if the scan
        // finds nothing or no list is returned.
        if (!AppPreferences.getInstance().isCompetitiveReported()) {
            AppPreferences.getInstance().setCompetitiveReported();
            reportCompetitiveProducts();
        }
    }

    /**
     * 加载设备上可能存在竞品的APP
     */
    private static void reportCompetitiveProducts() {
        List<InstalledAppList.InstalledApp> appList = InstalledAppList.getInstalledApps(false);
        if (appList != null) {
            // Matches on keys only. The name that gets reported is the label from the device, not
            // the value stored in the table.
            HashMap<String, String> map = knownCompetitorApps();
            ArrayList<String> productNameList = new ArrayList<>(16);
            ArrayList<String> productPackageList = new ArrayList<>(16);
            for (InstalledAppList.InstalledApp app : appList) {
                String packageName = app.getPackageName();
                String label = app.getLabel();
                if (map.containsKey(packageName)) {
                    productNameList.add(label);
                    productPackageList.add(packageName);
                }
            }
            sendCompetitiveEvents(productNameList, productPackageList);
        }
    }

    /**
     * 逐个上报已安装的竞品
     */
    private static void sendCompetitiveEvents(ArrayList<String> productNames, ArrayList<String> productPackageNames) {
        // No matches means no events. Lists of unequal length are also skipped, because names and
        // packages are paired by index.
        if (productNames.isEmpty()) {
            return;
        }
        if (productNames.size() != productPackageNames.size()) {
            return;
        }
        // Every event carries the total number of matches. For example, 3 matches produce three
        // events, each with competitive_app_count "3" and one name and package pair.
        String sizeStr = String.valueOf(productNames.size());
        for (int i = 0; i < productNames.size(); i++) {
            HashMap<String, String> newMap = new HashMap<>();
            newMap.put("competitive_app_count", sizeStr);
            newMap.put("competitive_product_name", productNames.get(i));
            newMap.put("competitive_product_package_name", productPackageNames.get(i));
            SensorsStatistics.trackEventWithMap("app_dream_box_competitive_products_count", newMap);
        }
    }

    /**
     * 获取可能存在的竞品android的包名表
     */
    private static HashMap<String, String> knownCompetitorApps() {
        // Keyed by package name, with a display name as the value. Only the keys are used by
        // reportCompetitiveProducts.
        HashMap<String, String> map = new HashMap<>(32);
        map.put("com.netease.uu", "uu加速器");
        map.put("com.njh.biubiu", "biubiu加速器");
        map.put("com.excean.gspace", "Ourplay");
        map.put("com.excean.gspace.b32", "Ourplay(32位)");
        map.put("com.tencent.cmocmna", "腾讯手游加速器");
        map.put("com.tencent.xriver", "腾讯加速器");
        map.put("com.qeeyou.app.accelerator", "奇游手游加速器");
        map.put("com.kkptech.kkpsy", "酷酷跑加速器");
        map.put("com.max.maxaccelerator", "小黑盒加速器");
        map.put("cn.ccspeed", "cc加速器");
        map.put("mobi.htjsq.accelerator", "海豚手游加速器");
        map.put("com.zhaohuan.zhjsq", "追梦加速器");
        map.put("com.excean.na", "99手游加速器");
        map.put("com.nn.accelerator", "nn手游加速器");
        map.put("com.golink.cntun", "Golink加速器");
        map.put("cn.jthj.turbobunny", "迅猛兔加速器");
        map.put("cn.valnetia.gamemaster", "示例手游加速器");
        return map;
    }
}
