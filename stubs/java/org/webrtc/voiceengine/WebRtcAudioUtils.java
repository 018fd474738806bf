package org.webrtc.voiceengine;

/**
 * Stand-in for the media engine's audio settings (org.webrtc.voiceengine, plain). No audio device
 * runs here, so the sample rate it would open with is not kept.
 */
public final class WebRtcAudioUtils {
    private WebRtcAudioUtils() {
    }

    public static void setDefaultSampleRateHz(int sampleRateHz) {
    }
}
