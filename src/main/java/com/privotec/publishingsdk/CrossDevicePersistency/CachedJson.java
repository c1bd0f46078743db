/*
 * Keeps one JSON object in memory and mirrors it to local storage under a single fixed key. The
 * constructor loads the stored text once. writeObject and setJson change the in-memory object and
 * then rewrite the whole serialized object at once. get and getJsonObject read only the in-memory
 * copy.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedJson {
    private static final String TAG = CachedJson.class.getSimpleName();
    private static final String CACHED_JSON_KEY = "psdkCDPCachedJson";

    private JSONObject cachedObject;
    private LocalStorage mLocalStorage;

    @Override
    public String toString() {
        return cachedObject.toString();
    }

    /**
     * Any exception while opening storage or parsing the saved text falls back to an empty object,
     * so an unparsable saved value is overwritten on the next write.
     */
    public CachedJson(Activity activity){
        try{
            mLocalStorage = new LocalStorage(activity);
            if(mLocalStorage.hasKey(CACHED_JSON_KEY)){
                String jsonStr = mLocalStorage.getString(CACHED_JSON_KEY);
                if (jsonStr != null) {
                    cachedObject = new JSONObject(jsonStr);
                }
            }
            else{
                cachedObject = new JSONObject();
            }
        }
        catch(Exception e){
            cachedObject = new JSONObject();
            Log.e(TAG, "failed to create json. exception - " + e.getMessage());
        }
    }

    public boolean writeObject(String key, Object obj){
        try {
            // org.json's putOpt stores nothing when the key or value is null, yet the unchanged
            // object is still written back and true is returned.
            cachedObject.putOpt(key, obj);
            mLocalStorage.setString(CACHED_JSON_KEY, cachedObject.toString());
            return true;
        } catch (JSONException jsonException) {
            Log.e(TAG, "failed to write " + key + ". exception - " + jsonException.getMessage());
            return false;
        }
    }

    public void setJson(JSONObject object){
        cachedObject = object;
        mLocalStorage.setString(CACHED_JSON_KEY, cachedObject.toString());
    }

    /**
     * org.json throws JSONException here when the key is absent, so callers must handle a missing
     * entry.
     */
    public Object get(String key) throws JSONException {
        return cachedObject.get(key);
    }

    public JSONObject getJsonObject(){ return cachedObject; }
}
