/*
 * Returns the text after the last dot: "base.apk" gives "apk", "a.tar.gz" gives "gz", and "name."
 * gives an empty string.
 */
package cn.valnetia.gamemaster.apksinstaller.util;

public class FileNameUtils {

    /**
     * 文件扩展名，不含点；没有扩展名时返回 ""
     */
    public static String getExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index < 0 ? "" : fileName.substring(index + 1);
    }
}
