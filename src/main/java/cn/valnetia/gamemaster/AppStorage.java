/*
 * Static access to the apk download directory and to one shared DataClient whose service location
 * is the portal address. getApksDir uses AppMain.getAppContext, so it works only after
 * AppMain.onCreate has run.
 */
package cn.valnetia.gamemaster;

import android.content.Context;

import com.dalvolin.common.data.ServerAddresses;
import com.dalvolin.common.data.ServiceLocation;

import java.io.File;

/**
 * 应用的存储位置和数据服务信息
 */
public class AppStorage {

    private static final DataClient dataClient = new DataClient();

    /**
     * 游戏安装包的下载目录，只存放 "<包名>_<download|update>_<版本号>" 子目录和 downloadlist.info
     */
    public static File getApksDir() {
        Context context = AppMain.getAppContext();
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // directory is then used.
        File dir = context.getExternalFilesDir("apks");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "apks");
        }
        // Runs on every call. It does nothing when the directory exists, and its result is not
        // checked.
        dir.mkdirs();
        return dir;
    }

    public static DataClient getDataClient() {
        return dataClient;
    }

    public static class DataClient {

        /**
         * 接入服务的地址
         */
        public ServiceLocation getServiceLocation() {
            return ServerAddresses.getPortalLocation(ServerAddresses.ServiceType.PORTAL);
        }

        /**
         * 应用没有登录功能，始终为 null
         */
        public Object getLoginUser() {
            return null;
        }
    }
}
