package com.bralazo.voicesdk;

import android.util.Log;

import com.intel.webrtc.base.MediaCodec;

/**
 * Options for subscribing a {@link com.intel.webrtc.base.RemoteStream RemoteStream}.
 */
public class SubscribeOptions {
    /**
     * toString gives the wire names, for example BEST_QUALITY prints as "BestQuality". Changing
     * these strings changes what is sent.
     */
    public enum VideoQualityLevel {
        BEST_QUALITY {
            public String toString(){
                return "BestQuality";
            }
        },
        BETTER_QUALITY {
            public String toString(){
                return "BetterQuality";
            }
        },
        STANDARD {
            public String toString(){
                return "Standard";
            }
        },
        BETTER_SPEED {
            public String toString(){
                return "BetterSpeed";
            }
        },
        BEST_SPEED {
            public String toString(){
                return "BestSpeed";
            }
        }
    }

    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private boolean hasAudio = true;
    private boolean hasVideo = true;
    /**
     * A resolution of 0 by 0 means no resolution has been chosen.
     */
    private int resolutionHeight = 0;
    private int resolutionWidth = 0;
    /**
     * Null means no quality level has been chosen.
     */
    private VideoQualityLevel vql = null;

    /**
     * Retrieve the height of the resolution.
     * @return The height of the resolution.
     */
    public int getResolutionHeight() {
        return resolutionHeight;
    }
    /**
     * Retrieve the width of the resolution.
     * @return The width of the resolution.
     */
    public int getResolutionWidth() {
        return resolutionWidth;
    }
    /**
     * Retrieve the video codec.
     * @return The video codec.
     */
    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }
    /**
     * Retrieve the video quality level.
     * @return The video quality level.
     */
    public VideoQualityLevel getVideoQualityLevel() {
        return vql;
    }
    /**
     * Check if this subscription contains audio or not.
     * @return If it is true, means the subscription contains audio, otherwise no audio included.
     */
    public boolean hasAudio() {
        return hasAudio;
    }
    /**
     * Check if this subscription contains video or not.
     * @return If it is true, means the subscription contains video, otherwise no video included.
     */
    public boolean hasVideo() {
        return hasVideo;
    }
    /**
     * Set audio enabled or disabled.
     * @param hasAudio If it is true, enabling audio subscription; false will be disabling audio subscription.
     */
    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }
    /**
     * Set video enabled or disabled
     * @param hasVideo If it is true, enabling video subscription; false will be disabling video subscription.
     */
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }
    /**
     * Set the resolution of the subscription
     * @param width The width of the resolution.
     * @param height The height of the resolution.
     */
    public void setResolution(int width, int height) {
        // Both sides must be positive. Otherwise the call is ignored and the previous resolution
        // stays, so a 0 or negative value cannot clear it.
        if (width > 0 && height > 0) {
            this.resolutionWidth = width;
            this.resolutionHeight = height;
        }
    }
    /**
     * Set the video codec used for the subscription.
     * @param videoCodec The video codec used for the subscription
     */
    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        // A null codec is ignored with a warning. The codec is never null, and it starts as VP8.
        if (videoCodec == null) {
            Log.w("SubscribeOptions", "Cannot set video codec to null.");
            return;
        }

        this.videoCodec = videoCodec;
    }
    /**
     * Set the video quality level used for the subscription.
     * @param vql The video quality level used for the subscription.
     */
    public void setVideoQualityLevel(VideoQualityLevel vql) {
        // Unlike the codec, null is accepted here and clears the quality level.
        this.vql = vql;
    }
}
