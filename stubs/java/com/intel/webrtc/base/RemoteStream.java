package com.intel.webrtc.base;

import org.webrtc.MediaStream;

/**
 * Stand-in for the base WebRTC SDK's remote stream (com.intel.webrtc.base, small working
 * replacement): a stream another party published; its engine stream is set once subscribed.
 */
public class RemoteStream extends Stream {

    protected RemoteStream(String id, boolean hasVideo, boolean hasAudio) {
        this(id, null, hasVideo, hasAudio);
    }

    protected RemoteStream(String id, String from, boolean hasVideo, boolean hasAudio) {
        this.id = id;
        this.name = from;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public boolean hasPublishedAudio() {
        return hasAudio;
    }

    public boolean hasPublishedVideo() {
        return hasVideo;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }
}
