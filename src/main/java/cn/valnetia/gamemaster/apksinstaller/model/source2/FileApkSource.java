/*
 * Serves an installer package stored as a plain File. The name, the byte length and each newly
 * opened FileInputStream come straight from the wrapped file, and the caller must close every
 * stream it opens.
 */
package cn.valnetia.gamemaster.apksinstaller.model.source2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 文件的安装源
 */
public class FileApkSource implements ApkSource {

    private File file;

    public FileApkSource(File file) {
        this.file = file;
    }

    @Override
    public String getDisplayName() {
        return file.getName();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public InputStream openInputStream() throws Exception {
        return new FileInputStream(file);
    }

}
