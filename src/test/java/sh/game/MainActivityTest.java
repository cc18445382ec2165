/*
 * Drives MainActivity under Robolectric end to end: the launch, the resource update served from a
 * temporary folder through StubServer, and the game's commands, which play sends as JSON with a
 * cmd and a body. Checks read what the runtime received (sentToGame, loadedUrl), what StubServer
 * recorded (orders, logs), the log under MainActivity.TAG, the latest toast, the content views and
 * the channel through Channels. The update folder is the server root, so serveUpdate decides which
 * version and zip a launch finds; StubServer is stopped after each test.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.game.Start.await;
import static sh.game.Start.exitStatus;
import static sh.game.Start.launch;
import static sh.game.Start.play;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cytelix.AE3rdChannelTmp;
import com.cytelix.union.common.Channels;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Role fields shared by the pay and report bodies, every value a string.
     */
    private static final String ROLE = "\"server_id\":\"1\",\"server_name\":\"S1\",\"role_id\":\"r1\",\"role_name\":\"Hero\","
            + "\"role_level\":\"10\",\"role_sex\":\"1\",\"role_power\":\"900\",\"role_ticket_count\":\"0\",\"role_money_count\":\"50\","
            + "\"role_profession_id\":\"2\",\"role_profession_name\":\"Mage\",\"vip_level\":\"0\",\"union_id\":\"0\",\"union_name\":\"\"";
    /**
     * A js_pay command whose trade_no, price and role name are checked in the order the server
     * receives.
     */
    private static final String PAY = "{\"cmd\":\"js_pay\",\"body\":{" + ROLE + ",\"trade_no\":\"T7\",\"product_id\":\"p60\","
            + "\"product_name\":\"60 gold\",\"product_des\":\"gold\",\"price\":\"600\",\"ext\":\"x\"}}";

    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private MainActivity game() throws Exception {
        return launch(updates.getRoot()).get();
    }

    private static String lastToGame(MainActivity activity) {
        List<String> sent = activity.nativeAndroid.sentToGame;
        // Empty text when nothing has been sent yet, so contains checks simply fail.
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }

    private static boolean logged(String text) {
        // Matches a log message exactly, and only under MainActivity.TAG.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(item -> item.msg.equals(text));
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private void serveUpdate(String version, byte[] zip) throws Exception {
        // The names match what BaseActivity fetches: the "version" file and "<version>.zip" under
        // the server root.
        Files.writeString(new File(updates.getRoot(), "version").toPath(), version);
        Files.write(new File(updates.getRoot(), version + ".zip").toPath(), zip);
    }

    @Test
    public void launchShowsSplashThenRuntimeWithScreenOn() throws Exception {
        StubServer.start(updates.getRoot());
        // Only create: the update runs on its own thread, so loadedUrl is awaited rather than
        // checked at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.INVISIBLE, activity.txt_version.getVisibility());
        assertEquals(View.INVISIBLE, activity.iv_bar.getVisibility());
        assertTrue(Channels.current() instanceof AE3rdChannelTmp);
        // The runtime's layout is the first child of the content view; the overlay, when present,
        // is the second.
        assertEquals(activity.nativeAndroid.getRootFrameLayout(), content(activity).getChildAt(0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        await(() -> activity.nativeAndroid.loadedUrl != null);
        assertEquals(activity.getString(R.string.game_url), activity.nativeAndroid.loadedUrl);
    }

    @Test
    public void updateDownloadsUnzipsKeepsVersionAndStartsGame() throws Exception {
        // A one-entry zip, so the unpack leaves exactly one file to check under preloadPath.
        File zip = updates.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("resource/game.json"));
            out.write("{}".getBytes());
        }
        serveUpdate("2.0.0", Files.readAllBytes(zip.toPath()));
        MainActivity activity = game();
        assertEquals("{}", Files.readString(new File(activity.nativeAndroid.preloadPath, "resource/game.json").toPath()));
        assertEquals("当前版本:2.0.0", activity.txt_version.getText().toString());
        assertEquals(View.INVISIBLE, activity.txt_tip.getVisibility());

        // A second activity reads 2.0.0 from preferences right after create, so the server's
        // version matches and nothing is downloaded.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("2.0.0", next.localVersion);
        await(() -> next.nativeAndroid.loadedUrl != null);
        assertEquals("当前版本:2.0.0", next.txt_version.getText().toString());
    }

    @Test
    public void brokenZipStopsWithMessageSixAndNoGame() throws Exception {
        // Bytes that are no zip make unzip return false, which sends message 6.
        serveUpdate("3.0.0", "not a zip".getBytes());
        StubServer.start(updates.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> "解压失败，请重启再试！".equals(activity.txt_tip.getText().toString()));
        // Waits 300 ms on a condition that never holds, giving any late message time to replace
        // the tip or load the game.
        await(() -> false, 300);
        assertEquals("解压失败，请重启再试！", activity.txt_tip.getText().toString());
        assertNull(activity.nativeAndroid.loadedUrl);
    }

    @Test
    public void loginSendsUserToGameAndRemovesOverlay() throws Exception {
        MainActivity activity = game();
        play(activity, "{\"cmd\":\"js_onload\"}");
        // The game's last message is "nativeToJs: " followed by the JSON command.
        JSONObject login = new JSONObject(lastToGame(activity).substring("nativeToJs: ".length()));
        assertEquals("js_login", login.getString("cmd"));
        assertEquals("10001", login.getJSONObject("body").getString("userId"));
        assertFalse(login.getJSONObject("body").getString("token").isEmpty());
        // Only the runtime layout is left once login succeeds.
        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void refusedLoginKeepsOverlayAndTapLogsInAgain() throws Exception {
        MainActivity activity = game();
        // With the server down the login fails and the overlay stays as a second child.
        StubServer.stop();
        play(activity, "{\"cmd\":\"js_onload\"}");
        assertEquals(2, content(activity).getChildCount());
        ImageView overlay = (ImageView) content(activity).getChildAt(1);
        assertEquals(R.drawable.bg_loading_01, shadowOf(overlay.getDrawable()).getCreatedFromResId());

        StubServer.start(updates.getRoot());
        // Tapping the overlay starts another login, which now reaches the restarted server.
        overlay.performClick();
        await(() -> lastToGame(activity).contains("js_login"));
        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void payCreatesOrderWithGameFieldsAndUser() throws Exception {
        MainActivity activity = game();
        play(activity, "{\"cmd\":\"js_onload\"}");
        play(activity, PAY);
        await(() -> !StubServer.orders.isEmpty());
        JSONObject order = StubServer.orders.get(0);
        assertEquals("T7", order.getString("order_id"));
        assertEquals("600", order.getString("product_amount"));
        assertEquals("Hero", order.getString("role_name"));
        // ch_tag, uid and token are added by the SDK; the token must equal the one the game
        // received at login.
        assertEquals("diguan", order.getString("ch_tag"));
        assertEquals("10001", order.getString("uid"));
        assertTrue(lastToGame(activity).contains(order.getString("token")));
        assertTrue(order.has("oid"));
        await(() -> logged("支付成功：T7"));
        assertTrue(logged("支付成功：T7"));
    }

    @Test
    public void payWithoutOrderIdToastsAndUploadsLog() throws Exception {
        MainActivity activity = game();
        // No js_onload came first, so no user is signed in and no order can be made.
        play(activity, PAY);
        await(() -> !StubServer.logs.isEmpty());
        assertEquals("1066网络异常，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.logs.get(0).endsWith("cporderid:T7"));
        assertTrue(logged("支付失败：not signed in"));
    }

    @Test
    public void payBodyMissingFieldSendsNothing() throws Exception {
        MainActivity activity = game();
        play(activity, "{\"cmd\":\"js_onload\"}");
        // Without the ext field the body is incomplete, and no order reaches the server.
        play(activity, PAY.replace(",\"ext\":\"x\"", ""));
        await(() -> false, 300);
        assertTrue(StubServer.orders.isEmpty());
    }

    @Test
    public void reportReachesChannelWithDataTypeAsReportType() throws Exception {
        MainActivity activity = game();
        Channels.Recording channel = Channels.record();
        play(activity, "{\"cmd\":\"js_report\",\"body\":{" + ROLE + ",\"create_role_time\":\"1766\",\"dataType\":\"3\"}}");
        // The channel's report map gets the role fields, with dataType passed on as report_type.
        assertEquals("3", channel.report.get("report_type"));
        assertEquals("Hero", channel.report.get("role_name"));
        assertEquals("1", channel.report.get("cpuser_id"));
    }

    @Test
    public void switchAccountReloadsGameAndLogsOutChannel() throws Exception {
        MainActivity activity = game();
        Channels.Recording channel = Channels.record();
        play(activity, "{\"cmd\":\"js_logout\"}");
        assertEquals("nativeToJs: {\"cmd\":\"js_reload\"}", lastToGame(activity));
        // Only loginOut reaches the channel, and the game is told to reload.
        assertEquals(List.of("loginOut"), channel.calls);
    }

    @Test
    public void sdkLogoutReloadsGame() throws Exception {
        MainActivity activity = game();
        // A logout the channel starts by itself also makes the game reload.
        Channels.sdkLogout();
        assertEquals("nativeToJs: {\"cmd\":\"js_reload\"}", lastToGame(activity));
    }

    @Test
    public void exitFinishesAndEndsProcess() throws Exception {
        MainActivity activity = game();
        // The test expects the process to end with status 0 and the activity to be finishing.
        assertEquals(Integer.valueOf(0), exitStatus(() -> play(activity, "{\"cmd\":\"js_exit\"}")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withdrawConsentStoresFlagThenExits() throws Exception {
        MainActivity activity = game();
        // js_quxiaoyinsi stores "0" under ProtectionAgreement in "conf" before exiting with 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> play(activity, "{\"cmd\":\"js_quxiaoyinsi\"}")));
        assertEquals("0", activity.getSharedPreferences("conf", 0).getString("ProtectionAgreement", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesChannel() throws Exception {
        ActivityController<MainActivity> controller = launch(updates.getRoot());
        MainActivity activity = controller.get();
        // Recording starts after launch, so only the calls from here on are listed, beginning with
        // onPause.
        Channels.Recording channel = Channels.record();
        controller.pause().stop().restart().resume().newIntent(new Intent());
        // These three are called on the activity directly, and each must reach the channel in this
        // order.
        activity.onActivityResult(1, 0, null);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onConfigurationChanged(new Configuration());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onActivityResult", "onRequestPermissionsResult", "onConfigurationChanged",
                "onPause", "onStop", "onDestroy"), channel.calls);
    }
}
