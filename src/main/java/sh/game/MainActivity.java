/*
 * Hosts the game's native player and links it to the AESDK account, payment, reporting and
 * lifecycle calls. onCreate shows the update-progress layout, then starts SDK init. Once init
 * succeeds, the content view switches to the player's root frame. JavaScript then talks to this
 * activity through JSON messages with a "cmd" field: "jsToNative" carries requests in, and
 * "nativeToJs" carries replies and reload commands out. A full-screen loading image covers the
 * game between the JS "js_onload" message and a successful login; tapping it retries the login.
 * uid and token hold the last successful login result for gotoGame.
 */
package sh.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytelix.union.common.AEListener;
import com.cytelix.union.common.AESDK;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    public static String TAG = "MainActivity";

    private ImageView imageView = null;

    private boolean isLogout = false;
    private boolean showLoginSDK = false;
    private boolean showLogin = false;
    private int age_status;
    private boolean isregister;
    private String uid;
    private String token;
    private String extra_param;
    public TextView txt_version;
    public TextView txt_tip;
    public ImageView iv_bar;

    /**
     * Taps on the loading overlay start a new login, but only while showLogin is false.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!showLogin){
                sdkLogin();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initView, because findViewById only resolves ids from
        // the layout already set; sdkInit runs last so the views exist before any SDK callback can
        // touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each lifecycle callback below forwards to the matching AESDK method after the super
        // call, so the SDK sees the same lifecycle as the activity.
        AESDK.onCreate(this);
        initView();
        sdkInit();
    }

    //Called when the update is complete
    @Override
    protected void onUpdateCompleted(){
        super.onUpdateCompleted();
    }

    @Override
    protected void checkUIMsg(Message msg) {
        // msg.what values 1 to 6 step through the update flow: 1 reveals the status views and
        // starts the spinner, 2 shows download progress, 3 adds the remote version, 4 hides tip
        // and spinner, 5 and 6 report unpacking and its failure; other codes are ignored.
        switch (msg.what) {
            case 1:
                txt_version.setVisibility(View.VISIBLE);
                txt_tip.setVisibility(View.VISIBLE);
                iv_bar.setVisibility(View.VISIBLE);
                txt_version.setText("当前版本:" + localVersion);
                txt_tip.setText("正在检测版本信息");
                startAni();
                break;
            case 2:
                Bundle bundle = msg.getData();
                int total = bundle.getInt("total");
                int contentLength = bundle.getInt("contentLength");
                // The cast to float avoids integer division, which would give 0 until the download
                // finishes; e.g. total 512 and contentLength 2048 give 0.25, shown as "25.00%". A
                // contentLength of 0 yields Infinity or NaN rather than an exception.
                float percent = total / (float) contentLength;
                percent = percent * 100;
                txt_tip.setText("正在下载中(" + String.format("%.2f", percent) + "%)");
                break;
            case 3:
                txt_version.setText("当前版本:" + localVersion + "\n" + "最新版本:" + remoteVersion);
                break;
            case 4:
                txt_tip.setVisibility(View.INVISIBLE);
                iv_bar.setVisibility(View.INVISIBLE);
                // clearAnimation stops the endless rotation that case 1 started; hiding the view
                // alone would leave the animation attached.
                iv_bar.clearAnimation();
                txt_version.setText("当前版本:" + localVersion);
                break;
            case 5:
                txt_tip.setText("正在解压资源包！");
                break;
            case 6:
                txt_tip.setText("解压失败，请重启再试！");
                break;
            default:
                break;
        }
    }

    /**
     * Tells the JS side to reload its script with a {"cmd":"js_reload"} message; it is used both
     * for the JS logout command and for the SDK's logout listener.
     */
    protected void refreshJSScript(){
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("cmd","js_reload");
            // nativeAndroid is inherited; this call needs the player to exist, so it only makes
            // sense after initialize has run.
            nativeAndroid.callExternalInterface("nativeToJs",jsonobj.toString());
        } catch (JSONException e) {
            Log.e(TAG,"refresherror");
            e.printStackTrace();
        }
    }

    @Override
    protected void loadJSScript() {
        // The screen is kept on for the whole game session, and the player's root layout replaces
        // the update layout, so the views from initView are no longer on screen after this.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(nativeAndroid.getRootFrameLayout());
    }

    //Set the callback
    @Override
    protected void setExternalInterfaces() {
        super.setExternalInterfaces();

        // Each incoming message must be JSON with a string "cmd"; a missing cmd, a missing "body"
        // or a missing field inside the body throws JSONException, which the catch below logs and
        // drops. Unknown commands fall through the switch and do nothing.
        nativeAndroid.setExternalInterface("jsToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    JSONObject jsonobj = new JSONObject(value);
                    String message = jsonobj.getString("cmd");
                    Log.e("jsToNative", jsonobj.toString());
                    switch (message) {
                        case "js_onload":
                            // The overlay goes up before login starts, so the game stays covered
                            // until gotoGame removes it.
                            showLoadingView();
                            sdkLogin();
                            break;
                        case "js_pay":
                            JSONObject payJson = jsonobj.getJSONObject("body");
                            sdkPay(payJson);
                            break;
                        case "js_zhuxiao":
                            JSONObject zhuxiaoObj = jsonobj.getJSONObject("body");
                            zhuXiao(zhuxiaoObj);
                            break;
                        case "js_quxiaoyinsi":
                            quxiaoyinsi();
                            break;
                        case "js_report":
                            JSONObject upLoadObj = jsonobj.getJSONObject("body");
                            upload(upLoadObj);
                            break;
                        case "js_logout": // 账号切换
                            // The reload request goes to JS before the SDK logout, and showLogin
                            // is reset so overlay taps can start a login again.
                            refreshJSScript();
                            showLogin = false;
                            AESDK.loginOut();
                            break;
                        case "js_exit": // 游戏退出
                            sdkExit();
                            break;
                        case "js_kefu":
                            JSONObject json = jsonobj.getJSONObject("body");
                            showKefu(json);
                            break;
                    }

                } catch (JSONException e) {
                    Log.e(TAG, " onState message failed to analyze");
                }
            }
        });

    }

    // 初始化
    private void sdkInit() {
        // The first listener handles init; the second is kept by the SDK as the logout callback.
        // Player setup and the script load only run on a successful init; on failure the update
        // layout stays.
        AESDK.mainInit(this, 0, new AEListener() {
            @Override
            public void onFinish(Map<String, String> map, boolean isSuccess) {
                Log.v("111","AESDK初始化成功");
                Log.d(TAG,"AESDK初始化成功");
                if (isSuccess) {
                    Log.d(TAG, "初始化成功");
                    initialize();
                    loadJSScript();
                }
            }
        },new AEListener() {
            @Override
            public void onFinish(Map<String, String> map, boolean isSuccess) {
                if (isSuccess) {
                    Log.d(TAG, "登出成功");
                    // isLogout records an SDK-side logout and is cleared again by the next
                    // sdkLogin.
                    isLogout = true;
                    refreshJSScript();
                }
            }
        });

    }

    public void showKefu(JSONObject json) throws JSONException {

    }

    public void sdkExit() {
        // The process ends only when the SDK reports success; on failure the listener does nothing
        // and the game keeps running.
        AESDK.exit(new AEListener() {
            @Override
            public void onFinish(Map<String, String> map, boolean isSuccess) {
                if (isSuccess) {
                    Log.d(TAG, "退出游戏");
                    finish();
                    // killProcess and System.exit come after finish, so the activity is closed
                    // before the process is torn down.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        });
    }

    public void zhuXiao(JSONObject json) throws JSONException {

    }

    public void quxiaoyinsi() {

        // Stores "0" under "ProtectionAgreement" in the private "conf" file; apply writes in the
        // background, and the exit then starts.
        SharedPreferences settings = getSharedPreferences("conf", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ProtectionAgreement", "0");
        editor.apply();
        sdkExit();
    }

    // 数据上报
    public void upload(JSONObject upLoadObj) throws JSONException {
        // Copies role fields from the JS body into the flat string map the SDK expects; cpuser_id
        // is always "1", and the JS key "dataType" is sent as "report_type". Any missing key
        // throws before reportData is called, so nothing is sent.
        Map<String,String> roleInfo = new HashMap<>();
        roleInfo.put("cpuser_id","1");
        roleInfo.put("server_id",upLoadObj.getString("server_id")); //玩家所在服务器id
        roleInfo.put("server_name",upLoadObj.getString("server_name")); //玩家所在服务器名
        roleInfo.put("role_id",upLoadObj.getString("role_id")); //角色id
        roleInfo.put("role_name",upLoadObj.getString("role_name")); //角色名
        roleInfo.put("role_level",upLoadObj.getString("role_level")); //角色等级
        roleInfo.put("role_sex",upLoadObj.getString("role_sex")); //角色性别
        roleInfo.put("role_power",upLoadObj.getString("role_power")); //角色战斗力
        roleInfo.put("role_ticket_count",upLoadObj.getString("role_ticket_count")); //角色拥有绑定的货币数量
        roleInfo.put("role_money_count",upLoadObj.getString("role_money_count")); //角色拥有的货币数量
        roleInfo.put("role_profession_id",upLoadObj.getString("role_profession_id")); //角色职业id
        roleInfo.put("role_profession_name",upLoadObj.getString("role_profession_name")); //角色职业
        roleInfo.put("vip_level",upLoadObj.getString("vip_level")); //vip等级
        roleInfo.put("union_id",upLoadObj.getString("union_id")); //帮派id
        roleInfo.put("union_name",upLoadObj.getString("union_name")); //帮派名
        roleInfo.put("create_role_time",upLoadObj.getString("create_role_time")); //角色创建时间/玩家创建时间
        roleInfo.put("report_type",upLoadObj.getString("dataType")); //上报数据类型
        AESDK.reportData(roleInfo);
    }

    private void sdkLogin() {
        Log.d(TAG, "开始登陆sdkLogin");
        Log.v("111","开始登陆sdkLogin");
        // The result only arrives through the listener; on success uid and token are stored and
        // passed on to the game, and on failure the failure is logged and the overlay stays up for
        // a tap to retry.
        AESDK.login(new AEListener() {
            @Override
            public void onFinish(Map<String, String> map, boolean isSuccess) {
                if (isSuccess) {
                    uid = map.get("uid");
                    token = map.get("token");
                    Log.d(TAG, "登录成功,--uid:" + uid);
                    gotoGame();
                    Log.v("111","登录成功,--uid:" + uid);
                } else {
                    Log.d(TAG, "登陆失败");
                    Log.v("111", "登陆失败");
                }
            }
        });
        // This runs as soon as the request is issued, without waiting for the listener.
        isLogout = false;

    }

    private void gotoGame() {
        // Sends {"cmd":"js_login","body":{"userId":uid,"token":token}} to JS, then removes the
        // overlay; if building the JSON fails, the overlay is left in place.
        JSONObject userinfo = new JSONObject();
        try {
            userinfo.put("userId",uid);
            userinfo.put("token",token);
            JSONObject jsonObjLogin = new JSONObject();
            jsonObjLogin.put("cmd","js_login");
            jsonObjLogin.put("body",userinfo);
            nativeAndroid.callExternalInterface("nativeToJs",jsonObjLogin.toString());
            hideLoadingView();
            Log.e(TAG,"loginSuccess");
        }catch (JSONException e){
            Log.e(TAG, " onState message failed to analyze");
        }
    }

    /**
     * All three status views start hidden; checkUIMsg case 1 is what shows them.
     */
    private void initView() {
        txt_version = findViewById(R.id.txt_version);
        txt_tip = findViewById(R.id.txt_tip);
        iv_bar = findViewById(R.id.iv_bar);
        txt_version.setVisibility(View.INVISIBLE);
        txt_tip.setVisibility(View.INVISIBLE);
        iv_bar.setVisibility(View.INVISIBLE);
    }

    private void startAni() {
        // Pivots at 0.5 of the view's own width and height, so the bar spins around its centre.
        RotateAnimation ra = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 10000 ms; with a linear interpolator and INFINITE repeats, it turns
        // at a steady speed until the view's clearAnimation is called.
        ra.setDuration(10000);
        ra.setRepeatMode(Animation.RESTART);
        ra.setRepeatCount(Animation.INFINITE);//0xffffffff
        ra.setInterpolator(new LinearInterpolator());
        iv_bar.startAnimation(ra);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AESDK.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AESDK.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AESDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AESDK.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AESDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AESDK.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passing the activity lets the SDK match results from screens it started itself.
        AESDK.onActivityResult(this, requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AESDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AESDK.onNewIntent(intent);
    }

    /**
     * These four overrides only call super and do not change how activities are started.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AESDK.onConfigurationChanged(this, newConfig);
    }

    private void sdkPay(JSONObject payObj) throws JSONException {
        // Builds the SDK order map from the JS body with some keys renamed: "trade_no" becomes
        // "order_id" and "price" becomes "product_amount". cpuser_id and buy_count are fixed at
        // "1", and notify_url is a constant.
        Map<String,String> data = new HashMap<>();
        data.put("cpuser_id","1");
        data.put("server_id",payObj.getString("server_id")); //玩家所在服务器id
        data.put("server_name",payObj.getString("server_name")); //玩家所在服务器名
        data.put("role_id",payObj.getString("role_id")); //角色id
        data.put("role_name",payObj.getString("role_name")); //角色名
        data.put("role_level",payObj.getString("role_level")); //角色等级
        data.put("role_sex",payObj.getString("role_sex")); //角色性别
        data.put("role_power",payObj.getString("role_power")); //角色战斗力
        data.put("role_ticket_count",payObj.getString("role_ticket_count")); //角色拥有的绑定的货币数量
        data.put("role_money_count",payObj.getString("role_money_count")); //角色拥有的货币数量
        data.put("role_profession_id",payObj.getString("role_profession_id")); //角色职业id
        data.put("role_profession_name",payObj.getString("role_profession_name")); //角色职业
        data.put("vip_level",payObj.getString("vip_level")); //vip等级
        data.put("union_id",payObj.getString("union_id")); //帮派id
        data.put("union_name",payObj.getString("union_name")); //帮派名
        data.put("order_id",payObj.getString("trade_no")); //游戏系统订单号
        data.put("product_id",payObj.getString("product_id")); //商品id
        data.put("product_name",payObj.getString("product_name")); //商品名
        data.put("product_des",payObj.getString("product_des")); //商品描述
        data.put("product_amount",payObj.getString("price")); //商品金额
        data.put("buy_count","1"); //购买数量
        data.put("notify_url","https://pay.game.example/pay/91");//支付回调地址
        data.put("ext",payObj.getString("ext"));//自定义参数
        // The listener only logs; it sends no result back to JS, and it reads "order_id" on
        // success and "message" on failure from the SDK's map.
        AESDK.pay(data, new AEListener() {
            @Override
            public void onFinish(Map<String, String> map, boolean isSuccess) {
                if (isSuccess){
                    Log.d(TAG, "支付成功：" + map.get("order_id"));
                }else{
                    Log.d(TAG, "支付失败：" + map.get("message"));
                }
            }
        });
    }

    private void showLoadingView() {
        // The null check keeps repeated "js_onload" messages from stacking more overlays;
        // MATCH_PARENT plus FIT_XY stretches the image over the whole game view.
        if (imageView == null) {
            imageView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setImageResource(R.drawable.bg_loading_01);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addContentView(imageView, layoutParams);
            // Being clickable lets the overlay take taps, so they do not reach the game
            // underneath.
            imageView.setClickable(true);
            imageView.setOnClickListener(clickListener);
        }
    }

    private void hideLoadingView() {
        // imageView is only non-null while the overlay is attached, so removing it from its parent
        // is done once per showLoadingView.
        if(imageView != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);

            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);
            // Unhooking the drawable callback, listener and field leaves no references from the
            // drawable or listener back to the removed view, and nulling the field lets
            // showLoadingView build a fresh overlay next time.
            drawable.setCallback(null);
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
            imageView = null;
        }
    }
}
