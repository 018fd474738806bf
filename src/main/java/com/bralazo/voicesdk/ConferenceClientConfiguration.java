/*
 * Gives this package its own client configuration type over the base one: reading and setting the
 * ICE server list pass straight to the superclass, so its checks and exceptions apply unchanged.
 */
package com.bralazo.voicesdk;

import com.intel.webrtc.base.ClientConfiguration;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import java.util.List;

import org.webrtc.PeerConnection;

public class ConferenceClientConfiguration extends ClientConfiguration {

    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        return super.getIceServers();
    }

    /**
     * Sets the iceServers list.
     *
     * @param iceServers The list of IceServers.
     */
    @Override
    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws WoogeenIllegalArgumentException {
        super.setIceServers(iceServers);
    }

}
