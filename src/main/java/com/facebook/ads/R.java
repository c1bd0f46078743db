package com.facebook.ads;

public final class R {
   public static final class styleable {
      public static final int[] AdsAttrs = new int[]{2130772008, 2130772009, 2130772010};
      public static final int AdsAttrs_adSize = 0;
      public static final int AdsAttrs_adSizes = 1;
      public static final int AdsAttrs_adUnitId = 2;
      public static final int[] LoadingImageView = new int[]{2130772169, 2130772170, 2130772171};
      public static final int LoadingImageView_circleCrop = 2;
      public static final int LoadingImageView_imageAspectRatio = 1;
      public static final int LoadingImageView_imageAspectRatioAdjust = 0;
      public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188};
      public static final int RecyclerView_android_descendantFocusability = 1;
      public static final int RecyclerView_android_orientation = 0;
      public static final int RecyclerView_layoutManager = 2;
      public static final int RecyclerView_reverseLayout = 4;
      public static final int RecyclerView_spanCount = 3;
      public static final int RecyclerView_stackFromEnd = 5;
      public static final int[] SignInButton = new int[]{2130772202, 2130772203, 2130772204};
      public static final int SignInButton_buttonSize = 0;
      public static final int SignInButton_colorScheme = 1;
      public static final int SignInButton_scopeUris = 2;
   }

   public static final class style {
      public static final int Theme_IAPTheme = 2131362086;
   }

   public static final class string {
      public static final int common_google_play_services_enable_button = 2131230739;
      public static final int common_google_play_services_enable_text = 2131230740;
      public static final int common_google_play_services_enable_title = 2131230741;
      public static final int common_google_play_services_install_button = 2131230742;
      public static final int common_google_play_services_install_text = 2131230743;
      public static final int common_google_play_services_install_title = 2131230744;
      public static final int common_google_play_services_notification_ticker = 2131230746;
      public static final int common_google_play_services_unknown_issue = 2131230747;
      public static final int common_google_play_services_unsupported_text = 2131230748;
      public static final int common_google_play_services_update_button = 2131230749;
      public static final int common_google_play_services_update_text = 2131230750;
      public static final int common_google_play_services_update_title = 2131230751;
      public static final int common_google_play_services_updating_text = 2131230752;
      public static final int common_google_play_services_wear_update_text = 2131230753;
      public static final int common_open_on_phone = 2131230754;
      public static final int common_signin_button_text = 2131230755;
      public static final int common_signin_button_text_long = 2131230756;
   }

   public static final class integer {
      public static final int google_play_services_version = 2131623939;
   }

   public static final class id {
      public static final int adjust_height = 2131558465;
      public static final int adjust_width = 2131558466;
      public static final int auto = 2131558475;
      public static final int dark = 2131558476;
      public static final int icon_only = 2131558472;
      public static final int item_touch_helper_previous_elevation = 2131558420;
      public static final int light = 2131558477;
      public static final int none = 2131558439;
      public static final int normal = 2131558443;
      public static final int radio = 2131558505;
      public static final int standard = 2131558473;
      public static final int text = 2131558431;
      public static final int text2 = 2131558432;
      public static final int wide = 2131558474;
      public static final int wrap_content = 2131558457;
   }

   public static final class drawable {
      public static final int common_full_open_on_phone = 2130837589;
      public static final int common_google_signin_btn_icon_dark = 2130837590;
      public static final int common_google_signin_btn_icon_dark_focused = 2130837591;
      public static final int common_google_signin_btn_icon_dark_normal = 2130837592;
      public static final int common_google_signin_btn_icon_light = 2130837595;
      public static final int common_google_signin_btn_icon_light_focused = 2130837596;
      public static final int common_google_signin_btn_icon_light_normal = 2130837597;
      public static final int common_google_signin_btn_text_dark = 2130837599;
      public static final int common_google_signin_btn_text_dark_focused = 2130837600;
      public static final int common_google_signin_btn_text_dark_normal = 2130837601;
      public static final int common_google_signin_btn_text_light = 2130837604;
      public static final int common_google_signin_btn_text_light_focused = 2130837605;
      public static final int common_google_signin_btn_text_light_normal = 2130837606;
   }

   public static final class dimen {
      public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296369;
      public static final int item_touch_helper_swipe_escape_max_velocity = 2131296370;
      public static final int item_touch_helper_swipe_escape_velocity = 2131296371;
   }

   public static final class color {
      public static final int common_google_signin_btn_text_dark = 2131492964;
      public static final int common_google_signin_btn_text_dark_default = 2131492865;
      public static final int common_google_signin_btn_text_dark_disabled = 2131492866;
      public static final int common_google_signin_btn_text_dark_focused = 2131492867;
      public static final int common_google_signin_btn_text_dark_pressed = 2131492868;
      public static final int common_google_signin_btn_text_light = 2131492965;
      public static final int common_google_signin_btn_text_light_default = 2131492869;
      public static final int common_google_signin_btn_text_light_disabled = 2131492870;
      public static final int common_google_signin_btn_text_light_focused = 2131492871;
      public static final int common_google_signin_btn_text_light_pressed = 2131492872;
   }

   public static final class attr {
      public static final int adSize = 2130772008;
      public static final int adSizes = 2130772009;
      public static final int adUnitId = 2130772010;
      public static final int buttonSize = 2130772202;
      public static final int circleCrop = 2130772171;
      public static final int colorScheme = 2130772203;
      public static final int imageAspectRatio = 2130772170;
      public static final int imageAspectRatioAdjust = 2130772169;
      public static final int layoutManager = 2130772180;
      public static final int reverseLayout = 2130772182;
      public static final int scopeUris = 2130772204;
      public static final int spanCount = 2130772181;
      public static final int stackFromEnd = 2130772183;
   }
}
