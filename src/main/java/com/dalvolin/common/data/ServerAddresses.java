/*
 * Resolves where the portal service is reached. A parseable dreambox.gateway system property
 * overrides everything else; otherwise the result is https on the host provider's host with port
 * -1.
 */
package com.dalvolin.common.data;

import com.dalvolin.common.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 管理接入服务器地址
 */
public class ServerAddresses {

    /**
     * DefaultHostProvider inherits getHost unchanged, so every ServiceType resolves to the same
     * host.
     */
    private static HostProvider hostProvider = new DefaultHostProvider();

    /**
     * 服务类型
     */
    public enum ServiceType {

        PORTAL /* 接入服务 */

    }

    // 内部使用，用于支持不同服务类型使用不同的主机地址
    private static abstract class HostProvider {
        String getHost() {
            return "gateway.vendor.example";
        }
    }

    static class DefaultHostProvider extends HostProvider { // 空实现
    }

    /*
     * 获取指定类型的服务的接入地址Location
     */
    public static ServiceLocation getPortalLocation(ServiceType type) {
        // 系统属性 dreambox.gateway（如 http://localhost:8080）把接入地址指向本机的网关
        String gateway = System.getProperty("dreambox.gateway");
        // An absent or empty property falls through to the default location.
        if (gateway != null && !gateway.isEmpty()) {
            try {
                URL url = new URL(gateway);
                // URL.getPort yields -1 when the URL gives no explicit port.
                return new ServiceLocation(url.getProtocol(), url.getHost(), url.getPort());
            } catch (MalformedURLException e) {
                // A malformed value is logged and the default location is used instead.
                Logger.error("XmboxNet", "invalid dreambox.gateway: " + gateway, e);
            }
        }
        // Port -1 matches what URL.getPort returns for a URL without a port.
        return new ServiceLocation("https", getPortalHost(type), -1);
    }

    /**
     * 获取指定类型的服务的接入地址
     */
    public static String getPortalHost(ServiceType type) {
        return hostProvider.getHost();
    }
}
