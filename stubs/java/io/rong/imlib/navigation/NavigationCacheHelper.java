// Stand-in for the Rong IM client SDK's navigation cache: the log monitor setting RLog reads.
package io.rong.imlib.navigation;

import android.content.Context;

public class NavigationCacheHelper {

    /** Where the navigation settings are cached; nothing is cached until something stores them. */
    public static final String PREFS = "NavigationCache";
    public static final String KEY_LOG_MONITOR = "logMonitor";

    /** The cached log monitor mode: 0 no file log, 1 connection lines, 2 every line. */
    public static int getLogMonitor(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LOG_MONITOR, 0);
    }
}
