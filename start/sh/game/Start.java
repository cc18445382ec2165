package sh.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * The start: hosts MainActivity in Robolectric with the stand-in server, lets the resource update
 * finish, then plays the game's part, handing each JSON line of the file named by -Dmessages to
 * jsToNative and printing what comes back. -Dupdates names the update server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity activity = launch(new File(System.getProperty("updates", "examples/update"))).get();
        boolean tipShown = activity.txt_tip.getVisibility() == View.VISIBLE;
        System.out.println("splash: " + activity.txt_version.getText() + " | tip: " + (tipShown ? activity.txt_tip.getText() : "hidden"));
        System.out.println("loaded: " + activity.nativeAndroid.loadedUrl);
        String messages = System.getProperty("messages");
        List<String> lines = messages == null ? List.of() : Files.readAllLines(new File(messages).toPath());
        int shown = 0;
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("game -> app: " + line);
            Integer status = exitStatus(() -> play(activity, line));
            List<String> sent = activity.nativeAndroid.sentToGame;
            for (; shown < sent.size(); shown++) {
                System.out.println("app -> game: " + sent.get(shown));
            }
            if (status != null) {
                System.out.println("app exited with status " + status);
                break;
            }
        }
        ShadowLog.getLogsForTag(MainActivity.TAG).stream().filter(item -> item.msg.startsWith("支付"))
                .forEach(item -> System.out.println("pay: " + item.msg));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("union server orders: " + StubServer.orders);
        System.out.println("union server logs: " + StubServer.logs);
        StubServer.stop();
    }

    /** Starts the stand-in server and MainActivity, and waits until the runtime loads the game. */
    static ActivityController<MainActivity> launch(File updateDir) throws Exception {
        StubServer.start(updateDir);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        await(() -> activity.nativeAndroid != null && activity.nativeAndroid.loadedUrl != null);
        return controller;
    }

    /** The game's script sends message on jsToNative; waits a while for the answers. */
    static void play(MainActivity activity, String message) {
        int before = activity.nativeAndroid.sentToGame.size();
        activity.nativeAndroid.interfaces.get("jsToNative").callback(message);
        await(() -> activity.nativeAndroid.sentToGame.size() > before, 1000);
    }

    static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    /** Runs the main looper until condition holds or millis pass. */
    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs action; the status it gave System.exit, or null when it did not exit. */
    @SuppressWarnings("removal")
    static Integer exitStatus(Runnable action) {
        class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (Exit e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
