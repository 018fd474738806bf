package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the media engine's peer connection (org.webrtc, plain). No media flows, but the
 * negotiation is real: an offer is made from the streams added and the constraints given, an
 * answer is read for the codec and direction of each media section, a loopback host candidate is
 * gathered on a real UDP socket (plus one candidate per ICE server named), ICE reports connected
 * once both descriptions are set, and the tracks a remote answer sends arrive as a stream through
 * onAddStream. Every observer call is made on this connection's own signaling thread.
 */
public class PeerConnection {

    /** A STUN or TURN server given to the connection. */
    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, FAILED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    /** Receives the connection's events on its signaling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRenegotiationNeeded();
    }

    /** Codecs this engine offers, in its own order of preference. */
    private static final String[][] CODECS = {
            {"audio", "111", "opus/48000/2"}, {"audio", "0", "PCMU/8000"}, {"audio", "8", "PCMA/8000"},
            {"video", "96", "VP8/90000"}, {"video", "98", "VP9/90000"}, {"video", "100", "H264/90000"}};

    private final List<IceServer> iceServers;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final Random random = new Random();
    private final long sessionId = Math.abs(random.nextLong() % 1000000000L);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, Integer> maxBitrates = new HashMap<>();
    /** Codec chosen by the answer, per kind. */
    private final Map<String, String> codecs = new LinkedHashMap<>();
    private final List<String> localCandidates = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private DatagramSocket socket;
    private MediaStream remoteStream;
    private final String iceUfrag = randomToken(4);
    private int version;

