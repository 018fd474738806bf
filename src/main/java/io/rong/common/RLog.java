/*
 * Routes SDK log output three ways. The d/e/i/v/w helpers forward to Android's Log under one tag,
 * with the caller's tag in brackets. The native listener and f turn structured entries into
 * one-line JSON records that are appended to a file in the cache folder. init must run first: it
 * sets the process name, debuggable flag, monitor level, preferences and file paths that every
 * later write reads. It then either turns native logging off, when the last navigation request is
 * more than three days old, or registers the native listener. In non-debug builds with monitoring
 * on, if two hours have passed since the last saved upload time, init starts a thread that gzips
 * the file, posts it as a multipart upload and deletes both files.
 */
package io.rong.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.rong.imlib.NativeClient;
import io.rong.imlib.NativeObject;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.navigation.NavigationCacheHelper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于 SDK LOG 输出。 该类一般用于 Debug 或调试。
 *
 * App 可以添加自己的 Listener 来拦截 SDK LOG。
 *
 * @see io.rong.imlib.RongIMClient.RCLogInfoListener
 */
public class RLog {

    /**
     * Every Android log line from this class uses this one tag, with the caller's tag put in the
     * message instead; for example d("Conn", "ok") logs "[ Conn ] ok" under this tag.
     */
    private static final String TAG = "RongLog";

    /**
     * Both paths are set by init in the same cache folder: write appends to the .log file, and the
     * upload thread compresses it into the .gz file before sending.
     */
    private static String sLogFilePath;
    private static String sGZipFilePath;
    /**
     * Null until init runs. While it is null, f hands its record to RongIMClient.writeLogFile
     * instead of writing here, and writeFIleInIPC drops its input.
     */
    private static String sProcessName;
    private static SharedPreferences sSharedPreferences;
    /**
     * Set from FLAG_DEBUGGABLE. In debug builds native logging is requested at ALL level, f writes
     * every record, and shouldUpload always refuses.
     */
    private static boolean sIsDebugMode;
    private static final int NO_LOG_NEEDED = 0;
    private static final int CONNECTION_LOG_NEEDED = 1;
    private static final int ALL_LOG_NEEDED = 2;
    /**
     * Level 0, 1 or 2, read from the navigation cache by init. Level 1 keeps only native messages
     * flagged as monitor, or f records that carry a "tag" key. Level 2 keeps every record.
     */
    private static int sMonitorMode = 0;//默认都不记录
    /**
     * Cleared by init when the navigation time is stale; f then returns before doing any work.
     */
    private static boolean sEnableLog2File = true;

