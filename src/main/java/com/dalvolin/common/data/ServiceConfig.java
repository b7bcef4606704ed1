/*
 * Keeps one process-wide default Arguments for loaders built without their own, and defines
 * Arguments, which adds access to local cache files on top of the HTTP settings. setDefault has to
 * run before such a loader calls getDefault, which returns null until then.
 */
package com.dalvolin.common.data;

import com.dalvolin.common.io.FileAccess;
import com.dalvolin.common.net.NetworkStateCallback;

/**
 * 服务请求的配置
 */
public final class ServiceConfig {

    /**
     * Volatile, so a value set on one thread is seen by loaders running on pool threads.
     */
    private static volatile Arguments defaultArguments;

    private ServiceConfig() {
    }

    /**
     * 设置默认参数，供没有传入参数的加载器（如{@link ConfigLoader}）使用
     */
    public static void setDefault(Arguments arguments) {
        defaultArguments = arguments;
    }

    public static Arguments getDefault() {
        return defaultArguments;
    }

    public abstract static class Arguments extends HttpArguments {

        protected Arguments(String clientType, String version, ServiceLocation location,
                            NetworkStateCallback callback) {
            super(clientType, version, location, callback);
        }

        /**
         * 打开名为 fileName 的本地缓存
         */
        public abstract FileAccess createSession(String fileName);
    }
}
