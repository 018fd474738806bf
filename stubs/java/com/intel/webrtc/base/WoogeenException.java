package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's exception (com.intel.webrtc.base, small working
 * replacement).
 */
public class WoogeenException extends Exception {
    public WoogeenException(String message) {
        super(message);
    }
}