    public PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = new ArrayList<>(iceServers);
        this.observer = observer;
    }

    public void addStream(MediaStream stream) {
        post(() -> {
            localStreams.add(stream);
            observer.onRenegotiationNeeded();
        });
    }

    /**
     * Offers audio and video sections: sending for the tracks of the added streams, receiving
     * where OfferToReceiveAudio or OfferToReceiveVideo is "true".
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            StringBuilder labels = new StringBuilder();
            for (MediaStream stream : localStreams) {
                labels.append(' ').append(stream.label());
            }
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version)
                    + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS" + labels + "\r\n");
            int sections = appendOfferSection(sdp, "audio", constraints.isTrue("OfferToReceiveAudio"))
                    + appendOfferSection(sdp, "video", constraints.isTrue("OfferToReceiveVideo"));
            if (sections == 0) {
                sdpObserver.onCreateFailure("Nothing to send or receive.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    private int appendOfferSection(StringBuilder sdp, String kind, boolean receive) {
        MediaStreamTrack sent = null;
        String label = null;
        for (MediaStream stream : localStreams) {
            List<MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) {
                sent = tracks.get(0);
                label = stream.label();
            }
        }
        if (sent == null && !receive) {
            return 0;
        }
        StringBuilder payloads = new StringBuilder();
        StringBuilder rtpmaps = new StringBuilder();
        for (String[] codec : CODECS) {
            if (codec[0].equals(kind)) {
                payloads.append(' ').append(codec[1]);
                rtpmaps.append("a=rtpmap:").append(codec[1]).append(' ').append(codec[2]).append("\r\n");
            }
        }
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(payloads).append("\r\n");
        sdp.append("c=IN IP4 0.0.0.0\r\n");
        if (maxBitrates.containsKey(kind)) {
            sdp.append("b=AS:").append(maxBitrates.get(kind)).append("\r\n");
        }
        sdp.append("a=mid:").append(kind).append("\r\na=ice-ufrag:").append(iceUfrag)
                .append("\r\na=ice-pwd:").append(iceUfrag).append(iceUfrag).append("\r\n");
        sdp.append(sent != null && receive ? "a=sendrecv\r\n" : sent != null ? "a=sendonly\r\n" : "a=recvonly\r\n");
        sdp.append(rtpmaps);
        if (sent != null) {
            sdp.append("a=msid:").append(label).append(' ').append(sent.id()).append("\r\n");
        }
        return 1;
    }

    /**
     * Takes an offer as the local description and gathers candidates for each of its sections.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Only an offer is taken, so this connection can never answer. org.webrtc also takes a
            // local answer once a remote offer is set.
            if (sdp == null || sdp.type != SessionDescription.Type.OFFER || !sdp.description.contains("\nm=")) {
                sdpObserver.onSetFailure("Local description is not an offer.");
                return;
            }
            localDescription = sdp;
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            gather(sections(sdp.description));
            connectIfReady();
        });
    }

    private void gather(List<Map<String, String>> sections) {
        try {
            if (socket == null) {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            }
        } catch (SocketException e) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < sections.size(); i++) {
            String mid = sections.get(i).get("mid");
            addLocalCandidate(mid, i, "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host");
            int foundation = 2;
            for (IceServer server : iceServers) {
                URI uri = URI.create(server.uri.replaceFirst(":", "://"));
                String type = server.uri.startsWith("turn") ? "relay" : "srflx";
                // The server is never contacted. Its own host is given as the address, with a
                // fixed priority. org.webrtc reports the address the server returns.
                addLocalCandidate(mid, i, "candidate:" + foundation++ + " 1 udp 1686052607 " + uri.getHost() + " "
                        + (uri.getPort() < 0 ? 3478 : uri.getPort()) + " typ " + type
                        + " raddr 127.0.0.1 rport " + socket.getLocalPort());
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addLocalCandidate(String mid, int index, String line) {
        localCandidates.add(line);
        observer.onIceCandidate(new IceCandidate(mid, index, line));
    }

    /**
     * Takes an answer to the local offer: each section's first payload is its codec, and the
     * sections the remote side sends with an msid line make up the remote stream.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Only an answer to a local offer is taken. org.webrtc also takes a remote offer,
            // which this stub refuses.
            if (sdp == null || sdp.type != SessionDescription.Type.ANSWER || localDescription == null) {
                sdpObserver.onSetFailure("Remote description is not an answer to a local offer.");
                return;
            }
            List<Map<String, String>> sections = sections(sdp.description);
            boolean audio = false;
            boolean video = false;
            String label = null;
            for (Map<String, String> section : sections) {
                String kind = section.get("kind");
                if (section.containsKey("codec")) {
                    codecs.put(kind, section.get("codec"));
                }
                String direction = section.get("direction");
                if (section.containsKey("msid") && ("sendonly".equals(direction) || "sendrecv".equals(direction))) {
                    label = section.get("msid");
                    audio |= kind.equals("audio");
                    video |= kind.equals("video");
                }
            }
            remoteDescription = sdp;
            observer.onSignalingChange(SignalingState.STABLE);
            if (label != null && remoteStream == null) {
                remoteStream = new MediaStream(label, audio, video);
                observer.onAddStream(remoteStream);
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    private void connectIfReady() {
        // No connectivity check runs here: both descriptions plus a chosen codec give CONNECTED.
        // org.webrtc reaches it only when a candidate pair answers.
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = codecs.isEmpty() ? IceConnectionState.FAILED : IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    /** Splits SDP into media sections with kind, mid, codec, direction and msid label. */
    private static List<Map<String, String>> sections(String sdp) {
        List<Map<String, String>> sections = new ArrayList<>();
        Map<String, String> current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                current = new HashMap<>();
                current.put("kind", parts[0]);
                current.put("mid", parts[0]);
                if (!parts[1].equals("0") && parts.length > 3) {
                    current.put("payload", parts[3]);
                }
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.put("mid", line.substring(6));
            } else if (current != null && line.startsWith("a=rtpmap:" + current.get("payload") + " ")) {
                current.put("codec", line.substring(line.indexOf(' ') + 1).split("/")[0]);
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.put("direction", line.substring(2));
            } else if (current != null && line.startsWith("a=msid:")) {
                current.put("msid", line.substring(7).split(" ")[0]);
            }
        }
        return sections;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Takes a remote candidate (the loopback host candidate connects without it); it is refused
     * before the remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is ignored. org.webrtc parses it and adds it to the connectivity checks.
        return remoteDescription != null && !closed;
    }

    /**
     * Caps what is sent of one kind, in kbps; later offers carry it as the section's bandwidth.
     */
    public void setMaxBitrate(String kind, int kbps) {
        post(() -> maxBitrates.put(kind, kbps));
    }

    /**
     * Reports the transport (the local candidates) and, per media section, the negotiated
     * codec and the bitrate cap.
     */
    public void getStats(StatsObserver statsObserver) {
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            Map<String, String> transport = new HashMap<>();
            transport.put("localCandidates", String.join("\n", localCandidates));
            reports.add(new StatsReport("transport", transport));
            for (Map.Entry<String, String> codec : codecs.entrySet()) {
                Map<String, String> values = new HashMap<>();
                values.put("mediaType", codec.getKey());
                values.put("codecName", codec.getValue());
                values.put("maxBitrate", String.valueOf(maxBitrates.getOrDefault(codec.getKey(), 0)));
                reports.add(new StatsReport("rtp", values));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
    }

    /** Ends the connection: no event follows, and the candidate socket is released. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        signalingThread.execute(() -> {
            iceState = IceConnectionState.CLOSED;
            if (socket != null) {
                socket.close();
            }
        });
        signalingThread.shutdown();
    }

    private void post(Runnable task) {
        if (closed) {
            return;
        }
        try {
            signalingThread.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // closed meanwhile
        }
    }

    private String randomToken(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append((char) ('a' + random.nextInt(26)));
        }
        return token.toString();
    }
}
