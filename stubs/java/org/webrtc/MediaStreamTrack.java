package org.webrtc;

/**
 * Stand-in for the media engine's track (org.webrtc, plain): an id. No media flows here.
 */
public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
