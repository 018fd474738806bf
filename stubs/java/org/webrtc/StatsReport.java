package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the media engine's statistics report (org.webrtc, plain): one named set of values
 * read off the peer connection at a time stamp.
 */
public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    public final Map<String, String> values;

    StatsReport(String id, String type, double timestamp, Map<String, String> values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
