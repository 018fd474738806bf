package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's publish options (com.intel.webrtc.base, small working
 * replacement): bandwidth caps in kbps, Integer.MAX_VALUE meaning no cap.
 */
public class PublishOptions {
    private int maximumVideoBandwidth = Integer.MAX_VALUE;
    private final int maximumAudioBandwidth = Integer.MAX_VALUE;

    public int getMaximumVideoBandwidth() {
        return maximumVideoBandwidth;
    }

    public int getMaximumAudioBandwidth() {
        return maximumAudioBandwidth;
    }

    public void setMaximumVideoBandwidth(int kbps) {
        maximumVideoBandwidth = kbps;
    }
}
