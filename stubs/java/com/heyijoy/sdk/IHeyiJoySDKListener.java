// Stand-in for the HeyiJoy channel SDK (not served here): the listener the game registers for the
// SDK's results.
package com.heyijoy.sdk;

import com.heyijoy.sdk.verify.UToken;

public interface IHeyiJoySDKListener {
    void onInitResult(InitResult result);

    void onLoginResult(String result);

    void onPayResult(PayResult result);

    void onLogout();

    void onAuthResult(UToken authResult);

    void onSwitchAccount(String result);

    void onSwitchAccount();

    /** Coded results: 5 login failed, 23 share done, 24 share failed, 36 the player left through the exit screen. */
    void onResult(int resultCode, String data);
}
