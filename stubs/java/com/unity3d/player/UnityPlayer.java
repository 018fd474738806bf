// Stand-in for Unity's Android player (the host program, not rebuilt here): it hosts nothing and
// writes each message meant for the game's scripts as one logcat line under the tag "Unity", so the
// example can print it and tests can read it.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer {

    public UnityPlayer(Context context) {
    }

    /** Logs "gameObject.method(arg)", which is what the game's GameObject would receive. */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
    }
}
