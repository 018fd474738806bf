// Stand-in for the HeyiJoy channel SDK's core (the channel's sign-in, billing, analytics and share
// servers can't be reached here; this is plain): it keeps the application and the game's listener,
// reads the app id and channel from the manifest settings HEYIJOY_APPID and
// HEYIJOY_CHANNEL, posts runOnMainThread to the main looper, and writes a record line of each
// lifecycle call it takes under the logcat tag "HeyiJoySDK".
package com.heyijoy.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class HeyiJoySDK {
    public static final String TAG = "HeyiJoySDK";

    private static HeyiJoySDK instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application application;
    private IHeyiJoySDKListener listener;

    public static HeyiJoySDK getInstance() {
        if (instance == null) {
            instance = new HeyiJoySDK();
        }
        return instance;
    }

    /** The application starts a new SDK, as a new process would have. */
    static void start(Application app) {
        instance = new HeyiJoySDK();
        instance.application = app;
    }

    public Application getApplication() {
        return application;
    }

    public IHeyiJoySDKListener getSDKListener() {
        return listener;
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public int getAppID() {
        return setting("HEYIJOY_APPID");
    }

    public int getCurrChannel() {
        return setting("HEYIJOY_CHANNEL");
    }

    private int setting(String key) {
        try {
            return application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setSDKListener(IHeyiJoySDKListener listener) {
        this.listener = listener;
    }

    public void init(Activity activity) {
        Log.i(TAG, "init " + activity.getClass().getName());
        if (listener != null) {
            listener.onInitResult(new InitResult());
        }
    }

    public void onCreate() { Log.i(TAG, "onCreate"); }
    public void onStart() { Log.i(TAG, "onStart"); }
    public void onRestart() { Log.i(TAG, "onRestart"); }
    public void onResume() { Log.i(TAG, "onResume"); }
    public void onPause() { Log.i(TAG, "onPause"); }
    public void onStop() { Log.i(TAG, "onStop"); }
    public void onDestroy() { Log.i(TAG, "onDestroy"); }
    public void onNewIntent(Intent intent) { Log.i(TAG, "onNewIntent " + intent.getAction()); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult " + requestCode + " " + Arrays.toString(permissions) + " "
                + Arrays.toString(grantResults));
    }
}
