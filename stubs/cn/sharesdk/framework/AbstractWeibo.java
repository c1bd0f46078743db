// Stand-in for ShareSDK's AbstractWeibo (a sharing platform of the ShareSDK library): only the Email platform is available.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.system.email.Email;

public abstract class AbstractWeibo {
    private static final String TAG = "ShareSDK";

    protected final Context mContext;
    protected WeiboActionListener mListener;

    /** What a platform shares. */
    public static class ShareParams {
        public String text;
        public String title;
        public String imagePath;
    }

    protected AbstractWeibo(Context context) {
        mContext = context;
    }

    public static void initSDK(Context context) {
        Log.i(TAG, "initSDK");
    }

    /** The platform of that name, or null when this stand-in has no such platform. */
    public static AbstractWeibo getWeibo(Context context, String name) {
        // Only Email exists here. ShareSDK's other platforms give null in this stub.
        if ("Email".equals(name)) {
            return new Email(context);
        }
        Log.w(TAG, "no platform " + name);
        return null;
    }

    public void setWeiboActionListener(WeiboActionListener listener) {
        mListener = listener;
    }

    public abstract void share(ShareParams params);
}
