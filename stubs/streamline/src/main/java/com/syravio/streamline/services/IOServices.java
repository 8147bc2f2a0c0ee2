/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.syravio.streamline.services.error.StreamLineException;

/**
 * File, stream and gzip helpers. Text is UTF-8.
 */
public class IOServices {

    /**
     * Opens the file at path; when there is no such file, the path is tried as a class path resource.
     */
    public static InputStream getInputStream(String path) throws IOException {
        File f = new File(path);
        if (f.isFile()) {
            return new FileInputStream(f);
        }
        InputStream in = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            in = cl.getResourceAsStream(path);
        }
        if (in == null) {
            in = IOServices.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String getStreamAsString(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes content as UTF-8 to path, replacing the file and making missing parent folders.
     */
    public static void writeToFile(String content, String path) throws IOException {
        File f = new File(path).getAbsoluteFile();
        if (f.getParentFile() != null) {
            Files.createDirectories(f.getParentFile().toPath());
        }
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Deletes a file, or a folder with all it holds. A missing file is no error.
     */
    public static boolean delete(File f) throws IOException {
        if (!f.exists()) {
            return false;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        Files.delete(f.toPath());
        return true;
    }

    public static byte[] gzipCompress(String s) throws StreamLineException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(s.getBytes(StandardCharsets.UTF_8));
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new StreamLineException(e);
        }
    }

    public static String gzipDecompress(byte[] b) throws StreamLineException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamLineException(e);
        }
    }
}
