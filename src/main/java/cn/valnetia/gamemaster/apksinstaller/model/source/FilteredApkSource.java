package cn.valnetia.gamemaster.apksinstaller.model.source;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Set;

/**
 * 装饰器。
 * 按文件名过滤由 {@link #source} 提供的APK, 过滤规则由 {@link #names} 和 {@link #exclude} 决定。
 */
public class FilteredApkSource implements ApkSource {
    private ApkSource source;
    /**
     * 用于过滤的文件名集合。
     */
    private Set<String> names;
    /**
     * true：跳过文件名在names中的APK。否则只保留文件名在names中的APK。
     */
    private boolean exclude;

    /**
     * @param exclude true 表示跳过文件名在 {@code names} 中的APK。false 表示只保留文件名在 {@code names} 中的APK。
     */
    public FilteredApkSource(ApkSource source, Set<String> names, boolean exclude) {
        this.source = source;
        this.names = names;
        this.exclude = exclude;
    }

    @Override
    public boolean moveNext() throws Exception {
        if (!this.source.moveNext()) {
            return false;
        }
        //跳过所有被过滤的APK
        while (matches(this.source.getName())) {
            if (!this.source.moveNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回true表示该文件需要被跳过
     */
    private boolean matches(String fileFullName) {
        // exclude true skips the listed names; false keeps only them. Example: names {"base.apk"}
        // with exclude true skips base.apk.
        if (this.exclude) {
            return this.names.contains(fileFullName);
        }
        return !this.names.contains(fileFullName);
    }

    @Override
    public InputStream openStream() throws Exception {
        return this.source.openStream();
    }

    @Override
    public long getSize() throws Exception {
        return this.source.getSize();
    }

    @NonNull
    @Override
    public String getName() throws Exception {
        return this.source.getName();
    }

    @Override
    public void close() throws Exception {
        this.source.close();
    }

    @Override
    public String getAppName() {
        return this.source.getAppName();
    }
}
