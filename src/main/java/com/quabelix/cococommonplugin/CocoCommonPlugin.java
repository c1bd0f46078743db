/*
 * Singleton bridge for Unity that shares content through ShareSDK, reads the default locale, logs
 * Flurry events and checks installed packages or URL handlers. Most methods read
 * UnityPlayer.currentActivity at the moment they are called. Sharing to SinaWeibo or Facebook goes
 * through one helper that starts SharePage with its settings as Intent extras. Mail sharing
 * instead fills Email.ShareParams and shares directly through the platform registered as "Email".
 */
package com.quabelix.cococommonplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.onekeyshare.SharePage;
import cn.sharesdk.system.email.Email;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CocoCommonPlugin {
    /**
     * Created by the first instance() call and reused by every later call.
     */
    private static CocoCommonPlugin mInst;

    public static CocoCommonPlugin instance() {
        if (mInst == null) {
            mInst = new CocoCommonPlugin();
        }
        return mInst;
    }

    public void initApp() {
        AbstractWeibo.initSDK(UnityPlayer.currentActivity);
    }

    //分享
    public  void shareContentBySinaWeibo(String imagePath, String text) {
        final String platformName = "SinaWeibo";
        shareImageTextContentByPlatform(platformName, imagePath, text);
    }

    public  void shareContentByFacebook(String imagePath, String text) {
        final String platformName = "Facebook";
        shareImageTextContentByPlatform(platformName, imagePath, text);
    }

    public  void shareContentByMail(String imagePath, String title, String text, String address) {
        Email.ShareParams sp = new Email.ShareParams();
        sp.imagePath = imagePath;
        sp.title = title;
        sp.text = text;
        sp.address = address;
        AbstractWeibo weibo = AbstractWeibo.getWeibo(UnityPlayer.currentActivity, "Email");
        weibo.setWeiboActionListener(null);
        weibo.share(sp);
    }

    /**
     * The icon and title are looked up by name in the app's own package at run time, so the app
     * must define a drawable ic_launcher and a string app_name.
     */
    private  void shareImageTextContentByPlatform(String platformName, String imagePath, String text) {
        Activity currActivity = UnityPlayer.currentActivity;

        Resources res = currActivity.getResources();
        String packName = currActivity.getPackageName();
        Intent i = new Intent(currActivity, SharePage.class);
        // When ic_launcher is absent, getIdentifier returns 0 and that 0 is passed on as the icon
        // extra.
        int resId = res.getIdentifier("ic_launcher", "drawable", packName);
        i.putExtra("notif_icon", resId);
        // When app_name is absent, the id is 0 and getString throws Resources.NotFoundException
        // before the activity is started.
        resId = res.getIdentifier("app_name", "string", packName);
        String notifTitle = res.getString(resId);
        i.putExtra("notif_title", notifTitle);
        i.putExtra("text", text);
        i.putExtra("imagePath", imagePath);
        i.putExtra("platform", platformName);

        currActivity.startActivity(i);
    }
    //end分享

    //语言
    public String getCurrentLanguage() {
        // Language and country are joined with an underscore, e.g. en_US, or just en when the
        // locale has no country.
        return Locale.getDefault().toString();
    }

    public String getCurrentCountryCode() {
        // Only the country code, e.g. US, or an empty string when the default locale has none.
        return Locale.getDefault().getCountry();
    }
    //end语言

    //Flurry
    public void flurryStartSession(String apiKey) {
        FlurryAgent.onStartSession(UnityPlayer.currentActivity, apiKey);
    }

    public void flurryEndSession() {
        FlurryAgent.onEndSession(UnityPlayer.currentActivity);
    }

    public void onEvent(String eventId) {
        System.out.println("onEvent:"+eventId);
        FlurryAgent.logEvent(eventId);
    }

    /**
     * pMap is a flat array of alternating keys and values.
     */
    public void onEventUseMap(String eventId,String[] pMap) {
        System.out.println("onEventUseMap:"+eventId);
        Map<String, String> map  = new HashMap<String, String>();
        // Pairs are read at indices 2i and 2i+1. With 5 entries the loop runs twice and the fifth
        // element is dropped. A repeated key keeps its later value.
        for(int i = 0; i < pMap.length/2;i++){
            map.put(pMap[i*2], pMap[i*2+1]);
        }

        FlurryAgent.logEvent(eventId, map);
    }

    public void onEventTime(String eventId,boolean pTime) {
        System.out.println("onEventTime:"+eventId);
        // pTime is passed to Flurry as the timed flag. A timed event is ended with the same id
        // through onEventEndTime or onEventEndTimeUseMap.
        FlurryAgent.logEvent(eventId, pTime);
    }

    public void onEventTimeUseMap(String eventId,String[] pMap,boolean pTime) {
        System.out.println("onEventTimeUseMap:"+eventId);
        Map<String, String> map  = new HashMap<String, String>();
        for(int i = 0; i < pMap.length/2;i++){
            map.put(pMap[i*2], pMap[i*2+1]);
        }

        FlurryAgent.logEvent(eventId, map, pTime);
    }

    public void onEventEndTime(String eventId) {
        System.out.println("onEventEndTime:"+eventId);
        FlurryAgent.endTimedEvent(eventId);
    }

    public void onEventEndTimeUseMap(String eventId,String[] pMap) {
        System.out.println("onEventEndTime:"+eventId);
        Map<String, String> map  = new HashMap<String, String>();
        for(int i = 0; i < pMap.length/2;i++){
            map.put(pMap[i*2], pMap[i*2+1]);
        }
        FlurryAgent.endTimedEvent(eventId, map);
    }
    //end Flurry

    //应用检测
    public  boolean isAppInstalled(String appPackageName){
        try{
            // Flags of 0 request no extra package details; only whether the lookup throws matters.
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(appPackageName, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

    public boolean canOpenUrl(String url) {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category,
        // which is what startActivity would resolve for this Intent.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0 ? true : false ;
    }
    //end 应用检测
}
