/*
 * Builds the service configuration arguments for the dreambox client. createConfig gathers the
 * app's version name, the service location held by AppStorage's data client and the current
 * NetworkMonitor instance, and passes them with the fixed client name to ServiceConfig.Arguments.
 * The configuration later calls createSession to open named files, which are resolved through
 * FileDirs.
 */
package cn.valnetia.gamemaster.config;

import android.content.Context;

import cn.valnetia.gamemaster.AppStorage;

import com.brisario.viewcommon.util.FileDirs;
import com.brisario.viewcommon.util.PackageUtil;
import com.dalvolin.common.data.ServiceLocation;
import com.dalvolin.common.data.ServiceConfig;
import com.dalvolin.common.io.FileAccess;
import com.dalvolin.common.io.FileAccessFactory;
import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.common.net.NetworkStateCallback;

/**
 * dreambox 客户端的服务配置参数
 */
public class ServiceConfigFactory extends ServiceConfig.Arguments {

    /**
     * Private; instances are only built by createConfig, which supplies the version name, service
     * location and network callback.
     */
    private ServiceConfigFactory(String version, ServiceLocation location,
                                 NetworkStateCallback networkStateCallback) {
        super("dreambox_android", version, location, networkStateCallback);
    }

    /**
     * Each session file name is resolved to a File by FileDirs and wrapped in a FileAccess by
     * FileAccessFactory.
     */
    @Override
    public FileAccess createSession(String filename) {
        return FileAccessFactory.forFile(FileDirs.getFile(filename));
    }


    public static ServiceConfig.Arguments createConfig(Context context) {
        return new ServiceConfigFactory(
                PackageUtil.getVersionName(context),
                AppStorage.getDataClient().getServiceLocation(),
                NetworkMonitor.peekInstance());

    }
}
