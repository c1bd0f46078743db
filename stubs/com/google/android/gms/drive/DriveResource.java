// Stand-in for Google Drive's DriveResource (Drive is a server): a file or folder of the account's folder on this machine.
package com.google.android.gms.drive;

public class DriveResource {
    private final DriveId mDriveId;

    DriveResource(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }
}
