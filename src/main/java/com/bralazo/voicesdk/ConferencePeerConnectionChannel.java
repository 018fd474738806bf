/*
 * Runs one WebRTC peer connection for a single conference stream, either publishing a local stream
 * or subscribing to a remote one, with this side creating the offer. Offers and local ICE
 * candidates are wrapped with the stream id and sent through the socket client as signaling
 * messages, while onMessage feeds the server's answer, candidates and bye back in. Candidates in
 * both directions are queued until the remote description is in place. Applying descriptions is
 * chained through onSetSuccesss: the local offer is applied only once the answer arrives, then the
 * remote one. Connection results, ICE restarts on network changes and stats requests are reported
 * to the observer or callback.
 */
package com.bralazo.voicesdk;

import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

class ConferencePeerConnectionChannel extends PeerConnectionChannel {

    private static final String TAG = "ConferencePeerConnectionChannel";

    /**
     * READY is the start state and the state after close or a failed description set; publish and
     * subscribe act only in READY, and an ICE CLOSED report counts as a failure only while not
     * CONNECTED.
     */
    private enum PCState {
        READY,
        CONNECTED,
    }

    /**
     * The ConferenceClient given to the constructors is stored as this observer and receives the
     * outcome of the publish or subscribe.
     */
    interface ConferencePeerConnectionChannelInterface {
        void onStreamError(Stream stream, String message);

        void onPublishFailed(Stream stream, String message);

        void onPublishSucceed(Stream stream);

        void onSubscribeFailed(Stream stream, String message);

        void onSubscribeSucceed(Stream stream);
    }

    /**
     * True for publishing channels; it picks the publish or subscribe callbacks and whether stream
     * is treated as a RemoteStream.
     */
    private boolean isLocal;
    /**
     * close sets this to null, so getStreamId, getStreamName and composeMsg need the channel to be
     * still open.
     */
    public Stream stream = null;
    private ConferencePeerConnectionChannelInterface observer;
    /**
     * Becomes true in onSetSuccesss once the remote description is applied and is not reset; until
     * then local and remote candidates are queued.
     */
    private boolean remoteDescriptionSet = false;
    private SocketClient socketClient;
    /**
     * The offer is kept here from creation until the answer arrives, and only then applied by
     * onMessage; remoteDesc holds the answer until the set-success chain applies it.
     */
    private SessionDescription localDesc = null;
    private SessionDescription remoteDesc = null;
    /**
     * At most one stats request is pending; null means none, and onPeerConnectionStatsReady clears
     * it.
     */
    private ActionCallback<ConnectionStats> statsCallback = null;
    private PCState state;
    /**
     * Last state reported by onSignalingChanges, read under the same lock by iceRestart; it is
     * null before the first report, which also defers a restart.
     */
    private PeerConnection.SignalingState signalingState = null;
    /**
     * Set when a restart is asked for during negotiation, and consumed once signaling returns to
     * STABLE.
     */
    private boolean isRestartNeeded = false;
    /**
     * Makes onSetSuccesss apply the remote description again after the restart offer, instead of
     * flushing candidates.
     */
    private boolean restartInProgress = false;

    /**
     * Bitrate caps passed to publish and applied to the local stream just before the remote
     * description is set; Integer.MAX_VALUE when publish did not set them.
     */
    private int maxVideoBw = Integer.MAX_VALUE;
    private int maxAudioBw = Integer.MAX_VALUE;

