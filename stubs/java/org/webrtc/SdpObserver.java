package org.webrtc;

/**
 * Stand-in for the media engine's SDP observer (org.webrtc, plain): results of createOffer and of
 * setting a description.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
