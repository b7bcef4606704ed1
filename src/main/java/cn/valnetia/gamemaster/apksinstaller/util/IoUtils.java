/*
 * Copies one stream to another through a 64 KiB buffer until end of stream. Also deletes a file
 * without checking File.delete's result.
 */
package cn.valnetia.gamemaster.apksinstaller.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void deleteFile(File file) {
        file.delete();
    }
}
