/*
 * Sends POST requests to the union server on one background thread and hands each answer back on
 * the main thread. chLogin, chOrder and uploadLog differ only in path, headers and body; post
 * makes the request and flattens a JSON-object answer into a string map. serverUrl reads the base
 * address from the manifest through AESDK.activity, so AESDK.onCreate must run first. A failure
 * during the request becomes a failed answer, not an exception on the caller.
 */
package com.cytelix.union.common;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls to the union server named by the manifest's meta-data "union_server". Each runs off the
 * main thread; its answer reaches the listener on the main thread, with the server's JSON fields
 * as the map, and succeeds when the server answered 2xx.
 */
public class AEHelper {
    private static final String TAG = "AEHelper";
    /**
     * One thread runs the requests one at a time, in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Signs in with heads sent as request headers; answers uid and token. */
    public static void chLogin(Map<String, String> heads, AEListener listener) {
        post("/login", heads, "", listener);
    }

    /** Creates an order for payData at the union server; answers its order id as oid. */
    public static void chOrder(Map<String, String> payData, String chTag, String uid, String token, AEListener listener) {
        JSONObject order = new JSONObject(payData);
        // The extra fields are put after payData, so they replace payData entries of the same
        // name; put's checked JSONException is rethrown unchecked on the caller's thread, before
        // any request starts.
        try {
            order.put("ch_tag", chTag).put("uid", uid).put("token", token);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        post("/order", new HashMap<>(), order.toString(), listener);
    }

    public static void uploadLog(String text) {
        // With no listener the server's answer is dropped; only an exception gets logged.
        post("/log", new HashMap<>(), text, null);
    }

    private static void post(String path, Map<String, String> heads, String body, AEListener listener) {
        executor.execute(() -> {
            Map<String, String> datas = new HashMap<>();
            boolean success = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                for (Map.Entry<String, String> head : heads.entrySet()) {
                    connection.setRequestProperty(head.getKey(), head.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Any 2xx status counts as success, e.g. 201 gives 201 / 100 == 2; other statuses
                // still have their body read, from the error stream.
                success = code / 100 == 2;
                InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
                String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Only a body starting with "{" is parsed; each field is kept in its string form,
                // so a number or nested object arrives as text.
                if (answer.startsWith("{")) {
                    JSONObject json = new JSONObject(answer);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        datas.put(key, json.optString(key));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, path + " failed", e);
                // String.valueOf turns an exception without a message into the text "null".
                datas.put("message", String.valueOf(e.getMessage()));
                success = false;
            }
            if (listener != null) {
                // A final copy, since the lambda can't capture the reassigned success.
                boolean isSuccess = success;
                new Handler(Looper.getMainLooper()).post(() -> listener.onFinish(datas, isSuccess));
            }
        });
    }

    private static String serverUrl() throws PackageManager.NameNotFoundException {
        return AESDK.activity.getPackageManager()
                .getApplicationInfo(AESDK.activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("union_server");
    }
}
