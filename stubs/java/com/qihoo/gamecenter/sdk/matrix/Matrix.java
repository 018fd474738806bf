// Stand-in for the Qihoo 360 game SDK (sign-in, plain): Matrix starts the SDK's ContainerActivity with
// the intent it is given and keeps the dispatcher callback and the game's platform callback; nobody
// signs in here, so the screen gives a result only when a test calls finishScreen. statEventInfo keeps the last event it was handed, and
// every other call is written as one logcat line under the tag "Matrix".
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.Map;

public class Matrix {

    public static final String TAG = "Matrix";

    private static IDispatcherCallback screenCallback;
    private static CPCallBackMgr.MatrixCallBack platformCallback;
    private static Map<String, Object> statEvent;

    public static void initInApplication(Application application) {
        Log.i(TAG, "initInApplication(" + application.getClass().getName() + ")");
    }

    public static void setActivity(Activity activity, CPCallBackMgr.MatrixCallBack callBack) {
        Log.i(TAG, "setActivity(" + activity.getClass().getSimpleName() + ")");
        platformCallback = callBack;
    }

    /**
     * A test's call: the platform asks the game to run a function, through the callback that
     * setActivity kept.
     */
    public static void platformRequest(Context context, int functionCode, String data) {
        platformCallback.execute(context, functionCode, data);
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        screenCallback = callback;
        context.startActivity(intent);
    }

    /**
     * A test's call: closes the SDK screen that is open and hands its result to the callback kept
     * when it was started. The callback may start another screen.
     */
    public static void finishScreen(String result) {
        IDispatcherCallback callback = screenCallback;
        screenCallback = null;
        if (ContainerActivity.shown != null) {
            ContainerActivity.shown.finish();
        }
        if (callback != null) {
            callback.onFinished(result);
        }
    }

    public static void statEventInfo(Context context, Map<String, Object> event) {
        statEvent = event;
    }

    /** The last event statEventInfo was handed (for tests). */
    public static Map<String, Object> getStatEvent() {
        return statEvent;
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
    }

    public static void destroy(Context context) {
        Log.i(TAG, "destroy");
    }
}
