// Stand-in for ShareSDK's one-key-share page (an Activity the plugin starts with the text, image path and platform to share).
package cn.sharesdk.onekeyshare;

import android.app.Activity;

/**
 * Empty in this stub, while ShareSDK's page shows a share screen.
 */
public class SharePage extends Activity {
}
