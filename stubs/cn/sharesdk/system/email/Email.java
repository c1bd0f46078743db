// Stand-in for ShareSDK's Email platform: shares by a mail intent (address, subject, text, image) started on the given context.
package cn.sharesdk.system.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.AbstractWeibo;

import java.io.File;

public class Email extends AbstractWeibo {

    public static class ShareParams extends AbstractWeibo.ShareParams {
        public String address;
    }

    public Email(Context context) {
        super(context);
    }

    @Override
    public void share(AbstractWeibo.ShareParams params) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            if (params instanceof ShareParams && ((ShareParams) params).address != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {((ShareParams) params).address});
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
            intent.putExtra(Intent.EXTRA_TEXT, params.text);
            if (params.imagePath != null && !params.imagePath.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.imagePath)));
            }
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            if (mListener != null) {
                mListener.onError(this, e);
            }
            return;
        }
        if (mListener != null) {
            mListener.onComplete(this);
        }
    }
}
