// Stand-in for Google Drive's DriveFolder (Drive is a server): the account's root folder or app folder on this machine.
package com.google.android.gms.drive;

public class DriveFolder extends DriveResource {

    DriveFolder(DriveId driveId) {
        super(driveId);
    }
}
