/*
 * Contract for reading a sequence of APKs. Call moveNext() until it returns false, and use
 * openStream(), getSize() and getName() only for the current item after it returned true. close()
 * defaults to doing nothing, and getAppName() defaults to null.
 */
package cn.valnetia.gamemaster.apksinstaller.model.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

public interface ApkSource extends AutoCloseable {

    /**
     * 移动到下一个Apk位置。
     *
     * @return 如果有Apk，返回true, 否则返回false
     * @throws Exception 在此函数内抛出的异常，将会传递给外部
     */
    boolean moveNext() throws Exception;

    /**
     * 以流的形式，返回Apk数据。
     */
    InputStream openStream() throws Exception;

    long getSize() throws Exception;

    /**
     * 资源释放
     */
    @Override
    default void close() throws Exception {
    }

    @NonNull
    String getName() throws Exception;

    /**
     * 如果知道当前下载的是哪个App，返回其应用名，否则返回NULL。
     */
    @Nullable
    default String getAppName() {
        return null;
    }
}
