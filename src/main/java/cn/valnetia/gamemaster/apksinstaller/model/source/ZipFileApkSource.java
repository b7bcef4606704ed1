/*
 * Presents the .apk entries of a ZIP archive, read from a source2 ApkSource, through the ApkSource
 * contract. The first moveNext copies the whole source stream into a temporary .zip under the
 * ZipFileApkSource directory and opens it. Every call then advances the same entry enumeration to
 * the next entry that is not a directory and whose name ends in .apk, ignoring case. openStream,
 * getSize and getName all read currentEntry, so they work only after moveNext returned true. close
 * closes the archive and deletes the temporary file.
 */
package cn.valnetia.gamemaster.apksinstaller.model.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.valnetia.gamemaster.apksinstaller.util.IoUtils;

import com.brisario.viewcommon.util.FileDirs;
import com.dalvolin.dreambox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 从ZIP文件里，提取APK的ApkSource.
 */
public class ZipFileApkSource implements StreamableApkSource {
    private Context context;
    private cn.valnetia.gamemaster.apksinstaller.model.source2.ApkSource source;

    private File tempFile;
    private ZipFile zipFile;

    private Enumeration<? extends ZipEntry> entries;
    private ZipEntry currentEntry;
    /**
     * Stays true once any APK entry has been seen, so the end of the archive can be told apart
     * from an archive with no APKs.
     */
    private boolean foundApk;

    public ZipFileApkSource(Context context, cn.valnetia.gamemaster.apksinstaller.model.source2.ApkSource source) {
        this.context = context.getApplicationContext();
        this.source = source;
    }

    @Override
    public boolean moveNext() throws Exception {
        // 复制到临时文件，并打开zipFile, entries
        if (this.zipFile == null) {
            // zipFile doubles as the "already extracted" flag, so the copy happens only once per
            // instance.
            extractToTemp();
        }
        // 遍历Zip里的每个 Entries
        this.currentEntry = null;
        while (this.currentEntry == null) {
            if (!this.entries.hasMoreElements()) break;
            ZipEntry entry = this.entries.nextElement();

            // 取得每个entry.getName，判断是否以 .apk 结尾
            if (entry.isDirectory()) continue;
            // For example, "splits/Base.APK" is accepted, while "readme.txt" and the directory
            // "lib/" are skipped.
            if (!entry.getName().toLowerCase().endsWith(".apk")) continue;
            // 不是目录 并且entry名以.apk结尾，将entry赋值给currentEntry，并将apk包含状态改为true
            this.currentEntry = entry;
            this.foundApk = true;
        }
        // 没有更多apk；若从未找到过apk，说明zip文件里不包含apk文件
        if (this.currentEntry == null) {
            // An archive that had APKs simply ends with false. One with none throws on the first
            // call, using the localized message.
            if (this.foundApk) return false;
            throw new IllegalArgumentException(this.context.getString(R.string.installer_error_zip_contains_no_apks));
        }
        return true;
    }

    private void extractToTemp() throws Exception {
        // 获取 ZipFileApkSource 目录下的临时 .zip 文件
        this.tempFile = createTempFile();
        // 把安装源的数据复制到临时文件
        try (InputStream input = this.source.openInputStream()) {
            try (OutputStream output = new FileOutputStream(this.tempFile)) {
                IoUtils.copy(input, output);
            }
        }
        // 打开临时zip文件并取得其中的所有Entry
        this.zipFile = new ZipFile(this.tempFile);
        // The enumeration is kept across calls, so each moveNext resumes where the last one
        // stopped.
        this.entries = this.zipFile.entries();
    }

    @Override
    public InputStream openStream() throws Exception {
        return this.zipFile.getInputStream(this.currentEntry);
    }

    @Override
    public long getSize() {
        // ZipEntry.getSize returns -1 when the archive does not record the uncompressed size.
        return this.currentEntry.getSize();
    }

    @NonNull
    @Override
    public String getName() throws Exception {
        return this.currentEntry.getName();
    }

    @Override
    public void close() throws Exception {
        if (this.zipFile != null) {
            this.zipFile.close();
        }
        if (this.tempFile != null) {
            // The temporary copy exists only between the first moveNext and close, so close must
            // be called to remove it.
            IoUtils.deleteFile(this.tempFile);
        }
    }

    @Override
    @Nullable
    public String getAppName() {
        try {
            // Any failure reading the display name is reported as "no app name".
            return this.source.getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 在 ZipFileApkSource 目录中取得以当前时间命名、以 .zip 结尾的临时文件
     */
    private File createTempFile() {
        File root = FileDirs.getFile("ZipFileApkSource");
        root.mkdir();
        // mkdir creates only this last directory level and does nothing if it already exists. The
        // file name is the current time in milliseconds plus ".zip".
        return new File(root, System.currentTimeMillis() + ".zip");
    }
}
