package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's illegal-argument exception (com.intel.webrtc.base, small
 * working replacement).
 */
public class WoogeenIllegalArgumentException extends WoogeenException {
    public WoogeenIllegalArgumentException(String message) {
        super(message);
    }
}
