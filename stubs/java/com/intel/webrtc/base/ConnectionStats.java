package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * Stand-in for the base WebRTC SDK's connection statistics (com.intel.webrtc.base, small working
 * replacement), read off the engine's reports: the local candidates, and per media
 * kind the negotiated codec and the bitrate cap (0 when uncapped).
 */
public class ConnectionStats {
    private final List<String> localCandidates = new ArrayList<>();
    private final Map<String, String> codecs = new HashMap<>();
    private final Map<String, Integer> maxBitrates = new HashMap<>();

    ConnectionStats(StatsReport[] reports) {
        for (StatsReport report : reports) {
            if (report.type.equals("transport")) {
                for (String line : report.values.get("localCandidates").split("\n")) {
                    if (!line.isEmpty()) {
                        localCandidates.add(line);
                    }
                }
            } else if (report.type.equals("rtp")) {
                String kind = report.values.get("mediaType");
                codecs.put(kind, report.values.get("codecName"));
                maxBitrates.put(kind, Integer.parseInt(report.values.get("maxBitrate")));
            }
        }
    }

    public List<String> getLocalCandidates() {
        return localCandidates;
    }

    /** The codec negotiated for "audio" or "video", or null when there is no such section. */
    public String getCodec(String kind) {
        return codecs.get(kind);
    }

    /** The bitrate cap of "audio" or "video" in kbps, 0 when uncapped. */
    public int getMaxBitrate(String kind) {
        return maxBitrates.getOrDefault(kind, 0);
    }
}
