/*
 * Abstraction over one file's existence check, input and output streams, and deletion, so callers
 * can work without holding a java.io.File.
 */
package com.dalvolin.common.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用于封装对文件的访问
 */
public interface FileAccess {
    boolean exists();

    @NonNull
    InputStream openInputStream() throws IOException;

    @Nullable
    OutputStream openOutputStream() throws IOException;

    boolean delete();
}
