// Stand-in for the Rong IM client SDK's native layer: it holds the app key, the connection's token
// and the device id, and hands its log lines ("tag;;;action;;;code" and the like) to the listener
// that setLogStatus registered, as far as the log level asks for them.
package io.rong.imlib;

public class NativeClient {

    private static final NativeClient INSTANCE = new NativeClient();

    private int logLevel;
    private NativeObject.NativeLogInfoListener logListener;
    private volatile String appKey;
    private volatile String token;
    private volatile String deviceId;

    public static NativeClient getInstance() {
        return INSTANCE;
    }

    /** Level 0 reports nothing, 1 only connection (monitor) lines, 2 every line. */
    public synchronized void setLogStatus(int level, NativeObject.NativeLogInfoListener listener) {
        logLevel = level;
        logListener = listener;
    }

    /** The native layer's log output: one line to the listener when the level asks for it. */
    public void log(String line, boolean isMonitor) {
        NativeObject.NativeLogInfoListener listener;
        synchronized (this) {
            if (logListener == null || logLevel == 0 || (logLevel == 1 && !isMonitor)) {
                return;
            }
            listener = logListener;
        }
        listener.OnLogInfo(line, isMonitor);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    void init(String appKey, String deviceId) {
        this.appKey = appKey;
        this.deviceId = deviceId;
    }

    void setToken(String token) {
        this.token = token;
    }
}
