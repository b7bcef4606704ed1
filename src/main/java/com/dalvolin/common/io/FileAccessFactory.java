/*
 * Adapts a java.io.File to the FileAccess interface. forFile wraps the given file, and each method
 * delegates directly to File or to the standard file streams. The streams returned are new on
 * every call, and the caller is responsible for closing them.
 */
package com.dalvolin.common.io;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileAccessFactory {

    private static class FileBackedAccess implements FileAccess {

        /**
         * The file is never replaced, so every call on this wrapper acts on the same path.
         */
        private final File file;

        FileBackedAccess(@NonNull File file) {
            this.file = file;
        }

        @Override
        public boolean exists() {
            return this.file.exists();
        }

        @NonNull
        @Override
        public InputStream openInputStream() throws IOException {
            // Throws FileNotFoundException, an IOException, when the file is missing or cannot be
            // read.
            return new FileInputStream(this.file);
        }

        @NonNull
        @Override
        public OutputStream openOutputStream() throws IOException {
            // FileOutputStream truncates an existing file and creates a missing one; it throws if
            // the parent directory does not exist.
            return new FileOutputStream(this.file);
        }

        @Override
        public boolean delete() {
            // Returns false instead of throwing when the file is absent or cannot be removed.
            return this.file.delete();
        }

    }

    public static FileAccess forFile(@NonNull File file) {
        // A new wrapper is made per call; two wrappers for the same file share no state.
        return new FileBackedAccess(file);
    }

}
