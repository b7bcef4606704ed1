/*
 * Fetches one API resource with HTTP GET on a pool thread and hands the bytes to a subclass
 * callback. A caller may first read the cached copy with getLocalCache and pass it to execute.
 * load tries the request, writes a success to the cache when caching is on, and returns that copy
 * only when every try fails. Subclasses choose the path, cache key, retries and gzip by overriding
 * the hooks at the end; by default caching, retries and gzip are off.
 */
package com.dalvolin.common.data;

import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.io.FileAccess;
import com.dalvolin.common.thread.PoolExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * 从服务器 GET 数据，可缓存到本地，失败时交回本地缓存
 */
public abstract class DataDownloader {

    private static final String TAG = "XmboxData";

    private final ServiceConfig.Arguments config;

    protected DataDownloader(ServiceConfig.Arguments config) {
        this.config = config;
    }

    protected final ServiceConfig.Arguments getConfig() {
        return config;
    }

    /**
     * 读取本地缓存，不可缓存或没有缓存时返回 null
     */
    public DownloadResult getLocalCache() {
        if (!isCacheable()) {
            return null;
        }
        // The file is named by getCacheKey, the same key saveCache writes under, so overriding
        // that key moves reads and writes together.
        FileAccess cache = config.createSession(getCacheKey());
        if (!cache.exists()) {
            return null;
        }
        InputStream input = null;
        try {
            input = cache.openInputStream();
            return new DownloadResult(IoUtil.readBytes(input));
        } catch (IOException e) {
            Logger.error(TAG, "read cache " + getCacheKey() + " failed", e);
            return null;
        } finally {
            IoUtil.closeQuietly(input);
        }
    }

    /**
     * 在线程池中请求，完成后调用{@link #onDownloadComplete}，请求失败时传入 localCacheOrNull
     */
    public void execute(final DownloadResult localCacheOrNull) {
        // load and then onDownloadComplete both run on the same pool thread, not on the main
        // thread.
        PoolExecutors.execute("data", () -> onDownloadComplete(load(localCacheOrNull)));
    }

    /**
     * 同步请求，失败时返回 fallback
     */
    DownloadResult load(DownloadResult fallback) {
        // With retries on, getMaxRetries counts extra tries: a value of 2 gives 3 requests, run
        // one after another with no pause; otherwise there is exactly one.
        int tries = isRetryable() ? getMaxRetries() + 1 : 1;
        for (int i = 0; i < tries; i++) {
            try {
                byte[] data = request();
                if (isCacheable()) {
                    saveCache(data);
                }
                return new DownloadResult(data);
            } catch (IOException e) {
                Logger.warn(TAG, "request " + getRequestPath() + " failed", e);
            }
        }
        // Once every try fails, the caller's fallback is returned unchanged, possibly null, and
        // nothing is cached.
        return fallback;
    }

    private byte[] request() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) buildUrl().openConnection();
        InputStream input = null;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (isGzipEnabled()) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            int code = conn.getResponseCode();
            // Any status other than 200, other 2xx codes included, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + code);
            }
            input = conn.getInputStream();
            // Decompression follows the response's Content-Encoding rather than the request
            // header, so plain bytes from the server are still read as they are.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                input = new GZIPInputStream(input);
            }
            return IoUtil.readBytes(input);
        } finally {
            IoUtil.closeQuietly(input);
            conn.disconnect();
        }
    }

    private void saveCache(byte[] data) {
        OutputStream output = null;
        try {
            output = config.createSession(getCacheKey()).openOutputStream();
            if (output != null) {
                output.write(data);
            }
        } catch (IOException e) {
            // A failed cache write is only logged; load still returns the downloaded data.
            Logger.error(TAG, "write cache " + getCacheKey() + " failed", e);
        } finally {
            IoUtil.closeQuietly(output);
        }
    }

    /**
     * 请求结束。可能在工作线程中调用；失败且没有缓存时 result 为 null
     */
    protected abstract void onDownloadComplete(DownloadResult result);

    protected URL buildUrl() throws MalformedURLException {
        ServiceLocation location = config.serviceLocation;
        // Example: client type tv and path list give /api/v6/tv/list; a port of -1 makes URL use
        // the protocol's default port.
        return new URL(location.protocol, location.host, location.port,
                "/api/v6/" + config.clientType + "/" + getRequestPath());
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isRetryable() {
        return false;
    }

    protected abstract String getRequestPath();

    protected String getCacheKey() {
        return getRequestPath();
    }

    protected int getMaxRetries() {
        return 0;
    }

    protected boolean isGzipEnabled() {
        return false;
    }
}
