/*
 * Stream helpers: quiet closing, reading a stream into a byte array, an application uid range
 * check and a null-tolerant equality test.
 */
package com.brisario.viewcommon.util;

import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IoUtil {
    /**
     * 安全关闭{@link Closeable}对象，方法种实现了抑制错误，因此可以放心在finally中调用此函数
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }

    /**
     * 读取input stream中的全部字节，方法不会关闭input stream
     */
    public static byte[] readBytes(InputStream input) throws IOException, RuntimeException {
        if (input == null) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = input.read(buf, 0, buf.length)) > 0) {
                bout.write(buf, 0, len);
            }
        } finally {
            closeQuietly(bout);
        }

        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every byte
        // read.
        return bout.toByteArray();
    }

    public static boolean isInUidRange(final int uid) {
        // The modulo by 100000 strips the per-user part of a multi-user uid. For example, 1010123
        // reduces to 10123, which lies between FIRST_APPLICATION_UID and LAST_APPLICATION_UID, so
        // the result is true.
        final int t = uid % 100000;
        return t >= Process.FIRST_APPLICATION_UID && t <= Process.LAST_APPLICATION_UID;
    }

    /**
     * @return 如果双方都为空或者相等，则true；否则false
     */
    public static <T> boolean equalsSafe(T a, T b) {
        // The identity test also covers two nulls, so equalsSafe(null, null) is true.
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        return a.equals(b);
    }
}
