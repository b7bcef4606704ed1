/*
 * Logs an error message together with the throwable's stack trace, using a fixed fallback tag when
 * none is given.
 */
package com.brisario.viewcommon.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
    public static void logError(String tag, String msg, Throwable throwable) {
        if (StringUtil.isEmpty(tag)) {
            tag = "Xmbox";
        }
        Log.e(tag, String.format("%s\n%s", msg, stackTraceToString(throwable)));
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = null;
        PrintWriter pw = null;
        try {
            writer = new StringWriter();
            pw = new PrintWriter(writer);
            // A null throwable throws here and is caught below, so logError(tag, msg, null) logs
            // msg followed by the fallback text.
            throwable.printStackTrace(pw);
            return writer.toString();
        } catch (Exception ex) {
            return "ErrorInfoFromException";
        } finally {
            IoUtil.closeQuietly(writer);
            IoUtil.closeQuietly(pw);
        }
    }
}
