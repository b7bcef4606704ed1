/*
 * Sends log lines to android.util.Log after a per-tag, per-level check against one static filter.
 * That filter accepts everything, so in practice the plain overloads drop only null messages. Most
 * single-message calls go through printLog, while debug, the Throwable overloads and debugLong
 * call the platform or LogUtil directly. debugLong splits text longer than 3072 characters into
 * consecutive pieces and prints them in order.
 */
package com.dalvolin.common;

import android.util.Log;

import com.brisario.viewcommon.util.LogUtil;

public class Logger {

    /**
     * Decides per tag and level whether a line is printed; level is one of the android.util.Log
     * priority constants such as Log.DEBUG.
     */
    public interface LogFilter {
        boolean isLoggable(String tag, int level);
    }

    private static class AllowAllFilter implements LogFilter {

        @Override
        public boolean isLoggable(String tag, int level) {
            return true;
        }
    }

    /**
     * The filter accepts every tag and level, so nothing is filtered out.
     */
    private static final LogFilter filter = new AllowAllFilter();


    /**
     * Shared path for the two-argument info, warn and error calls: a null message is skipped here,
     * before it reaches Log.println.
     */
    private static void printLog(String tag, int level, String msg) {
        if (msg != null && isLoggable(tag, level)) {
            Log.println(level, tag, msg);
        }
    }

    private static boolean isLoggable(String tag, int level) {
        return filter.isLoggable(tag, level);
    }

    /**
     * Lets callers skip building costly debug strings; because the filter is the final accept-all
     * instance, this currently always returns true.
     */
    public static boolean isDebugEnabled(String tag) {
        return isLoggable(tag, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        if (msg != null && isLoggable(tag, Log.DEBUG)) {
            // 调试日志以 INFO 级别输出
            Log.println(Log.INFO, tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        printLog(tag, Log.INFO, msg);
    }

    public static void warn(String tag, String msg) {
        printLog(tag, Log.WARN, msg);
    }

    public static void warn(String tag, String msg, Throwable error) {
        if (isLoggable(tag, Log.WARN)){
            // Log.w adds the throwable's stack trace after the message.
            Log.w(tag, msg, error);
        }
    }

    public static void error(String tag, String msg) {
        printLog(tag, Log.ERROR, msg);
    }

    /**
     * Hands off to LogUtil.logError without consulting the filter.
     */
    public static void error(String tag, String msg, Throwable error) {
        LogUtil.logError(tag, msg, error);
    }

    /**
     * 打印长日志
     *
     * @param TAG     日志标记
     * @param content 日志内容
     */
    public static void debugLong(String TAG, String content) {
        if (content != null && isLoggable(TAG, Log.DEBUG)) {
            // Chunk size in characters, 3 * 1024 = 3072.
            int LOG_LEN = 3 * 1024;
            if (content.length() <= LOG_LEN) {
                Log.println(Log.DEBUG, TAG, content);
                return;
            }
            // Example: 7000 characters print as 3072 and 3072 inside the loop, then the remaining
            // 856 after it.
            while (content.length() > LOG_LEN) {
                String logContent = content.substring(0, LOG_LEN);
                content = content.substring(LOG_LEN);
                Log.println(Log.DEBUG, TAG, logContent);
            }
            Log.println(Log.DEBUG, TAG, content);

        }
    }

}
