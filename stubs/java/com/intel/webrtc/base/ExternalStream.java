package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's external stream (com.intel.webrtc.base, small working
 * replacement): a stream the conference server pulls from a URL; an empty transport and a buffer
 * size of 0 leave the server's defaults.
 */
public class ExternalStream extends Stream implements Publishable {
    private final String url;
    private final String transport = "";
    private final int bufferSize = 0;

    public ExternalStream(String url, boolean hasVideo, boolean hasAudio) {
        this.url = url == null ? "" : url;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public String getUrl() {
        return url;
    }

    public String getTransport() {
        return transport;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setId(String id) {
        this.id = id;
    }
}
