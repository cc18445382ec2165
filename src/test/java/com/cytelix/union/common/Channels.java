/*
 * Lets tests in other packages reach AESDK's package-private channel and the channel's protected
 * logout listener. record must follow the activity's mainInit: it copies the listener mainInit
 * stored into a Recording, so logouts still reach the game, and from then on every AESDK call
 * lands on the Recording.
 */
package com.cytelix.union.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.cytelix.AE3rdChannelTmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test access to the SDK's channel. */
public class Channels {

    public static AEDefaultChannel current() {
        return AESDK.channel;
    }

    /** The SDK logs the account out by itself: the listener kept at mainInit is told. */
    public static void sdkLogout() {
        // Calls the stored listener directly, as a channel would when the account ends on its own,
        // without going through loginOut.
        AESDK.channel.loginOutListener.onFinish(new HashMap<>(), true);
    }

    /** Puts a Recording in place of the app's channel, keeping what mainInit gave it. */
    public static Recording record() {
        Recording recording = new Recording();
        recording.loginOutListener = AESDK.channel.loginOutListener;
        AESDK.channel = recording;
        return recording;
    }

    /** The app's channel, noting each call that reaches it. */
    public static class Recording extends AE3rdChannelTmp {
        public final List<String> calls = new ArrayList<>();
        /**
         * The last map given to reportData, null until one arrives.
         */
        public Map<String, String> report;

        @Override public void reportData(Map<String, String> paramsMap) { report = paramsMap; calls.add("reportData"); super.reportData(paramsMap); }
        @Override public void loginOut() { calls.add("loginOut"); super.loginOut(); }
        @Override public void onStart() { calls.add("onStart"); super.onStart(); }
        @Override public void onRestart() { calls.add("onRestart"); super.onRestart(); }
        @Override public void onResume() { calls.add("onResume"); super.onResume(); }
        @Override public void onPause() { calls.add("onPause"); super.onPause(); }
        @Override public void onStop() { calls.add("onStop"); super.onStop(); }
        @Override public void onDestroy() { calls.add("onDestroy"); super.onDestroy(); }
        @Override public void onNewIntent(Intent intent) { calls.add("onNewIntent"); super.onNewIntent(intent); }
        @Override public void onActivityResult(Activity a, int requestCode, int resultCode, Intent intent) { calls.add("onActivityResult"); super.onActivityResult(a, requestCode, resultCode, intent); }
        @Override public void onRequestPermissionsResult(Activity a, int requestCode, String[] permissions, int[] grantResults) { calls.add("onRequestPermissionsResult"); super.onRequestPermissionsResult(a, requestCode, permissions, grantResults); }
        @Override public void onConfigurationChanged(Activity a, Configuration newConfig) { calls.add("onConfigurationChanged"); super.onConfigurationChanged(a, newConfig); }
    }
}
