/*
 * Loads a string-to-string JSON config and hands each entry to a subclass. The inner Request takes
 * its path and cache key from the outer getUrlPath and getConfigName. execute loads synchronously,
 * falls back to the saved cache when the network fails, and passes each non-empty pair to
 * parseItem. It then reports through onLoadFinished unless the load was canceled. Subclasses
 * supply every abstract method, and isEnabled false skips all work.
 */
package com.dalvolin.common.data;

import android.text.TextUtils;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 加载服务器的键值配置（JSON 对象，键和值都是字符串），缓存在本地，离线时使用缓存。
 * 使用{@link ServiceConfig#getDefault()}的参数，在调用线程中同步执行。
 */
public abstract class ConfigLoader {

    private static final String TAG = "XmboxConfig";

    /**
     * A null cancelChecker means the load is never canceled.
     */
    public void execute(CancelChecker cancelChecker) {
        if (!isEnabled()) {
            return;
        }
        Request request = new Request(ServiceConfig.getDefault());
        DownloadResult result = request.load(null);
        // success reflects only the network result. Offline with a valid cache, the items are
        // still parsed and applied, but onLoadFinished receives false.
        boolean success = result != null;
        if (!success) {
            // 离线时使用上次的配置
            result = request.getLocalCache();
        }
        // After a cancel, onLoadFinished is never called, so subclasses must not wait for it.
        if (isCanceled(cancelChecker)) {
            return;
        }
        if (result != null) {
            // With neither a network result nor a cache, nothing is parsed and
            // onLoadFinished(false) follows.
            success &= parse(result.getData(), cancelChecker);
        }
        if (isCanceled(cancelChecker)) {
            return;
        }
        onLoadFinished(success);
    }

    private boolean parse(byte[] data, CancelChecker cancelChecker) {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data),
                StandardCharsets.UTF_8));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // Checked before each entry. Entries already passed to parseItem stay applied when
                // the load stops here.
                if (isCanceled(cancelChecker)) {
                    return false;
                }
                String name = reader.nextName();
                String value = JsonUtils.readNullableString(reader);
                // Entries with an empty key or an empty or absent value are skipped, not passed
                // on.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    parseItem(name, value);
                }
            }
            reader.endObject();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "parse config " + getConfigName() + " failed", e);
            return false;
        } finally {
            IoUtil.closeQuietly(reader);
        }
    }

    private static boolean isCanceled(CancelChecker cancelChecker) {
        return cancelChecker != null && cancelChecker.isCanceled();
    }

    protected abstract void parseItem(String key, String value);

    protected abstract void onLoadFinished(boolean success);

    protected abstract String getUrlPath();

    @NonNull
    protected abstract String getConfigName();

    protected abstract boolean isEnabled();

    /**
     * Inner class so that the path and cache key come from the enclosing loader. Keying the cache
     * by config name keeps each config's saved copy separate.
     */
    private class Request extends DataDownloader {

        Request(ServiceConfig.Arguments config) {
            super(config);
        }

        @Override
        protected void onDownloadComplete(DownloadResult result) {
            // 同步使用 load，不经过这里
        }

        @Override
        protected String getRequestPath() {
            return getUrlPath();
        }

        @Override
        protected String getCacheKey() {
            return getConfigName();
        }

        @Override
        public boolean isCacheable() {
            return true;
        }
    }
}
