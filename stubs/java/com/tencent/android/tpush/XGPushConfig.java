// Stand-in for the XG push SDK's settings (not served here): the debug switch, and the device token,
// made once per install and kept in the app's shared preferences "XGPush".
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class XGPushConfig {
    static boolean debug;

    public static void enableDebug(Context context, boolean on) {
        debug = on;
    }

    /** The device token, or null before the first registration. */
    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    static String makeToken(Context context) {
        String token = getToken(context);
        if (token == null) {
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            prefs(context).edit().putString("token", token).apply();
        }
        return token;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("XGPush", Context.MODE_PRIVATE);
    }
}
