// Stand-in for the HeyiJoy channel SDK's analytics agent (its data server; plain): once initialised
// it takes role and custom records and calls back on the main looper with a text record of what it
// took; before init it takes nothing and calls back with "". The account-transplant data it is given
// goes into each record after it.
package com.heyijoy.sdk.analytics;

import android.app.Activity;
import android.content.Context;

import com.heyijoy.sdk.CallBack;
import com.heyijoy.sdk.HeyiJoySDK;
import com.heyijoy.sdk.UserExtraData;

public class UDAgent {
    private static UDAgent instance;

    private final HeyiJoySDK sdk = HeyiJoySDK.getInstance();
    private boolean initialised;
    private String block = "";

    public static UDAgent getInstance() {
        if (instance == null || instance.sdk != HeyiJoySDK.getInstance()) {
            instance = new UDAgent();
        }
        return instance;
    }

    public void init(Activity activity) {
        initialised = true;
    }

    public void initBlock(String accountInfo) {
        block = ";block=" + accountInfo;
    }

    public void submitData(Activity activity, UserExtraData data, CallBack callBack) {
        answer(data.toString(), callBack);
    }

    public void customData(Context context, String dataType, String description, CallBack callBack) {
        answer("custom=" + dataType + ";description=" + description, callBack);
    }

    private void answer(String record, final CallBack callBack) {
        final String result = initialised ? record + block : "";
        sdk.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callBack.callBack(result);
            }
        });
    }
}
