package com.intel.webrtc.base;

/**
 * Stand-in for the base WebRTC SDK's result callback (com.intel.webrtc.base, small working
 * replacement).
 */
public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(WoogeenException e);
}
