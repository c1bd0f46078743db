/*
 * Callback that copies each attribution pair into the map it was built with, turns that map into
 * JSON and passes it to AppsFlyerLib under the key "deeplinkAttribution" with a weakly held
 * Context. On the error path it does the same only when a static field of AppsFlyerLib is
 * non-null, then hands that field the error text through onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure4 implements t.b {
   private AppsFlyerLib lib;
   private Map map;
   private WeakReference reference;

   AppsFlyerLibClosure4(AppsFlyerLib lib, Map map, WeakReference reference) {
      this.lib = lib;
      this.map = map;
      this.reference = reference;
   }

   @Override
   public final void ˎ(Map<String, String> attribution) {
      Iterator<String> keys = attribution.keySet().iterator();

      while(keys.hasNext()) {
         String key = keys.next();
         this.map.put(key, attribution.get(key));
      }

      this.sendAttribution(this.map);
      AppsFlyerLib.access$8400(this.map);
   }

   @Override
   public final void ॱ(String error) {
      if(AppsFlyerLib.ˋॱ != null) {
         this.sendAttribution(this.map);
         AppsFlyerLib.ˋॱ.onAttributionFailure(error);
      }

   }

   private void sendAttribution(Map<String, String> attribution) {
      // The Context is held weakly, so once it has been collected the JSON is not passed on.
      if(this.reference.get() != null) {
         String json = (new JSONObject(attribution)).toString();
         AppsFlyerLib.ˏ((Context)this.reference.get(), "deeplinkAttribution", json);
      }

   }
}
