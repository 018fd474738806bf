package com.bralazo.voicesdk;

import com.intel.webrtc.base.MediaCodec;

/**
 * Output options for one stream; resolution 0 means unset, and codecs default to VP8 and PCMU.
 */
public class ExternalOutputOptions {

    private String streamId = null;
    private int resolutionHeight = 0;
    private int resolutionWidth = 0;
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.PCMU;
    boolean enableVideo = true;
    boolean enableAudio = true;

    /**
     * Create format for output stream with specified audio and video tracks.
     *
     * @param enableVideo Whether video is included.
     * @param enableAudio Whether audio is included.
     */
    public ExternalOutputOptions(boolean enableVideo, boolean enableAudio) {
        this.enableVideo = enableVideo;
        this.enableAudio = enableAudio;
    }

    /**
     * The codec accessors are private and are not used within this class.
     */
    private MediaCodec.AudioCodec getAudioCodec() {
        return audioCodec;
    }

    private MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    /**
     * Set AudioCodec
     * <p>Default: {@link MediaCodec.AudioCodec#PCMU}.</p>
     *
     * @param audioCodec The type of <code>AudioCodec</code>.
     */
    private void setAudioCodec(MediaCodec.AudioCodec audioCodec) {
        // A null codec is ignored and the current one is kept.
        if (audioCodec != null) {
            this.audioCodec = audioCodec;
        }
    }

    /**
     * Set VideoCodec
     * <p>Default: {@link MediaCodec.VideoCodec#VP8}.</p>
     *
     * @param videoCodec The type of <code>videoCodec</code>.
     */
    private void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        if (videoCodec != null) {
            this.videoCodec = videoCodec;
        }
    }

    /**
     * Get the height of output stream's resolution, 0 if not set.
     *
     * @return The height of resolution.
     */
    public int getResolutionHeight() {
        return this.resolutionHeight;
    }

    /**
     * Get the width of output stream's resolution, 0 if not set.
     *
     * @return The width of resolution.
     */
    public int getResolutionWidth() {
        return this.resolutionWidth;
    }

    /**
     * Get the id of the stream this <code>ExternalOutputOptions</code> mapping to.
     */
    public String getStreamId() {
        return this.streamId;
    }

    /**
     * Set the resolution of output stream.
     *
     * @param resolutionWidth  The width of output stream, resolutionWidth > 0.
     * @param resolutionHeight The height of output stream, resolutionHeight > 0.
     */
    public void setResolution(int resolutionWidth, int resolutionHeight) {
        // Both dimensions must be positive; otherwise the call is ignored and both keep their
        // earlier values, so one is never set without the other.
        if (resolutionWidth > 0 && resolutionHeight > 0) {
            this.resolutionHeight = resolutionHeight;
            this.resolutionWidth = resolutionWidth;
        }
    }

    /**
     * The id of stream this <code>ExternalOutputOptions</code> mapping to.
     *
     * @param streamId The id of stream this <code>ExternalOutputOptions</code> mapping to.
     */
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

}
