/*
 * Hosts the game inside a Unity player activity and connects it to native services: a channel SDK
 * bridge for account, payment and sharing, a chat helper, a voice engine, crash reporting, local
 * push notifications, the clipboard and the photo album. onCreate builds every helper and fetches
 * the bridge. Each lifecycle callback then hands its event to the bridge before running the base
 * class version. The public methods are plain entry points that mostly log and forward to one
 * helper, so no state is kept here beyond those helper references. Role and custom statistics go
 * to the analytics agent only when the bridge is the HeyiJoy channel bridge.
 */
package com.bralazo.block;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.KeyEvent;

import com.heyijoy.sdk.CallBack;
import com.heyijoy.sdk.UserExtraData;
import com.heyijoy.sdk.analytics.UDAgent;
import com.bralazo.block.channelheyiJoy.HeyiJoyChannnelSDKBridge;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every helper field stays null until onCreate runs, so a forwarding method called before the
 * activity is created would throw a NullPointerException.
 */
public class MyUnityPlayerActivity extends UnityPlayerActivity {
    final String TAG = "MyUnityPlayerActivity";
    /**
     * Shared instance from ChannelSDKBridge.GetInstance(); its concrete class decides whether the
     * statistics uploads below do anything.
     */
    private ChannelSDKBridge m_ChannelSDKBridge;
    private BlockCellNativeRongCloud m_kBlockNative;
    private BlockCellNativeBugly m_kBlockNativeBugly;
    private LMDVoiceNative m_kLMDVoiceNative;

    /**
     * Like every lifecycle override here, the bridge sees the event first and the base activity
     * second.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        m_ChannelSDKBridge.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, setting up the Unity player; the helpers are built after
        // it.
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the other helpers, so a crash while they are being set up
        // is still reported.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true);
        m_kBlockNative = new BlockCellNativeRongCloud(this);
        m_kBlockNativeBugly = new BlockCellNativeBugly();
        m_kLMDVoiceNative = new LMDVoiceNative();
        // The voice engine is a singleton and is given both the application context and this
        // activity.
        GCloudVoiceEngine ins = GCloudVoiceEngine.getInstance();
        ins.init(getApplicationContext(), this);
        MyLog.d(TAG, "GetApplciationName:"+ getApplicationContext().getClass().getName());
        // The bridge is fetched only after the other helpers; from here on every lifecycle
        // override and account method uses it.
        m_ChannelSDKBridge = ChannelSDKBridge.GetInstance();
        m_ChannelSDKBridge.onCreate(this, savedInstanceState);
        // Local push support is set up last, with this activity.
        BlockCellPush.OnCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_ChannelSDKBridge.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        m_ChannelSDKBridge.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        m_ChannelSDKBridge.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is offered to the bridge; for any other key ret stays false and the
        // base class handles it.
        Boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ret = m_ChannelSDKBridge.onBackKeyDown();
                break;
        }
        // A true answer from the bridge means it consumed the back press, so true is returned and
        // the base activity never sees the key; false falls through to default handling.
        if (!ret)
            return super.onKeyDown(keyCode, event);
        else
            return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        m_ChannelSDKBridge.onNewIntent(intent);
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onPause() {
        m_ChannelSDKBridge.onPause();
        super.onPause();
    }

    /**
     * The framework's permission callback; it hands each permission result to the bridge.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        m_ChannelSDKBridge.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        m_ChannelSDKBridge.onRestart();
        super.onRestart();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        m_ChannelSDKBridge.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        m_ChannelSDKBridge.onResume();
        // mUnityPlayer is inherited from the Unity activity; a missing player is only logged, to
        // the local log and the crash report log, and the base onResume still runs.
        if(null == mUnityPlayer){
        	MyLog.e(TAG, "MyUnityPlayerActivity.onResume:mUnityPlayer is null");
        	BuglyLog.e(TAG,"MyUnityPlayerActivity.onResume:mUnityPlayer is null");
        }
		super.onResume();
    }
    
    @Override
    protected void onStart() {
        m_ChannelSDKBridge.onStart();
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        m_ChannelSDKBridge.onStop();
        super.onStop();
    }
    
    // Names the GameObject that the bridge's answers reach.
    public void InitUnityGameObject(String goName) {
        m_ChannelSDKBridge.InitUnityGameObject(goName);
    }

    public String GetAppID() {
        return m_ChannelSDKBridge.GetAppID();
    }

    public String GetChannelID() {
        return m_ChannelSDKBridge.GetChannelID();
    }

    public void InitAccountTransplantation(String accountInfo) {
        MyLog.d(TAG, "SDK账号移植初始化参数:" + accountInfo);
        m_ChannelSDKBridge.InitAccountTransplantation(accountInfo);
    }
    
    public void Login() {
		MyLog.i(TAG, "Login");
        // Passes a null tag, the same as calling Login(tag) with null.
        m_ChannelSDKBridge.Login(null);
    }
    
    public void Login(String tag) {
        MyLog.d(TAG, "开始登录");
        m_ChannelSDKBridge.Login(tag);
    }
    
    public void Logout() {
		MyLog.i(TAG, "Logout");
        m_ChannelSDKBridge.Logout();
    }
    
    public void Exit() {
        m_ChannelSDKBridge.Exit();
    }
    
    public void Purchase(String accountInfo) {
        MyLog.d(TAG, "Purchase papapa:" + accountInfo);
        m_ChannelSDKBridge.Purchase(accountInfo);
    }
    
    public void Share(String platform, String title, String text, String imagePath, String url, String site) {
        MyLog.i(TAG, "Share");
        m_ChannelSDKBridge.Share(platform, title, text, imagePath, url, site);
    }
    
    public void ShowAccountCenter() {
        MyLog.d(TAG, "ShowAccountCenter");
        m_ChannelSDKBridge.ShowAccountCenter();
    }
    
    public void SwitchLogin() {
        m_ChannelSDKBridge.SwitchLogin();
    }
    
    /**
     * Returns the bridge's answer as its toString text rather than the object itself.
     */
    public String SupportLogout() {
        return m_ChannelSDKBridge.SupportLogout().toString();
    }
    
