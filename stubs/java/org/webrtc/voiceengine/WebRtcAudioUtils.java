package org.webrtc.voiceengine;

/**
 * Stand-in for the media engine's audio settings (org.webrtc.voiceengine, plain): holds the
 * sample rate the audio device would open with. No audio device runs here.
 */
public final class WebRtcAudioUtils {
    private static int defaultSampleRateHz = 16000;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }
}
