package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's remote screen-sharing stream (com.intel.webrtc.base, small
 * working replacement).
 */
public class RemoteScreenStream extends RemoteStream {
    public RemoteScreenStream(String id, String from, boolean hasVideo, boolean hasAudio) {
        super(id, from, hasVideo, hasAudio);
    }
}