    public static int d(String tag, String msg) {
        return Log.d(TAG, "[ " + tag + " ] " + msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(TAG, "[ " + tag + " ] " + msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(TAG, "[ " + tag + " ] " + msg, tr);
    }

    /**
     * Called by the native layer for each log message. The app listener sees the raw text first;
     * the text is then split on ";;;" into a JSON record whose fields depend on the first part.
     */
    private static NativeObject.NativeLogInfoListener sNativeLogListener =
            new NativeObject.NativeLogInfoListener() {
                @Override
                public void OnLogInfo(String message, boolean isMonitor) {
                    if (sLogListener != null) {
                        sLogListener.onRCLogInfoOccurred(message);
                    }
                    Log.d("RongLog", "upload = " + isMonitor + ", " + message);
                    Map<String, Object> map = new LinkedHashMap<>();
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
                    TimeZone timeZone = TimeZone.getTimeZone("gmt");
                    sdf.setTimeZone(timeZone);
                    Date date = new Date();
                    map.put("time", sdf.format(date));
                    // Example: "P-code-C;;;connect;;;7" gives tag, action and code. split drops
                    // trailing empty parts, so "P-more-C;;;a;;;1;;;" has only three parts and
                    // falls to the parse-error branch. A message made only of separators gives an
                    // empty array.
                    String[] values = message.split(";;;");
                    if (values.length == 0) {
                        map.put("error", "parse error");
                        map.put("values", message);
                    } else if (values[0].equals("P-code-C") && values.length == 3) {
                        map.put("tag", values[0]);
                        map.put("action", values[1]);
                        map.put("code", values[2]);
                    } else if (values[0].equals("P-reason-C") && values.length == 3) {
                        map.put("tag", values[0]);
                        map.put("action", values[1]);
                        map.put("reason", values[2]);
                    } else if (values[0].equals("P-more-C") && values.length == 4) {
                        map.put("tag", values[0]);
                        map.put("action", values[1]);
                        map.put("code", values[2]);
                        map.put("reason", values[3]);
                    } else {
                        map.put("error", "parse error");
                        map.put("values", message);
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        Iterator iter = map.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entryMap = (Map.Entry) iter.next();
                            jsonObject.put((String) entryMap.getKey(), entryMap.getValue());
                        }
                        // Unlike f, a debug build here keeps only messages flagged as monitor.
                        if ((sIsDebugMode && isMonitor) ||
                                sMonitorMode == ALL_LOG_NEEDED || (sMonitorMode == CONNECTION_LOG_NEEDED && isMonitor)) {
                            //debug 模式记录重连日志
                            //固定更新记录所有日志
                            write(jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * keys is a colon-separated list matched by position to values. For example, f("tag:action",
     * "P", "x") records time, tag=P and action=x. A null value is replaced with "null" in the
     * varargs array itself.
     */
    public static void f(String keys, Object... values) {
        if (!sEnableLog2File) {
            return;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        TimeZone timeZone = TimeZone.getTimeZone("gmt");
        sdf.setTimeZone(timeZone);
        Date date = new Date();
        map.put("time", sdf.format(date));
        String mKeys[] = keys.split(":");
        // On a count mismatch the values are joined with colons and the last colon removed;
        // f("a:b", 1) records error, keys "a:b" and values "1". "".split(":") gives one empty key,
        // so f("") with no values is also a mismatch, and its values stay empty.
        if (mKeys.length != values.length) {
            StringBuilder vs = new StringBuilder();
            for (Object value : values) {
                vs.append(String.valueOf(value)).append(":");
            }
            if (values.length > 0) {
                vs.deleteCharAt(vs.length() - 1);
            }
            map.put("error", "key-value mismatch");
            map.put("keys", keys);
            map.put("values", vs);
        } else {
            for (int i = 0; i < mKeys.length; i++) {
                if (values[i] == null) {
                    values[i] = "null";
                }
                map.put(mKeys[i], values[i]);
            }
        }
        try {
            JSONObject jsonObject = new JSONObject();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entryMap = (Map.Entry) iter.next();
                jsonObject.put((String) entryMap.getKey(), entryMap.getValue());
            }
            // Before init there is no process name, so the record goes through the client without
            // the monitor-level check. After init it is written only in debug builds, at level 2,
            // or at level 1 when the record has a "tag" key.
            if (sProcessName == null) {
                if (RongIMClient.getInstance() != null) {
                    RongIMClient.getInstance().writeLogFile(jsonObject.toString());
                }
            } else if (sIsDebugMode ||
                    sMonitorMode == ALL_LOG_NEEDED ||
                    (sMonitorMode == CONNECTION_LOG_NEEDED && map.containsKey("tag"))) {
                write(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int i(String tag, String msg) {
        return Log.i(TAG, "[ " + tag + " ] " + msg);
    }

    /**
     * Order matters here: the preferences must be loaded before isOutOfDate and shouldUpload read
     * them, and the file paths must be set before the upload thread starts.
     */
    public static void init(Context context) {
        Log.d(TAG, "RLog init.");
        Context appContext = context.getApplicationContext();

        sProcessName = SystemUtils.getCurrentProcessName(appContext);
        sIsDebugMode = isApkInDebugMode(appContext);
        sSharedPreferences = appContext.getSharedPreferences("Log2File", Context.MODE_PRIVATE);
        sMonitorMode = NavigationCacheHelper.getLogMonitor(appContext);

        sLogFilePath = FileUtils.getCachePath(appContext, "ronglog") + "/RongLog.log";
        sGZipFilePath = FileUtils.getCachePath(appContext, "ronglog") + "/RongLog.gz";

        // A stale navigation time disables both f and native logging for this process until the
        // next init.
        if (isOutOfDate()) {
            sEnableLog2File = false;
            disableLogFile();
        } else {
            // The native level depends only on the debug flag, not on sMonitorMode; the monitor
            // level is applied later, in the listener.
            NativeClient.getInstance().setLogStatus(sIsDebugMode ? ALL_LOG_NEEDED : CONNECTION_LOG_NEEDED, sNativeLogListener);
            // The upload runs on its own thread so init never waits on network or file I/O. Its
            // start time is saved for the two-hour check of shouldUpload.
            if (shouldUpload()) {
                sSharedPreferences.edit().putLong("LAST_UPLOAD_TIME", System.currentTimeMillis()).apply();
                new UploadFile().start();
            }
        }
    }

    /**
     * Any failure reading the application info counts as a release build.
     */
    private static boolean isApkInDebugMode(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void disableLogFile() {
        NativeClient.getInstance().setLogStatus(NO_LOG_NEEDED, sNativeLogListener);
    }

    /**
     * 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. A stored 0 means no request was ever
     * recorded, so it never counts as stale. A request four days ago returns true.
     */
    private static boolean isOutOfDate() {
        long lastRequestTime = sSharedPreferences.getLong("LAST_REQUEST_NAVI", 0L);
        if (lastRequestTime != 0L && System.currentTimeMillis() - lastRequestTime > 3 * 24 * 60 * 60 * 1000) {
            Log.d(TAG, "Last request navi over 3 days. Turn off Log2Write.");
            return true;
        }
        return false;
    }

    /**
     * Saves the current time for the three-day check that isOutOfDate makes at the next init. It
     * needs init to have loaded the preferences first.
     */
    public static void refreshLastRequestNaviTime() {
        sSharedPreferences.edit().putLong("LAST_REQUEST_NAVI", System.currentTimeMillis()).apply();
    }

    /**
     * Receives each raw native message before parsing; setting null stops the forwarding.
     */
    private static RongIMClient.RCLogInfoListener sLogListener;

    public static void setLogListener(RongIMClient.RCLogInfoListener logListener) {
        sLogListener = logListener;
    }

    /**
     * TWO_HOURS is 7,200,000 ms. With no stored time the difference is the whole epoch time, so
     * the first eligible init uploads.
     */
    private static boolean shouldUpload() {
        //debug 模式或者无日志记录功能不上传
        if (sIsDebugMode || sMonitorMode == NO_LOG_NEEDED) {
            return false;
        }
        int TWO_HOURS = 2 * 60 * 60 * 1000;
        long lastUploadTime = sSharedPreferences.getLong("LAST_UPLOAD_TIME", 0L);
        if (System.currentTimeMillis() - lastUploadTime >= TWO_HOURS) {
            return true;
        }
        return false;
    }

    public static int v(String tag, String msg) {
        return Log.v(TAG, "[ " + tag + " ] " + msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(TAG, "[ " + tag + " ] " + msg);
    }

    /**
     * Runs off the init thread. It returns early when there is no log file, and otherwise always
     * ends by removing the local files.
     */
    private static class UploadFile extends Thread {
        @Override
        public void run() {
            d(TAG, "RLog start upload log file.");
            File logFile = null;
            File gzipFile = null;
            InputStream inputStream = null;
            DataOutputStream outputStream = null;
            HttpURLConnection conn = null;
            try {
                logFile = new File(sLogFilePath);
                if (!logFile.exists()) {
                    return;
                }
                gzipLogFile();
                gzipFile = new File(sGZipFilePath);

                // A new random boundary for each upload separates the file part; the closing
                // boundary line ends with an extra "--", as multipart form data requires.
                String BOUNDARY = UUID.randomUUID().toString();
                String PREFIX = "--";
                String LINE_END = "\r\n";
                String CONTENT_TYPE = "multipart/form-data";

                URL url = new URL("https://feedback.example");
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");

                conn.setRequestProperty("RC-App-Key", NativeClient.getInstance().getAppKey());
                conn.setRequestProperty("RC-User-Token", NativeClient.getInstance().getToken());
                conn.setRequestProperty("RC-SDK-Version", "2.8.11");
                conn.setRequestProperty("RC-Platform", "Android");

                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Content-Type", CONTENT_TYPE + "; boundary=" + BOUNDARY);

                // Body order: boundary line, part headers naming the file deviceId_timestamp.zip,
                // a blank line, the gzip bytes, then the closing boundary.
                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(PREFIX + BOUNDARY + LINE_END);
                outputStream.writeBytes("Content-Disposition: form-data; " +
                        "name=\"fileLog\"; " +
                        "filename=\"" + NativeClient.getInstance().getDeviceId() +
                        "_" + Long.toString(System.currentTimeMillis()) + ".zip\"" + LINE_END);
                outputStream.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);

                inputStream = new FileInputStream(gzipFile);

                int bytesRead;
                byte[] buffer = new byte[1024];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.writeBytes(LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END);
                outputStream.flush();

                // getResponseCode completes the request and reads the status, which is only
                // logged; any non-success status is not retried.
                Log.d(TAG,"RLog UploadFile log end. code = " + conn.getResponseCode());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "RLog UploadFile log failed.");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (gzipFile != null) {
                    gzipFile.delete();
                }
                if (logFile != null) {
                    logFile.delete();
                }
            }
        }

        /**
         * Overwrites any earlier .gz file with a compressed copy of the whole log.
         */
        private static void gzipLogFile() throws IOException {
            byte[] buffer = new byte[1024];
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(sGZipFilePath));
                 FileInputStream in = new FileInputStream(sLogFilePath)) {
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // finish writes the gzip trailer; try-with-resources then closes both streams,
                // even when a read or write throws.
                out.finish();
            }
        }
    }

    /**
     * Appends one JSON record per line, creating the file if it is absent. An IOException is
     * printed and the record is lost.
     */
    private static void write(String info) {
        File file = new File(sLogFilePath);
        try {
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true))) {
                bufferedWriter.write(info);
                bufferedWriter.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only once init has set the process name in this process; before that the info is
     * dropped.
     */
    public static void writeFIleInIPC(String info) {
        if (sProcessName != null) {
            write(info);
        }
    }
}
