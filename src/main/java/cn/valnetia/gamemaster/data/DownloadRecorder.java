/*
 * Keeps a small text file of string entries in the app's apk directory, one entry per line, that
 * entries can be appended to, read back from or removed from. An append writes straight to the end
 * of the file with a CRLF ending. A read loads the whole file into memory and splits it into
 * trimmed, non-blank, de-duplicated lines. A removal reads the file, drops the entry and rewrites
 * the whole file, deleting the file when nothing is left. Reads, appends and rewrites take the
 * class monitor, and a file under 4 or over 8192 bytes is deleted when it is read.
 */
package cn.valnetia.gamemaster.data;

import android.text.TextUtils;

import cn.valnetia.gamemaster.AppStorage;
import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.common.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DownloadRecorder {

    /**
     * Set lazily by getCacheFile and null until the first access.
     */
    private static File cacheFile = null;

    private static File getCacheFile() {
        File result = cacheFile;
        if (result == null) {
            synchronized (DownloadRecorder.class) {
                result = cacheFile;
                if (result == null) {
                    // The name under the apks directory is fixed, so every method works on the
                    // same file.
                    result = cacheFile = new File(AppStorage.getApksDir(), "downloadlist.info");
                }
            }
        }
        Logger.debug("XmboxDownload", String.format("[%s] - getFile=%s", "DownloadRecorder", result.getAbsolutePath()));
        return result;
    }

    /**
     * Each entry gets a CRLF ending, the same bytes as LINE_SEPARATOR, so appended and rewritten
     * entries split the same way. An empty data still writes a bare CRLF, which splitLines later
     * drops as a blank line.
     */
    public static boolean append(String data) {
        return writeLine(data + "\r\n");
    }

    private static boolean writeLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return false;
        }
        File file = getCacheFile();
        FileWriter writer = null;
        try {
            synchronized (DownloadRecorder.class) {
                // Append mode keeps the existing entries, and the writer is opened and closed
                // again on every call.
                writer = new FileWriter(file, true);
                writer.write(line);
            }
            return true;
        }
        catch (IOException e) {
            Logger.error("XmboxDownload", "download recorder write file error", e);
        }
        finally {
            IoUtil.closeQuietly(writer);
        }
        return false;
    }

    /**
     * Copies the raw bytes under the lock and parses them outside it. The result is an empty list,
     * never null, when the file is missing, rejected by size or unreadable.
     */
    public static List<String> readLines() {
        byte[] data;
        synchronized (DownloadRecorder.class) {
            File file = getCacheFile();
            data = readFileBytes(file);
        }
        return splitLines(data);
    }

    /**
     * Replaces the whole file with the given entries, each followed by CRLF, while the caller
     * holds the class monitor. An empty list deletes the file instead, so later reads return an
     * empty list. The content is built in memory first, so a failure while building leaves the
     * file as it was.
     */
    private static void writeLines(File file, List<String> list) {
        if (list.isEmpty()) {
            file.delete();
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        try {
            for (String saveString : list) {
                // Uses the platform default charset, which is also the one the InputStreamReader
                // in splitLines decodes with.
                baos.write(saveString.getBytes());
                baos.write(LINE_SEPARATOR);
            }
        }
        catch (IOException e) {
            Logger.error("XmboxDownload", "download recorder write entire file error", e);
            return;
        }
        finally {
            IoUtil.closeQuietly(baos);
        }

        FileOutputStream output = null;
        try {
            // Without the append flag, FileOutputStream truncates the file before the new content
            // is written.
            output = new FileOutputStream(file);
            output.write(baos.toByteArray());
        }
        catch (IOException e) {
            Logger.error("XmboxDownload", "download recorder write entire file error2", e);
        }
        finally {
            IoUtil.closeQuietly(output);
        }
    }

    private static byte[] readFileBytes(File file) {
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        long fileLength = file.length();
        // A file under 4 or over 8192 bytes is deleted and treated as absent. For example, a
        // 2-byte file holding only CRLF is deleted, while "ab" plus CRLF (4 bytes) is read. The
        // upper bound also keeps the int cast below in range.
        if ( fileLength < 4L || fileLength > 8192L ) {
            file.delete();
            return null;
        }
        byte[] data = new byte[(int) fileLength];

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // A single read call must fill the buffer; a short read discards everything and
            // returns null.
            int readLength  = fileInputStream.read(data);
            if (data.length != readLength){
                return null;
            }
        }
        catch (IOException e) {
            Logger.error("XmboxDownload", String.format("[%s] - file not found %s", "DownloadRecorder",
                    e.getLocalizedMessage()));
            return null;
        }
        finally {
            IoUtil.closeQuietly(fileInputStream);
        }
        return data;
    }

    /**
     * readLine splits on LF, CR or CRLF. Each line is trimmed, blank lines are skipped and only
     * the first copy of a duplicate is kept, in file order. For example, "a", "b", " a " and ""
     * read as [a, b].
     */
    private static List<String> splitLines(byte[] data) {
        List<String> result = new ArrayList<>(8);
        if (data == null) {
            return result;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    if (!result.contains(line)) {
                        result.add(line);
                    }
                }
            }
        }
        catch (IOException e) {
            Logger.error("XmboxDownload", "download recorder split lines error", e);
        }
        finally {
            IoUtil.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Read, filter and rewrite happen under one lock, so an append can't land between them. The
     * file is rewritten only when the item was present, and the item must equal the trimmed line.
     * The rewrite also drops blank and duplicate lines from the file.
     */
    public static void remove(String item) {
        File file = getCacheFile();
        byte[] bytes;
        synchronized (DownloadRecorder.class) {
            bytes = readFileBytes(file);
            List<String> list = splitLines(bytes);
            if (list.remove(item)) {
                writeLines(file, list);
            }
        }
    }

    /**
     * The CRLF ending that writeLines puts after each entry.
     */
    private static final byte[] LINE_SEPARATOR = {'\r', '\n'};

}
