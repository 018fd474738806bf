package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's publishable kind (com.intel.webrtc.base, small working
 * replacement): a stream this client can publish.
 */
public interface Publishable {
    String getId();
}
