/*
 * Extracts a zip file into a destination folder and recreates its entry paths there; both paths
 * are fixed at construction, and unzip() reports success as a boolean.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    private static final String TAG = ZipDecompress.class.getSimpleName();

    private final String mZipFile;
    private final String mLocation;

    public ZipDecompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    /**
     * Returns true only when every entry was written; any IOException is logged and gives false,
     * and files written so far stay in place.
     */
    public boolean unzip() {
        File root = new File(mLocation);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // Rejects any entry whose canonical path does not lie under the destination, such
                // as a name containing "../"; this ends the whole extraction.
                if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created here because an entry's folders may come later in
                    // the archive or not at all.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                zin.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip failed for " + mZipFile + " - " + e.getMessage());
            return false;
        }
    }
}
