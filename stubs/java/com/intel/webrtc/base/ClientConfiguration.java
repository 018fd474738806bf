package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Stand-in for the base WebRTC SDK's client configuration (com.intel.webrtc.base, small working
 * replacement): the ICE servers a client hands to its peer connections.
 */
public class ClientConfiguration {
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    /**
     * @throws WoogeenIllegalArgumentException when the list is null.
     */
    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws WoogeenIllegalArgumentException {
        if (iceServers == null) {
            throw new WoogeenIllegalArgumentException("iceServers cannot be null.");
        }
        this.iceServers = new ArrayList<>(iceServers);
    }
}
