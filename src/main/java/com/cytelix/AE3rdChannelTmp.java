/*
 * Connects the game to a channel through AEHelper. login sends a header map to AEHelper.chLogin
 * and keeps the returned token and uid. pay later hands that uid and token, with CH_TAG, to
 * AEHelper.chOrder. Init, exit, reporting and the lifecycle hooks go to the AEDefaultChannel base
 * first. pay relies on an earlier successful login to fill the uid and token; before one, both are
 * empty strings.
 */
package com.cytelix;

import android.app.Activity;

import com.cytelix.union.common.AEDefaultChannel;
import com.cytelix.union.common.AEHelper;
import com.cytelix.union.common.AEListener;
import com.cytelix.union.common.AELog;

import java.util.HashMap;
import java.util.Map;

/**
 * 提供接入第三方渠道SDK模板，可以参照该类进行第三方渠道的接入
 */
public class AE3rdChannelTmp extends AEDefaultChannel {

	/**
	 * Sent as the hardcoreName header in login and as the channel argument of chOrder, so both
	 * calls name the same channel.
	 */
	private static final String CH_TAG = "diguan";

	private static final String TAG = AE3rdChannelTmp.class.getSimpleName();

	/**
	 * Both start as empty strings, so a pay before any successful login sends empty values rather
	 * than null.
	 */
	private String htToken = "";
	private String mUid = "";
	boolean isLogining = false;

	@Override
	public void mainInit(Activity gameMainActivity, int screenOrientation, final AEListener initListener, final AEListener loginOutListener) {

		// The base class gets a wrapper listener, which passes the data map and success flag to
		// initListener unchanged.
		super.mainInit(gameMainActivity, screenOrientation, new AEListener() {
			@Override
			public void onFinish(Map<String, String> datas, boolean isSuccess) {
				initListener.onFinish(datas, isSuccess);
			}
		}, loginOutListener);
	}

	@Override
	public void login(final AEListener loginListener) {

		// Request headers for chLogin: a certificate string and the channel tag.
		Map<String,String> heads = new HashMap<>();
		String certificate = "and____";
		heads.put("certificate", certificate);
		heads.put("hardcoreName", CH_TAG);

		AEHelper.chLogin(heads, new AEListener() {
			@Override
			public void onFinish(Map<String, String> datas, boolean isSuccess) {
				if (isSuccess){
					// The token and uid are replaced only on success. A failed login keeps the
					// previous ones, which pay() sends to chOrder.
					htToken = datas.get("token");
					mUid = datas.get("uid");
				}
				// Called on both outcomes, always with the channel's own data map.
				loginListener.onFinish(datas, isSuccess);
			}
		});
	}

	@Override
	public void loginOut() {
		// Only the flag is reset and super is not called; htToken and mUid are kept, so a later
		// pay still sends them.
		isLogining = false;
	}

	@Override
	public void reportData(Map<String, String> paramsMap) {
		// The base class receives the report before any field here is read or parsed.
		super.reportData(paramsMap);
		String report_type = paramsMap.get("report_type");
		String cp_userId = paramsMap.get("cpuser_id");
		String server_id = paramsMap.get("server_id");
		String serverName = paramsMap.get("server_name");
		String roleId = paramsMap.get("role_id");
		String roleName = paramsMap.get("role_name");
		String role_level = paramsMap.get("role_level");
		String roleSex = paramsMap.get("role_sex");
		String rolePower = paramsMap.get("role_power");
		String roleTicketCount = paramsMap.get("role_ticket_count");
		String roleMoneyCount = paramsMap.get("role_money_count");
		String roleProfessionId = paramsMap.get("role_profession_id");
		String roleProfessionName = paramsMap.get("role_profession_name");
		String vipLevel = paramsMap.get("vip_level");
		String union_id = paramsMap.get("union_id");
		String union_name = paramsMap.get("union_name");
		String createRoleTime = paramsMap.get("create_role_time");

		// report_type must be an integer string: null or non-numeric text throws
		// NumberFormatException out of reportData, after the base class has already handled the
		// report.
		Integer.parseInt(report_type);

		// role_level and server_id are optional. A null value skips the parse, and non-numeric
		// text is caught, so neither can stop the report.
		if (role_level != null){
			try {
				Integer.parseInt(role_level);
			}catch (Exception e){

			}
		}
		if (server_id != null) {
			try {
				Integer.parseInt(server_id);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void pay(final Map<String, String> payData, final AEListener payListener) {

		// A null mUid, which a login result with no uid leaves behind, is sent as an empty string;
		// htToken is passed as it stands.
		String uid = mUid;
		if (null == mUid){
			uid = "";
		}

		// chOrder reports back through this listener. payData is final so the callback can read
		// the game's order fields.
		AEHelper.chOrder(payData, CH_TAG, uid, htToken, new AEListener() {
			@Override
			public void onFinish(Map<String, String> datas, boolean paySuccess) {
				if (paySuccess){
					String order_id = payData.get("order_id");
					String product_id = payData.get("product_id");
					String product_name = payData.get("product_name");
					String product_des = payData.get("product_des");
					String product_amount = payData.get("product_amount");
					String buy_count = payData.get("buy_count");
					String notify_url = payData.get("notify_url");
					String ext = payData.get("ext");

					String cp_userId = payData.get("cpuser_id");
					String server_id = payData.get("server_id");
					String serverName = payData.get("server_name");
					String roleId = payData.get("role_id");
					String roleName = payData.get("role_name");
					String role_level = payData.get("role_level");
					String roleSex = payData.get("role_sex");
					String rolePower = payData.get("role_power");
					String roleTicketCount = payData.get("role_ticket_count");
					String roleMoneyCount = payData.get("role_money_count");
					String roleProfessionId = payData.get("role_profession_id");
					String roleProfessionName = payData.get("role_profession_name");
					String vipLevel = payData.get("vip_level");
					String union_id = payData.get("union_id");
					String union_name = payData.get("union_name");
					// product_amount must be an integer string of cents. Null or non-numeric text
					// throws NumberFormatException inside this callback, before payListener is
					// told anything.
					int amount = Integer.parseInt(product_amount);
					// product_amount is in cents and the division is a float one, so it keeps
					// fractions: 1999 gives 19.99, formatted as "19.99". String.format follows
					// the default locale, which may change the decimal separator.
					String price = String.format("%.2f", amount / 100f);
					// The channel's order id comes from chOrder's result data, not from payData.
					String htOrderId = datas.get("oid");
					// Without a channel order id the flow stops here after a toast, an uploaded
					// log that carries the game's order_id, and a failure to the pay listener.
					if(htOrderId==null||htOrderId.length()==0){
						AELog.toast("1066网络异常，请重试");
						AEHelper.uploadLog("chuangyou，oid为空，cporderid:"+order_id);
						payListener.onFinish(datas, false);
						return;
					}
					// The same value as price before formatting, for example 1999 gives 19.99f.
					float payAmount = amount / 100f;
					// As in reportData, a null server_id is skipped and a non-numeric one is
					// caught.
					if (server_id != null) {
						try {
							Integer.parseInt(server_id);
						} catch (Exception e) {

						}
					}
					// The order is placed; the listener gets the game's order data, with its order_id.
					payListener.onFinish(payData, true);
				} else {
					// When the channel call fails, the listener gets the channel's data map, not
					// payData.
					payListener.onFinish(datas, false);
				}
			}
		});
	}

	@Override
	public void exit(AEListener exitGameListener) {
		// This and the hooks below only delegate to AEDefaultChannel and add no channel behaviour.
		super.exit(exitGameListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
	}
}
