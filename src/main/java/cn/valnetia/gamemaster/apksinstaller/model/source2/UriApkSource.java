/*
 * Serves an installer package reached through a content Uri. The name and size are read from a
 * DocumentFile built once in the constructor, while the bytes are opened through the
 * ContentResolver for the same Uri. Unlike the file-backed source, a null name or a zero size
 * counts as missing metadata and is thrown as a private checked exception.
 */
package cn.valnetia.gamemaster.apksinstaller.model.source2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import cn.valnetia.gamemaster.apksinstaller.util.file.DocumentFileFactory;

import java.io.InputStream;

/**
 * 通过 Content Provider 访问文件
 */
public class UriApkSource implements ApkSource {

    private ContentResolver contentResolver;
    private Uri uri;
    private DocumentFile documentFile;

    /**
     * 构造函数
     * @param context Context
     * @param uri Uri对象
     */
    public UriApkSource(Context context, Uri uri) {
        this.contentResolver = context.getContentResolver();
        this.uri = uri;
        this.documentFile = DocumentFileFactory.fromUri(context, uri);
    }

    @Override
    public String getDisplayName() throws Exception {
        String result = documentFile.getName();
        if (result == null) {
            // Callers get an exception rather than a null name, so they need no null check on
            // success.
            throw new MissingColumnException("DISPLAY_NAME column is null");
        }
        return result;
    }

    @Override
    public long getSize() throws Exception {
        long result = documentFile.length();
        // A genuinely empty document also reports zero, so it is rejected here the same way as an
        // unknown size.
        if (result == 0L) {
            throw new MissingColumnException("SIZE column is 0");
        }
        return result;
    }

    @Override
    public InputStream openInputStream() throws Exception {
        return contentResolver.openInputStream(uri);
    }

    private static class MissingColumnException extends Exception {

        private MissingColumnException(String msg) {
            super(msg);
        }
    }

}
