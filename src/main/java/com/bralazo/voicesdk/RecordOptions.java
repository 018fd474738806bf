/*
 * Collects recording settings: audio and video stream ids, a recorder id and codecs, defaulting to
 * empty ids, PCMU audio and VP8 video. Every setter ignores null, so the getters never return
 * null.
 */
package com.bralazo.voicesdk;

import com.intel.webrtc.base.MediaCodec;

public class RecordOptions {

  /**
   * An empty string is the unset value for each id here, and a null argument cannot clear one.
   */
  private String audioStreamId = "";
  private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.PCMU;
  private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;

  private String recorderId = "";

  private String videoStreamId = "";

  public MediaCodec.AudioCodec getAudioCodec() {
    return audioCodec;
  }

  public String getAudioStreamId() {
    return audioStreamId;
  }

  public String getRecorderId() {
    return recorderId;
  }

  public MediaCodec.VideoCodec getVideoCodec() {
    return videoCodec;
  }

  public String getVideoStreamId() {
    return videoStreamId;
  }

  public void setAudioCodec(MediaCodec.AudioCodec audioCodec) {
    if (audioCodec != null) {
      this.audioCodec = audioCodec;
    }
  }

  public void setAudioStreamId(String audioStreamId) {
    if (audioStreamId != null) {
      this.audioStreamId = audioStreamId;
    }
  }

  public void setRecorderId(String recorderId) {
    if (recorderId != null) {
      this.recorderId = recorderId;
    }
  }

  public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
    if (videoCodec != null) {
      this.videoCodec = videoCodec;
    }
  }

  public void setVideoStreamId(String videoStreamId) {
    if (videoStreamId != null) {
      this.videoStreamId = videoStreamId;
    }
  }
}
