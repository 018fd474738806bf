/*
 * Sends every log level to Unity: d, e, i and w all call LogToUnity, which posts to the
 * ChannelSDKProxy GameObject's AndroidLogResp.
 */
package com.bralazo.block;

import com.unity3d.player.UnityPlayer;

public class MyLog {

    public static void d(String tag, String msg) {

        LogToUnity(tag, msg);

    }

    public static void e(String tag, String msg) {

        LogToUnity(tag, msg);

    }

    public static void i(String tag, String msg) {

        LogToUnity(tag, msg);

    }

    public static void w(String tag, String msg) {

        LogToUnity(tag, msg);

    }

    final static String UnityMsgHandler = "ChannelSDKProxy";

    static void LogToUnity(String filter, String msg) {

        // No separator between parts: tag A and msg B give tag=Amsg=B.
        String res = "tag=" + filter + "msg=" + msg;
        UnityPlayer.UnitySendMessage(UnityMsgHandler, "AndroidLogResp", res);

    }

}
