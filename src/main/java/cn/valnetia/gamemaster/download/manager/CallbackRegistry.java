package cn.valnetia.gamemaster.download.manager;

import cn.valnetia.gamemaster.download.DownloadCallback;

import com.brisario.viewcommon.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 监听器注册表。管理 packageName|bid|downloadurl 到 DownloadCallback 的映射。
 * 负责监听器的注册、覆盖更新和向 Downloader 的分发。
 */
public class CallbackRegistry {

    private static Map<String, DownloadCallback> callbacks = null;

    /**
     * 注册一个监听器。如果已有 packageName 和下载链接都相同的条目，则移除旧的条目。
     * @param key packageName|bid|downloadurl
     */
    public static void register(String key, DownloadCallback callback) {
        if (callbacks == null) {
            callbacks = new HashMap<>();
        }
        // The pipe must be escaped because split takes a regex, and a bare pipe means alternation.
        // A key of pkg|bid|url yields the package at index 0 and the url at index 2. A key without
        // exactly three parts compares as empty strings.
        final String[] params = key.split("\\|");
        String packageName = params.length == 3 ? params[0] : "";
        String url = params.length == 3 ? params[2] : "";
        // An entry with the same package and url but a different bid is replaced, so each package
        // and url pair keeps one callback. Existing keys with fewer than three parts are never
        // removed.
        for (Iterator<Map.Entry<String, DownloadCallback>> iterator = callbacks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DownloadCallback> entry = iterator.next();
            String[] existKeys = entry.getKey().split("\\|");
            if (existKeys.length >= 3) {
                if (StringUtil.equals(existKeys[0], packageName)
                        && StringUtil.equals(existKeys[2], url)) {
                    iterator.remove();
                }
            }
        }
        callbacks.put(key, callback);
    }

    /**
     * 将当前注册的该包的监听器分发给指定的 Downloader，并触发每个监听器的 onUpdateUi 回调。
     */
    public static void dispatchTo(String packageName, Downloader target) {
        if (callbacks == null) return;
        for (Iterator<Map.Entry<String, DownloadCallback>> iterator = callbacks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DownloadCallback> entry = iterator.next();
            String key = entry.getKey();
            // A key without a pipe is compared as a whole. onUpdateUi is called after the callback
            // is attached, so the UI reflects the new downloader.
            String callbackPackageName = key.split("\\|")[0];
            if (packageName.equals(callbackPackageName)) {

                DownloadCallback callbackItem = entry.getValue();
                target.addCallback(key, callbackItem);
                callbackItem.onUpdateUi();
            }
        }
    }
}