    public void UploadRoleData(String data) {
        MyLog.d(TAG, "上传数据：" + data);
        // With any other bridge this call does nothing beyond the log line.
        if (m_ChannelSDKBridge instanceof HeyiJoyChannnelSDKBridge) {
            MyLog.d(TAG, "上传合一数据");
            HeyiJoyUploadRoleDataImp(data);
        }
    }
    
    public void UploadCustomData(String dataType, String description) {
        MyLog.d(TAG, "上传自定义数据：" + dataType+"::"+description);
        if (m_ChannelSDKBridge instanceof HeyiJoyChannnelSDKBridge) {
            MyLog.d(TAG, "上传合一自定义数据");
            // The callback only logs, so the caller of UploadCustomData never learns whether the
            // upload succeeded.
            UDAgent.getInstance().customData(this, dataType, description, new CallBack() {
                public void callBack(final String result) {
                    try {
                        // Null or empty result text counts as a failed report; any other text is
                        // logged as the reply.
                        if (result == null || result.equals("")) {
                            MyLog.e(TAG, "数据上报失败");
                        } else {
                            MyLog.d(TAG, "submit customData callBack" + result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        MyLog.d(TAG, "submit customData callBack" + result+"--"+ dataType +"--"+ description);
                    }
                }
            });
        }
    }
    
    /**
     * Returns whatever value BlockCellPush gives back for the new notification.
     */
    public long AddLocalNotification(String title, String text, long showTime){
		MyLog.d("AddLocalNotification",title+text+showTime);
		return BlockCellPush.AddLocalNotification(title, text, showTime);
	}
	
	/**
	 * Cancels by the showTime value, the one passed to AddLocalNotification, not by the value that
	 * call returned.
	 */
	public void CancelLocalNotification(long showTime){
		MyLog.d("CancelLocalNotification",showTime+"");
		BlockCellPush.CancelLocalNotification(showTime);
	}

	public void CancelAllLocalNotification(){
		MyLog.d("CancelAllLocalNotification","CancelAllLocalNotification");
		BlockCellPush.CancelAllLocalNotification();
	}
    
    /**
     * Turns a JSON string into a UserExtraData and submits it. Every value is read as text from
     * the string map and parsed where a number is needed: {"dataType":4,"serverID":12} gives kv
     * entries "4" and "12", parsed back to 4 and 12. A missing key yields null, and
     * Integer.parseInt or Long.parseLong on null throws; the outer catch logs that as a parse
     * failure and nothing is submitted.
     */
    private void HeyiJoyUploadRoleDataImp(final String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            HashMap<String, String> kv = convert2StringMap(jsonObject);
            MyLog.d(TAG, "解析统计数据成功");
            UserExtraData extraData = new UserExtraData();
            // Final so the callback below can include it in its log line.
            final int dataType = Integer.parseInt(kv.get("dataType"));
            extraData.setDataType(dataType);
            extraData.setRoleID(kv.get("roleID"));
            extraData.setRoleName(kv.get("roleName"));
            extraData.setRoleLevel(kv.get("roleLevel"));
            // serverID must be an integer string and roleCreateTime a long string, while roleLevel
            // stays text.
            extraData.setServerID(Integer.parseInt(kv.get("serverID")));
            extraData.setServerName(kv.get("serverName"));
            extraData.setRoleCreateTime(Long.parseLong(kv.get("roleCreateTime")));

            // Type 4 carries a level-up time, type 6 an order id
            if (dataType == 4) {
                extraData.setRoleLevelUpTime(Long.parseLong(kv.get("roleLevelUpTime")));
            }
            if (dataType == 6) {
                extraData.setOrderId(kv.get("orderID"));
            }

            MyLog.d(TAG, "开始数据上报");
            // Reached only once every field above has parsed; the callback just logs the agent's
            // reply.
            UDAgent.getInstance().submitData(this, extraData, new CallBack() {
                public void callBack(final String content) {
                    try {
                        if (content == null || content.equals("")) {
                            MyLog.e(TAG, "数据上报失败");
                        } else {
                            MyLog.d(TAG, "submitData callBack" + content);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        MyLog.d(TAG, "submitData callBack" + content+"--"+ dataType);
                    }
                }
            });
        } catch (Exception e) {
            // JSON, missing-key and number format errors all end here and skip the upload.
            e.printStackTrace();
            MyLog.e(TAG, "解析统计数据失败");
        } finally {
            // The raw input is logged whether or not parsing succeeded.
            MyLog.d(TAG, data);
        }
    }

    /**
     * Flattens the top-level keys of a JSON object into strings via toString. Nested objects or
     * arrays become their JSON text, and numbers their decimal form, so 3 becomes "3".
     */
    protected HashMap<String, String> convert2StringMap(JSONObject jsonObject) {
        HashMap<String, String> kv = new HashMap<String, String>();
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {// 遍历JSONObject
            String key = (String) it.next();
            Object value = null;
            try {
                value = jsonObject.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            kv.put(key, value.toString());
        }
        return kv;
    }

    /**
     * The chat methods below forward to the helper built with this activity in onCreate and return
     * nothing here.
     */
    public void L2N_RongClouDeleteConversationByUserID(String strUserID){
    	m_kBlockNative.rongCloudDeleteConversationByUserID(strUserID);
    }

    public void L2N_RongCloudGetConversationList(String msg){
    	m_kBlockNative.rongCloudGetConversationList(msg);
    }

    public void AndroidRongCloudGetTotalUnReadCount(){
	 m_kBlockNative.rongCloudGetTotalUnReadCount();
    }
    public void AndroidRongCloudClearMessagesUnreadStatus(String strUserID){
    	 m_kBlockNative.rongCloudClearMessagesUnreadStatus(strUserID);
    }

    public void AndroidRongCloudClearMessagesByUserID(String strUserID){
    	 m_kBlockNative.rongCloudClearMessagesByUserID(strUserID);
    }
    public void AndroidRongCloudDisConnect(){
		m_kBlockNative.rongCloudDisConnect();
	}
	public void AndroidRongCloudConnect(String strToken) {
		m_kBlockNative.rongCloudConnect(strToken);
	}
	public void AndroidRongCloudGetConversationLastestMsgIDByUserID(String strUserID) {
		m_kBlockNative.rongCloudGetConversationLastestMsgIDByUserID(strUserID);
	}
	public void AndroidRongCloudGetUnReadCountByUserID(String strUserID){
		m_kBlockNative.rongCloudGetUnReadCountByUserID(strUserID);
	}
    public void AndroidRongCloudGetHistoryMessage(String strUserID, int nOldestMsgID,int nCount){
		m_kBlockNative.rongCloudGetHistoryMessage(strUserID,nOldestMsgID,nCount);
	}
    public void AndroidRongCloudGetLastestMessage(String strUserID,int nCount){
		m_kBlockNative.rongCloudGetLastestMessage(strUserID,nCount);
	}
	public void AndroidRongCloudSetOnReceiveMsgListener() {
		m_kBlockNative.rongCloudSetOnReceiveMsgListener();
	}
	public void AndroidRongCloudSendMessage(String info, String toUserID, String playerID,String playerName,String iconUrl) {
		m_kBlockNative.rongCloudSendMessage(info,toUserID,playerID, playerName, iconUrl);
	}
	
	public void AndroidCopyToClipboard(String text) {
	     // Uses the older android.text.ClipboardManager, fetched from the application context.
	     ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
         // Trims before copying, so "  abc \n" is stored as "abc".
         cmb.setText(text.trim());
	}

	public String AndroidPaste() {
		ClipboardManager cmb = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence cmbc = cmb.getText();
		// getText returns null when the clipboard is empty or holds no text; that pastes "".
		String Con = cmbc == null ? "" : cmbc.toString();
		// Trimmed the same way as on copy, so a copy then paste round trip returns the same text.
		Con=Con.trim();
		return Con;
	}
	
	public void AndroidInsertImageToAlbum(String imagePath) {
		File file = new File(imagePath);
        try {
            // insertImage stores a copy in the media store under the fixed title "title" and
            // description "description", and throws FileNotFoundException if the path cannot be
            // read.
            MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(), "title", "description");
            // A media scan broadcast for the original file's URI then asks the system to index the
            // file at its own path as well.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);
        } catch (FileNotFoundException e) {
			MyLog.i("tag", "Android insert image to album fail!");
            e.printStackTrace();
        }
	}

	// Bugly Java 层初始化接口
	public void initCrashReport(String sChannelName,boolean bDebug) {
		// Passes the application context, not the activity, along with the channel name and debug
		// flag.
		m_kBlockNativeBugly.initCrashReport(getApplicationContext(),sChannelName,bDebug);
	}

	public void initWithAppId(String appid){
	}
	/**
	 * The voice methods below all forward to the one helper built in onCreate; Init receives this
	 * activity and the caller's data string.
	 */
	public void AndroidLMDVoiceInit(String data){
		m_kLMDVoiceNative.Init(this, data);
	}

	public void AndroidLMDVoiceJoinRoom(String roomName,int nRoomType){
		m_kLMDVoiceNative.JoinRoom(roomName, nRoomType);
	}

	public void AndroidLMDVoiceQuitRoom(String roomName, int nRoomType){
		m_kLMDVoiceNative.QuitRoom(roomName, nRoomType);
	}

	public void AndroidLMDVoiceOpenMic(){
		m_kLMDVoiceNative.OpenMic();
	}

	public void AndroidLMDVoiceCloseMic(){
		m_kLMDVoiceNative.CloseMic();
	}

	public void AndroidLMDVoiceOpenSpeaker(){
		m_kLMDVoiceNative.OpenSpeaker();
	}

	public void AndroidLMDVoiceCloseSpeaker(){
		m_kLMDVoiceNative.CloseSpeaker();
	}

	public void AndroidLMDVoiceMutePlayer(String userId, boolean mute){
		m_kLMDVoiceNative.MutePlayer(userId, mute);
	}

	public void AndroidLMDVoiceResume(){
		m_kLMDVoiceNative.Resume();
	}

	public void AndroidLMDVoicePause(){
		m_kLMDVoiceNative.Pause();
	}

	public void AndroidLMDVoiceDeinit(){
		m_kLMDVoiceNative.Deinit();
	}
}
