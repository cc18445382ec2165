/*
 * Reads an init response through CJCode's get, which takes a default value followed by a key path
 * such as "data", "package", "versionCode". The getters cover update information, the notice, the
 * plugin list, contact fields, the login mode, analytics settings and the real-name flags. Most
 * catch any Throwable and return the same fallback they pass to get, so a failed lookup yields "",
 * 1, 1L, false or an empty list. getLoginWay and getUserProtocalUrl have no catch, so an exception
 * from get reaches their caller, and through getLoginWay also the caller of switchLogin. Client
 * reads from its CJInit on every call, while Analysis is filled once when getAnalysis runs.
 */
package com.cytelix.game.channel.json;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CJInit extends CJCode {

	public CJInit() {
		super();
	}

	/**
	 * Reads data.package.description; on any Throwable it prints the stack trace and returns "".
	 */
	public String getTargetVersionInformation(){
		try {
			return  get("","data","package","description");
		} catch (Throwable e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Falls back to 1 and, unlike the string getters, prints nothing on failure.
	 */
	public int getTargetVersionCode(){
		try {
			return  get(1,"data","package","versionCode");
		} catch (Throwable e){
			return 1;
		}
	}

	public String getTargetVersionDownload(){
		try {
			return  get("","data","package","url");
		} catch (Throwable e){
			e.printStackTrace();
			return "";
		}
	}

	public String getTargetVersionName(){
		try {
			return  get("","data","package","versionName");
		} catch (Throwable e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The fallback is 1L, not 0.
	 */
	public long getTargetPackageSize(){
		try {
			return  get(1L,"data","package","size");
		} catch (Throwable e){
			e.printStackTrace();
			return 1L;
		}
	}

	/**
	 * Only a value of exactly 1 counts as forced. 0, 2 or the default 0 all give false.
	 */
	public boolean isForceUpdate(){
		try {
			return  get(0,"data","package","forceUpdate") == 1;
		} catch (Throwable e){
			e.printStackTrace();
			return false;
		}
	}

	public String getNotify(){
		try {
			return  get("","data","notice");
		} catch (Throwable e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Each entry needs name, url and md5 as strings, version as a decimal string and size as any
	 * Number. The first bad entry throws and ends the loop, and the entries before it stay: if
	 * entries 1 and 2 are good and entry 3 has version "x", two plugins are returned.
	 */
	public List<Plugin> getPlugins(){
		List<Plugin> plugins = new ArrayList<>();
		try {
			List<Map<String,Object>> channelPlugins = get(new ArrayList<Map<String, Object>>(),"data","channelPlugins");
			// The null check keeps the loop from throwing when get yields no list.
			if (null != channelPlugins) {
				for (Map<String,Object> channelPlugin : channelPlugins) {
					plugins.add(new Plugin(
							(String) channelPlugin.get("name"),
							Integer.parseInt((String) channelPlugin.get("version")),
							(String) channelPlugin.get("url"),
							(String) channelPlugin.get("md5"),
							((Number) channelPlugin.get("size")).longValue()
					));
				}
			}

		} catch (Throwable e){
			e.printStackTrace();
		}
		return plugins;
	}

	/**
	 * Fields are set only in the constructor and exposed only through getters.
	 */
	public static class Plugin{
		private String name;
		private int version;
		private String url;
		private String md5;
		private long size;

		public Plugin(String name, int version, String url, String md5, long size) {
			this.name = name;
			this.version = version;
			this.url = url;
			this.md5 = md5;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getVersion() {
			return version;
		}

		public String getUrl() {
			return url;
		}

		public String getMd5() {
			return md5;
		}

		public long getSize() {
			return size;
		}
	}

	/**
	 * Each call builds a new Client around this instance. Its getters call get when they are used,
	 * not when the Client is built.
	 */
	public Client getClient(){

		return new Client(this);
	}

	public static class Client{

		private CJInit jsonInit;

		public Client(CJInit jsonInit) {
			this.jsonInit = jsonInit;
		}

		/**
		 * Each Client getter reads one key directly under data and returns "" on any Throwable,
		 * without printing a trace.
		 */
		public String getClientQQNumber(){
			try {
				return jsonInit.get("","data","servicePP");
			} catch (Throwable e){
				return "";
			}
		}

		public String getClientQQNumberName(){
			try {
				return jsonInit.get("","data","servicePPName");
			} catch (Throwable e){
				return "";
			}
		}

		public String getClientQQIntentView(){
			try {
				return jsonInit.get("","data","servicePPUrl");
			} catch (Throwable e){
				return "";
			}
		}

		public String getClientQQunNumber(){
			try {
				return jsonInit.get("","data","gamePPGroup");
			} catch (Throwable e){
				return "";
			}
		}

		public String getClientQQunIntentView(){
			try {
				return jsonInit.get("","data","gamePPGroupUrl");
			} catch (Throwable e){
				return "";
			}
		}

		public String getWechatPublishNumber(){
			try {
				return jsonInit.get("","data","wPublicAccount");
			} catch (Throwable e){
				return "";
			}
		}

		public String getWechatPublishName(){
			try {
				return jsonInit.get("","data","wPublicAccountName");
			} catch (Throwable e){
				return "";
			}
		}

		public String getSinaName(){
			try {
				return jsonInit.get("","data","weiboName");
			} catch (Throwable e){
				return "";
			}
		}

		public String getSinaUid(){
			try {
				return jsonInit.get("","data","weiboUid");
			} catch (Throwable e){
				return "";
			}
		}

		public String getSinaIntentView(){
			try {
				return jsonInit.get("","data","weiboUrl");
			} catch (Throwable e){
				return "";
			}
		}
	}

	/**
	 * True only when loginWay is 0. The fallback of 1 gives false, and an exception from
	 * getLoginWay passes through.
	 */
	public boolean switchLogin(){
		return getLoginWay() == 0;
	}

	public int getLoginWay(){
		return get(1,"data","loginWay");
	}

	/**
	 * If any lookup in the chain throws, the values already set are discarded and a fresh Analysis
	 * is returned, with all three disable flags true and every string empty.
	 */
	public Analysis getAnalysis(){
		try {
			Analysis analysis = new Analysis();
			analysis.setDisableReyun(get(true,"data","stats","disableReyun"))
					.setDisableToutiao(get(true,"data","stats","disableToutiao"))
					.setDisableGdt(get(true,"data","stats","disableGdt"))
					.setReyunAppKey(get("","data","stats","reyunAppkey"))
					.setToutiaoName(get("","data","stats","toutiaoAppName"))
					.setToutiaoAppId(get("","data","stats","toutiaoAppId"))
					.setToutiaoAppKey(get("","data","stats","toutiaoAppkey"))
					.setGdtUserSetId(get("","data","stats","gdtUserActionSetId"))
					.setGdtAppSecretKey(get("","data","stats","gdtAppSecretKey"))
					.setGdtAccessToken(get("","data","stats","gdtAccessToken"))
					.setGdtAccountId(get("","data","stats","gdtAccountId"));
			return analysis;
		} catch (Throwable e){
			return new Analysis();
		}
	}

	/**
	 * Each isDisable getter combines the flag with its required keys. A service counts as enabled
	 * only when its flag is false and those keys are non-empty: with disableGdt false but
	 * gdtAppSecretKey "", isDisableGdt still returns true.
	 */
	public static class Analysis {

		private boolean disableReyun = true;
		private boolean disableToutiao = true;
		private boolean disableGdt = true;

		private String reyunAppKey = "";
		private String toutiaoName = "";
		private String toutiaoAppId = "";
		private String toutiaoAppKey = "";
		private String gdtUserSetId = "";
		private String gdtAppSecretKey = "";
		private String gdtAccessToken = "";
		private String gdtAccountId = "";

		public boolean isDisableReyun() {
			// TextUtils.isEmpty treats null and "" alike, so a null key also disables.
			return disableReyun || TextUtils.isEmpty(reyunAppKey);
		}

		public Analysis setDisableReyun(boolean disableReyun) {
			this.disableReyun = disableReyun;
			return this;
		}

		public boolean isDisableToutiao() {
			return disableToutiao || TextUtils.isEmpty(toutiaoAppId);
		}

		public Analysis setDisableToutiao(boolean disableToutiao) {
			this.disableToutiao = disableToutiao;
			return this;
		}

		public boolean isDisableGdt() {
			return disableGdt || TextUtils.isEmpty(gdtUserSetId) || TextUtils.isEmpty(gdtAppSecretKey);
		}

		public Analysis setDisableGdt(boolean disableGdt) {
			this.disableGdt = disableGdt;
			return this;
		}

		public String getReyunAppKey() {
			return reyunAppKey;
		}

		public Analysis setReyunAppKey(String reyunAppKey) {
			this.reyunAppKey = reyunAppKey;
			return this;
		}

		public String getToutiaoName() {
			return toutiaoName;
		}

		public Analysis setToutiaoName(String toutiaoName) {
			this.toutiaoName = toutiaoName;
			return this;
		}

		public String getToutiaoAppId() {
			return toutiaoAppId;
		}

		public Analysis setToutiaoAppId(String toutiaoAppId) {
			this.toutiaoAppId = toutiaoAppId;
			return this;
		}

		public String getToutiaoAppKey() {
			return toutiaoAppKey;
		}

		public Analysis setToutiaoAppKey(String toutiaoAppKey) {
			this.toutiaoAppKey = toutiaoAppKey;
			return this;
		}

		public String getGdtUserSetId() {
			return gdtUserSetId;
		}

		public Analysis setGdtUserSetId(String gdtUserSetId) {
			this.gdtUserSetId = gdtUserSetId;
			return this;
		}

		public String getGdtAppSecretKey() {
			return gdtAppSecretKey;
		}

		public Analysis setGdtAppSecretKey(String gdtAppSecretKey) {
			this.gdtAppSecretKey = gdtAppSecretKey;
			return this;
		}

		public String getGdtAccessToken() {
			return gdtAccessToken;
		}

		public Analysis setGdtAccessToken(String gdtAccessToken) {
			this.gdtAccessToken = gdtAccessToken;
			return this;
		}

		public String getGdtAccountId() {
			return gdtAccountId;
		}

		public Analysis setGdtAccountId(String gdtAccountId) {
			this.gdtAccountId = gdtAccountId;
			return this;
		}
	}

	/**
	 * Has no catch, unlike most getters here; an exception from get reaches the caller.
	 */
	public String getUserProtocalUrl() {
		return get("","data","userProtocalUrl");
	}

	/**
	 * Any nonzero avoidIndulge, for example 2 or -1, turns the check on; a failed lookup gives
	 * false.
	 */
	public boolean needRealName() {
		try{
			return get(0,"data","avoidIndulge")!=0;
		}catch(Throwable e1){

		}
		return false;
	}
	/**
	 * Uses the same rule as needRealName, applied to forceAvoidIndulge.
	 */
	public boolean forceRealName() {
		try{
			return get(0,"data","forceAvoidIndulge")!=0;
		}catch(Throwable e1){

		}
		return false;
	}

}
