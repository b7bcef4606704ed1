/*
 * Static wrapper around the SensorsDataAPI analytics SDK. Events tracked before initSensors runs
 * are kept in pendingEvents, keyed by event name and parameters. initSensors starts the SDK, sets
 * isInitFinish, registers the business and channel super properties, replays and clears the queue,
 * and then sends the install and daily-active events. After that, trackEvent and trackEventWithMap
 * send at once. Varargs events become JSON through buildParams and maps become JSON through
 * mapToJson, and both end in SensorsDataAPI.track.
 */
package cn.valnetia.gamemaster.statistic;

import android.content.Context;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.data.AppPreferences;

import com.brisario.viewcommon.util.AppChannel;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.dalvolin.common.Logger;
import com.dalvolin.common.util.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 神策
 */

public class SensorsStatistics {

    //临时缓存的事件集合，SDK初始化好之后会全部上传
    private static final Map<String, Runnable> pendingEvents = new HashMap<>();
    /**
     * Set once the SDK has started. Before that, events are queued in pendingEvents.
     */
    private static boolean isInitFinish = false;

    /**
     * True only for the first active event sent in this process. trackDailyActive clears it after
     * sending.
     */
    private static boolean firstTimeOfDay = true;

    /**
     * 初始化神策SDK
     */
    public static void initSensors(Context context) {
        // The project is chosen by whether a login user exists at the moment of initialisation.
        String url = AppStorage.getDataClient().getLoginUser() != null ? "https://sensorsdata.example/sa?project=default" : "https://sensorsdata.example/sa?project=production";
        SAConfigOptions options = new SAConfigOptions(url);
        options.enableLog(true).setAutoTrackEventType(3);
        SensorsDataAPI.startWithConfigOptions(context, options);
        // The flag is set before initAllTrackers, so trackDailyActive and any tracking triggered
        // from here go straight to the SDK instead of the queue.
        isInitFinish = true;
        initAllTrackers();
    }

    /**
     * 注册公共属性，发送初始化前缓存的事件
     */
    private static void initAllTrackers() {
        // The super properties are registered before the queued events are replayed, so those
        // events are sent after the channel properties are in place.
        registerSuperProperties();
        flushPendingEvents();
        trackInstall();
        trackDailyActive();
        Logger.debug("XmboxInit", "sensors init done");
    }

    /**
     * 注册公共属性
     */
    public static void registerSuperProperties() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("business", "mobile");
            jsonObject.put("app_channel", channel);
            SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * 上传初始化前缓存的事件
     */
    public static void flushPendingEvents() {
        // Replay follows HashMap order, not the order in which the events were tracked.
        for (Runnable runnable : pendingEvents.values()) {
            runnable.run();
        }
        pendingEvents.clear();
    }

    public static void trackInstall() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DownloadChannel", channel);
            SensorsDataAPI.sharedInstance().trackAppInstall(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackDailyActive() {
        if (shouldTrackActiveToday()) {
            trackVarargsEvent("app_dream_box_active", "is_first_time_of_the_day", firstTimeOfDay);
            firstTimeOfDay = false;
        }
    }

    /**
     * 判断今天是否需要上报活跃事件，需要时记录当天日期
     */
    public static boolean shouldTrackActiveToday() {
        // Compares a stored day number with today's. For example, stored 100 and today 101 gives
        // dayDiff 1, so 101 is stored and the method returns true. A second call the same day
        // gives 0 and returns false.
        int date = AppPreferences.getInstance().getSensorsActiveUnloginDay("key_sensors_active_unlogin_day");
        int dayDiff = TimeUtils.currentDayNumber() - date;
        if (dayDiff > 0) {
            AppPreferences.getInstance().setSensorsActiveUnloginDay("key_sensors_active_unlogin_day", TimeUtils.currentDayNumber());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 以键值对的方式上报事件，键为String，SDK未初始化时先缓存
     */
    public static void trackEvent(String eventName, Object... obj) {
        if (isInitFinish) {
            trackVarargsEvent(eventName, obj);
        } else {
            String key = buildEventKey(eventName, obj);
            // A second identical event before initialisation replaces the first under the same
            // key, so it is sent only once.
            pendingEvents.put(key, () -> trackVarargsEvent(eventName, obj));
        }
    }

    /***
     * 以Map集合上报事件，SDK未初始化时先缓存
     */
    public static void trackEventWithMap(String eventName, Map<String, ?> trackMap) {
        if (isInitFinish) {
            trackMapEvent(eventName, trackMap);
        } else {
            // The map is passed as a single vararg, so the key is the event name followed by the
            // map's toString and ":". For example, "ev" with {k=v} gives "ev_{k=v}:".
            String key = buildEventKey(eventName, trackMap);
            pendingEvents.put(key, () -> trackMapEvent(eventName, trackMap));
        }
    }

    /**
     * 生成缓存事件的区分键
     */
    public static String buildEventKey(String trackName, Object... obj) {
        StringBuilder key = new StringBuilder();
        key.append(trackName).append("_");
        if (obj != null) {
            // Even positions are treated as keys and odd positions as values. For example, ("x",
            // "a", 1) gives "x_a:1;".
            for (int index = 0; index < obj.length; index++) {
                if (index % 2 == 0) {
                    key.append(obj[index]).append(":");
                } else {
                    key.append(obj[index]).append(";");
                }
            }
        }
        return key.toString();
    }

    /**
     * Map集合的方式
     */
    public static void trackMapEvent(String eventName, Map<String, ?> trackMap) {
        JSONObject params = mapToJson(trackMap);
        sendToSensors(eventName, params);
    }

    /**
     * String key,Object value的键值方式
     */
    public static void trackVarargsEvent(String eventName, Object... obj) {
        JSONObject params = buildParams(obj);
        sendToSensors(eventName, params);
    }

    private static void sendToSensors(String eventName, JSONObject trackProps) {
        // trackProps can be null when buildParams or mapToJson rejects its input.
        SensorsDataAPI.sharedInstance().track(eventName, trackProps);
    }

    public static JSONObject buildParams(Object... obj) {
        // Returns null for no arguments, or for any null or Map argument anywhere in the array.
        if (obj == null || obj.length == 0 || obj[0] == null || containsInvalidParam(obj)) {
            Logger.error("XmboxStatistic", "statistic sensors params maybe invalid!!!");
            return null;
        }
        int size = obj.length;
        if (size % 2 == 1) {
            Logger.error("XmboxStatistic", String.format("statistic sensors params length is odd %s", size));
        }
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        try {
            while (i < size) {
                String key = (String) obj[i++];
                // With an odd count, the last key gets "". For example, ("a", 1, "b") gives
                // {"a":1,"b":""}. A non-String key throws here, and the pairs added before it are
                // still returned.
                Object value = i < size ? obj[i++] : "";
                jsonObject.put(key, value);
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }

    private static boolean containsInvalidParam(Object... array) {
        for (Object item : array) {
            if (item == null || item instanceof Map<?, ?>) {
                return true;
            }
        }
        return false;
    }

    /**
     * map to json
     */
    public static JSONObject mapToJson(Map<String, ?> map) {
        // A null or empty map yields null instead of an empty object.
        if (map == null || map.isEmpty()) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry<String, ?> entry = iterator.next();
                // If put throws, copying stops and the entries copied so far are returned.
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Read once, during class initialisation, from the application context.
     */
    private static final String channel = AppChannel.getChannel(AppMain.getAppContext());
}
