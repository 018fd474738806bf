package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's screen-sharing stream (com.intel.webrtc.base, small working
 * replacement): a local stream that always carries video.
 */
public class LocalScreenStream extends LocalStream {
    public LocalScreenStream(boolean hasAudio) {
        super(true, hasAudio);
    }
}
