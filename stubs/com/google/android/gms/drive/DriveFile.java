// Stand-in for Google Drive's DriveFile (Drive is a server): a file of the account's folder on this machine.
package com.google.android.gms.drive;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 1;
    public static final int MODE_WRITE_ONLY = 2;

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
