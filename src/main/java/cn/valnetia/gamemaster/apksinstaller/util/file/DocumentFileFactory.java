/*
 * Wraps a Uri as a DocumentFile. A file-scheme Uri is opened through its path as a plain File; any
 * other scheme, such as content, is treated as a single document through the ContentResolver.
 */
package cn.valnetia.gamemaster.apksinstaller.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class DocumentFileFactory {

    /**
     * file: 地址按文件访问，其余按单个文档访问
     */
    public static DocumentFile fromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        return DocumentFile.fromSingleUri(context, uri);
    }
}
