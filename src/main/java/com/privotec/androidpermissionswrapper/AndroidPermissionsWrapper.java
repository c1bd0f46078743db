/*
 * Wraps the support-library permission calls for one Activity. Permissions are requested as one
 * semicolon-separated string under PERMISSION_ID, the only code that
 * AndroidPermissionWrapperActivty.onRequestPermissionsResult forwards to the delegate given here.
 */
package com.privotec.androidpermissionswrapper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AndroidPermissionsWrapper {
	public static final int PERMISSION_ID = 1337;

    private Activity mActivity;

    public AndroidPermissionsWrapper(Activity activity, AndroidPermissionsWrapperDelegate delegate) {
        mActivity = activity;
		// The delegate is held statically, so creating a second wrapper replaces the delegate for
		// every later result.
		AndroidPermissionWrapperActivty.setDelegate(delegate);
    }

	public boolean checkSelfPermission(String permission) {
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean shouldShowRequestPermissionRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
	}

	/**
	 * A null string requests nothing. "a;b" becomes two names, and an empty string splits into one
	 * empty name.
	 */
	public void requestPermissions(String permissions) {
		if(permissions != null) {
			String[] permissionsArr = permissions.split(";");
			ActivityCompat.requestPermissions(mActivity, permissionsArr, PERMISSION_ID);
		}

	}

}
