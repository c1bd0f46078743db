/*
 * Turns a platform permission-request result into one string and passes it to a single static
 * delegate. The AndroidPermissionsWrapper constructor stores that delegate here, so a wrapper has
 * to exist before a result arrives. Results with any request code other than
 * AndroidPermissionsWrapper.PERMISSION_ID are only logged.
 */
package com.privotec.androidpermissionswrapper;

import android.content.pm.PackageManager;
import android.util.Log;

public class AndroidPermissionWrapperActivty {
	public static final String TAG = AndroidPermissionWrapperActivty.class.getSimpleName();
	private static AndroidPermissionsWrapperDelegate mDelegate;
	
	public static void setDelegate(AndroidPermissionsWrapperDelegate delegate) {
		mDelegate = delegate;
	}
	
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == AndroidPermissionsWrapper.PERMISSION_ID) {
			String result = "";
			// Pairs entries by index and stops at the shorter array. For example, A granted and B
			// denied build "A;true;B;false;".
			for(int idx = 0; idx < permissions.length && idx < grantResults.length; idx++) {
				result += permissions[idx] + ";" + (grantResults[idx] == PackageManager.PERMISSION_GRANTED ? "true" : "false") + ";";
			}
			// Drops the trailing separator. With empty arrays the string stays empty and is still
			// passed to the delegate.
			if(result.endsWith(";")) {
				result = result.substring(0, result.length() - 1);
			}

			if(mDelegate != null) {
				mDelegate.onRequestPermissionsResult(result);
			} else {
				Log.e(TAG, "onRequestPermissionsResult: delegate was not initialized.");
			}
		} else {
			Log.e(TAG, "onRequestPermissionsResult: request code - " + requestCode + " - is not the expected request code.");
		}
    }
}
