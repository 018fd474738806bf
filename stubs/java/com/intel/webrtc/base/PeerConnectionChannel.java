/*
 * Each channel copies the static ICE server list when it is built, so servers added later reach
 * only channels made after them, while the preferred codecs are read at each offer. createOffer
 * clears any earlier OfferToReceive pairs, then sets both to false once publish has been called.
 * The engine's offer then passes through preferCodecs before onCreateSuccesss sees it. After close
 * sets the volatile flag, every observer, SDP and statistics result is dropped before it reaches a
 * subclass.
 */
package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Stand-in for the base WebRTC SDK's peer connection channel (com.intel.webrtc.base, small working
 * replacement). It owns one engine peer connection, made with the ICE servers added so far, and
 * turns the engine's observer and SDP events into the on...s callbacks a channel overrides; events
 * after close are dropped. The preferred codecs set here are moved to the front of each offer, and
 * setMaxBitrate caps what the engine sends and offers later.
 */
public abstract class PeerConnectionChannel {
    private static final List<PeerConnection.IceServer> iceServers = Collections.synchronizedList(new ArrayList<>());
    private static volatile MediaCodec.AudioCodec audioCodec;
    private static volatile MediaCodec.VideoCodec videoCodec;

    protected final PeerConnection peerConnection;
    protected final MediaConstraints sdpMediaConstraints = new MediaConstraints();
    protected final List<IceCandidate> queuedLocalCandidates = Collections.synchronizedList(new ArrayList<>());
    protected final List<IceCandidate> queuedRemoteCandidates = Collections.synchronizedList(new ArrayList<>());
    protected boolean hasVideo;
    protected boolean hasAudio;
    private boolean publishing;
    private volatile boolean closed;

    protected final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            if (!closed) {
                onCreateSuccesss(preferCodecs(sdp));
            }
        }

        @Override
        public void onSetSuccess() {
            if (!closed) {
                onSetSuccesss();
            }
        }

        @Override
        public void onCreateFailure(String error) {
            if (!closed) {
                onCreateFailures();
            }
        }

        @Override
        public void onSetFailure(String error) {
            if (!closed) {
                onSetFailures();
            }
        }
    };

    protected PeerConnectionChannel() {
        List<PeerConnection.IceServer> servers;
        synchronized (iceServers) {
            servers = new ArrayList<>(iceServers);
        }
        peerConnection = new PeerConnection(servers, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                if (!closed) {
                    onSignalingChanges(newState);
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                if (!closed) {
                    onIceConnectionChanges(newState);
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                if (!closed) {
                    onIceGatheringChanges(newState);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                if (!closed) {
                    onIceCandidates(candidate);
                }
            }

            @Override
            public void onAddStream(MediaStream stream) {
                if (!closed) {
                    onAddStreams(stream);
                }
            }

            @Override
            public void onRenegotiationNeeded() {
                if (!closed) {
                    onRenegotiationNeededs();
                }
            }
        });
    }

    protected static void addIceServer(PeerConnection.IceServer iceServer) {
        iceServers.add(iceServer);
    }

    protected static void setAudioCodec(MediaCodec.AudioCodec codec) {
        audioCodec = codec;
    }

    protected static void setVideoCodec(MediaCodec.VideoCodec codec) {
        videoCodec = codec;
    }

    /** Adds the local stream's tracks to the connection, to be sent by the next offer. */
    protected void publish(LocalStream stream) {
        publishing = true;
        peerConnection.addStream(stream.getMediaStream());
    }

    /**
     * Asks the engine for an offer. A channel that publishes nothing offers to receive the kinds
     * in hasAudio and hasVideo.
     */
    protected void createOffer() {
        synchronized (sdpMediaConstraints.mandatory) {
            sdpMediaConstraints.mandatory.removeIf(pair -> pair.getKey().startsWith("OfferToReceive"));
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
                    String.valueOf(!publishing && hasAudio)));
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                    String.valueOf(!publishing && hasVideo)));
        }
        peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
    }

    /** Caps the stream's video and audio in kbps; Integer.MAX_VALUE leaves a kind uncapped. */
    protected void setMaxBitrate(LocalStream stream, int maxVideoKbps, int maxAudioKbps) {
        if (stream.hasVideo() && maxVideoKbps != Integer.MAX_VALUE) {
            peerConnection.setMaxBitrate("video", maxVideoKbps);
        }
        if (stream.hasAudio() && maxAudioKbps != Integer.MAX_VALUE) {
            peerConnection.setMaxBitrate("audio", maxAudioKbps);
        }
    }

    /** Asks the engine for statistics; onPeerConnectionStatsReady receives them. */
    protected void getStats() {
        peerConnection.getStats(reports -> {
            if (!closed) {
                onPeerConnectionStatsReady(new ConnectionStats(reports));
            }
        });
    }

    public void close() {
        closed = true;
        peerConnection.close();
    }

    /** Moves the payload of the preferred codec of each kind to the front of its m= line. */
    private static SessionDescription preferCodecs(SessionDescription sdp) {
        String[] lines = sdp.description.split("\r\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String codec = lines[i].startsWith("m=audio") && audioCodec != null ? audioCodec.name()
                    : lines[i].startsWith("m=video") && videoCodec != null ? videoCodec.name() : null;
            if (codec == null) {
                continue;
            }
            for (int j = i + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
                String rtpmap = lines[j].toUpperCase(Locale.US);
                if (rtpmap.startsWith("A=RTPMAP:") && rtpmap.contains(" " + codec + "/")) {
                    String payload = lines[j].substring(9, lines[j].indexOf(' '));
                    String[] parts = lines[i].split(" ");
                    StringBuilder line = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2] + " " + payload);
                    for (int k = 3; k < parts.length; k++) {
                        if (!parts[k].equals(payload)) {
                            line.append(' ').append(parts[k]);
                        }
                    }
                    lines[i] = line.toString();
                    break;
                }
            }
        }
        return new SessionDescription(sdp.type, String.join("\r\n", lines));
    }

    public abstract void onAddStreams(MediaStream mediaStream);

    public abstract void onBufferedAmountChanges(long amount);

    public abstract void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);

    public abstract void onCreateFailures();

    public abstract void onCreateSuccesss(SessionDescription sessionDescription);

    public abstract void onDataChannelMessage(DataChannel.Buffer buffer);

    public abstract void onDataChannels(DataChannel dataChannel);

    public abstract void onIceCandidates(IceCandidate candidate);

    public abstract void onIceConnectionChanges(PeerConnection.IceConnectionState iceConnectionState);

    public abstract void onIceConnectionReceivingChanges(boolean receiving);

    public abstract void onIceGatheringChanges(PeerConnection.IceGatheringState iceGatheringState);

    public abstract void onPeerConnectionStatsReady(ConnectionStats connectionStats);

    public abstract void onRemoveStreams(MediaStream mediaStream);

    public abstract void onRenegotiationNeededs();

    public abstract void onSetFailures();

    public abstract void onSetSuccesss();

    public abstract void onSignalingChanges(PeerConnection.SignalingState signalingState);

    public abstract void onStateChanges();
}
