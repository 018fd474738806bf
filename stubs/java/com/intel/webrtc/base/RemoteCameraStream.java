package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's remote camera stream (com.intel.webrtc.base, small working
 * replacement).
 */
public class RemoteCameraStream extends RemoteStream {
    public RemoteCameraStream(String id, String from, boolean hasVideo, boolean hasAudio) {
        super(id, from, hasVideo, hasAudio);
    }
}
