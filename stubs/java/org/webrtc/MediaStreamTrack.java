package org.webrtc;

/**
 * Stand-in for the media engine's track (org.webrtc, plain): an id and a kind, "audio" or
 * "video". No media flows here.
 */
public class MediaStreamTrack {
    private final String id;
    private final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }
}
