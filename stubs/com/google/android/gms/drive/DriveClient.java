// Stand-in for Google Drive's DriveClient (Drive is a server): requestSync brings this app instance the changes that
// other clients of the account committed since its last sync, as change events on the main looper.
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class DriveClient {
    private final Activity mActivity;
    private final File mAccountFolder;

    DriveClient(Activity activity, File accountFolder) {
        mActivity = activity;
        mAccountFolder = accountFolder;
    }

    public Task<Void> requestSync() {
        if (mActivity.isDestroyed()) {
            return Tasks.forException(new IllegalStateException("the app instance of this client has ended"));
        }
        DriveResourceClient.deliverChanges(mActivity, mAccountFolder);
        return Tasks.forResult(null);
    }
}
