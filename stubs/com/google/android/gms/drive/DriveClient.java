// Stand-in for Google Drive's DriveClient (Drive is a server): the files live on this machine, so they are always in sync.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {

    DriveClient() {
    }

    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
