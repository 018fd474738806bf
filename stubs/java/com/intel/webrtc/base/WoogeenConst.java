package com.intel.webrtc.base;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the base WebRTC SDK's constants (com.intel.webrtc.base, small working
 * replacement): the user agent a client reports when it joins, as JSON text.
 */
public final class WoogeenConst {
    public static final String userAgent = makeUserAgent();

    private WoogeenConst() {
    }

    private static String makeUserAgent() {
        try {
            JSONObject sdk = new JSONObject().put("type", "Android").put("version", "stand-in");
            JSONObject os = new JSONObject().put("name", "Android").put("version", String.valueOf(Build.VERSION.RELEASE));
            return new JSONObject().put("sdk", sdk).put("os", os).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
