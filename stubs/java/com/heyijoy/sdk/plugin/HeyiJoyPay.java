// Stand-in for the HeyiJoy channel SDK's pay plugin (the channel's billing; plain): every order
// answers unpaid, and its text record is written under the logcat tag "HeyiJoySDK".
package com.heyijoy.sdk.plugin;

import android.util.Log;

import com.heyijoy.sdk.HeyiJoySDK;
import com.heyijoy.sdk.PayParams;
import com.heyijoy.sdk.PayResult;

public class HeyiJoyPay {
    private static HeyiJoyPay instance;

    private final HeyiJoySDK sdk = HeyiJoySDK.getInstance();

    public static HeyiJoyPay getInstance() {
        if (instance == null || instance.sdk != HeyiJoySDK.getInstance()) {
            instance = new HeyiJoyPay();
        }
        return instance;
    }

    public void pay(PayParams params) {
        Log.i(HeyiJoySDK.TAG, "pay unpaid " + params);
        sdk.getSDKListener().onPayResult(new PayResult());
    }
}
