/*
 * Static entry to the SDK: onCreate must run first, as it stores the activity that AEHelper and
 * AELog use and creates the app's channel. Every other method passes its arguments unchanged to
 * that channel, so a call before onCreate ends in a NullPointerException.
 */
package com.cytelix.union.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.cytelix.AE3rdChannelTmp;

import java.util.Map;

/** The game's entry to the union SDK: each call goes to the app's channel. */
public class AESDK {
    /**
     * Package-private so code in this package, test helpers included, can read these or put
     * another channel in place.
     */
    static Activity activity;
    static AEDefaultChannel channel;

    public static void onCreate(Activity gameMainActivity) {
        activity = gameMainActivity;
        // Each call makes a new channel and drops the logout listener the old one kept from
        // mainInit, so mainInit has to follow onCreate.
        channel = new AE3rdChannelTmp();
    }

    public static void mainInit(Activity gameMainActivity, int screenOrientation, AEListener initListener, AEListener loginOutListener) {
        channel.mainInit(gameMainActivity, screenOrientation, initListener, loginOutListener);
    }

    public static void login(AEListener loginListener) {
        channel.login(loginListener);
    }

    public static void loginOut() {
        channel.loginOut();
    }

    public static void reportData(Map<String, String> paramsMap) {
        channel.reportData(paramsMap);
    }

    public static void pay(Map<String, String> payData, AEListener payListener) {
        channel.pay(payData, payListener);
    }

    public static void exit(AEListener exitGameListener) {
        channel.exit(exitGameListener);
    }

    public static void onStart() {
        channel.onStart();
    }

    public static void onRestart() {
        channel.onRestart();
    }

    public static void onResume() {
        channel.onResume();
    }

    public static void onPause() {
        channel.onPause();
    }

    public static void onStop() {
        channel.onStop();
    }

    public static void onDestroy() {
        channel.onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        channel.onNewIntent(intent);
    }

    /**
     * The activity passed here goes to the channel as given, even if it is not the one stored at
     * onCreate.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        channel.onActivityResult(activity, requestCode, resultCode, intent);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        channel.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        channel.onConfigurationChanged(activity, newConfig);
    }
}
