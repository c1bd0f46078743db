/*
 * Thin file-system helpers over java.io.File: reading a whole file as UTF-8 text, existence
 * checks, folder creation, recursive deletion and renaming over an existing target.
 */
package com.privotec.publishingsdk.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PublishingSDKFileUtils {

    /**
     * Returns null both when path is not a regular file and when reading fails, so callers cannot
     * tell the two apart.
     */
    public String getStringFromFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return convertStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8; the stream is
     * closed even when reading throws.
     */
    public String convertStreamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * mkdirs returns false when the folder already exists.
     */
    public boolean makeDir(String path) {
        return new File(path).mkdirs();
    }

    public void clearDir(String path) {
        removeFile(path);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder; the result
     * reflects only the deletion of path itself.
     */
    public boolean removeFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * Any existing target, file or folder, is deleted first, even if the rename then fails.
     */
    public boolean rename(String from, String to) {
        removeFile(to);
        return new File(from).renameTo(new File(to));
    }

    public File[] listFiles(String dir) {
        return new File(dir).listFiles();
    }
}
