/*
 * DataDownloader for the upgrade check, cached under a fixed key. execute decides whether the
 * saved answer is passed as the fallback. Completion goes through the final onDownloadComplete to
 * onResponse, which subclasses override; fail only logs.
 */
package cn.valnetia.gamemaster.upgrade;

import com.dalvolin.common.Logger;
import com.dalvolin.common.data.DataDownloader;
import com.dalvolin.common.data.DownloadResult;
import com.dalvolin.common.data.ServiceConfig;

/**
 * 升级检查请求：GET /api/v6/dreambox_android/app/upgrade，应答见{@link UpdateResponse}
 */
public class UpdateTask extends DataDownloader {

    UpdateTask(ServiceConfig.Arguments request) {
        super(request);
    }

    /**
     * useLocalCache: with no cache handed in, the last saved answer stands in when the request
     * fails.
     */
    void execute(DownloadResult localCacheOrNull, boolean useLocalCache) {
        // With null and true, the saved cache is passed. A non-null cache is passed whatever the
        // flag is. With null and false, no fallback is used.
        execute(localCacheOrNull == null && useLocalCache ? getLocalCache() : localCacheOrNull);
    }

    @Override
    protected final void onDownloadComplete(DownloadResult result) {
        onResponse(result);
    }

    /**
     * 收到应答（工作线程），失败且没有缓存时为 null
     */
    protected void onResponse(DownloadResult responseData) {
        Logger.debug("XmboxUpgrade", String.format("[%s] - has response:%s", "UpdateTask", responseData != null));
    }

    /**
     * 记录失败原因
     */
    protected void fail(String reason) {
        Logger.warn("XmboxUpgrade", String.format("[%s] - fail:%s", "UpdateTask", reason));
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    protected String getRequestPath() {
        return "app/upgrade";
    }

    @Override
    protected String getCacheKey() {
        return "UpgradeVersions";
    }
}
