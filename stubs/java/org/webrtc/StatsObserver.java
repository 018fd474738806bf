package org.webrtc;

/**
 * Stand-in for the media engine's statistics observer (org.webrtc, plain).
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
