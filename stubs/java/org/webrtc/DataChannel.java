package org.webrtc;

/**
 * Stand-in for the media engine's data channel (org.webrtc, plain). No data channel is ever
 * opened here; the type only names the observer callbacks of the base SDK.
 */
public class DataChannel {

    /** A data channel message; never created here. */
    public static class Buffer {
    }
}
