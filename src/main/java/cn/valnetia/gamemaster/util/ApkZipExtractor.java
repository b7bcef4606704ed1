/*
 * Extracts an archive with zip4j and finds an APK among the results. unzipFile first checks every
 * entry name, then extracts everything; zip4j and runtime failures are rethrown as IOException
 * carrying the same message. unzipAndFindApk extracts into the archive's own directory, deletes
 * the archive, then scans that directory.
 */
package cn.valnetia.gamemaster.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

public class ApkZipExtractor {
    public static void unzipFile(String localPath, String dirPath) throws IOException {
        try {
            ZipFile zipFile = new ZipFile(localPath);
            checkEntriesInside(zipFile, dirPath);
            zipFile.extractAll(dirPath);
        } catch (RuntimeException | ZipException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    private static void checkEntriesInside(ZipFile zipFile, String dirPath) throws ZipException, IOException {
        java.util.List<?> headers = zipFile.getFileHeaders();
        if (headers == null) {
            return;
        }
        File baseDir = new File(dirPath).getCanonicalFile();
        String basePath = baseDir.getPath() + File.separator;
        for (Object item : headers) {
            String name = ((FileHeader) item).getFileName();
            if (name == null) {
                continue;
            }
            // Both paths are canonical and end with a separator, so an entry such as "../x", or
            // one resolving to a sibling like "out2/x" beside "out", fails the prefix test and
            // aborts before anything is extracted.
            String targetPath = new File(baseDir, name).getCanonicalPath() + File.separator;
            if (!targetPath.startsWith(basePath)) {
                throw new IOException("Invalid zip entry: " + name);
            }
        }
    }

    public static File unzipAndFindApk(File localFile) throws IOException {
        String dirPath = localFile.getParent() + File.separator;
        unzipFile(localFile.getPath(), dirPath);

        localFile.delete();
        File unzipDir = new File(dirPath);
        File[] files = unzipDir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        // Returns the first .apk in listing order, which may be any APK already in that directory
        // and not only one from the archive; null if there is none.
        for (File file : files) {
            if (file.getName().endsWith(".apk")) {
                return file;
            }
        }
        return null;
    }
}
