/*
 * Bundles the client type, version, service location and network-state callback into final public
 * fields and logs the first three at debug level when constructed.
 */
package com.dalvolin.common.data;

import com.dalvolin.common.Logger;
import com.dalvolin.common.net.NetworkStateCallback;

/**
 * Http相关参数
 */
public class HttpArguments {

    /**
     * Tag for the constructor's debug line.
     */
    private static final String TAG = "XmboxUpgrade";

    /**
     * 客户端类型
     */
    public final String clientType;

    /**
     * 版本
     */
    public final String version;

    /**
     * 服务器接入地址
     */
    public final ServiceLocation serviceLocation;

    /**
     * 网络状态回调
     */
    public final NetworkStateCallback networkStateCallback;

    public HttpArguments(String clientType,
                         String version,
                         ServiceLocation location,
                         NetworkStateCallback callback) {
        this.clientType = clientType;
        this.version = version;
        this.serviceLocation = location;
        this.networkStateCallback = callback;

        // The location is printed through String.format's %s, so its toString is used, and null
        // prints as "null".
        Logger.debug(TAG, String.format("[%s] - clientType:%s, version:%s, serviceLocation:%s",
                "HttpArguments", clientType, version, location));
    }

}
