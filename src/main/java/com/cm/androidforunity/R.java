package com.cm.androidforunity;

public final class R {
   public static final class layout {
      public static final int act_webview = 2130903066;
   }

   public static final class id {
      public static final int webview = 2131558527;
   }
}
