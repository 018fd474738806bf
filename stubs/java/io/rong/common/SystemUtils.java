// Stand-in for the Rong IM client SDK's system helper: only the process-name lookup RLog calls.
package io.rong.common;

import android.app.ActivityManager;
import android.content.Context;

public class SystemUtils {

    /** Name of the running process with this pid, or null when the system lists none. */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
