/*
 * Holds the app's private files directory and two private subdirectories obtained through
 * Context.getDir. init must run before the getters, because until then the fields are null.
 */
package com.brisario.viewcommon.util;

import android.content.Context;

import java.io.File;

public class FileDirs {
    private static File filesDir;
    private static File dataDir;
    private static File logDir;
    public static void init(Context context) {
        filesDir = context.getFilesDir();
        dataDir = context.getDir("data", Context.MODE_PRIVATE);
        logDir = context.getDir("log", Context.MODE_PRIVATE);
    }

    public static File getFilesDir() {
        return filesDir;
    }

    public static File getFile(String relativePath) {
        // Before init, the null parent makes this a plain relative path.
        return new File(filesDir, relativePath);
    }

    public static File getDataFile(String relativePath) {
        return new File(dataDir, relativePath);
    }
}
