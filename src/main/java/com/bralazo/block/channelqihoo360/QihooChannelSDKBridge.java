/*
 * Connects the game's channel bridge base class to the Qihoo 360 game SDK. Host lifecycle events
 * are forwarded to Matrix, and login, account switch, quit and role-data upload become SDK screen
 * launches or a stat call. Each screen is started with a ContainerActivity intent whose
 * function_code selects it. Its JSON result comes back through one of the IDispatcherCallback
 * fields built in the constructor, which store the token in the inherited mAccessToken and report
 * through inherited hooks such as OnLoginSuccess or OnSwitchLogin. onApplicationCreate and
 * onCreate must run first, because they set the application and context that later calls use.
 */
package com.bralazo.block.channelqihoo360;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.bralazo.block.ChannelSDKBridge;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QihooChannelSDKBridge extends ChannelSDKBridge {
    private final String TAG = "QihooChannelSDKBridge";
    /**
     * Set only in onCreate; every Matrix lifecycle forward casts it to Activity, so it must be the
     * host activity.
     */
    private Context context;
    private Application application;

    /**
     * Not changed anywhere in this class; it is passed as screen_orientation to the login, switch
     * and quit screens.
     */
    boolean isLandScape = true;
    /**
     * Becomes true only when the offline-capable login result reports mode "offline", and is
     * cleared on each login attempt and on each normal login result.
     */
    private boolean mIsInOffline;

    protected CPCallBackMgr.MatrixCallBack mSDKCallback;
    private IDispatcherCallback mLoginCallback;
    private IDispatcherCallback mLoginCallbackSupportOffline;
    private IDispatcherCallback mAccountSwitchCallback;
    private IDispatcherCallback mAccountSwitchSupportOfflineCB;

    private IDispatcherCallback mQuitCallback;

    public QihooChannelSDKBridge(){
        mLoginCallback = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                // A result without an errno field counts as a cancel, so the login screen is
                // reopened until a usable token arrives. Setting loginArgs to "false" first makes
                // getLoginIntent send try_auto_login=false, so the reopened screen does not try
                // auto-login again.
                if (isCancelLogin(data)) {
                    // 点击取消按钮后重新打开登录界面
                    Log.d(TAG, "Click Cancel Login");
                    loginArgs = "false";
                    doSdkLogin(isLandScape);
                }
                else {
                    Log.d(TAG, "mLoginCallback" + data);
                    mIsInOffline = false;
                    // Null when the result lacks data.access_token; the isEmpty check below treats
                    // null and "" the same way.
                    mAccessToken = parseAccessTokenFromLoginResult(data);
                    Log.d(TAG, "mAccessToken:" + data);
                    if (!TextUtils.isEmpty(mAccessToken)){
                        OnLoginSuccess();

                    }else {
                        Log.d(TAG, "mAccessToken 有误");
                        // A result with no token is handled like a cancel: the screen is reopened
                        // with auto-login off.
                        loginArgs = "false";
                        doSdkLogin(isLandScape);
                    }
                }
            }
        };

        mLoginCallbackSupportOffline = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (isCancelLogin(data)) {
                    // 点击取消按钮,关闭登录界面
                    return;
                }

                // 如果当前处于离线模式，则只记录离线状态
                try {
                    // getJSONObject throws when "data" is missing, so such a result goes to the
                    // catch and is dropped instead of being passed to mLoginCallback.
                    JSONObject json = new JSONObject(data);
                    JSONObject qjson = json.getJSONObject("data");
                    String mode = qjson.optString("mode", "");
                    if (!TextUtils.isEmpty(mode) && mode.equals("offline")) {
                        mIsInOffline = true;
                    }
                    else {
                        // 否则按普通登录结果处理
                        mLoginCallback.onFinished(data);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "mLoginCallbackSupportOffline exception", e);
                    return;
                }
            }
        };

        mAccountSwitchCallback = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (isCancelLogin(data)) {
                    // 点击取消按钮,关闭登录界面
                    return;
                }

                // 切换账号，走OnSwitchLogin回调
                mAccessToken = parseAccessTokenFromLoginResult(data);
                // When the token is missing, it is reset to "" rather than left null, and
                // OnSwitchLogin still fires, so listeners see an empty token instead of no call at
                // all.
                if (!TextUtils.isEmpty(mAccessToken)){
                    OnSwitchLogin();
                }else {
                    Toast.makeText(context, "get access_token failed!", Toast.LENGTH_LONG).show();
                    mAccessToken = "";

                    OnSwitchLogin();
                }
            }
        };

        mAccountSwitchSupportOfflineCB = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (isCancelLogin(data)) {
                    // 点击取消按钮,关闭登录界面
                    return;
                }

                // No hook runs on either branch; this callback only updates mAccessToken and shows
                // a toast on failure.
                mAccessToken = parseAccessTokenFromLoginResult(data);
                if (TextUtils.isEmpty(mAccessToken)) {
                    Toast.makeText(context, "get access_token failed!", Toast.LENGTH_LONG).show();
                }
            }
        };

        mQuitCallback = new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                Log.d(TAG, "mQuitCallback, data is " + data);
                JSONObject jsonRes;
                try {
                    jsonRes = new JSONObject(data);
                    // A missing "which" gives -1, which falls to default, so only an explicit 0
                    // keeps the game running. For example, which=1 or no field calls
                    // OnApplicationQuit. A result that is not valid JSON is caught and quits
                    // nothing.
                    int which = jsonRes.optInt("which", -1);
                    //sdk内部调试日志，不需要处理
                    @SuppressWarnings("unused")
                    String label = jsonRes.optString("label");
                    switch (which) {
                        case 0:
                            break;
                        default:
                            OnApplicationQuit();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        mSDKCallback = new CPCallBackMgr.MatrixCallBack() {
            @Override
            public void execute(Context cntext, int funcCode, String arg2) {
                // 258 is the same function_code that getSwitchAccountIntent sends; the SDK's other
                // function codes are ignored.
                if (funcCode == 258) { // 切换账号
                    doSdkSwitchAccount(true);
                }
            }
        };

    }

    private  Intent getLoginIntent(boolean isLandScape) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandScape);
        intent.putExtra("function_code", 257);
        intent.putExtra("login_show_close_icon", true);// 设置展现关闭按钮
        intent.putExtra("support_offline", false); // 设置支持离线模式
        intent.putExtra("show_autologin_switch", true);
        // Only the exact string "true" turns auto-login on; this class itself only ever sets
        // loginArgs to "false".
        intent.putExtra("try_auto_login", loginArgs.equals("true"));
        intent.putExtra("hide_wellcom", true);
        intent.putExtra("show_dlg_on_failed_autologin", true);
        return intent;
    }

    private Intent getSwitchAccountIntent(boolean isLandScape) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandScape);
        intent.putExtra("function_code", 258);
        intent.putExtra("login_show_close_icon", true);// 设置展现关闭按钮
        intent.putExtra("support_offline", false); // 设置支持离线模式
        intent.putExtra("hide_wellcom", true);
        return intent;
    }

    /**
     * Example: {"errno":0} gives false and {} gives true. Text that is not JSON also gives false,
     * so an unparseable result goes on to token parsing.
     */
    private boolean isCancelLogin(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int errno = json.optInt("errno", -1);
            if (-1 == errno)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    private String parseAccessTokenFromLoginResult(String data) {
        String access_token = null;
        try {
            JSONObject json = new JSONObject(data);
            JSONObject qjson = json.getJSONObject("data");
            access_token = qjson.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return access_token;
    }

    @Override
    public void LoginImp() {
        Log.d(TAG, "LoginImp");
        doSdkLogin(isLandScape);
    }

    @Override
    public void Logout() {
        // Logout opens the switch-account screen, so its result arrives through
        // mAccountSwitchCallback and ends in OnSwitchLogin.
        doSdkSwitchAccount(isLandScape);
    }

    protected void doSdkLogin(boolean isLandScape){
        mIsInOffline = false;

        Intent intent = getLoginIntent(isLandScape);
        IDispatcherCallback cb = mIsInOffline ? mLoginCallbackSupportOffline : mLoginCallback;
        Matrix.execute(context, intent, cb);

    }

    protected void doSdkQuit(boolean isLandScape){
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2050);
        bundle.putString("ui_background_pictrue", "");
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(context, intent, mQuitCallback);
    }

    protected void doSdkSwitchAccount(boolean isLandScape) {
        Intent intent = getSwitchAccountIntent(isLandScape);
        Matrix.invokeActivity(context, intent, mAccountSwitchCallback);
    }

    @Override
    public void UploadRoleData(String eventData) {
        Log.d("360channelSdk","UploadRoleDataImp");
        Log.d(TAG,eventData);
        //解析json数据 放入HashMap

        JSONObject jsonObject;
        try {
            // Invalid JSON returns here, before anything is uploaded.
            jsonObject = new JSONObject(eventData);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG,"解析失败");
            return;
        }

        Map<String,Object> eventDataMap = new HashMap<String, Object>();
        //解析json数据
        Map<String,Object> unfilled = convert2String2ObjectMap(jsonObject);
        Log.e(TAG,"解析成功");
        //复制数据, eventType改名为type
        for (Map.Entry<String,Object> entry : unfilled.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only the key is renamed. For example, {"eventType":"levelup"} is copied as
            // {"type":"levelup"}.
            if (key.equals("eventType")){
                eventDataMap.put("type",value);
            }else {
                eventDataMap.put(key,value);
            }
         }
        //补缺数据
        eventDataMap.put("zoneid",0);
        eventDataMap.put("zonename","无");
        eventDataMap.put("professionid",0);
        eventDataMap.put("profession","无");
        eventDataMap.put("power",0);
        eventDataMap.put("vip",0);

        Map<String,Object> balanceMap = convert2String2ObjectMap(jsonObject);
        balanceMap.put("balanceid",0);
        balanceMap.put("balancename","rmb");
        balanceMap.put("balancenum",0);
        eventDataMap.put("balance",balanceMap);
        eventDataMap.put("partyid",0);
        eventDataMap.put("partyname","无");
        eventDataMap.put("partyroleid",0);
        eventDataMap.put("partyrolename","无");
        convert2String2ObjectMap(jsonObject);
        eventDataMap.put("friendlist","无");
        //上传
        Matrix.statEventInfo(application,eventDataMap);
        Log.e(TAG,"数据上传成功");
    }

    @Override
    public void SwitchLogin() {
        // Always requests landscape, whatever isLandScape holds.
        doSdkSwitchAccount(true);
    }

    @Override
    public void onCreate(Context activity,Bundle savedInstanceState) {
        context = activity;
        // Registering mSDKCallback here lets switch-account requests started by the SDK (code 258)
        // reach doSdkSwitchAccount.
        Matrix.setActivity((Activity)activity,mSDKCallback);
        ((Activity)activity).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onResume() {
        Matrix.onResume((Activity)context);
    }

    @Override
    public void onPause() {
        Matrix.onPause((Activity)context);
    }

    @Override
    public void onStart() {
        Matrix.onStart((Activity)context);
    }

    @Override
    public void onStop() {
        Matrix.onStop((Activity)context);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestart() {
        Matrix.onRestart((Activity)context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Matrix.onActivityResult((Activity) context,requestCode,resultCode,intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Matrix.onNewIntent((Activity)context,intent);
    }

    @Override
    public void onDestroy() {
        // Like the other lifecycle forwards, this relies on onCreate having set context.
        Matrix.destroy(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onApplicationCreate(Application application) {
        // The SDK is initialised before the application is stored; UploadRoleData later reads the
        // stored reference.
        Matrix.initInApplication(application);
        this.application = application;
    }

    @Override
    public Boolean onBackKeyDown() {
        // Returning true consumes the back key. Whether the game actually quits is decided later
        // by mQuitCallback from the dialog's "which" value.
        doSdkQuit(isLandScape);
        return true;
    }

    @Override
    public void onBackPressed() {

    }

}
