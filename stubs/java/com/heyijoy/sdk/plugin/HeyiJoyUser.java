// Stand-in for the HeyiJoy channel SDK's user plugin (sign-in screens of the channel; plain): the
// features the channel supports are login, logout and the account center, exit when a test turns it
// on; login answers "not signed in" (result 5) unless a test's own call signed an account in, else it
// reports the login and then the verification of its session; logout ends the session and reports
// onLogout; exit reports result 36; the account center writes a record line under "HeyiJoySDK".
package com.heyijoy.sdk.plugin;

import android.util.Log;

import com.heyijoy.sdk.HeyiJoySDK;
import com.heyijoy.sdk.verify.UToken;

import java.util.HashSet;
import java.util.Set;

public class HeyiJoyUser {
    private static HeyiJoyUser instance;

    private final HeyiJoySDK sdk = HeyiJoySDK.getInstance();
    private final Set<String> features = new HashSet<>();
    private int userID;
    private String sid;

    private HeyiJoyUser() {
        features.add("login");
        features.add("logout");
        features.add("showAccountCenter");
    }

    /** One per SDK: a restarted SDK has a new user plugin. */
    public static HeyiJoyUser getInstance() {
        if (instance == null || instance.sdk != HeyiJoySDK.getInstance()) {
            instance = new HeyiJoyUser();
        }
        return instance;
    }

    public boolean isSupport(String feature) {
        return features.contains(feature);
    }

    /** A test's call: the channel offers or lacks a feature (some channels have their own exit screen). */
    public void setSupport(String feature, boolean supported) {
        if (supported) {
            features.add(feature);
        } else {
            features.remove(feature);
        }
    }

    /** A test's call: the player signs an account in on the SDK's screen. */
    public void signIn(int userID) {
        this.userID = userID;
        this.sid = UToken.openSession(userID);
    }

    /** A test's call: the account server ends the session (signed in elsewhere); its next check fails. */
    public void expireSession() {
        UToken.closeSession(sid);
    }

    public void login() {
        if (sid == null) {
            sdk.getSDKListener().onResult(5, "not signed in");
            return;
        }
        sdk.getSDKListener().onLoginResult("{\"userID\":" + userID + ",\"sid\":\"" + sid + "\"}");
        sdk.getSDKListener().onAuthResult(UToken.verify(userID, sid));
    }

    public void logout() {
        UToken.closeSession(sid);
        sid = null;
        sdk.getSDKListener().onLogout();
    }

    public void exit() {
        sdk.getSDKListener().onResult(36, "exit");
    }

    public void showAccountCenter() {
        Log.i(HeyiJoySDK.TAG, "account center of " + (sid == null ? "nobody" : String.valueOf(userID)));
    }
}
