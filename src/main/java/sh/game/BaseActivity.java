/*
 * Hosts the Egret runtime and, before the game loads, brings the files in the preload directory up
 * to the update server's version. initialize starts a background thread that compares the stored
 * version with the server's "version" file, downloads and unpacks a differing zip, and posts
 * numbered messages to uiHandler. Subclasses see each message in checkUIMsg, and message 4 makes
 * onUpdateCompleted load the game URL. The version is saved in the "conf" preferences, so the next
 * launch compares against what was last unpacked.
 */
package sh.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs the Egret runtime and keeps the game's resources up to date before the game starts.
 * The update sends checkUIMsg, on the main thread: 1 checking, 3 a newer version found,
 * 2 download progress, 5 unzipping, 6 unzip failed (the game is not started), 4 done.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    private static final String VERSION_KEY = "resVersion";

    protected EgretNativeAndroid nativeAndroid;
    protected String localVersion;
    protected String remoteVersion;

    private File preloadDir;

    /**
     * Bound to the main looper, so checkUIMsg and the runtime start run on the UI thread though
     * the messages come from the update thread; checkUIMsg sees message 4 before the game starts
     * loading.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            checkUIMsg(msg);
            if (msg.what == 4) {
                onUpdateCompleted();
            }
        }
    };

    protected void initialize() {
        nativeAndroid = new EgretNativeAndroid(this);
        preloadDir = new File(getFilesDir(), "preload");
        nativeAndroid.preloadPath = preloadDir.getPath();
        setExternalInterfaces();
        // The resources start at the app's own version until an update replaces them.
        String appVersion;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "";
        }
        // A version saved by an earlier update wins over the app's versionName; if the package
        // lookup fails the fallback is empty text, which differs from any non-empty server
        // version.
        localVersion = prefs().getString(VERSION_KEY, appVersion);
        new Thread(this::updateResources, "resource-update").start();
    }

    protected void loadJSScript() {
        setContentView(nativeAndroid.getRootFrameLayout());
    }

    protected void setExternalInterfaces() {
    }

    protected void checkUIMsg(Message msg) {
    }

    protected void onUpdateCompleted() {
        nativeAndroid.initialize(getString(R.string.game_url));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("conf", MODE_PRIVATE);
    }

    private void send(int what, Bundle data) {
        Message msg = uiHandler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        uiHandler.sendMessage(msg);
    }

    private void updateResources() {
        send(1, null);
        String server = getString(R.string.update_server);
        try {
            try (InputStream in = new URL(server + "version").openStream()) {
                remoteVersion = new String(in.readAllBytes(), "UTF-8").trim();
            }
            // Any difference, not only a higher number, triggers the download: a server at 1.9
            // after a local 2.0 still replaces the files.
            if (!remoteVersion.equals(localVersion)) {
                send(3, null);
                File zip = new File(getCacheDir(), remoteVersion + ".zip");
                download(server + remoteVersion + ".zip", zip);
                send(5, null);
                boolean unzipped = unzip(zip, preloadDir);
                zip.delete();
                if (!unzipped) {
                    send(6, null);
                    return;
                }
                // The version moves on only after a successful unpack, so a failed unpack is tried
                // again on the next launch.
                localVersion = remoteVersion;
                prefs().edit().putString(VERSION_KEY, localVersion).apply();
            }
        } catch (IOException e) {
            // Without the update server the game starts on the resources it has.
            Log.e(TAG, "update failed", e);
        }
        // Reached when no update is needed, after a successful one, or after an IOException; the
        // return after message 6 is the one path that never starts the game.
        send(4, null);
    }

    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getContentLength gives -1 when the server sends no length, and the progress bundle
        // carries it as is.
        int contentLength = connection.getContentLength();
        byte[] buffer = new byte[8192];
        int total = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            // Each chunk read sends a message 2, e.g. full 8192-byte reads of a 20000-byte file
            // report totals 8192, 16384, then 20000.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                Bundle progress = new Bundle();
                progress.putInt("total", total);
                progress.putInt("contentLength", contentLength);
                send(2, progress);
            }
        }
    }

    /** Unpacks zip into dir; false when it holds no entry or can't be read. */
    private static boolean unzip(File zip, File dir) {
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // entries counts directory entries too, so a zip of only folders still returns true,
            // while an input with no entries returns false.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; entries++) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip failed", e);
            return false;
        }
        return entries > 0;
    }
}
