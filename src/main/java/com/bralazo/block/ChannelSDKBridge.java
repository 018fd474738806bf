/*
 * Abstract base for channel SDK bridges between Android and Unity. CreateInstance reads the
 * BLOCKCELL_CHANNELID manifest meta-data, builds the matching subclass and stores it as the static
 * instance that GetInstance returns. Subclasses implement login, logout, role upload and the
 * activity lifecycle hooks, while the base supplies empty defaults for optional features. Results
 * go back to Unity through SendUnityMessage, addressed to the GameObject set by
 * InitUnityGameObject, with login replies packed as token|uid strings.
 */
package com.bralazo.block;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bralazo.block.channelheyiJoy.HeyiJoyChannnelSDKBridge;
import com.bralazo.block.channelqihoo360.QihooChannelSDKBridge;
import com.bralazo.block.defaultchannel.DefaultChannelSDKBridge;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽象渠道SDK，定义接口
 */
public abstract class ChannelSDKBridge {

	/**
	 * Set only by CreateInstance and null until then, so GetInstance returns null and Login fails
	 * before CreateInstance has run.
	 */
	private static ChannelSDKBridge Instance = null;

	/**
	 * Picks the concrete bridge from the manifest channel id and replaces any earlier instance.
	 * Only the exact, case-sensitive values "HeyiJoy" and "Qihoo360" select the HeyiJoy and Qihoo 360
	 * bridges; anything else, including a missing id, gets the default bridge.
	 */
	public static ChannelSDKBridge CreateInstance(Application app) {

		// The manifest lookup can yield null when the key holds no string, so null is mapped to
		// empty so the equals checks below can run.
		String channelId = LoadChannelIDFromManifest(app);
		if (channelId == null)
			channelId = "";
		MyLog.d("UnityMsgHandler", "ChannelId:" + channelId);

		if (channelId.equals("HeyiJoy")) {
			MyLog.d("UnityMsgHandler", "Create HeyiJoyChannelSDKBridge Instance");
			Instance = new HeyiJoyChannnelSDKBridge();
		} else if (channelId.equals("Qihoo360")) {
			MyLog.d("UnityMsgHandler", "Create QihooChannelSDKBridge Instance");
			Instance = new QihooChannelSDKBridge();
		} else {
			MyLog.d("UnityMsgHandler", "Create DefaultChannelSDKBridge Instance");
			Instance = new DefaultChannelSDKBridge();
		}
		return Instance;
	}

	public static ChannelSDKBridge GetInstance() {
		return Instance;
	}

	/**
	 * Returns the string meta-data under BLOCKCELL_CHANNELID; if the package lookup throws
	 * NameNotFoundException, the initial empty string is returned instead.
	 */
	static String LoadChannelIDFromManifest(Application app) {
		String channelId = "";
		try {
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			channelId = metaData.getString("BLOCKCELL_CHANNELID");

			MyLog.d("UnityMsgHandler", "ChannelId:" + channelId);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return channelId;
	}

	/**
	 * Target GameObject for every SendUnityMessage call; it stays ChannelSDKProxy until
	 * InitUnityGameObject replaces it.
	 */
	private String UnityMsgHandler = "ChannelSDKProxy";

	public void InitUnityGameObject(String gameObject) {
		MyLog.i("UnityMsgHandler", "Set UnityMessageHandler:" + gameObject);
		UnityMsgHandler = gameObject;
	}

	public abstract void onApplicationCreate(Application app);

	protected String mSdkUid = "";
	protected String mAccessToken;

	/**
	 * Argument string of the latest Login call, kept so LoginImp implementations can read it.
	 */
	protected String loginArgs = null;

	/**
	 * Stores args before calling LoginImp so the subclass sees them, then logs which concrete
	 * bridge the static instance is.
	 */
	public void Login(String args) {
		loginArgs = args;
		LoginImp();
		MyLog.i(UnityMsgHandler, "LoginImp invoked");
		if (Instance instanceof HeyiJoyChannnelSDKBridge)
			MyLog.i(UnityMsgHandler, "Instance is HeyiJoyChannnelSDKBridge");
		else {

			MyLog.i(UnityMsgHandler, "InstanceType:" + Instance.getClass().getName());
		}
	}

	public abstract void LoginImp();

	public abstract void SwitchLogin();

	public abstract void Logout();

	public void ShowAccountCenter() {

	}

	public void Exit() {

	}

	protected void OnApplicationQuit() {
		// Sends an empty argument, through the one-argument overload.
		SendUnityMessage("N2L_ApplicationQuit");
	}

	/**
	 * Defaults to true; subclasses can override it.
	 */
	public Boolean SupportLogout() {
		return true;
	}

	public void InitAccountTransplantation(String args) {

	}

	public void Purchase(String args) {
	}

	public abstract void UploadRoleData(String args) throws Exception;

	public void Share(String type, String msg, String desc, String filePath, String extra1, String extra2) {
	}

	public String GetChannelID() {
		return "";
	}

	public String GetAppID() {
		return "";
	}

	public abstract void onBackPressed();

	public abstract Boolean onBackKeyDown();

	public abstract void onCreate(Context ctx, Bundle bundle);

	public abstract void onDestroy();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onNewIntent(Intent intent);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onSaveInstanceState(Bundle outState);

	public abstract void onRestoreInstanceState(Bundle outState);

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void onRestart();

	public abstract void onStart();

	public abstract void onStop();

	/**
	 * Sends the separator alone, the same token|uid layout as a login reply with both parts empty.
	 */
	protected void N2LLogout() {
		SendUnityMessage("N2L_OnLogOut", "|");
	}

	/**
	 * Copies each top-level JSON entry into the map unchanged; a key whose get throws is stored
	 * with a null value.
	 */
	protected HashMap<String, Object> convert2String2ObjectMap(JSONObject jobj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator keys = jobj.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			Object obj = null;
			try {
				obj = jobj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			map.put(key, obj);

		}
		return map;
	}

	/**
	 * Like convert2String2ObjectMap but stores each value's toString form, so a JSON number 5
	 * becomes "5".
	 */
	protected HashMap<String, String> convert2StringMap(JSONObject jobj) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Iterator keys = jobj.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			Object obj = null;
			try {
				obj = jobj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			map.put(key, obj.toString());

		}
		return map;
	}

	/**
	 * Both login replies use token|uid, so token abc and uid 42 give abc|42; an access token never
	 * set appears as the text null, by Java string concatenation.
	 */
	protected void OnSwitchLogin() {
		SendUnityMessage("N2L_SwitchLoginResp", mAccessToken + "|" + mSdkUid);
	}

	protected void OnLoginSuccess() {
		SendUnityMessage("N2L_LoginResp", mAccessToken + "|" + mSdkUid);
	}

	/**
	 * UnitySendMessage always takes an argument, so this overload passes an empty string.
	 */
	public void SendUnityMessage(String methadName) {
		MyLog.d(UnityMsgHandler, "andorid call unity methad:" + methadName);
		UnityPlayer.UnitySendMessage(UnityMsgHandler, methadName, "");
	}

	public void SendUnityMessage(String methadName, String arg) {
		MyLog.d(UnityMsgHandler, "andorid call unity methad:" + methadName + "--args:" + arg);
		UnityPlayer.UnitySendMessage(UnityMsgHandler, methadName, arg);
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

	}
}
