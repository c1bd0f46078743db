/*
 * Holds the JavaScript source that chooses which native-campaign video to play. At construction a
 * background thread loads the last downloaded script from the cache directory, falling back to a
 * bundled asset. setUrl starts another background thread that downloads a zip into a temporary
 * directory, unzips it, renames that directory onto the cache directory and swaps in the new
 * script, saving the URL in local storage so the same URL is not fetched again. mState (NONE,
 * LOADING, READY) keeps downloads from overlapping, and getVideoId runs the current script's
 * getVideoId function through the JS executor.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.content.res.AssetManager;
import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.JSExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JavacriptManager {
	private static final String TAG = JavacriptManager.class.getSimpleName();

	private static final String PSDK_NATIVE_CAMPAIGN_CACHE_URL = "nativeCampaignJavascriptUrl";
	private static final String PSDK_NATIVE_CAMPAIGN_LOCAL_FILE_NAME = "nativeCampaignJavascript.js";
	
	private final PublishingSDKAppInfo mAppInfo;
	/**
	 * Written by the loader and download threads and read by callers on other threads; volatile
	 * makes each write visible to them.
	 */
	private volatile String mJsCode;
	private volatile JsMgrState mState;
    private final LocalStorage mLocalStorage;
    private final String mJsFileDir;
    /**
     * URL of the script now in the cache directory. It is read from local storage at construction,
     * so after a restart an unchanged configured URL does not trigger a new download.
     */
    private String mUrl;

	
	private enum JsMgrState {
		PSDK_JS_NONE,
		PSDK_JS_LOADING,
		PSDK_JS_READY
	}
	
	public JavacriptManager(PublishingSDKAppInfo appInfo){
		mAppInfo = appInfo;
		mState = JsMgrState.PSDK_JS_NONE;
        mJsFileDir = mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign/javascript";
        mLocalStorage = new LocalStorage(mAppInfo.getActivity());
        //get cached url
		mUrl = mLocalStorage.getString(PSDK_NATIVE_CAMPAIGN_CACHE_URL);
		// Returns at once; until the loader thread finishes, getJsCode returns null and the state
		// stays NONE.
		initJSCode();
	}

	private void initJSCode()
	{
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                //find remote javascript
                File[] files = fileUtils.listFiles(mJsFileDir);
                if(files != null) {
                    // Every .js file found is read in turn and overwrites mJsCode, so when several
                    // exist the last one listed wins.
                    for (File file : files) {
                        if (file.getName().endsWith(".js"))
                            mJsCode = fileUtils.getStringFromFile(file.getAbsolutePath());
                    }
                }
                // The bundled asset is read only when no cached .js file produced a script.
                if(mJsCode != null)
                {
                    mState = JsMgrState.PSDK_JS_READY;
                    Log.v(TAG, "initJSCode found remote js");
                }
                else {
                    //find local javascript (native)
                    AssetManager assetsMgr = mAppInfo.getActivity().getAssets();
                    try {
                        InputStream file = assetsMgr.open(PSDK_NATIVE_CAMPAIGN_LOCAL_FILE_NAME);
                        mJsCode = fileUtils.convertStreamToString(file);
                        if (mJsCode != null) {
                            mState = JsMgrState.PSDK_JS_READY;
                            Log.v(TAG, "initJSCode found local js (native)");
                            return;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "initJSCode failed to read local js. e - " + e.getMessage());
                    }
                    Log.e(TAG, "initJSCode did not find js.");
                }
            }
        });
		t.start();
	}
	
	public synchronized void setUrl(String url)
	{
		// In NONE or READY, a non-null URL that differs from mUrl starts a download, while a null
		// or unchanged URL does nothing. In LOADING every call is ignored, so a URL that arrives
		// mid-download is dropped rather than queued. Example: with mUrl ".../v2.zip",
		// setUrl(".../v2.zip") does nothing and setUrl(".../v3.zip") switches to LOADING and
		// downloads.
		switch(mState)
		{
		case PSDK_JS_NONE:
		case PSDK_JS_READY:
		{
			if(url != null) {
                synchronized (this) {
                    if (mUrl == null || !url.equals(mUrl)) {
                        // The state becomes LOADING under the lock before the thread starts, so a
                        // concurrent setUrl already sees LOADING.
                        mState = JsMgrState.PSDK_JS_LOADING;
                        startDownloading(url);
                    }
                }
            }
			break;
		}
		case PSDK_JS_LOADING:
		{
			//javascript is already loading, ignore.
			Log.e(TAG, "setUrl allready in loading state , ignoring.");
			break;
		}
		default:
			Log.e(TAG, "setUrl unknown state , ignoring.");
			break;
			
		}

	}
	
	private void startDownloading(String url)
	{
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String jsTmpFileDir = mAppInfo.getCacheDir() + "/ttpsdk/nativeCampaign/tmpJavascript";
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                // The temp directory is emptied first so files left by an earlier attempt are
                // neither unzipped nor moved into place.
                fileUtils.clearDir(jsTmpFileDir);
                //check if dir exist
                if (!fileUtils.isFileExist(jsTmpFileDir)) {
                    //crate it if need
                    fileUtils.makeDir(jsTmpFileDir);
                }
                //download javascript
                HttpConnector httpConnector = new HttpConnector();
                httpConnector.startDownload(url, jsTmpFileDir);
                //unzip
                String zipName = url.substring(url.lastIndexOf("/") + 1);
                String jsZipFilePath = jsTmpFileDir + "/" + zipName;
                // The download result is not returned; the existence of that file is the only
                // success test.
                if(fileUtils.isFileExist(jsZipFilePath)){
                    ZipDecompress zipDecompress = new ZipDecompress(jsZipFilePath, jsTmpFileDir);
                    if(zipDecompress.unzip()) {
                        // succeed-> remove zip
                        fileUtils.removeFile(jsZipFilePath);

                        // The zip is deleted before the rename so only extracted files move into
                        // mJsFileDir.
                        if(!fileUtils.rename(jsTmpFileDir, mJsFileDir)){
                            sendLogEvent("startDownloading: failed to rename tmp folder.");
                            // On any failure the state returns to READY if an older script is
                            // still loaded, otherwise to NONE. The end of this method applies the
                            // same rule.
                            mState = mJsCode != null ? JsMgrState.PSDK_JS_READY : JsMgrState.PSDK_JS_NONE;
                            return;
                        }

                        // fetch js string...
                        File[] files = fileUtils.listFiles(mJsFileDir);
                        String path = null;
                        if(files != null) {
                            for (File file : files) {
                                if (file.getName().endsWith(".js"))
                                    path = file.getAbsolutePath();
                            }
                        }
                        if(path != null)
                        {
                            String js = fileUtils.getStringFromFile(path);

                            // Script, URL and state are published together under the lock that
                            // getJsCode and setUrl use. The URL is saved only on success, so a
                            // failed download is retried the next time setUrl gets that URL.
                            synchronized(JavacriptManager.this)
                            {
                                if(js != null) {
                                    mState = JsMgrState.PSDK_JS_READY;
                                    mJsCode = js;
                                    mUrl = url;
                                    mLocalStorage.setString(PSDK_NATIVE_CAMPAIGN_CACHE_URL, url);
                                    Log.d(TAG, "startDownloading: finished successfully");
                                }
                                else
                                    mState = JsMgrState.PSDK_JS_NONE;
                            }

                            return;
                        }
                        sendLogEvent("startDownloading: failed to find js file in unzipped folder");
                    }
                    else{
                        sendLogEvent("startDownloading: failed to unzip js extension");
                    }
                }
                else{
                    sendLogEvent("startDownloading: failed to download js extension");
                }

                // This is the common exit for download, unzip and missing-file failures. mJsCode
                // is untouched, so the previous script keeps serving.
                if(mJsCode != null) {
                    mState = JsMgrState.PSDK_JS_READY;
                }
                else
                    mState = JsMgrState.PSDK_JS_NONE;
            }
        });
        t.start();
    }

    private void sendLogEvent(String reason){
        Log.e(TAG, "sendLogEvent:: " + reason);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The failure reason travels in the event payload under the key "reason".
        ServiceManager.instance().getAnalytics().logEvent(2L, "javascriptDownloadFailed", jsonObject, false);
    }

	public synchronized String getJsCode()
	{
		return mJsCode;
	}
	
	public String getVideoId(JSONObject serializedData)
	{
		String videoId = null;

		// The result is null when the data or the script is missing, when the executor returns
		// nothing, or when the result has no "show" key. Only the key's presence is checked, not
		// its value. Example: {"show":true,"videoId":"v7"} gives "v7", {"videoId":"v7"} gives
		// null.
		if(serializedData != null && mJsCode != null)
		{
			String jsCode;
			// A snapshot is taken under the lock so the script being executed does not change if a
			// download swaps mJsCode meanwhile.
			synchronized (this){
				jsCode = mJsCode;
			}
			
			//send all locations&creatives JSON and get the video id to play
			JSExecutor jsExecutor = ServiceManager.instance().getJSExecutor();
            JSONObject result = jsExecutor.execJSON(jsCode, "getVideoId", new Object[]{serializedData});
            if (result != null) {
                Log.v(TAG, "result from js code - " + result.toString());
                if (result.has("show")) {
                    videoId = result.optString("videoId", null);
                } else {
                    Log.e(TAG, "getVideoId script result failure - " + result.toString());
                }
            } else {
                Log.e(TAG, "getVideoId script js code failed - did not recieve json response");
            }
		}
		return videoId;
	}
}
