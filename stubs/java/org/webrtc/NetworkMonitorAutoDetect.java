package org.webrtc;

/**
 * Stand-in for the media engine's network monitor (org.webrtc, plain). Nothing watches the
 * network here, so no connection type change is ever reported.
 */
public class NetworkMonitorAutoDetect {

    public enum ConnectionType {
        /**
         * Only CONNECTION_NONE here. org.webrtc also lists wifi, cellular and other types.
         */
        CONNECTION_NONE
    }
}
