package com.intel.webrtc.base;

import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.MediaStream;

/**
 * Stand-in for the base WebRTC SDK's local stream (com.intel.webrtc.base, small working
 * replacement): an engine stream with the tracks asked for, named uniquely in this process; the
 * id is set when the conference server accepts it.
 */
public class LocalStream extends Stream implements Publishable {
    private static final AtomicInteger count = new AtomicInteger();

    public LocalStream(boolean hasVideo, boolean hasAudio) {
        this.name = "LocalStream-" + count.incrementAndGet();
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
        this.mediaStream = new MediaStream(name, hasAudio, hasVideo);
    }

    public void setId(String id) {
        this.id = id;
    }
}
