// Stand-in for ShareSDK's action listener: hears whether a platform's share completed or failed.
package cn.sharesdk.framework;

public interface WeiboActionListener {
    void onComplete(AbstractWeibo weibo);

    void onError(AbstractWeibo weibo, Throwable error);
}
