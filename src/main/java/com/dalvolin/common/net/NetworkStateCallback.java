/*
 * Lets network code ask about connectivity, and defines NetworkType, whose value numbers each kind
 * and uses 0 for no connection.
 */
package com.dalvolin.common.net;

/**
 * 网络状态查询接口
 */
public interface NetworkStateCallback {

    boolean isConnected();

    boolean isWifi();

    /**
     * 联网类型
     */
    enum NetworkType {
        WIFI(1),
        MOBILE_5G(2),
        MOBILE_4G(3),
        MOBILE_3G(4),
        MOBILE_2G(5),
        UNKNOWN(6),
        DISCONNECT(0);

        public final int value;

        NetworkType(int value) {
            this.value = value;
        }
    }
}
