/*
 * Runs a named JavaScript function with Rhino and returns its result as a JSONObject. Each call
 * evaluates the script in a fresh standard scope, turns the arguments into JS values, calls the
 * function and serialises its result with JSON.stringify. Every failure logs and returns null, and
 * the finally block pairs Context.exit with the enter on every path.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.json.JsonParser;

public class JSExecutor {
    private static final String TAG = JSExecutor.class.getSimpleName();

    public JSONObject execJSON(String jsCode, String functionName, Object[] args) {
        Context cx = Context.enter();
        try {
            // Android has no class generation: run interpreted
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, jsCode, "script", 1, null);
            Object function = scope.get(functionName, scope);
            if (!(function instanceof Function)) {
                Log.e(TAG, "execJSON - no function " + functionName);
                return null;
            }
            Object[] jsArgs = new Object[args.length];
            JsonParser parser = new JsonParser(cx, scope);
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof JSONObject || args[i] instanceof JSONArray) {
                    // JSON arguments are reparsed from their text, so the script sees plain JS
                    // objects and arrays rather than wrapped Java objects.
                    jsArgs[i] = parser.parseValue(args[i].toString());
                } else {
                    jsArgs[i] = Context.javaToJS(args[i], scope);
                }
            }
            Object result = ((Function) function).call(cx, scope, scope, jsArgs);
            Object json = NativeJSON.stringify(cx, scope, result, null, null);
            // JSON.stringify of undefined or of a function gives no string, which ends up here.
            if (!(json instanceof String)) {
                Log.e(TAG, "execJSON - " + functionName + " did not answer json");
                return null;
            }
            // Only an object result survives this step: a result of [1,2] stringifies to "[1,2]",
            // the JSONObject constructor throws JSONException, and the method returns null.
            return new JSONObject((String) json);
        } catch (RhinoException | JsonParser.ParseException | JSONException e) {
            Log.e(TAG, "execJSON - " + functionName + " failed: " + e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
    }
}
