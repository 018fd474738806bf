/*
 * Connects the game's ChannelSDKBridge calls to the HeyiJoy channel SDK. Login, logout, account
 * center, exit, payment, sharing and role-data reporting go to the SDK's user, pay, share and
 * analytics singletons, mostly posted through runOnMainThread. onCreate must run first: it stores
 * the host Activity, registers the listener that turns SDK callbacks into bridge calls such as
 * OnLoginSuccess, N2LLogout and SendUnityMessage, and then initializes the SDK and the analytics
 * agent. Payment and role data arrive as JSON strings and are flattened with convert2StringMap
 * before being copied into SDK parameter objects.
 */
package com.bralazo.block.channelheyiJoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.heyijoy.sdk.CallBack;
import com.heyijoy.sdk.HeyiJoySDK;
import com.heyijoy.sdk.IHeyiJoySDKListener;
import com.heyijoy.sdk.InitResult;
import com.heyijoy.sdk.PayParams;
import com.heyijoy.sdk.PayResult;
import com.heyijoy.sdk.ShareParams;
import com.heyijoy.sdk.UserExtraData;
import com.heyijoy.sdk.analytics.UDAgent;
import com.heyijoy.sdk.plugin.HeyiJoyPay;
import com.heyijoy.sdk.plugin.HeyiJoyShare;
import com.heyijoy.sdk.plugin.HeyiJoyUser;
import com.heyijoy.sdk.verify.UToken;
import com.bralazo.block.ChannelSDKBridge;
import com.bralazo.block.MyLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HeyiJoyChannnelSDKBridge extends ChannelSDKBridge {

    final String TAG = "HeyiJoyChannnelSDKBridge";

    final String orderVerifyUrl = "";

    /**
     * Assigned only in onCreate and null until then, so Exit's fallback dialog, UploadRoleData and
     * every listener callback that uses runOnUiThread depend on onCreate having run with an
     * Activity.
     */
    private Activity mainActivity;

    public HeyiJoyChannnelSDKBridge() {
    }

    @Override
    public void Exit() {
        // When the SDK offers its own exit flow it takes over completely; the local confirmation
        // dialog below is only the fallback.
        if(HeyiJoyUser.getInstance().isSupport("exit")){
            HeyiJoySDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            HeyiJoyUser.getInstance().exit();
                        }
            });
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("退出确认");
            builder.setMessage("主公，现在还早，要不要再玩一会？");
            builder.setCancelable(true);
            // The positive button's handler is empty, so choosing it just dismisses the dialog and
            // the game keeps running.
            builder.setPositiveButton("好吧", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setNeutralButton("一会再玩", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishing the Activity and then calling System.exit(0) ends the whole
                    // process, not just this screen.
                    mainActivity.finish();
                    System.exit(0);
                }
            });
            builder.show();
        }
    }

    @Override
    public String GetAppID() {
        // The numeric id is turned into a decimal string for the bridge, e.g. 1234 becomes "1234".
        int appID = HeyiJoySDK.getInstance().getAppID();
        MyLog.d(TAG,"GetAppID:" + appID);
        return ""+appID;
    }

    @Override
    public String GetChannelID() {
        int currChannel = HeyiJoySDK.getInstance().getCurrChannel();
        MyLog.d(TAG,"GetChannelID:" + currChannel);
        return "" + currChannel;
    }

    @Override
    public void InitAccountTransplantation(String jsonData) {
        MyLog.d(TAG,"HeyiJoySDK账号移植初始化参数:" + jsonData);
        // The JSON text is handed to the analytics agent unparsed; this bridge does not read any
        // of its fields.
        UDAgent.getInstance().initBlock(jsonData);
    }

    @Override
    public void LoginImp() {
        MyLog.d(TAG,"HeyiJoy开始登录");
        // The login outcome does not come back from this call; it arrives later through
        // onAuthResult in the listener registered in onCreate.
        HeyiJoySDK.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                MyLog.d(TAG,"HeyiJoy：run");
                HeyiJoyUser.getInstance().login();
            }
        });
    }

    @Override
    public void Logout() {
        MyLog.d(TAG,"Logout");
        // When logout is unsupported the call is silently ignored, which matches what
        // SupportLogout reports to the caller.
        if(HeyiJoyUser.getInstance().isSupport("logout")){

            HeyiJoySDK.getInstance().runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    MyLog.d(TAG,"Logout Run");
                    HeyiJoyUser.getInstance().logout();
                }
            });
        }
    }

    @Override
    public void Purchase(String jsonData) {
        MyLog.d(TAG,jsonData);
        JSONObject data = null;
        // Malformed JSON is logged and the purchase is abandoned before anything is posted to the
        // main thread.
        try {
            data = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG,"解析支付数据失败");
            return;
        }
        // Flattened into a map of strings so each field can be read by key inside the Runnable;
        // the map is final so the anonymous class can capture it.
        final HashMap<String, String> dataMap = convert2StringMap(data);
        MyLog.e(TAG,"解析支付数据成功");
        HeyiJoySDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run(){
                PayParams para = new PayParams();
                para.setProductId(dataMap.get("productId"));
                para.setProductName(dataMap.get("productName"));
                para.setProductDesc(dataMap.get("productDesc"));
                // price, buyNum, coinNum and roleLevel must be present as decimal integer strings,
                // since Integer.parseInt on them runs here on the main thread, outside the try
                // block above.
                para.setPrice(Integer.parseInt(dataMap.get("price")));
                para.setBuyNum(Integer.parseInt(dataMap.get("buyNum")));
                para.setCoinNum(Integer.parseInt(dataMap.get("coinNum")));
                para.setServerId(dataMap.get("serverID"));
                para.setServerName(dataMap.get("serverName"));
                para.setRoleId(dataMap.get("roleID"));
                para.setRoleName(dataMap.get("roleName"));
                para.setRoleLevel(Integer.parseInt(dataMap.get("roleLevel")));
                para.setVip(dataMap.get("vip"));
                para.setOrderID(dataMap.get("orderID"));
                para.setExtension(dataMap.get("extension"));
                // The payment result is delivered asynchronously to onPayResult in the SDK
                // listener, not returned here.
                HeyiJoyPay.getInstance().pay(para);
            }
        });
    }

    @Override
    public void Share(String title, String content, String imgUrl,
                                  String notifyIconText, String sourceUrl, String wxWebUrl) {
        MyLog.d(TAG,"HeyiSDK ShareImp");
        ShareParams shareParams = new ShareParams();
        shareParams.setTitle(title);
        shareParams.setContent(content);
        shareParams.setImgUrl(imgUrl);
        shareParams.setNotifyIconText(notifyIconText);
        shareParams.setSourceUrl(sourceUrl);
        shareParams.setWxWebUrl(wxWebUrl);
        // Unlike the other calls, sharing is invoked directly on the caller's thread; its outcome
        // comes back through onResult and is sent to Unity as ShareResult.
        HeyiJoyShare.getInstance().share(shareParams);
    }

    @Override
    public void ShowAccountCenter() {
        if(HeyiJoyUser.getInstance().isSupport("showAccountCenter")){
            HeyiJoySDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    HeyiJoyUser.getInstance().showAccountCenter();
                }
            });
        }
    }

    @Override
    public Boolean SupportLogout() {
        // Reports the same capability check that Logout uses to decide whether to act.
        return HeyiJoyUser.getInstance().isSupport("logout");
    }

    @Override
    public void SwitchLogin() {
        MyLog.d(TAG,"Android Call SwitchLogin");
        // Switching accounts simply starts a fresh login, so success or failure is again reported
        // through onAuthResult.
        LoginImp();
    }

    @Override
    public void UploadRoleData(String jsonData) throws Exception {
        MyLog.d(TAG,"HeyiJoyChannnelSDKBridge UploadRoleDataImp" + jsonData);
        try{

            JSONObject data = new JSONObject(jsonData);
            final HashMap<String, String> dataMap = convert2StringMap(data);
            MyLog.d(TAG,"解析统计数据成功");

            final UserExtraData extraData = new UserExtraData();
            int dataType = Integer.parseInt(dataMap.get("dataType"));
            extraData.setDataType(dataType);
            extraData.setRoleID(dataMap.get("roleID"));
            extraData.setRoleName(dataMap.get("roleName"));
            extraData.setRoleLevel(dataMap.get("roleLevel"));
            extraData.setServerID(Integer.parseInt(dataMap.get("serverID")));
            extraData.setServerName(dataMap.get("serverName"));
            extraData.setRoleCreateTime(Long.parseLong(dataMap.get("roleCreateTime")));

            // Only report types 4 and 6 carry an extra field: type 4 also requires
            // roleLevelUpTime, and type 6 attaches orderID; any other type sends only the common
            // fields.
            if(dataType == 4){
                extraData.setRoleLevelUpTime(Long.parseLong(dataMap.get("roleLevelUpTime")));
            }
            if(dataType == 6){
                extraData.setOrderId(dataMap.get("orderID"));
            }
            MyLog.d(TAG,"开始数据上报");
            UDAgent.getInstance().submitData(mainActivity, extraData, new CallBack(){
                @Override
                public void callBack(String result) {
                    //数据上报结果回调
                    try{
                        // A null or empty result is treated as a failed submission; the finally
                        // block still logs the result in either case.
                        if(result == null || result.equals("")){
                            MyLog.e(TAG,"数据上报失败, result = null");
                            return;
                        }
                        MyLog.d(TAG,"submitData callBack" + result);
                    }catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        MyLog.d(TAG,"submitData callBack" + result);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            MyLog.e(TAG,"解析统计数据失败");
        }
        finally {
            // The raw input is logged whether parsing succeeded or not.
            MyLog.d(TAG,jsonData);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwarded unchanged so the SDK can receive results of Activities it started, such as
        // login or payment screens.
        HeyiJoySDK.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onApplicationCreate(Application applicationC){
        
    }

    @Override
    public Boolean onBackKeyDown() {
        MyLog.d("HeyiJoySDK", "OnKeyDown:" + KeyEvent.KEYCODE_BACK);
        // Returning true tells the caller the back key was consumed by the SDK's exit flow; false
        // leaves the key to the caller.
        if(HeyiJoyUser.getInstance().isSupport("exit")){
            HeyiJoyUser.getInstance().exit();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onBackPressed(){
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        
    }

    @Override
    public void onCreate(final Context context, final Bundle savedInstanceState){
        // The Context must be an Activity; this cast sits outside the try block, so any other
        // Context type fails before the SDK is touched.
        mainActivity = (Activity)context;

        MyLog.e(TAG,"HeyiJoySDKBridge onCreate");
        try {
            // The listener is registered before init so that callbacks raised during
            // initialization are not missed.
            HeyiJoySDK.getInstance().setSDKListener(new IHeyiJoySDKListener() {

                @Override
                public void onInitResult(InitResult result) {
                }

                @Override
                public void onLoginResult(String resultStr) {
                    MyLog.d("HeyiJoySDK", "The sdk login result is " + resultStr);
                    // The posted Runnable is empty, so a login result only produces the log line;
                    // the real login handling happens in onAuthResult.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onPayResult(PayResult payResult) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                @Override
                public void onLogout() {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyLog.d(TAG,"SDK Logout");
                            // An SDK-initiated logout is passed to the bridge's N2LLogout on the
                            // UI thread.
                            N2LLogout();
                        }
                    });
                }

                @Override
                public void onAuthResult(UToken authResult) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyLog.d(TAG,"onAuthResult");
                            // The user id is stored even when authentication fails; the access
                            // token is replaced only on success, and only then is OnLoginSuccess
                            // called.
                            mSdkUid = "" + authResult.getUserID();
                            MyLog.d(TAG,"mSdkUid = " + mSdkUid);
                            if (authResult.isSuc()) {
                                mAccessToken = authResult.getToken();
                                OnLoginSuccess();
                            } else {
                                MyLog.d(TAG,"SDk登录失败");
                                // A failed authentication is handled as a logout rather than as a
                                // separate error path.
                                N2LLogout();
                            }
                        }
                    });
                }

                @Override
                public void onSwitchAccount(String resultStr) {
                }

                @Override
                public void onSwitchAccount() {
                }

                @Override
                public void onResult(int resultCode, String data) {
                    HeyiJoySDK.getInstance().runOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            MyLog.d("HeyiJoySDK", "onResult:" + data);
                            // Codes 1, 2, 4, 10 and 11 are ignored; 5 reports a login failure to
                            // Unity; 23 and 24 send ShareResult true or false; 36 calls
                            // OnApplicationQuit; any other code only logs its data.
                            switch (resultCode) {
                                case 1:
                                case 2:
                                case 4:
                                case 10:
                                case 11:
                                    break;
                                case 5:
                                    SendUnityMessage("N2L_LoginFailed");
                                    break;
                                case 23:
                                    MyLog.d(TAG, "分享成功");
                                    SendUnityMessage("ShareResult", "true");
                                    break;
                                case 24:
                                    SendUnityMessage("ShareResult", "false");
                                    MyLog.d(TAG, "失败");
                                    break;
                                case 36:
                                    MyLog.d(TAG, data);
                                    OnApplicationQuit();
                                    break;
                                default:
                                    MyLog.d(TAG, data);
                                    break;
                            }
                        }
                    });
                }

            });
            // init is called before the SDK's onCreate, and both before the analytics agent is
            // initialized.
            HeyiJoySDK.getInstance().init(mainActivity);
            HeyiJoySDK.getInstance().onCreate();// 生命周期:onCreate

            // 初始化数据统计SDK
            UDAgent.getInstance().init(mainActivity);
            // 横屏游戏
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch ( Exception e ) {
            e.printStackTrace();
            // Any failure during listener setup or initialization is only logged, so the bridge
            // stays in place with the SDK possibly uninitialized.
            MyLog.e(TAG,"onCreate Catch Exception");
        }
    }

    @Override
    public void onDestroy(){
        // This and the following lifecycle methods pass each Activity event straight to the SDK so
        // that its state follows the host Activity.
        HeyiJoySDK.getInstance().onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent){
        HeyiJoySDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onPause(){
        HeyiJoySDK.getInstance().onPause();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults){
        // Permission results are forwarded whole so the SDK can finish any permission request it
        // started itself.
        HeyiJoySDK.getInstance().onRequestPermissionResult(requestCode,permissions,grantResults);
        
    }

    @Override
    public void onRestart(){
        HeyiJoySDK.getInstance().onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceSate){
        
    }

    @Override
    public void onResume(){
        HeyiJoySDK.getInstance().onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        
    }

    @Override
    public void onStart(){
        HeyiJoySDK.getInstance().onStart();
    }

    @Override
    public void onStop(){
        HeyiJoySDK.getInstance().onStop();
    }
}
