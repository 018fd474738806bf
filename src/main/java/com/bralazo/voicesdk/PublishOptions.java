/*
 * Extends the base publish options with optional audio and video codec choices, which stay null
 * until set; a null argument is logged as a warning and leaves the current value as it was.
 */
package com.bralazo.voicesdk;

import android.util.Log;

import com.intel.webrtc.base.MediaCodec;

public class PublishOptions extends com.intel.webrtc.base.PublishOptions {

    private static final String TAG = "ConferencePublishOptions";

    /**
     * Null means no codec was chosen, as the setters never store null.
     */
    private MediaCodec.VideoCodec videoCodec = null;
    private MediaCodec.AudioCodec audioCodec = null;

    public MediaCodec.AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public void setAudioCodec(MediaCodec.AudioCodec audioCodec) {
        if (audioCodec == null) {
            Log.w(TAG, "Cannot set audio codec to null.");
        } else {
            this.audioCodec = audioCodec;
        }
    }

    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        if (videoCodec == null) {
            Log.w(TAG, "Cannot set video codec to null.");
        } else {
            this.videoCodec = videoCodec;
        }
    }
}
