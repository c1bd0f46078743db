// Stand-in for Google Drive's DriveId (Drive is a server): names a file or folder by its path on this machine.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    final File mFile;

    DriveId(File file) {
        mFile = file.getAbsoluteFile();
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveResource asDriveResource() {
        return new DriveResource(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && ((DriveId) other).mFile.equals(mFile);
    }

    @Override
    public int hashCode() {
        return mFile.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + mFile.getName();
    }
}
