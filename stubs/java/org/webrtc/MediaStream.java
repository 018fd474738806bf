package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media engine's stream (org.webrtc, plain): a label and its audio and video
 * tracks. A local stream is made with the tracks it captures; a remote one is made by the engine
 * from the tracks a remote description sends.
 */
public class MediaStream {
    public final List<MediaStreamTrack> audioTracks = new ArrayList<>();
    public final List<MediaStreamTrack> videoTracks = new ArrayList<>();
    private final String label;

    /**
     * Makes a stream with one audio and/or one video track, named after the label.
     */
    public MediaStream(String label, boolean audio, boolean video) {
        this.label = label;
        if (audio) {
            audioTracks.add(new MediaStreamTrack(label + "-audio"));
        }
        if (video) {
            videoTracks.add(new MediaStreamTrack(label + "-video"));
        }
    }

    public String label() {
        return label;
    }
}
