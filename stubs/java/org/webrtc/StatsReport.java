package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the media engine's statistics report (org.webrtc, plain): one named set of values
 * read off the peer connection.
 */
public class StatsReport {
    public final String type;
    /**
     * The library uses a Value array.
     */
    public final Map<String, String> values;

    StatsReport(String type, Map<String, String> values) {
        this.type = type;
        this.values = values;
    }
}