    private ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient observer) {
        this.socketClient = socketClient;
        this.observer = observer;
        state = PCState.READY;
    }

    /**
     * Publishing channel: the audio and video flags come from the local stream itself.
     */
    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient observer, LocalStream stream) {
        this(socketClient, observer);
        isLocal = true;
        this.stream = stream;
        hasVideo = stream.hasVideo();
        hasAudio = stream.hasAudio();
    }

    /**
     * Subscribing channel: the audio and video flags are supplied by the caller rather than read
     * from the stream.
     */
    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient observer, RemoteStream stream, boolean hasVideo, boolean hasAudio) {
        this(socketClient, observer);
        isLocal = false;
        this.stream = stream;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    /**
     * Package-level wrapper that forwards to the base class's static ICE server setting, shared by
     * all channels.
     */
    static void addIceServerInternal(PeerConnection.IceServer iceServer) {
        addIceServer(iceServer);
    }

    /**
     * Only a real change is logged and stored.
     */
    private void changeState(PCState newState) {
        if (state != newState) {
            Log.d(TAG, "Change State=" + newState);
            state = newState;
        }
    }

    /**
     * Wraps a signaling payload with its stream, e.g. for id "s1" it returns
     * {"streamId":"s1","msg":{...}}.
     */
    private JSONObject composeMsg(JSONObject msg) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("streamId", stream.getId());
        obj.put("msg", msg);
        return obj;
    }

    /**
     * Adds the IceRestart constraint and creates a fresh offer; the flag makes the following
     * set-success step re-apply the remote description.
     */
    private void doIceRestart() {
        Log.d(TAG, "Ice restarting");
        restartInProgress = true;
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        super.createOffer();
    }

    /**
     * Synchronized with onSignalingChanges so a deferred restart is neither lost nor run twice;
     * while negotiation is not STABLE the restart is only recorded.
     */
    synchronized private void iceRestart() {
        if (signalingState != PeerConnection.SignalingState.STABLE) {
            isRestartNeeded = true;
        } else {
            doIceRestart();
        }
    }

    static void setAudioCodecInternal(MediaCodec.AudioCodec audioCodec) {
        setAudioCodec(audioCodec);
    }

    static void setVideoCodecInternal(MediaCodec.VideoCodec videoCodec) {
        setVideoCodec(videoCodec);
    }


    /**
     * The stream reference is dropped before the base connection closes, and the state returns to
     * READY afterwards.
     */
    @Override
    public void close() {
        if (stream != null) {
            Log.d(TAG, "StreamId=" + stream.getId() + " dispose");
            stream = null;
        }
        super.close();
        changeState(PCState.READY);
    }


    /**
     * Only one request may be outstanding; a second call fails at once with a null argument and
     * does not replace the pending callback.
     */
    void getStats(ActionCallback<ConnectionStats> callback) {
        if (statsCallback == null) {
            statsCallback = callback;
            super.getStats();
        } else {
            Log.d(TAG, "Last getStats() is still under going, please try it later");
            callback.onFailure(null);
        }
    }


    String getStreamId() {
        return stream.getId();
    }

    String getStreamName() {
        return stream.getName();
    }

    /**
     * Logs streams that do not hold exactly one audio and one video track; for a subscribing
     * channel the media stream is attached to the RemoteStream.
     */
    @Override
    public void onAddStreams(MediaStream mediaStream) {
        Log.d(TAG, "audio" + mediaStream.audioTracks.size() + "  video" + mediaStream.videoTracks.size());
        if (mediaStream.audioTracks.size() != 1 || mediaStream.videoTracks.size() != 1) {
            Log.d(TAG, "Weird-looking stream: " + stream);
        }
        if (!isLocal) {
            ((RemoteStream) stream).setMediaStream(mediaStream);
        }
    }

    @Override
    public void onBufferedAmountChanges(long amount) {

    }

    /**
     * Any change to a real connection type restarts ICE; a change to no connection does nothing.
     */
    @Override
    public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
        Log.d(TAG, "onConnectionTypeChanged " + connectionType);
        if (connectionType != NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE) {
            iceRestart();
        }
    }

    /**
     * Failing to create the offer closes the channel without reporting to the observer.
     */
    @Override
    public void onCreateFailures() {
        close();
    }

    /**
     * Removes the google-ice option line from the SDP and sends its type in lower case (e.g.
     * "offer") with the SDP text; the description is stored but not applied locally until the
     * answer arrives.
     */
    @Override
    public void onCreateSuccesss(SessionDescription sessionDescription) {
        try {
            JSONObject msg = new JSONObject();
            SessionDescription sdp = new SessionDescription(sessionDescription.type,
                    sessionDescription.description.replaceAll("a=ice-options:google-ice\r\n", ""));
            msg.put("type", sdp.type.toString().toLowerCase(Locale.US));
            msg.put("sdp", sdp.description);
            socketClient.sendMsg("signaling_message", this.composeMsg(msg), "", null);
            // Stored only after sending succeeded; a JSON or send error reports a publish or
            // subscribe failure instead.
            localDesc = sdp;
        } catch (JSONException | WoogeenException e) {
            e.printStackTrace();
            reportFailure(e.getMessage());
        }
    }

    /**
     * Tells the client that this channel's publish or subscribe failed.
     */
    private void reportFailure(String message) {
        if (isLocal) {
            observer.onPublishFailed(stream, message);
        } else {
            observer.onSubscribeFailed(stream, message);
        }
    }

    @Override
    public void onDataChannelMessage(DataChannel.Buffer buffer) {

    }

    @Override
    public void onDataChannels(DataChannel dataChannel) {

    }

    /**
     * Before the remote description is set, candidates are queued and sent later by onSetSuccesss
     * in this same format.
     */
    @Override
    public void onIceCandidates(IceCandidate candidate) {
        if (remoteDescriptionSet) {
            JSONObject msg = new JSONObject();
            JSONObject candidate_json = new JSONObject();
            try {
                candidate_json.put("sdpMLineIndex", candidate.sdpMLineIndex);
                candidate_json.put("sdpMid", candidate.sdpMid);
                // The candidate line always goes out with an "a=" prefix, e.g. "candidate:1 1 udp
                // ..." becomes "a=candidate:1 1 udp ...".
                if (candidate.sdp.indexOf("a=") != 0) {
                    candidate_json.put("candidate", "a=" + candidate.sdp);
                } else {
                    candidate_json.put("candidate", candidate.sdp);
                }
                msg.put("type", "candidate");
                msg.put("candidate", candidate_json);
                socketClient.sendMsg("signaling_message", this.composeMsg(msg), "", null);
            } catch (JSONException | WoogeenException e) {
                // A failed send is only printed; the candidate is not queued or retried.
                e.printStackTrace();
            }
        } else {
            queuedLocalCandidates.add(candidate);
        }
    }

    @Override
    public void onIceConnectionChanges(PeerConnection.IceConnectionState iceConnectionState) {
        // CLOSED before ever reaching CONNECTED is reported as a failure; after a connection,
        // CLOSED reports nothing.
        if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED && this.state != PCState.CONNECTED) {
            reportFailure("Ice connection state failed");
        }
        // Every CONNECTED report calls the success callback, even if the state was already
        // CONNECTED.
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            this.changeState(PCState.CONNECTED);
            if (isLocal) {
                this.observer.onPublishSucceed(stream);
            } else {
                this.observer.onSubscribeSucceed(stream);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChanges(boolean receiving) {

    }

    @Override
    public void onIceGatheringChanges(PeerConnection.IceGatheringState iceGatheringState) {

    }

    /**
     * Parses one signaling payload from the server and dispatches on its type field; JSON errors
     * are only printed.
     */
    void onMessage(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String type = (String) json.get("type");
            if (type.equals("candidate")) {
                JSONObject candidateStr = json.getJSONObject("candidate");
                IceCandidate candidate = new IceCandidate(candidateStr.getString("sdpMid"), candidateStr.getInt("sdpMLineIndex"), candidateStr.getString("candidate"));
                // Remote candidates that arrive before the remote description is set are queued
                // and added in onSetSuccesss.
                if (remoteDescriptionSet) {
                    peerConnection.addIceCandidate(candidate);
                } else {
                    queuedRemoteCandidates.add(candidate);
                }
            } else if (type.equalsIgnoreCase("answer")) {
                String sdpString = json.getString("sdp");
                // The replacement turns each escaped "\/" in the SDP into "/", e.g. "a\/b" becomes
                // "a/b".
                remoteDesc = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpString.replaceAll("\\\\/", "/"));
                // Applying the held offer starts the chain: its success callback then applies
                // remoteDesc.
                peerConnection.setLocalDescription(sdpObserver, localDesc);
            } else if (type.equals("offer")) {
                Log.d(TAG, "Receiving an OFFER is unexpected.");
            } else if (type.equals("bye")) {
                this.close();
            } else if (type.equals("ready")) {
                Log.d(TAG, "Peer connection is ready");
            } else {
                Log.d(TAG, "Receiving an unexpected message." + msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPeerConnectionStatsReady(ConnectionStats connectionStats) {
        // The callback is cleared after answering, so the next getStats can run; null stats are
        // reported as a failure.
        if (statsCallback == null) {
            Log.d(TAG, "There is no statsCallback to get StatsReport");
        } else {
            if (connectionStats == null) {
                statsCallback.onFailure(null);
            } else {
                statsCallback.onSuccess(connectionStats);
            }
            statsCallback = null;
        }
    }

    /**
     * The cast requires a subscribing channel.
     */
    @Override
    public void onRemoveStreams(MediaStream mediaStream) {
        ((RemoteStream) stream).setMediaStream(null);
    }

    @Override
    public void onRenegotiationNeededs() {

    }

    /**
     * A failed description set only resets the state; the observer is not told.
     */
    @Override
    public void onSetFailures() {
        changeState(PCState.READY);
    }

    /**
     * Called after each successful description set. With no remote description yet, or during a
     * restart, it applies remoteDesc and clears the restart flag. The next success then finds the
     * remote description and flushes both candidate queues.
     */
    @Override
    public void onSetSuccesss() {
        if ((peerConnection.getRemoteDescription() != null) && !restartInProgress) {
            remoteDescriptionSet = true;
            // Queued remote candidates are added to the connection in arrival order.
            Iterator candid_iterator = queuedRemoteCandidates.iterator();
            while (candid_iterator.hasNext()) {
                IceCandidate ic = (IceCandidate) candid_iterator.next();
                peerConnection.addIceCandidate(ic);
            }
            queuedRemoteCandidates.clear();
            // Queued local candidates are sent in the format used by onIceCandidates; a failed
            // send is printed and skipped.
            Iterator candidate_iterator = queuedLocalCandidates.iterator();
            while (candidate_iterator.hasNext()) {
                IceCandidate candidate = (IceCandidate) candidate_iterator.next();
                JSONObject msg = new JSONObject();
                JSONObject candidate_json = new JSONObject();
                try {
                    candidate_json.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    candidate_json.put("sdpMid", candidate.sdpMid);
                    if (candidate.sdp.indexOf("a=") != 0) {
                        candidate_json.put("candidate", "a=" + candidate.sdp);
                    } else {
                        candidate_json.put("candidate", candidate.sdp);
                    }
                    msg.put("type", "candidate");
                    msg.put("candidate", candidate_json);
                    socketClient.sendMsg("signaling_message", this.composeMsg(msg), "", null);
                } catch (JSONException | WoogeenException e) {
                    e.printStackTrace();
                }
            }
            queuedLocalCandidates.clear();
        } else {
            // Bitrate caps apply only to publishing channels, before the answer is applied.
            if (!(stream instanceof RemoteStream)) {
                setMaxBitrate(((LocalStream) stream), maxVideoBw, maxAudioBw);
            }
            peerConnection.setRemoteDescription(sdpObserver, remoteDesc);
            restartInProgress = false;
        }
    }

    /**
     * Runs a deferred ICE restart once signaling returns to STABLE, then clears the request.
     */
    @Override
    synchronized public void onSignalingChanges(PeerConnection.SignalingState signalingState) {
        this.signalingState = signalingState;
        if (this.signalingState == PeerConnection.SignalingState.STABLE && isRestartNeeded) {
            doIceRestart();
            isRestartNeeded = false;
        }
    }

    @Override
    public void onStateChanges() {

    }

    /**
     * Ignored unless READY; stores the bitrate caps, adds the local stream to the connection and
     * then creates the offer.
     */
    void publish(int maxVideoBandwidth, int maxAudioBandwidth) {
        if (state == PCState.READY) {
            maxVideoBw = maxVideoBandwidth;
            maxAudioBw = maxAudioBandwidth;
            super.publish(((LocalStream) stream));
            this.createOffer();
        }
    }

    /**
     * Ignored unless READY; only creates an offer, as no local media is added.
     */
    void subscribe() {
        if (state == PCState.READY) {
            this.createOffer();
        }
    }
}
