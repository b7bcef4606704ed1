/*
 * Immutable server address of protocol, host and port, joined into one string by toString.
 */
package com.dalvolin.common.data;

/**
 * 服务器接入地址
 */
public final class ServiceLocation {

    public final String protocol;

    public final String host;

    /**
     * -1 表示协议的默认端口
     */
    public final int port;

    public ServiceLocation(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return protocol + "://" + host + (port == -1 ? "" : ":" + port);
    }
}
