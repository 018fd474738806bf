/*
 * Holds the recorder id, stream id and path of a recording; package-private setters let only this
 * package fill it, while others only read it.
 */
package com.bralazo.voicesdk;

public class RecordAck {
    private String recorderId;
    private String streamId;
    private String path;

  public String getPath() {
    return path;
  }

  public String getRecorderId() {
    return recorderId;
  }

  public String getStreamId() {
    return streamId;
  }

  void setPath(String path) {
    this.path = path;
  }

  void setRecorderId(String recorderId) {
    this.recorderId = recorderId;
  }

  void setStreamId(String streamId) {
    this.streamId = streamId;
  }
}
