// Stand-in for Google Drive's DriveContents (Drive is a server): the bytes read from a file on this machine,
// or the bytes to write to it when they are committed.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final DriveId mDriveId;
    private final ByteArrayInputStream mIn;
    final ByteArrayOutputStream mOut;
    boolean mClosed;

    /** Contents to read (bytes given) or to write (bytes null); driveId is null for contents of a file not created yet. */
    DriveContents(DriveId driveId, byte[] bytes) {
        mDriveId = driveId;
        mIn = bytes != null ? new ByteArrayInputStream(bytes) : null;
        mOut = bytes == null ? new ByteArrayOutputStream() : null;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public InputStream getInputStream() {
        if (mIn == null || mClosed) {
            throw new IllegalStateException("contents not open for reading");
        }
        return mIn;
    }

    public OutputStream getOutputStream() {
        if (mOut == null || mClosed) {
            throw new IllegalStateException("contents not open for writing");
        }
        return mOut;
    }
}
