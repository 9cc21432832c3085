/*
 * Small I/O helpers used by the installer: a size-capped read into memory, an unbuffered stream
 * copy, and reading or writing a whole file as UTF-8 text.
 */
package com.zalrerix.android.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Streams {
    /**
     * The cap is checked before each chunk is added, so exactly limit bytes is accepted and one
     * byte more throws. The stream is not closed.
     */
    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > limit) throw new IOException("文件过大");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Neither stream is closed or flushed; the caller owns both.
     */
    static void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates the file or truncates existing contents before writing.
     */
    static void text(File file, String value) throws IOException {
        Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
    }
}
