// Stand-in for the Rong IM client SDK's native object: only the log listener type RLog implements.
package io.rong.imlib;

public class NativeObject {

    /** Receives the native layer's log lines; isMonitor marks connection lines. */
    public interface NativeLogInfoListener {
        void OnLogInfo(String message, boolean isMonitor);
    }
}
