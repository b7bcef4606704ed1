/*
 * File helpers for recursive delete, stream copy, size totals and an MD5 digest. getSize chooses
 * by whether the path is a directory: getDirectorySize recurses through subfolders and getFileSize
 * handles single files. getFileMd5 streams the file through a digest and formats the bytes with
 * StringUtil.toHex. Opened streams are closed with IoUtil.closeQuietly in finally blocks.
 */
package com.brisario.viewcommon.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil {

    /**
     * 递归删除文件夹
     *
     * @param file 文件或文件
     */
    public static boolean deleteRecursively(File file) {
        // Returns false for a missing path, so false can mean either nothing was there or the
        // delete failed.
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be listed, in which case the
            // directory delete is attempted directly.
            if (files == null || files.length == 0) {
                return file.delete();
            }
            // Child results are ignored; if any child survives, the final delete of the still
            // non-empty directory returns false.
            for (File f : files) {
                deleteRecursively(f);
            }
            return file.delete();
        }
        return false;
    }

    /**
     * 从源文件复制粘贴文件到目标文件
     *
     * @param oldPath 源文件
     * @param newPath 目标文件
     */
    @SuppressWarnings("unused")
    public static void copyFile(String oldPath, String newPath) throws IOException {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File oldFile = new File(oldPath);
            // A missing source makes the method return without error and without creating the
            // target; an existing target is truncated and overwritten.
            if (oldFile.exists()) {
                int len;
                byte[] bytes = new byte[1024 * 1024];
                inputStream = new FileInputStream(oldPath);
                fileOutputStream = new FileOutputStream(newPath);
                while ((len = inputStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, len);
                }
                // These closes cover the normal path; when read or write throws, the finally block
                // closes the streams and the exception still reaches the caller.
                inputStream.close();
                fileOutputStream.close();
            }
        } finally {
            if (inputStream != null) {
                IoUtil.closeQuietly(inputStream);
            }
            if (fileOutputStream != null) {
                IoUtil.closeQuietly(fileOutputStream);
            }
        }
    }

    /**
     * 获取文件或者文件夹的大小
     *
     * @param path 文件或者文件夹的路径
     */
    @SuppressWarnings("deprecation")
    public static long getSize(String path) {
        long totalSize = 0L;
        final File file = new File(path);
        try {
            if (file.isDirectory()) {
                totalSize = getDirectorySize(file);
            } else {
                totalSize = getFileSize(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalSize;
    }

    /**
     * 获取文件大小
     *
     * @param file 文件
     */
    private static long getFileSize(File file) throws IOException {
        long size = 0;
        InputStream fis = null;
        try {
            // A path that does not exist counts as 0 bytes.
            if (file.exists()) {
                // The file is opened before its length is read, so an unreadable file throws
                // FileNotFoundException, which aborts the whole enclosing directory walk.
                fis = new FileInputStream(file);
                size = file.length();
            }
        } finally {
            IoUtil.closeQuietly(fis);
        }
        return size;
    }

    /**
     * 获取文件夹大小
     *
     * @param file 文件夹
     */
    @SuppressWarnings("deprecation")
    private static long getDirectorySize(File file) throws IOException {
        long totalSize = 0L;
        File[] fList = file.listFiles();
        if (fList == null || fList.length == 0) { // 如果该目录中没有任何文件 返回
            return totalSize;
        }

        for (File f : fList) {
            if (f.isDirectory()) {
                totalSize = totalSize + getDirectorySize(f);
            } else {
                totalSize = totalSize + getFileSize(f);
            }
        }
        return totalSize;
    }

    public static String getFileMd5(File f) {
        if (f == null) {
            return "";
        }
        // Directories and missing paths give "" just like a null file or a read failure, so ""
        // means no digest was produced.
        if (!f.isFile()) return "";
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024 * 1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            IoUtil.closeQuietly(in);
        }
        // The 16-byte MD5 becomes 32 lowercase hex characters.
        return StringUtil.toHex(digest.digest(), false);
    }
}
