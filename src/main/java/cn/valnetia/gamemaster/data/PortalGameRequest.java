/*
 * Fetches the portal game list as a cacheable, gzip-enabled request, parses the JSON body into
 * DisplayGame objects and hands the result to a PortalGameListener on the main thread.
 * requestGames builds the request from ServiceConfigFactory. onDownloadComplete parses the
 * response and schedules a GamesDeliveryTask, which chooses the callback from whether any games
 * arrived and whether the network is connected.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.config.ServiceConfigFactory;
import cn.valnetia.gamemaster.util.JsonUtil;

import com.google.gson.reflect.TypeToken;
import com.dalvolin.common.data.DataDownloader;
import com.dalvolin.common.data.DownloadResult;
import com.dalvolin.common.data.ServiceConfig;
import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.common.thread.ThreadUtils;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PortalGameRequest extends DataDownloader {

    public interface PortalGameListener {
        /**
         * 游戏列表下载成功
         * @param games 游戏列表
         */
        void onGamesLoaded(List<DisplayGame> games);

        /**
         * 网络错误
         */
        void onNetworkError();

        /**
         * 服务器内部出错
         */
        void onServiceError(int subErrorCode);
    }

    private final PortalGameListener listener;

    protected PortalGameRequest(ServiceConfig.Arguments config, PortalGameListener listener) {
        super(config);
        this.listener = listener;
    }

    public static void requestGames(Context context, boolean cacheEnabled, PortalGameListener listener) {
        ServiceConfig.Arguments config = ServiceConfigFactory.createConfig(context);
        PortalGameRequest request = new PortalGameRequest(config, listener);
        // With cacheEnabled set, the result of getLocalCache is passed to execute; otherwise null
        // is passed.
        request.execute(cacheEnabled ? request.getLocalCache() : null);
    }

    public static List<DisplayGame> parseGames(DownloadResult result, int contentLength) {
        byte[] data = result != null ? result.getData() : null;
        // Returns null when there is no result or no data; the bytes are decoded with the platform
        // default charset, which is UTF-8 on Android.
        return data != null ? parseGameList(new String(data), contentLength) : null;
    }

    private static List<DisplayGame> parseGameList(String gameListJson, int length) {

        // The length argument only sizes this fallback list; whenever the JSON string is non-null,
        // the list from JsonUtil.fromJson replaces it.
        List<DisplayGame> ret = new ArrayList<>(length);
        if (gameListJson != null) {
            // The anonymous TypeToken subclass keeps the generic type List<DisplayGame>, which
            // Gson needs in order to build DisplayGame elements.
            Type listType = new TypeToken<List<DisplayGame>>(){}.getType();
            ret = JsonUtil.fromJson(gameListJson, listType);
        }

        return ret;
    }

    @Override
    protected void onDownloadComplete(DownloadResult response) {
        if (listener == null) {
            return;
        }
        // 15000 is passed only as a capacity hint for the fallback list.
        List<DisplayGame> games = PortalGameRequest.parseGames(response, 15000);

        GamesDeliveryTask deliveryTask = new GamesDeliveryTask(listener, games);
        // Delivery always happens on the main thread: the task runs directly when already there,
        // otherwise it is posted through MainHandler.
        if (ThreadUtils.isMainThread()) {
            deliveryTask.run();
        } else {
            MainHandler.getInstance().post(deliveryTask);
        }
    }

    @Override
    protected URL buildUrl() throws MalformedURLException {
        ServiceConfig.Arguments config = getConfig();
        // The path is /api/v6/dreambox_android/games/updateLists, joined to the configured
        // protocol, host and port.
        String path = String.format("/api/v6/%s/%s",
                "dreambox_android", getRequestPath());
        return new URL(config.serviceLocation.protocol, config.serviceLocation.host, config.serviceLocation.port, path);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    protected String getRequestPath() {
        return "games/updateLists";
    }

    @Override
    protected String getCacheKey() {
        // Constant key shared by every request of this type.
        return "DisplayGames";
    }

    @Override
    protected int getMaxRetries() {
        return 0;
    }

    @Override
    protected boolean isGzipEnabled() {
        return true;
    }

    /**
     * Carries the parsed list to the main thread; a null list and an empty list are treated alike
     * in run.
     */
    private static class GamesDeliveryTask implements Runnable {

        private final PortalGameListener listener;
        private final List<DisplayGame> games;

        private GamesDeliveryTask(PortalGameListener listener, List<DisplayGame> games) {
            this.listener = listener;
            this.games = games;
        }

        @Override
        public void run() {
            // Games, fresh or cached, are delivered online or offline. No games is a network
            // error while offline, else service error 500.
            if (games != null && !games.isEmpty()) {
                listener.onGamesLoaded(games);
            } else if (!NetworkMonitor.peekInstance().isConnected()) {
                listener.onNetworkError();
            } else {
                listener.onServiceError(500);
            }
        }
    }
}
