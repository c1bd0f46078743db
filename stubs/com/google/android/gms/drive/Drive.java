// Stand-in for Google Drive's entry point (Drive is a server): gives clients that keep each account's files in a folder
// on this machine, chosen by the system property drive.stub.root (default <java.io.tmpdir>/drive-stub).
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;

public final class Drive {

    private Drive() {
    }

    public static DriveClient getDriveClient(Activity activity, GoogleSignInAccount account) {
        return new DriveClient(activity, accountFolder(account));
    }

    public static DriveResourceClient getDriveResourceClient(Activity activity, GoogleSignInAccount account) {
        return new DriveResourceClient(activity, accountFolder(account));
    }

    /** The folder of the account: its email, else its id, made safe for a file name. */
    static File accountFolder(GoogleSignInAccount account) {
        String name = account.getEmail() != null ? account.getEmail() : account.getId();
        if (name == null) {
            name = "default";
        }
        String root = System.getProperty("drive.stub.root",
                new File(System.getProperty("java.io.tmpdir"), "drive-stub").getPath());
        return new File(root, name.replaceAll("[^A-Za-z0-9._@-]", "_"));
    }
}
