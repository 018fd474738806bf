package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's codec names (com.intel.webrtc.base, small working
 * replacement). Each name matches the codec name in the engine's SDP, ignoring case.
 */
public final class MediaCodec {
    private MediaCodec() {
    }

    public enum AudioCodec {
        PCMU
    }

    public enum VideoCodec {
        VP8, H264
    }
}
