// Stand-in for the Rong IM client SDK's file helper: only the cache folder lookup RLog calls.
package io.rong.common;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** Path of the folder {@code dir} inside the app's cache folder, created when missing. */
    public static String getCachePath(Context context, String dir) {
        File folder = new File(context.getCacheDir(), dir);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
