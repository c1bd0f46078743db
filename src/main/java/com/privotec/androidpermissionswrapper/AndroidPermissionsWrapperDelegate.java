/*
 * Receives the result string built as "permission;true|false;...", with no trailing separator.
 */
package com.privotec.androidpermissionswrapper;

public interface AndroidPermissionsWrapperDelegate {
	void onRequestPermissionsResult(String result);
}
