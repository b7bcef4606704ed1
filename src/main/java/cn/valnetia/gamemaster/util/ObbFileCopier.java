/*
 * Copies a game's OBB folders from a cache directory into external storage's Android/obb.
 * copyObbFolder treats each child of the cache directory as one package folder and passes it to
 * copyObbFileForVersion. On API level S that method uses the Storage Access Framework path
 * (copyObbFile, getObbTargetDir, copyAllFiles, writeFileByStream), which needs the permission
 * checked by InstallPermissionHelper.hasObbPermission. On other levels it copies with plain file
 * I/O through copyDirectory. Separate helpers sum DocumentFile lengths recursively.
 */
package cn.valnetia.gamemaster.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import cn.valnetia.gamemaster.AppException;
import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.download.InstallPermissionHelper;

import com.brisario.viewcommon.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObbFileCopier {
    public static void copyObbFolder(String gameCacheDir) throws IOException {
        File cacheDir = new File(gameCacheDir);
        File[] files = cacheDir.listFiles();
        // A missing, unreadable or empty cache directory leaves nothing to copy.
        if (files == null || files.length == 0) {
            return;
        }
        String sdcardPath;
        // Any failure to read the external storage path ends the copy silently.
        try {
            sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception e) {
            sdcardPath = null;
        }
        if (sdcardPath == null) {
            return;
        }
        for (File file : files) {
            // Example: a child named "pkg" gives "<sdcard>/Android/obb/pkg/". The trailing
            // separator is needed because copyDirectory appends names directly.
            String obbTargetDirPath = String.format("%s%s%s", sdcardPath, "/Android/obb/", file.getName()) + File.separator;
            copyObbFileForVersion(file, obbTargetDirPath);
        }
    }

    public static void copyObbFileForVersion(File file, String obbTargetDirPath) throws IOException {
        // Only API 31 exactly takes the SAF path; every other level, later ones included, uses
        // direct file copying.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
            copyObbFileAboveS(file);
        } else {
            copyDirectory(file.getAbsolutePath(), obbTargetDirPath);
        }
    }

    public static void copyObbFileAboveS(File file) throws IOException {
        // The folder name serves as the package name for the target subdirectory; a false result
        // becomes an AppException.
        if (!copyObbFile(AppMain.getAppContext(), file, file.getName())) {
            throw new AppException("Copy obb file failed above S.");
        }
    }

    /**
     * targetPath must end with a separator, because children are written to targetPath + name. A
     * missing source or a null listing returns without copying.
     */
    public static void copyDirectory(String srcPath, String targetPath) throws IOException {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return;
        }
        File[] files = srcFile.listFiles();
        if (files == null) {
            return;
        }
        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        for (File file : files) {
            String filePath = file.getAbsolutePath();
            if (file.isFile()) {
                FileUtil.copyFile(filePath, targetPath + file.getName());
            } else {
                // Subdirectories recurse with their own separator-terminated target path.
                copyDirectory(filePath, targetPath + file.getName() + File.separator);
            }
        }

    }

    public static boolean copyObbFile(Context context, File srcFile, String packageName) {
        // Without the OBB permission nothing is attempted and false is returned.
        if(!InstallPermissionHelper.hasObbPermission(context)){
            Log.w("XmboxGameInstall", "Copy obb file without permission, return.");
            return false;
        }
        Log.d("XmboxGameInstall", "copyObbFile source file: " + srcFile.getAbsolutePath() + " packageName " + packageName);
        // May create the package's subdirectory before any file is copied.
        DocumentFile targetDir = getObbTargetDir(context, packageName);
        if (targetDir == null) {
            Log.w("XmboxGameInstall", "Copy obb file, system obb dir is null, return.");
            return false;
        }
        // The source folder itself is wrapped, so its contents, not the folder, land inside the
        // package directory.
        DocumentFile srcFileParent = toDocumentFile(srcFile);
        return copyAllFiles(context, srcFileParent, targetDir);
    }

    public static DocumentFile getObbTargetDir(Context context, String packageName) throws UnsupportedOperationException {
        // 通过 SAF 访问系统的 Android/obb 目录，取得或创建该包名的子目录
        String obb = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fobb";
        DocumentFile treeDocument = DocumentFile.fromTreeUri(context, Uri.parse(obb));
        if (treeDocument == null) {
            return null;
        } else {
            DocumentFile documentFile = treeDocument.findFile(packageName);
            // Reuses an existing child with that name or creates one. A failed creation gives
            // null, which makes copyObbFile return false.
            return documentFile == null ? treeDocument.createDirectory(packageName) : documentFile;
        }
    }

    public static DocumentFile toDocumentFile(File file) {
        return DocumentFile.fromFile(file);
    }

    /**
     * False when copying could not start, or when any file or subfolder failed to copy; the rest
     * is still copied.
     */
    public static boolean copyAllFiles(Context context, DocumentFile sourceParentFile, DocumentFile targetFile) {
        if (sourceParentFile == null || targetFile == null) {
            Log.w("XmboxGameInstall", "Copy all files, sourceParentFile or targetFile is null, return false");
            return false;
        }
        if (!sourceParentFile.exists() || !targetFile.canWrite()) {
            Log.w("XmboxGameInstall", "Copy all files, sourceParentFile does not exist or targetFile can not write, return false");
            return false;
        }
        DocumentFile[] docs = sourceParentFile.listFiles();
        // Starts true and is ANDed with each result, so one failure makes the whole call false
        // while the loop goes on. Example: results true, false, true give false.
        boolean copied = true;
        for (DocumentFile file : docs) {
            if (file == null) {
                continue;
            }
            if (file.isFile()) {
                String mimeType = file.getType();
                // Files without a MIME type or a name are skipped and do not count as failures.
                if (com.brisario.viewcommon.util.StringUtil.isEmpty(mimeType)) {
                    continue;
                }
                String fileName = file.getName();
                if (com.brisario.viewcommon.util.StringUtil.isEmpty(fileName)) {
                    continue;
                }
                // A null from createFile makes writeFileByStream return false, which is recorded
                // as a failure.
                DocumentFile targetDocument = targetFile.createFile(mimeType, fileName);
                boolean result = writeFileByStream(context, file, targetDocument);
                copied &= result;
                Log.d("XmboxGameInstall", String.format("copyAllFiles writeFileByStream:%s, result:%s", fileName, result));
            } else {
                String directory = file.getName();
                if (com.brisario.viewcommon.util.StringUtil.isEmpty(directory)) {
                    continue;
                }
                Log.d("XmboxGameInstall", String.format("copyAllFiles document child directory:%s", directory));
                // A failed createDirectory passes null, so the recursive call returns false for
                // that subtree.
                copied &= copyAllFiles(context, file, targetFile.createDirectory(directory));
            }
        }
        return copied;
    }

    private static boolean writeFileByStream(Context context, DocumentFile sourceFile, DocumentFile targetFile) {
        if (sourceFile == null || targetFile == null) {
            return false;
        }
        // try-with-resources closes both streams even when copying fails; any IOException gives
        // false.
        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceFile.getUri());
             OutputStream outputStream = context.getContentResolver().openOutputStream(targetFile.getUri())) {

            // Copies in 1 KB chunks, writing only as many bytes as each read returned.
            byte[] buffer = new byte[1024];
            int byteRead = 0;
            while (-1 != (byteRead = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, byteRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Null gives 0; a directory gives the summed length of every file below it.
     */
    public static long getFileOrFilesSize(DocumentFile file) {
        if (file == null) {
            return 0;
        }
        long result;
        if (file.isDirectory()) {
            result = getDocumentSize(file);
        } else {
            result = file.length();
        }
        Log.d("XmboxGameInstall", "getFileOrFilesSize file size= " + result);
        return result;
    }

    private static long getDocumentSize(DocumentFile documentFile) {
        DocumentFile[] documentFiles = documentFile.listFiles();
        if (documentFiles.length == 0) {
            return 0;
        }
        long documentSize = 0;
        for (DocumentFile document : documentFiles) {
            // Example: files of 10 and 20 bytes plus a subfolder holding a 5-byte file give 35.
            long fileSize = document.isDirectory() ? getDocumentSize(document) : document.length();
            documentSize += fileSize;
        }
        return documentSize;
    }
}
