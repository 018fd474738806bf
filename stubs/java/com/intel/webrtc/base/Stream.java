package com.intel.webrtc.base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.MediaStream;

/**
 * Stand-in for the base WebRTC SDK's stream (com.intel.webrtc.base, small working replacement):
 * an id given by the conference server, a name, attributes, what it carries and its engine
 * stream, and the observers a stream kind may notify.
 */
public abstract class Stream {

    /** Marker for observers of one stream; stream kinds add their callbacks. */
    public interface StreamObserver {
    }

    protected final List<StreamObserver> observers = new CopyOnWriteArrayList<>();
    protected String id = "";
    protected String name;
    protected boolean hasVideo;
    protected boolean hasAudio;
    protected MediaStream mediaStream;
    private Map<String, String> attributes;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void addObserver(StreamObserver observer) {
        observers.add(observer);
    }
}
