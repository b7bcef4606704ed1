/*
 * Turns a list of apk files into one ListApkSource by wrapping each file in a FileApkSource, in
 * list order. The context argument and the overwrite flag do not affect what build returns.
 */
package cn.valnetia.gamemaster.apksinstaller.installer2;

import android.content.Context;

import cn.valnetia.gamemaster.apksinstaller.model.source.ApkSource;
import cn.valnetia.gamemaster.apksinstaller.model.source.ListApkSource;
import cn.valnetia.gamemaster.apksinstaller.model.source2.FileApkSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 由一组 apk 文件构建安装源，每个文件是会话中的一个 split
 */
public class InstallSessionBuilder {

    private List<File> files = new ArrayList<>();
    private boolean overwrite;

    public InstallSessionBuilder(Context context) {
    }

    public InstallSessionBuilder setFiles(List<File> files) {
        // The caller's list itself is kept, not a copy, so changes made to it before build() show
        // up in the result.
        this.files = files;
        return this;
    }

    public InstallSessionBuilder setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    /**
     * An empty file list gives a ListApkSource with no entries.
     */
    public ApkSource build() {
        List<cn.valnetia.gamemaster.apksinstaller.model.source2.ApkSource> sources = new ArrayList<>();
        for (File file : files) {
            sources.add(new FileApkSource(file));
        }
        return new ListApkSource(sources);
    }
}
