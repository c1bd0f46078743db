/*
 * Shows a transparent web page on top of the activity window's root view and turns navigations to
 * a custom scheme into app actions. start builds and configures the WebView on the UI thread, asks
 * a reflective bridge to block touches, attaches the view and loads the url. A matching navigation
 * carries a URL-encoded JSON string in its response query parameter. parseResponse reads that
 * string as an actions array and dispatches each entry to close, openurl or a handler registered
 * through mapAction. Closing unblocks touches and posts teardown to the UI thread, which removes
 * the view and notifies the delegate.
 */
package com.privotec.publishingsdk.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTFormWebView { 

    protected static final String TAG = TTFormWebView.class.getSimpleName();
    private WebView mWebView;
    private ViewGroup mMainLayer;
    private Activity mActivity;
    private TTFormDelegate mDelegate;
    /**
     * Keys are stored lower-cased by mapAction and looked up with the lower-cased action type, so
     * type matching ignores case.
     */
    private Map<String, TTFormAction> mActionMap = new HashMap<String, TTFormAction>();
    
    protected void start(final String url, final Activity activity) {
    	mActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
            public void run() {
                mWebView = new WebView(activity);
                // Pages are always fetched fresh, scripts may run, and on API 17+ media may
                // autoplay without a tap; on API 16+ file URLs cannot read other files or cross
                // origins.
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                	mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                	mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                	mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                }
                // Touch blocking is switched on before the view is attached and is switched off
                // again only by closeWebView.
                unityBlockTouches(true);
                mMainLayer = (ViewGroup)activity.getWindow().getDecorView().getRootView();
                if (mMainLayer != null) {
                	mMainLayer.addView(mWebView);
                    mWebView.setWebViewClient(new WebViewClient() {
                        
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Uri uri = Uri.parse(url);
                            boolean canHandleUrl = true;
                            // Navigations with this prefix are consumed here and never loaded; any
                            // other URL returns false so the WebView loads it normally.
                            if(url.startsWith("privotec://")){
                            	String responseEncoded = null;
                            	// Only the text after the first '?' is searched, and each pair
                            	// keeps only the text between its first and second '='; e.g.
                            	// "?a=1&response=%7B%7D" yields "{}".
                            	String parts[] = url.split("\\?");
                            	if(parts.length > 1){
                            		String variables[] = parts[1].split("&");
                            		for (String appVariable : variables) {
                            			String[] pair = appVariable.split("=");
										try {
											String key = URLDecoder.decode(pair[0],"UTF-8");
											if(pair.length > 1 && key.compareTo("response")==0){
												responseEncoded = URLDecoder.decode(pair[1],"UTF-8");
												break;
											} 
										} catch (UnsupportedEncodingException | IllegalArgumentException e) {
											Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
										}
									}
								} 
                            	if(responseEncoded == null){
                            		Log.d(TAG,"not action parameter: " + url);
                            	} 
                            	// Called even when no response parameter was found; parseResponse
                            	// then logs an error and does nothing else.
                            	parseResponse(responseEncoded);
                            } else {
                                canHandleUrl = false;
                            }

                            return canHandleUrl; //Return true in order to tell the view we handle the url
                        }


                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }
                        @Override
                        public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description,
                                    failingUrl);
                        }
                    });

                    mWebView.loadUrl(url);
                    mWebView.requestFocus();
                }
            }
        });
    }

    /**
     * Expects an object like {"actions":[{"type":"close"}]}. Only the initial parse can throw, so
     * invalid JSON skips every action, while entries that are not objects or lack a type are
     * passed over one by one.
     */
    protected void parseResponse(String responseStr) {

        if (responseStr == null){
    		Log.e(TAG,"Response cannot be parsed.");
    	} else {
            try {
        		JSONObject json = new JSONObject(responseStr);
    			JSONArray actions = json.optJSONArray("actions");
    			if (actions != null && actions.length() > 0){
    				for (int jsonActionIndex =0 ; jsonActionIndex < actions.length(); jsonActionIndex++) {
    					JSONObject action = actions.optJSONObject(jsonActionIndex);
			    		if (action != null){
				    		String type = action.optString("type", null);
				    		if (type != null){
				    			// close and openurl are handled here before the map is checked, so
				    			// a handler mapped under either name is never called.
				    			if (type.toLowerCase().equals("close")){
				    				closeWebView();
				    			} else if (type.toLowerCase().equals("openurl")){
									String urlstr = action.optString("url", null);
									if (urlstr != null){
										AppLauncher launch = new AppLauncher();
	                                    String store = ServiceManager.instance().getGlobalData().getStore();
										// The url goes to AppLauncher together with the store from
										// the shared global data; an openurl entry without a url
										// is skipped silently.
										launch.OpenAppImpl(store, null, urlstr, mActivity);
									}
				    			} else {
				    				TTFormAction ttFormAction = mActionMap.get(type.toLowerCase());
				    				if (ttFormAction != null){
				    					ttFormAction.doAction(action);
				    				} else {
				    					Log.e(TAG,"no action mapped for type " + type);
				    				}
				    			}
				    		}
			    		}
    				}
    			} else {
    				Log.e(TAG,"response json did not contain any actions.");
    			}
    		} catch (JSONException e) {
    			Log.d(TAG,"failed to parse response: " + responseStr);
    		}
    	}
    }
 
    @SuppressWarnings("deprecation")
	protected void handleActionClose(JSONObject action) {
    	if (mActivity == null){
    		Log.e(TAG,"mActivity is null !");
    	} else {
    		mActivity.runOnUiThread(new Runnable() {
    			public void run(){
    				closeWebViewOnUiThread();
    			}
    		});
    	}
    }
    
    public void closeWebView() {
    	unityBlockTouches(false);
    	if (mActivity == null){
    		Log.e(TAG,"mActivity is null !");
    	} else {
    		mActivity.runOnUiThread(new Runnable() {
    			public void run(){
    				closeWebViewOnUiThread();
    			}
    		});
    	}
    }
    
    /**
     * Must run on the UI thread. The null check makes repeated calls no-ops, so onClosed fires
     * once per shown view; the page is blanked and cleared before the view is detached.
     */
    protected void closeWebViewOnUiThread(){
    	if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            mMainLayer.removeView(mWebView);
            mWebView = null;
            if (mDelegate != null){
            	mDelegate.onClosed();
            }
    	}
    }
    
    public boolean isDisplayed() {
    	// True from the moment start's UI-thread code creates the view until the teardown clears
    	// it.
    	return mWebView != null;
    }

    public void mapAction(String key, TTFormAction ttFormAction){
    	// Lower-cases the key to match parseResponse's lookup; mapping the same key again replaces
    	// the earlier handler.
    	mActionMap.put(key.toLowerCase(), ttFormAction);
	}

    public interface TTFormDelegate{
    	void onClosed();
    }
    
    public interface TTFormAction{
        void doAction(final JSONObject action);
    }
    
    // Asks the Unity bridge, when present, to block or unblock touches while the web view is shown
    @SuppressWarnings("unused")
	private void unityBlockTouches(boolean shouldBlock){
    	// When the bridge class is absent, the ClassNotFoundException stack trace is printed and
    	// nothing else happens.
    	Class<?> cls = null;
		try {
			cls = Class.forName("com.privotec.publishingsdk.unity.UnityUtils");
			if (cls != null) {
				Method mth = cls.getMethod("blockTouches", boolean.class);
				mth.invoke(null, shouldBlock);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	 }
    
	public void setDelegate(TTFormDelegate delegate) {
		mDelegate = delegate;
	}

}
