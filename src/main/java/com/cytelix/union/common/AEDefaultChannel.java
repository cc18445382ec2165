/*
 * Gives each SDK call a fixed outcome, reported at once on the caller's thread: init and exit
 * succeed with an empty map, login and pay fail with a "message" field, and reportData and every
 * lifecycle hook do nothing. mainInit keeps the logout listener that loginOut later tells, so a
 * subclass whose mainInit skips super leaves loginOut silent.
 */
package com.cytelix.union.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

/** The channel a game gets without a channel SDK of its own; channels extend it. */
public class AEDefaultChannel {
    /**
     * Set only by mainInit and null before it, which loginOut checks; protected so subclasses and
     * test helpers in this package can reach it.
     */
    protected AEListener loginOutListener;

    public void mainInit(Activity gameMainActivity, int screenOrientation, AEListener initListener, AEListener loginOutListener) {
        this.loginOutListener = loginOutListener;
        initListener.onFinish(new HashMap<>(), true);
    }

    /** Without a channel there is no account to sign in with. */
    public void login(AEListener loginListener) {
        loginListener.onFinish(message("no channel login"), false);
    }

    public void loginOut() {
        if (loginOutListener != null) {
            loginOutListener.onFinish(new HashMap<>(), true);
        }
    }

    public void reportData(Map<String, String> paramsMap) {
    }

    /** Without a channel there is no way to pay. */
    public void pay(Map<String, String> payData, AEListener payListener) {
        payListener.onFinish(message("no channel pay"), false);
    }

    public void exit(AEListener exitGameListener) {
        exitGameListener.onFinish(new HashMap<>(), true);
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /**
     * Builds the one-field answer that the failing calls hand to their listener.
     */
    private static Map<String, String> message(String text) {
        Map<String, String> datas = new HashMap<>();
        datas.put("message", text);
        return datas;
    }
}
