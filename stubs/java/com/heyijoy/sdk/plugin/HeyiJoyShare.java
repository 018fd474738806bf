// Stand-in for the HeyiJoy channel SDK's share plugin (plain): with no share target here a share fails
// (result 24); once a test's own call names a target it succeeds (result 23).
package com.heyijoy.sdk.plugin;

import com.heyijoy.sdk.HeyiJoySDK;
import com.heyijoy.sdk.ShareParams;

public class HeyiJoyShare {
    private static HeyiJoyShare instance;

    private final HeyiJoySDK sdk = HeyiJoySDK.getInstance();
    private String target;

    public static HeyiJoyShare getInstance() {
        if (instance == null || instance.sdk != HeyiJoySDK.getInstance()) {
            instance = new HeyiJoyShare();
        }
        return instance;
    }

    /** A test's call: a share target (an installed app) is there. */
    public void setShareTarget(String target) {
        this.target = target;
    }

    public void share(ShareParams params) {
        if (target == null) {
            sdk.getSDKListener().onResult(24, "no share target");
        } else {
            sdk.getSDKListener().onResult(23, "shared to " + target + ": " + params);
        }
    }
}
