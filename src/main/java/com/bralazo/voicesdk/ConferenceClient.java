/*
 * Joins a multi-party media conference over a socket signaling connection and manages what the
 * client does in the room. It publishes local or URL-based streams, subscribes to remote ones, and
 * sends control, mix, region, recording and external-output requests. Most public calls check the
 * room state, build a JSON message, send it with sendMsg and complete the caller's ActionCallback
 * from the server's Ack. The Ack's element 0 is read as the status and element 1 as the payload.
 * Media runs in ConferencePeerConnectionChannel objects kept in two lists, and those channels and
 * SocketClient report back through the on* methods, which also feed users and remote streams to
 * registered observers.
 */
package com.bralazo.voicesdk;

import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalScreenStream;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.Publishable;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenConst;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Implements both callback interfaces so that SocketClient and every channel built here report
 * events to this one object. The channels receive ConferenceClient.this when they are created in
 * the publish and subscribe acks.
 */
public final class ConferenceClient
        implements ConferencePeerConnectionChannel.ConferencePeerConnectionChannelInterface, SocketClient.SocketClientObserver {
    private static final String TAG = "ConferenceClient";
    /**
     * Control codes passed to processStreamSetting. mkCtrlPayload maps each of the four to an
     * action string and throws for any other value.
     */
    private final static int MSG_VIDEO_ON = 101;
    private final static int MSG_VIDEO_OFF = 102;
    private final static int MSG_AUDIO_ON = 103;
    private final static int MSG_AUDIO_OFF = 104;
    /**
     * Event names given to socketClient.sendMsg. SENDDATA is used both for data messages from send
     * and for the control payloads built by mkCtrlPayload.
     */
    private static final String PUBLISH = "publish";
    private static final String UNPUBLISH = "unpublish";
    private static final String SUBSCRIBE = "subscribe";
    private static final String UNSUBSCRIBE = "unsubscribe";
    private static final String MIX = "mix";
    private static final String UNMIX = "unmix";
    private static final String GETREGION = "getRegion";
    private static final String SETREGION = "setRegion";
    private static final String LOGOUT = "logout";
    private static final String SENDDATA = "customMessage";
    private static final String ADDEXTERNALOUTPUT = "addExternalOutput";
    private static final String REMOVEEXTERNALOUTPUT = "removeExternalOutput";
    private static final String UPDATEEXTERNALOUTPUT = "updateExternalOutput";
    private static final String STARTRECORDER = "startRecorder";
    private static final String STOPRECORDER = "stopRecorder";
    /**
     * Guards only state. The lists and maps below are not protected by it; the two channel lists
     * are copy-on-write, as the socket thread adds to them while other threads iterate them.
     */
    private final Object stateLock = new Object();
    /**
     * Video codec handed to ConferencePeerConnectionChannel in the subscribe ack when no
     * SubscribeOptions are held.
     */
    private MediaCodec.VideoCodec DEFAULT_VIDEOCODEC = MediaCodec.VideoCodec.VP8;
    /**
     * The join caller's callback. It is kept until onRoomConnected or onRoomConnectFailed
     * completes it, and both then set it back to null so one join is never completed twice.
     */
    private ActionCallback<User> connectCallback;
    /**
     * Channels for streams this client publishes. Entries are added in the publish ack, and they
     * are closed and removed in the unpublish ack, in onPublishFailed or in onRoomDisconnected.
     */
    private List<ConferencePeerConnectionChannel> localPCChannels;
    /**
     * Channels for subscribed remote streams. They are added in the subscribe ack and closed and
     * removed by unsubscribe, onSubscribeFailed or onRoomDisconnected.
     */
    private List<ConferencePeerConnectionChannel> remotePCChannels;
    private SocketClient socketClient;
    /**
     * Registered observers. Adding and removing go through a synchronized list wrapper, and every
     * room event is delivered by looping over this list.
     */
    private List<ConferenceClientObserver> roomClientObservers;
    /**
     * Holds publish and unpublish callbacks. Publish stores its callback under the stream name
     * until onPublishSucceed, onPublishFailed or an error ack; unpublish stores its callback under
     * the stream id until its ack. A name present here makes another publish of that stream fail.
     */
    private HashMap<String, ActionCallback<Void>> pendingCallbacks;
    /**
     * Subscribe callbacks keyed by remote stream id, from the moment the request is sent until
     * onSubscribeSucceed, onSubscribeFailed, an error ack or disconnect. An id present here makes
     * another subscribe of that stream fail.
     */
    private HashMap<String, ActionCallback<RemoteStream>> subscribeCallbacks;
    /**
     * URLs whose add, update or remove external-output request is still awaiting its ack. Any
     * further request for such a URL fails at once with a try-later message.
     */
    private List<String> externalOutputPendingList;
    /**
     * URLs, not ids, of ExternalStreams whose publish succeeded. This list is used to refuse
     * republishing and to find those streams for pause/play, mix, unmix and unpublish.
     */
    private List<String> publishedExternalStreams;
    /**
     * Read and written only through changeRoomState and checkRoomState, both of which hold
     * stateLock.
     */
    private RoomState state = RoomState.DISCONNECTED;
    /**
     * Set by the options overload of subscribe for the plain subscribe call it makes. The
     * subscribe ack reads this field again when it runs, and onSubscribeSucceed sets it back to
     * null.
     */
    private SubscribeOptions subscribeOptions = null;
    /**
     * Users and remote streams as reported by socket events. Both are plain ArrayLists that
     * getUsers and getRemoteStreams return directly, and both are cleared on leave, on connect
     * failure and on disconnect.
     */
    private List<User> users;
    private List<RemoteStream> remoteStreams;

    /**
     * Creates the collections and a SocketClient bound to this instance, then applies the
     * configuration. A null configuration is replaced by a default ConferenceClientConfiguration
     * inside configure.
     */
    public ConferenceClient(ConferenceClientConfiguration configuration) {
        localPCChannels = new CopyOnWriteArrayList<>();
        remotePCChannels = new CopyOnWriteArrayList<>();
        publishedExternalStreams = new ArrayList<String>();
        pendingCallbacks = new HashMap<>();
        subscribeCallbacks = new HashMap<>();
        externalOutputPendingList = new ArrayList<>();
        roomClientObservers = Collections.synchronizedList(new ArrayList<ConferenceClientObserver>());
        socketClient = new SocketClient(this);
        users = new ArrayList<>();
        remoteStreams = new ArrayList<>();

        // This is a static WebRTC audio setting, not a per-client one: it sets the default audio
        // sample rate to 8000 Hz.
        WebRtcAudioUtils.setDefaultSampleRateHz(8000);
        configure(configuration);
    }

    /**
     * Writes under stateLock so that checkRoomState on another thread sees the new value.
     */
    private void changeRoomState(RoomState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }

    /**
     * Returns true when the current state equals the expected one. Otherwise it fails the
     * callback, if there is one, with both states named, e.g. "Wrong room state: CONNECTING,
     * expected: CONNECTED", and returns false. Passing null, as onStreamAdded and onUserJoined do,
     * turns it into a plain test.
     */
    private <T> boolean checkRoomState(RoomState state, ActionCallback<T> callback) {
        synchronized (stateLock) {
            if (this.state != state) {
                if (callback != null)
                    callback.onFailure(
                            new WoogeenException("Wrong room state: " + this.state + ", expected: " + state));
                return false;
            }
            return true;
        }

    }

    /**
     * Each ICE server of the configuration is passed to a static method of
     * ConferencePeerConnectionChannel rather than kept on this object.
     */
    private void configure(ConferenceClientConfiguration configuration) {
        ConferenceClientConfiguration config = configuration != null ? configuration : new ConferenceClientConfiguration();
        for (PeerConnection.IceServer server : config.getIceServers()) {
            ConferencePeerConnectionChannel.addIceServerInternal(server);
        }
    }

    /**
     * Shared body of mix and unmix, with action as the event name. The room must be CONNECTED and
     * mixedStreams non-empty. Null entries are skipped, so [a, null, b] sends mixStreams [idA,
     * idB], while a list holding only nulls is still sent with an empty array.
     */
    private void doMixUnmix(String action, String streamId, List<RemoteMixedStream> mixedStreams, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback))
            return;

        if (mixedStreams == null || mixedStreams.isEmpty()) {
            if (callback != null)
                callback.onFailure(new WoogeenException("mixedStreams is null or empty."));
            return;
        }

        try {
            JSONObject msg = new JSONObject();
            msg.put("streamId", streamId);

            JSONArray mixStreamIds = new JSONArray();


            for (RemoteMixedStream stream : mixedStreams) {
                if (stream != null) {
                    mixStreamIds.put(stream.getId());
                }
            }

            msg.put("mixStreams", mixStreamIds);
            // The reply is checked only when a callback exists; without one, the request is sent
            // and its result ignored.
            socketClient.sendMsg(action, msg, new Ack() {
                @Override
                public void call(Object... msgs) {
                    if (callback != null) {
                        // Any first element other than "success" counts as failure, and the second
                        // element becomes the message. An empty ack yields "" and therefore fails
                        // with an empty message.
                        if (extractMsg(0, msgs).equals("success")) {
                            callback.onSuccess(null);
                        } else {
                            callback.onFailure(new WoogeenException(extractMsg(1, msgs)));
                        }
                    }
                }
            });
        } catch (JSONException | WoogeenException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        }
    }

    /**
     * Bounds-checked read of an Ack's arguments. It returns "" when pos is negative, the array is
     * null or too short, or the element is null; otherwise it returns the element's toString().
     * For msgs = ["success"] and pos 1 it gives "", because the length 1 is less than 2, so
     * callers can compare strings without null checks.
     */
    private String extractMsg(int pos, Object... msg) {
        if (pos < 0 || msg == null || msg.length < (pos + 1) || msg[pos] == null) {
            return "";
        }
        return msg[pos].toString();
    }

    /**
     * Fails and removes every callback in one map. PUBLISH selects pendingCallbacks, which also
     * holds unpublish callbacks, and SUBSCRIBE selects subscribeCallbacks; any other value does
     * nothing. iter.remove() empties the map while it is being walked, which a map.remove inside a
     * for-each over a HashMap would not allow.
     */
    private void invokeFailureOnAllCallbacks(ConferenceStreamAction action, WoogeenException exception) {
        if (pendingCallbacks == null)
            return;
        switch (action) {
            case PUBLISH: {
                Iterator<Map.Entry<String, ActionCallback<Void>>> iter = pendingCallbacks.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ActionCallback<Void>> entry = iter.next();
                    if (entry.getValue() != null) {
                        entry.getValue().onFailure(exception);
                    }
                    iter.remove();
                }
                break;
            }
            case SUBSCRIBE: {
                Iterator<Map.Entry<String, ActionCallback<RemoteStream>>> iter = subscribeCallbacks.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ActionCallback<RemoteStream>> entry = iter.next();
                    if (entry.getValue() != null) {
                        entry.getValue().onFailure(exception);
                    }
                    iter.remove();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the control message for processStreamSetting. The direction is "out" for local
     * streams and "in" for remote ones. For example, ("s1", true, MSG_AUDIO_OFF) gives {type:
     * control, payload: {streamId: s1, action: audio-out-off}}, and ("s1", false, MSG_VIDEO_ON)
     * gives action video-in-on.
     */
    private JSONObject mkCtrlPayload(String streamId, boolean isLocal, int action) throws Exception {

        JSONObject payload = new JSONObject();
        payload.put("streamId", streamId);

        switch (action) {
            case MSG_VIDEO_ON:
                payload.put("action", "video-" + (isLocal ? "out" : "in") + "-on");
                break;
            case MSG_VIDEO_OFF:
                payload.put("action", "video-" + (isLocal ? "out" : "in") + "-off");
                break;
            case MSG_AUDIO_ON:
                payload.put("action", "audio-" + (isLocal ? "out" : "in") + "-on");
                break;
            case MSG_AUDIO_OFF:
                payload.put("action", "audio-" + (isLocal ? "out" : "in") + "-off");
                break;
            default:
                throw new WoogeenException("unknown action message");
        }

        JSONObject msg = new JSONObject();
        msg.put("type", "control");
        msg.put("payload", payload);
        return msg;
    }

    /**
     * Common body of the eight pause and play methods. It requires CONNECTED and a non-empty id,
     * then checks that the id is known: local ids among the local channels' stream ids and the
     * published external URLs, remote ids among the remote channels. Only a known id leads to a
     * customMessage send, and the callback then follows the ack's first element.
     */
    private void processStreamSetting(String streamId, boolean isLocal, int action, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        if (streamId == null || streamId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("stream id is invalid."));
            }
            return;
        }

        // The flag stays false only when no searched list holds the id; for local streams both
        // lists are scanned even after a match in the first.
        boolean bFound = false;
        try {
            if (isLocal) {
                for (int i = 0; i < localPCChannels.size(); i++) {
                    ConferencePeerConnectionChannel pcc = localPCChannels.get(i);
                    if (pcc.getStreamId().equals(streamId)) {
                        bFound = true;
                        break;
                    }
                }

                // External streams are matched by URL, which is why the Publishable overloads pass
                // getUrl() for an ExternalStream.
                for (int i = 0; i < publishedExternalStreams.size(); i++) {
                    String url = publishedExternalStreams.get(i);
                    if (url.equals(streamId)) {
                        bFound = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < remotePCChannels.size(); i++) {
                    ConferencePeerConnectionChannel pcc = remotePCChannels.get(i);
                    if (pcc.getStreamId().equals(streamId)) {
                        bFound = true;
                        break;
                    }
                }
            }

            if (!bFound) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("invalid stream."));
                }
                return;
            }

            JSONObject msg = mkCtrlPayload(streamId, isLocal, action);
            if (msg == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("failed to generate JSON message."));
                }
                return;
            }

            // The control payload travels as a customMessage event, the same event name send uses
            // for data messages, distinguished by its type field.
            socketClient.sendMsg(SENDDATA, msg, new Ack() {
                @Override
                public void call(Object... msgs) {
                    if (!extractMsg(0, msgs).equals("success")) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("stream setting failed." + extractMsg(1, msgs)));
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            });
        } catch (WoogeenException e) {
            // Every failure, including the unknown-code exception from mkCtrlPayload, reaches the
            // callback as a WoogeenException carrying the original message.
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        }
    }

    //for rtsp
    private synchronized void publish(final ExternalStream stream,
                                      final ActionCallback<Void> callback) {
        // Publishes a URL-based stream and is reached from the public publish when it is given an
        // ExternalStream. The room state is checked first, then the URL must be non-empty and not
        // yet in publishedExternalStreams.
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (stream == null || stream.getUrl().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot publish a null stream or without a url."));
            }
            return;
        }
        if (publishedExternalStreams.contains(stream.getUrl())) {
            Log.d(TAG, "Already published the stream with url: " + stream.getUrl());
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot publish a published stream."));
            }
            return;
        }
        Log.d(TAG, "Publish rtsp stream " + stream.getUrl());
        try {
            JSONObject msg = new JSONObject();
            msg.put("state", "url");
            JSONObject video = new JSONObject();
            video.put("device", "camera");
            msg.put("video", stream.hasVideo() ? video : false);
            msg.put("audio", stream.hasAudio());
            // Attributes become a JSON object, or JSON null when absent. Transport is sent only
            // when non-empty and bufferSize only when non-zero, so the server sees no field for
            // the defaults.
            msg.put("attributes", stream.getAttributes() == null ? JSONObject.NULL : new JSONObject(stream.getAttributes()));
            if (!stream.getTransport().equals("")) {
                msg.put("transport", stream.getTransport());
            }
            if (stream.getBufferSize() != 0) {
                msg.put("bufferSize", stream.getBufferSize());
            }
            // The URL goes to sendMsg as a separate argument alongside the message, whose state
            // "url" marks this as a URL publish rather than the "erizo" state used for local
            // streams.
            socketClient.sendMsg(PUBLISH, msg, stream.getUrl(), new Ack() {
                @Override
                public void call(Object... msgs) {
                    // Only a "success" first element publishes. The second element becomes the
                    // stream id, and the URL is recorded so that later duplicates are refused.
                    if (!extractMsg(0, msgs).equals("success")) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Server replied with error message:" + extractMsg(1, msgs)));
                        }
                        return;
                    }
                    stream.setId(extractMsg(1, msgs));
                    publishedExternalStreams.add(stream.getUrl());
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });
        } catch (WoogeenException | JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        }
    }

    /**
     * Unpublishes an ExternalStream. It needs the non-empty id set by the publish ack and a URL
     * present in publishedExternalStreams; the request itself carries the id.
     */
    private void unpublish(final ExternalStream stream, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (stream == null || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }
        for (int i = 0; i < publishedExternalStreams.size(); i++) {
            final String publishedUrl = publishedExternalStreams.get(i);
            if (publishedUrl.equals(stream.getUrl())) {
                Log.d(TAG, "UnPublish rtsp stream " + stream.getUrl());
                try {
                    // No local channel exists for a URL stream, so the ack only reports the result
                    // and forgets the URL.
                    socketClient.sendMsg(UNPUBLISH, stream.getId(), new Ack() {
                        @Override
                        public void call(Object... msgs) {
                            if (extractMsg(0, msgs).equals("success")) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Unpublish stream failed because server return invalid ack."));
                                }
                            }
                            // The URL is dropped whatever the server answered, so after a failed
                            // reply the stream can still be published again.
                            publishedExternalStreams.remove(publishedUrl);
                        }
                    });
                } catch (WoogeenException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
                return;
            }
        }
        // Reached only when no recorded URL matched the stream's URL.
        if (callback != null) {
            callback.onFailure(new WoogeenException("Cannot unpublish a stream which is not published yet."));
        }
    }

    /**
     * Same as the three-argument form with null options, which requests both audio and video as
     * plain true values without codecs.
     */
    public void addExternalOutput(String url, ActionCallback<ExternalOutputAck> callback) {
        addExternalOutput(url, null, callback);
    }

    /**
     * Asks the server to send conference media to url. With null options, video and audio are
     * true; otherwise streamId is added when set, video is false or {codecs: [h264]}, and audio is
     * false or {codecs: [aac]}. The URL is marked pending before sending and unmarked in the ack.
     */
    public void addExternalOutput(String url, ExternalOutputOptions options, final ActionCallback<ExternalOutputAck> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            try {
                if (url == null || url.equals("")) {
                    if (callback != null) {
                        callback.onFailure(new WoogeenException("Target URL is NULL."));
                    }
                } else {
                    if (externalOutputPendingList.contains(url)) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Last operation on this url hasn't finished yet," +
                                    "please try later"));
                        }
                    } else {
                        JSONObject msg = new JSONObject();
                        msg.put("url", url);
                        if (options == null) {
                            msg.put("video", true);
                            msg.put("audio", true);
                        } else {
                            if (options.getStreamId() != null) {
                                msg.put("streamId", options.getStreamId());
                            }
                            if (!options.enableVideo) {
                                msg.put("video", false);
                            } else {
                                JSONObject video = new JSONObject();
                                // Either dimension being non-zero is enough, and the resolution
                                // goes on the top-level message, not inside video. For example,
                                // height 720 and width 0 sends resolution {height: 720, width: 0}.
                                if (options.getResolutionHeight() != 0 || options.getResolutionWidth() != 0) {
                                    JSONObject resolution = new JSONObject();
                                    resolution.put("height", options.getResolutionHeight());
                                    resolution.put("width", options.getResolutionWidth());
                                    msg.put("resolution", resolution);
                                }
                                JSONArray videoCodecs = new JSONArray();
                                videoCodecs.put("h264");
                                video.put("codecs", videoCodecs);
                                msg.put("video", video);
                            }
                            if (!options.enableAudio) {
                                msg.put("audio", false);
                            } else {
                                JSONObject audio = new JSONObject();
                                JSONArray audioCodecs = new JSONArray();
                                audioCodecs.put("aac");
                                audio.put("codecs", audioCodecs);
                                msg.put("audio", audio);
                            }
                        }
                        // Marked before the send, so a second call for the same URL during this
                        // request fails the pending check above.
                        externalOutputPendingList.add(url);
                        socketClient.sendMsg(ADDEXTERNALOUTPUT, msg, new Ack() {
                            @Override
                            public void call(Object... msgs) {
                                // Unmarked first, on success and failure alike, so the URL can be
                                // used again after any reply.
                                externalOutputPendingList.remove(url);
                                if (!extractMsg(0, msgs).equals("success")) {
                                    if (callback != null) {
                                        callback.onFailure(new WoogeenException("Server replied with error message:"
                                                + extractMsg(1, msgs)));
                                    }
                                    return;
                                }

                                try {
                                    Log.d(TAG, "addExternalOutput succeeded: " + extractMsg(1, msgs));
                                    // On success the second element must be a JSON object with a
                                    // url field; a parse failure is reported to the callback as
                                    // failure.
                                    JSONObject response = new JSONObject(extractMsg(1, msgs));
                                    ExternalOutputAck ack = new ExternalOutputAck();
                                    ack.setUrl(response.getString("url"));
                                    if (callback != null) {
                                        callback.onSuccess(ack);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                }
            } catch (WoogeenException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

        }
    }

    /**
     * Observers are not deduplicated, so one added twice receives each event twice.
     */
    public void addObserver(ConferenceClientObserver observer) {
        roomClientObservers.add(observer);
    }

    /**
     * Does not check the room state. A LocalStream is looked up by id among the local channels and
     * any other stream among the remote ones. The first matching channel answers through getStats,
     * and no match fails the callback.
     */
    public void getConnectionStats(Stream stream, ActionCallback<ConnectionStats> callback) {
        if (stream == null || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Invalid stream."));
            }
            return;
        }

        String streamId = stream.getId();
        if (stream instanceof LocalStream) {
            for (ConferencePeerConnectionChannel pcc : localPCChannels) {
                if (pcc.getStreamId().equals(streamId)) {
                    pcc.getStats(callback);
                    return;
                }
            }
            if (callback != null) {
                callback.onFailure(new WoogeenException(
                        "There is no peerconnection channel to get statistics of the localStream"));
            }

        } else {
            for (ConferencePeerConnectionChannel pcc : remotePCChannels) {
                if (pcc.getStreamId().equals(streamId)) {
                    pcc.getStats(callback);
                    return;
                }
            }
            if (callback != null) {
                callback.onFailure(new WoogeenException(
                        "There is no peerconnection channel to get statistics of the stream"));
            }
        }
    }

    /**
     * Equivalent to getRegion with no mixed stream, so no mixStreamId is sent.
     */
    @Deprecated
    public void getRegion(RemoteStream stream, ActionCallback<String> callback) {
        getRegion(stream, null, callback);
    }

    /**
     * Queries the region of stream, optionally within mixedStream, by sending {id, mixStreamId
     * when given}. On success the second ack element is parsed as JSON and its region string is
     * returned, e.g. {"region": "2"} gives "2".
     */
    public void getRegion(RemoteStream stream, RemoteMixedStream mixedStream, final ActionCallback<String> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            if (stream == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("stream is invalid."));
                }
                return;
            }

            Log.d(TAG, "getRegion: " + stream.getId());
            try {
                JSONObject msg = new JSONObject();
                msg.put("id", stream.getId());
                if (mixedStream != null) {
                    msg.put("mixStreamId", mixedStream.getId());
                }

                socketClient.sendMsg(GETREGION, msg, new Ack() {
                    @Override
                    public void call(Object... msgs) {
                        if (!extractMsg(0, msgs).equals("success")) {
                            if (callback != null) {
                                callback.onFailure(new WoogeenException(extractMsg(1, msgs)));
                            }
                            return;
                        }

                        try {
                            JSONObject res = new JSONObject(extractMsg(1, msgs));
                            String regionID = res.getString("region");
                            if (callback != null) {
                                callback.onSuccess(regionID);
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                }
            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * Returns the internal list itself: it changes as stream events arrive and is cleared on
     * leave, connect failure and disconnect.
     */
    public List<RemoteStream> getRemoteStreams() {
        return remoteStreams;
    }

    /**
     * Returns the internal list itself, with the same updates and clearing as getRemoteStreams.
     */
    public List<User> getUsers() {
        return users;
    }

    /**
     * Same as joining with null ConnectionOptions.
     */
    public void join(String token, ActionCallback<User> callback) {
        join(token, null, callback);
    }

    /**
     * Starts connecting; the token must be non-empty and the state DISCONNECTED. The message holds
     * the token and the user agent parsed from WoogeenConst.userAgent as JSON. The callback waits
     * in connectCallback until onRoomConnected or onRoomConnectFailed, and a second join while
     * CONNECTING or CONNECTED fails through checkRoomState.
     */
    public void join(String token, ConnectionOptions options, ActionCallback<User> callback) {
        Log.d(TAG, "Join a conference.");
        if (token == null || token.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid token."));
            }
            return;
        }
        if (checkRoomState(RoomState.DISCONNECTED, callback)) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("token", token);
                msg.put("userAgent", new JSONObject(WoogeenConst.userAgent));
                socketClient.ConnectToRoom(msg, options);
                // The state changes only after ConnectToRoom returns, so a JSON failure while
                // building the message leaves the room DISCONNECTED.
                changeRoomState(RoomState.CONNECTING);
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getMessage()));
                }
            }
            connectCallback = callback;
        }
    }

    /**
     * Requires CONNECTED. It sends logout (a send failure is only logged), disconnects the socket,
     * clears users, remote streams and external URLs, and succeeds at once without waiting for the
     * server. The room state is not set here; onRoomDisconnected or onRoomConnectFailed sets it.
     */
    public void leave(ActionCallback<Void> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            Log.d(TAG, "DisConnect");
            try {
                socketClient.sendMsg(LOGOUT, "");
            } catch (WoogeenException e) {
                Log.e(TAG, e.getMessage());
            }
            socketClient.disconnect();
            users.clear();
            remoteStreams.clear();
            publishedExternalStreams.clear();
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Mixes a stream this client published into each mixed stream. An ExternalStream counts as
     * published when its URL is in publishedExternalStreams, and any other stream when a local
     * channel has its id; the request itself always carries stream.getId().
     */
    public void mix(Publishable stream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Null localStream"));
            }
            return;
        }

        boolean bFound = false;
        if (stream instanceof ExternalStream) {
            for (String url : publishedExternalStreams) {
                if (url.equals(((ExternalStream) stream).getUrl())) {
                    bFound = true;
                    break;
                }
            }
        } else {
            for (ConferencePeerConnectionChannel pcc : localPCChannels) {
                if (pcc.getStreamId().equals(stream.getId())) {
                    bFound = true;
                    break;
                }
            }
        }

        if (bFound) {
            doMixUnmix(MIX, stream.getId(), mixedStreams, callback);
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenException("localStream is not published yet."));
            }
        }
    }

    /**
     * A remote stream is not checked against subscribed channels; only this null check and
     * doMixUnmix's checks apply.
     */
    public void mix(RemoteStream stream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Null remoteStream"));
            }
            return;
        }
        doMixUnmix(MIX, stream.getId(), mixedStreams, callback);
    }

    /**
     * Relays a message from the socket to every observer, with isDataStream passed as the
     * isBroadcast argument.
     */
    public void onCustomMessage(String source, String message, boolean isDataStream) {
        for (ConferenceClientObserver observer : roomClientObservers) {
            observer.onMessageReceived(source, message, isDataStream);
        }
    }

    /**
     * Fails and drops the callback stored under the stream's name, then closes and removes the
     * first local channel with that name. Removing inside the for-each works because the list is
     * copy-on-write and the loop walks a snapshot; the return stops after one channel.
     */
    public void onPublishFailed(Stream stream, String message) {
        if (stream == null) {
            return;
        }
        ActionCallback<Void> callback = pendingCallbacks.get(stream.getName());
        if (callback != null) {
            callback.onFailure(new WoogeenException(message));
        }
        pendingCallbacks.remove(stream.getName());

        for (ConferencePeerConnectionChannel pcc : localPCChannels) {
            if (pcc.getStreamName().equals(stream.getName())) {
                pcc.close();
                localPCChannels.remove(pcc);
                return;
            }
        }
    }

    /**
     * Completes the publish callback stored under the stream's name and removes it, which frees
     * that name for a later publish.
     */
    public void onPublishSucceed(Stream stream) {
        ActionCallback<Void> callback = pendingCallbacks.get(stream.getName());
        if (callback != null) {
            callback.onSuccess(null);
        }
        pendingCallbacks.remove(stream.getName());
    }

    /**
     * Relays the socket's reconnect flag to every observer.
     */
    public void onReconnecting(boolean reconnect) {
        for (ConferenceClientObserver observer : roomClientObservers) {
            observer.onReconnecting(reconnect);
        }
    }

    /**
     * Resets to DISCONNECTED before reporting, so a join made from inside onFailure passes the
     * state check. The socket is then disconnected and the collected users, streams and URLs are
     * cleared.
     */
    public void onRoomConnectFailed(String message) {
        changeRoomState(RoomState.DISCONNECTED);

        if (connectCallback != null) {
            connectCallback.onFailure(new WoogeenException(message));
        }
        connectCallback = null;

        socketClient.disconnect();

        users.clear();
        remoteStreams.clear();
        publishedExternalStreams.clear();

    }

    /**
     * Sets CONNECTED, succeeds the join callback only when user is non-null, then replays to every
     * observer the users and streams gathered while CONNECTING. The replay is needed because
     * onUserJoined and onStreamAdded notify observers only once CONNECTED. All users reach all
     * observers before any stream does.
     */
    public void onRoomConnected(User user) {
        changeRoomState(RoomState.CONNECTED);
        if (connectCallback != null && user != null) {
            connectCallback.onSuccess(user);
        }
        connectCallback = null;
        try {
            if (!users.isEmpty()) {
                for (ConferenceClientObserver observer : roomClientObservers) {
                    for (User user2 : users) {
                        observer.onUserJoined(user2);
                    }
                }
            }

            if (!remoteStreams.isEmpty()) {
                for (ConferenceClientObserver observer : roomClientObservers) {
                    for (RemoteStream stream : remoteStreams) {
                        observer.onStreamAdded(stream);
                    }
                }

            }
        } catch (ConcurrentModificationException e) {
            // The replay walks plain ArrayLists; if a socket event changes one meanwhile,
            // iteration throws ConcurrentModificationException, which ends the replay and is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Tears down the session: state DISCONNECTED, every channel closed and removed, every pending
     * publish, unpublish and subscribe callback failed, and users, streams and URLs cleared.
     * Observers receive onServerDisconnected last, when nothing is left.
     */
    public void onRoomDisconnected() {
        changeRoomState(RoomState.DISCONNECTED);

        // Repeatedly closes and removes the head of the list until it is empty, so each channel is
        // closed before it leaves the list.
        while (localPCChannels != null && localPCChannels.size() > 0) {
            ConferencePeerConnectionChannel pcc = localPCChannels.get(0);
            pcc.close();
            localPCChannels.remove(pcc);
        }

        while (remotePCChannels != null && remotePCChannels.size() > 0) {
            ConferencePeerConnectionChannel pcc = remotePCChannels.get(0);
            pcc.close();
            remotePCChannels.remove(pcc);
        }

        // This branch covers unpublish callbacks as well, because unpublish stores its callback in
        // the same map, under the stream id.
        if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
            invokeFailureOnAllCallbacks(ConferenceStreamAction.PUBLISH,
                    new WoogeenException("Left conference before publish or unpublish complete."));
        }

        if (subscribeCallbacks != null && subscribeCallbacks.size() > 0) {
            invokeFailureOnAllCallbacks(ConferenceStreamAction.SUBSCRIBE,
                    new WoogeenException("Left conference before subscribe complete."));
        }

        users.clear();
        remoteStreams.clear();
        publishedExternalStreams.clear();

        for (ConferenceClientObserver observer : roomClientObservers) {
            observer.onServerDisconnected();
        }
    }

    /**
     * Routes a signaling message for streamId to its channel: publisher messages go to the local
     * list and all others to the remote list. Only the first matching channel receives it, and a
     * message for an unknown id is dropped without notice.
     */
    public void onSignalingMessage(boolean isPublisher, String streamId, String message) {
        List<ConferencePeerConnectionChannel> pccList = isPublisher ? localPCChannels : remotePCChannels;
        for (ConferencePeerConnectionChannel pcc : pccList) {
            if (pcc.getStreamId().equals(streamId)) {
                pcc.onMessage(message);
                return;
            }
        }
    }

    /**
     * Always records the stream, but observers hear of it only when CONNECTED. Streams announced
     * while CONNECTING are delivered later by the replay in onRoomConnected.
     */
    public void onStreamAdded(RemoteStream stream) {
        remoteStreams.add(stream);
        if (checkRoomState(RoomState.CONNECTED, null))
            for (ConferenceClientObserver observer : roomClientObservers) {
                observer.onStreamAdded(stream);
            }
    }

    /**
     * Relays a stream error to every observer, wrapping the text in a WoogeenException.
     */
    public void onStreamError(Stream stream, String message) {
        for (ConferenceClientObserver observer : roomClientObservers) {
            observer.onStreamError(stream, new WoogeenException(message));
        }
    }

    /**
     * Finds the channel for streamId, first among local and then among remote channels, and starts
     * an unpublish or unsubscribe for it with no callback. If both lists match, the remote stream
     * is the one reported. Observers are told only when some stream was found.
     */
    public void onStreamError(String streamId, String message) {
        Stream stream = null;
        for (ConferencePeerConnectionChannel pcc : localPCChannels) {
            if (pcc.getStreamId().equals(streamId)) {
                stream = pcc.stream;
                unpublish((LocalStream) stream, null);
                break;
            }
        }
        for (ConferencePeerConnectionChannel pcc : remotePCChannels) {
            if (pcc.getStreamId().equals(streamId)) {
                stream = pcc.stream;
                unsubscribe((RemoteStream) stream, null);
                break;
            }
        }

        if (stream != null) {
            for (ConferenceClientObserver observer : roomClientObservers) {
                observer.onStreamError(stream, new WoogeenException(message));
            }
        }
        Log.e(TAG, "No peerconnection found.");
    }

    /**
     * Notifies observers before dropping the stream, so they can still find it in
     * getRemoteStreams. The break right after remove ends the for-each before its iterator sees
     * the change.
     */
    public void onStreamRemoved(String streamId) {
        for (RemoteStream stream : remoteStreams) {
            if (stream.getId().equals(streamId)) {
                for (ConferenceClientObserver observer : roomClientObservers) {
                    observer.onStreamRemoved(stream);
                }
                remoteStreams.remove(stream);
                break;
            }
        }
    }

    /**
     * Only a RemoteMixedStream with the event "VideoLayoutChanged" is acted on, and it receives
     * the raw message. Other stream types or events are only logged, and an unknown id does
     * nothing.
     */
    public void onStreamUpdated(String streamId, String event, String message) {
        for (int i = 0; i < remoteStreams.size(); ++i) {
            RemoteStream stream = remoteStreams.get(i);
            if (stream.getId().equals(streamId)) {
                if (!(stream instanceof RemoteMixedStream)) {
                    Log.d(TAG, "Stream update event only supports mixed stream");
                } else {
                    if (event.equals("VideoLayoutChanged")) {
                        ((RemoteMixedStream) stream).onVideoLayoutChanged(message);
                    } else {
                        Log.d(TAG, "Unsupported event");
                    }
                }
                break;
            }
        }
    }

    /**
     * Fails and drops the callback under the stream id, then closes and removes the matching
     * remote channel. The copy-on-write list allows the removal inside the loop.
     */
    public void onSubscribeFailed(Stream stream, String message) {
        ActionCallback<RemoteStream> callback = subscribeCallbacks.get(stream.getId());
        if (callback != null) {
            callback.onFailure(new WoogeenException(message));
        }
        subscribeCallbacks.remove(stream.getId());
        for (ConferencePeerConnectionChannel pcc : remotePCChannels) {
            if (pcc.getStreamId().equals(stream.getId())) {
                pcc.close();
                remotePCChannels.remove(pcc);
                return;
            }
        }
    }

    /**
     * Hands the stream, cast to RemoteStream, to the subscribe callback and resets
     * subscribeOptions, so a later plain subscribe sends no options.
     */
    public void onSubscribeSucceed(Stream stream) {
        ActionCallback<RemoteStream> callback = subscribeCallbacks.get(stream.getId());
        if (callback != null) {
            callback.onSuccess((RemoteStream) stream);
        }
        subscribeCallbacks.remove(stream.getId());
        subscribeOptions = null;
    }

    /**
     * Always records the user, but observers are told only when CONNECTED; users who join while
     * CONNECTING are replayed in onRoomConnected.
     */
    public void onUserJoined(User user) {
        users.add(user);
        if (checkRoomState(RoomState.CONNECTED, null))
            for (ConferenceClientObserver observer : roomClientObservers) {
                observer.onUserJoined(user);
            }
    }

    /**
     * Matches by id rather than by object and reports the stored User, not the argument. Observers
     * hear of the departure before the user leaves the list, and the break keeps the for-each from
     * continuing over the changed list.
     */
    public void onUserLeft(User user) {
        for (User user2 : users) {
            if (user2.getId().equals(user.getId())) {
                for (ConferenceClientObserver observer : roomClientObservers) {
                    observer.onUserLeft(user2);
                }
                users.remove(user2);
                break;

            }
        }
    }

    /**
     * For an ExternalStream the URL is the key, matching how publishedExternalStreams records it;
     * any other Publishable uses its id. isLocal true makes the action audio-out-off.
     */
    public void pauseAudio(Publishable stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause audio on a NULL stream."));
            }
            return;
        }

        final String streamId = (stream instanceof ExternalStream)
                ? ((ExternalStream) stream).getUrl() : stream.getId();

        processStreamSetting(streamId, true, MSG_AUDIO_OFF, callback);
    }

    /**
     * Remote form: with isLocal false the action is audio-in-off, and the id must belong to a
     * subscribed channel.
     */
    public void pauseAudio(RemoteStream stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause audio on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_AUDIO_OFF, callback);
    }

    /**
     * Local form, keyed like pauseAudio; sends video-out-off.
     */
    public void pauseVideo(Publishable stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause video on a NULL stream."));
            }
            return;
        }

        final String streamId = (stream instanceof ExternalStream)
                ? ((ExternalStream) stream).getUrl() : stream.getId();
        processStreamSetting(streamId, true, MSG_VIDEO_OFF, callback);
    }

    /**
     * Remote form; sends video-in-off for a subscribed stream.
     */
    public void pauseVideo(RemoteStream stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot pause video on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_VIDEO_OFF, callback);
    }

    /**
     * Local form; sends audio-out-on, with the URL as the key for an ExternalStream.
     */
    public void playAudio(Publishable stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play audio on a NULL stream."));
            }
            return;
        }

        final String streamId = (stream instanceof ExternalStream)
                ? ((ExternalStream) stream).getUrl() : stream.getId();

        processStreamSetting(streamId, true, MSG_AUDIO_ON, callback);
    }

    /**
     * Remote form; sends audio-in-on for a subscribed stream.
     */
    public void playAudio(RemoteStream stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play audio on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_AUDIO_ON, callback);
    }

    /**
     * Local form; sends video-out-on, with the URL as the key for an ExternalStream.
     */
    public void playVideo(Publishable stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play video on a NULL stream."));
            }
            return;
        }

        final String streamId = (stream instanceof ExternalStream)
                ? ((ExternalStream) stream).getUrl() : stream.getId();

        processStreamSetting(streamId, true, MSG_VIDEO_ON, callback);
    }

    /**
     * Remote form; sends video-in-on for a subscribed stream.
     */
    public void playVideo(RemoteStream stream, final ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Cannot play video on a NULL stream."));
            }
            return;
        }

        processStreamSetting(stream.getId(), false, MSG_VIDEO_ON, callback);
    }

    /**
     * Publishes with null options, so no codec is set and both bandwidth limits are
     * Integer.MAX_VALUE.
     */
    public synchronized void publish(Publishable stream, final ActionCallback<Void> callback) {
        publish(stream, null, callback);
    }

    /**
     * Publishes a LocalStream; an ExternalStream is passed on to the URL variant. The stream needs
     * a media stream, no pending callback under its name and no local channel of that name. An
     * "error" or "timeout" ack fails the request; any other reply gives the id in element 1 and
     * builds the channel whose publish starts the media exchange, with success reported later
     * through onPublishSucceed.
     */
    public synchronized void publish(final Publishable stream, final PublishOptions options, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        if (stream instanceof ExternalStream) {
            publish((ExternalStream) stream, callback);
            return;
        }

        final LocalStream localStream = (LocalStream) stream;

        if (stream == null || localStream.getMediaStream() == null || pendingCallbacks.containsKey(localStream.getName())) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(
                        "Cannot publish a null or unpublishing stream."));
            }
            return;
        }
        for (ConferencePeerConnectionChannel pcc : localPCChannels) {
            if (pcc.getStreamName().equals(localStream.getName())) {
                Log.d(TAG, "Already published the stream.");
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Cannot publish a published stream."));
                }
                return;
            }
        }

        Log.d(TAG, "Publish stream ");
        if (options != null) {
            // Codec choices are set through static methods of ConferencePeerConnectionChannel
            // before the channel is created in the ack.
            ConferencePeerConnectionChannel.setVideoCodecInternal(options.getVideoCodec());
            ConferencePeerConnectionChannel.setAudioCodecInternal(options.getAudioCodec());
        }
        try {
            JSONObject msg = new JSONObject();
            JSONObject video = new JSONObject();
            // A LocalScreenStream is announced with device "screen" and any other local stream
            // with "camera"; video is false when the stream has none.
            video.put("device", stream instanceof LocalScreenStream ? "screen" : "camera");
            msg.put("state", "erizo");
            msg.put("video", localStream.hasVideo() ? video : false);
            msg.put("audio", localStream.hasAudio());
            msg.put("attributes",
                    localStream.getAttributes() == null ? JSONObject.NULL : new JSONObject(localStream.getAttributes()));
            // Stored before sendMsg so that a duplicate publish during the request is refused by
            // the pending check above.
            pendingCallbacks.put(localStream.getName(), callback);
            socketClient.sendMsg(PUBLISH, msg, "", new Ack() {
                public void call(Object... msgs) {
                    if (extractMsg(0, msgs).equals("error") || extractMsg(0, msgs).equals("timeout")) {
                        pendingCallbacks.remove(localStream.getName());
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Server replied with error message:"
                                    + extractMsg(1, msgs)));
                        }
                        return;
                    }
                    // The server's second ack element becomes the stream id; channels, signaling
                    // and mute requests later find this stream by that id.
                    localStream.setId(extractMsg(1, msgs));
                    ConferencePeerConnectionChannel channel = new ConferencePeerConnectionChannel(socketClient, ConferenceClient.this,
                            localStream);
                    localPCChannels.add(channel);
                    // Bandwidth limits come from the options, with Integer.MAX_VALUE for both when
                    // none were given.
                    channel.publish(options == null ? Integer.MAX_VALUE : options.getMaximumVideoBandwidth(), options == null ? Integer.MAX_VALUE : options.getMaximumAudioBandwidth());
                }
            });
        } catch (WoogeenException | JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        }
    }

    /**
     * Uses the same pending-URL protocol as addExternalOutput: it refuses a URL with a request in
     * flight, marks it, sends {url}, and unmarks it in the ack before reporting.
     */
    public void removeExternalOutput(String url, final ActionCallback<Void> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            JSONObject msg = new JSONObject();
            try {
                if (url == null || url.equals("")) {
                    if (callback != null) {
                        callback.onFailure(new WoogeenException("serverUrl is invalid."));
                    }
                } else {
                    if (externalOutputPendingList.contains(url)) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Last operation on this url hasn't finished yet," +
                                    "please try later"));
                        }
                    } else {
                        msg.put("url", url);
                        externalOutputPendingList.add(url);
                        socketClient.sendMsg(REMOVEEXTERNALOUTPUT, msg, new Ack() {
                            @Override
                            public void call(Object... msgs) {
                                externalOutputPendingList.remove(url);
                                if (!extractMsg(0, msgs).equals("success")) {
                                    if (callback != null) {
                                        callback.onFailure(new WoogeenException("Server replied with error message:"
                                                + extractMsg(1, msgs)));
                                    }
                                    return;
                                }

                                Log.d(TAG, "removeExternalOutput succeeds: " + extractMsg(1, msgs));
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                }
            } catch (WoogeenException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * Removes one occurrence, so an observer added twice stays registered once.
     */
    public void removeObserver(ConferenceClientObserver observer) {
        roomClientObservers.remove(observer);
    }

    public void send(String message, ActionCallback<Void> callback) {
        send(message, null, callback);
    }

    /**
     * Sends a data message via customMessage, where a null receiver becomes "all". For example,
     * send("hi", null, cb) sends {type: data, data: hi, receiver: all}. The callback follows the
     * ack's first element, and any exception while handling the reply becomes a plain failure.
     */
    public void send(String message, String receiver, final ActionCallback<Void> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            if (message == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("message cannot be null."));
                }
                return;
            }
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "data");
                msg.put("data", message);
                if (receiver != null) {
                    msg.put("receiver", receiver);
                } else {
                    msg.put("receiver", "all");
                }
                socketClient.sendMsg(SENDDATA, msg, new Ack() {
                    @Override
                    public void call(Object... msgs) {
                        try {
                            if (extractMsg(0, msgs).equals("success")) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Send message failed. Server returns: "
                                            + extractMsg(1, msgs)));
                                }
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onFailure(new WoogeenException("Send message failed."));
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                }
            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * Moves stream to region, sending mixStreamId only when a mixed stream is given. stream and
     * region must both be non-null; the reply carries no data on success.
     */
    public void setRegion(RemoteStream stream, RemoteMixedStream mixedStream, String region, final ActionCallback<Void> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            if (stream == null || region == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("stream or region is invalid."));
                }
                return;
            }
            try {
                JSONObject msg = new JSONObject();
                msg.put("id", stream.getId());
                msg.put("region", region);
                if (mixedStream != null) {
                    msg.put("mixStreamId", mixedStream.getId());
                }
                Log.d(TAG, "setRegion");
                socketClient.sendMsg(SETREGION, msg, new Ack() {
                    @Override
                    public void call(Object... msgs) {
                        if (!extractMsg(0, msgs).equals("success")) {
                            if (callback != null) {
                                callback.onFailure(new WoogeenException(extractMsg(1, msgs)));
                            }
                        } else if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                }
            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * Equivalent to setRegion with no mixed stream.
     */
    @Deprecated
    public void setRegion(RemoteStream stream, String region, final ActionCallback<Void> callback) {
        setRegion(stream, null, region, callback);
    }

    /**
     * Same as starting with null options, which sends an empty request body.
     */
    public void startRecorder(ActionCallback<RecordAck> callback) {
        startRecorder(null, callback);
    }

    /**
     * With options, recorderId and the two stream ids are sent only when non-empty, while both
     * codecs are always sent via toString(). On success the second ack element must be JSON
     * holding path and recorderId.
     */
    public void startRecorder(RecordOptions options, final ActionCallback<RecordAck> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {

            try {
                JSONObject msg = new JSONObject();
                if (options != null) {
                    if (!options.getRecorderId().equals("")) {
                        msg.put("recorderId", options.getRecorderId());
                    }
                    if (!options.getAudioStreamId().equals("")) {
                        msg.put("audioStreamId", options.getAudioStreamId());
                    }
                    if (!options.getVideoStreamId().equals("")) {
                        msg.put("videoStreamId", options.getVideoStreamId());
                    }
                    msg.put("audioCodec", options.getAudioCodec().toString());
                    msg.put("videoCodec", options.getVideoCodec().toString());
                }

                socketClient.sendMsg(STARTRECORDER, msg, new Ack() {
                    @Override
                    public void call(Object... msgs) {
                        Log.d(TAG, "startRecorder");
                        // With no callback the ack is ignored entirely, including any error reply.
                        if (callback != null) {
                            try {
                                if (extractMsg(0, msgs).equals("success")) {
                                    JSONObject res = new JSONObject(extractMsg(1, msgs));
                                    RecordAck ack = new RecordAck();
                                    ack.setPath(res.getString("path"));
                                    ack.setRecorderId(res.getString("recorderId"));
                                    callback.onSuccess(ack);
                                } else {
                                    String error = extractMsg(1, msgs);
                                    callback.onFailure(new WoogeenException(error));
                                }
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Start recorder failed."));
                                }
                            }
                        }
                    }
                });
            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Start recorder failed" + e.getMessage()));
                }
            }
        }
    }

    /**
     * Needs options with a non-empty recorderId; without it nothing is sent and the callback
     * fails. The success reply must carry recorderId as JSON.
     */
    public void stopRecorder(RecordOptions options, final ActionCallback<RecordAck> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {

            try {
                JSONObject msg = new JSONObject();
                if (options != null && !options.getRecorderId().equals("")) {
                    msg.put("recorderId", options.getRecorderId());
                    socketClient.sendMsg(STOPRECORDER, msg, new Ack() {
                        @Override
                        public void call(Object... msgs) {
                            Log.d(TAG, "stopRecorder");
                            if (callback != null) {
                                try {
                                    if (extractMsg(0, msgs).equals("success")) {
                                        JSONObject res = new JSONObject(extractMsg(1, msgs));
                                        RecordAck ack = new RecordAck();
                                        ack.setRecorderId(res.getString("recorderId"));
                                        callback.onSuccess(ack);
                                    } else {
                                        String error = extractMsg(1, msgs);
                                        callback.onFailure(new WoogeenException(error));
                                    }
                                } catch (JSONException e) {
                                    if (callback != null) {
                                        callback.onFailure(new WoogeenException("Stop recorder failed."));
                                    }
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure(new WoogeenException("Stop recorder failed. Need options."));
                    }
                }
            } catch (WoogeenException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Stop recorder failed." + e.getMessage()));
                }
            }
        }
    }

    /**
     * Subscribes to a remote stream, using subscribeOptions when the options overload has just set
     * them. The stream needs a non-empty id, no pending subscribe and no existing channel. The
     * callback is stored by id before sending and completes through onSubscribeSucceed or
     * onSubscribeFailed once the channel built in the ack reports.
     */
    public synchronized void subscribe(final RemoteStream stream, final ActionCallback<RemoteStream> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        if (stream == null || stream.getId().equals("") || subscribeCallbacks.containsKey(stream.getId())) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }
        for (ConferencePeerConnectionChannel pcc : remotePCChannels) {
            if (pcc.getStreamId().equals(stream.getId())) {
                Log.d(TAG, "Already subscribed this stream.");
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Already subscribed this stream."));
                }
                return;
            }
        }
        Log.d(TAG, "Subscribe " + stream.getId());
        try {
            boolean hasaudio = stream.hasPublishedAudio();
            boolean hasvideo = stream.hasPublishedVideo();
            JSONObject msg = new JSONObject();
            if (subscribeOptions != null) {
                // Narrowing example: the stream published audio and video and the options turn
                // audio off, so hasaudio is false and hasvideo is true. The request then asks for
                // no audio and a video object. If both end false, the call fails before anything
                // is sent.
                hasaudio &= subscribeOptions.hasAudio();
                hasvideo &= subscribeOptions.hasVideo();
                if (!hasaudio && !hasvideo) {
                    if (callback != null) {
                        callback.onFailure(new WoogeenException("Can't subscribe a stream without video and audio."));
                    }
                    return;
                }
                if (hasvideo) {
                    // Resolution is sent only when both dimensions are non-zero, while the options
                    // overload already rejects a non-mixed stream when either one is non-zero.
                    if (subscribeOptions.getResolutionHeight() != 0
                            && subscribeOptions.getResolutionWidth() != 0) {
                        JSONObject resolution = new JSONObject();
                        resolution.put("width", subscribeOptions.getResolutionWidth());
                        resolution.put("height", subscribeOptions.getResolutionHeight());
                        // For a mixed stream the requested size must equal one of its supported
                        // width/height pairs; e.g. 640x480 passes only if some entry has width 640
                        // and height 480.
                        if (stream instanceof RemoteMixedStream) {
                            boolean resolutionsupported = false;
                            for (Hashtable<String, Integer> entry :
                                    ((RemoteMixedStream) stream).getSupportedResolutions()) {
                                // entry.get returns Integer, which is unboxed against the int, so
                                // values are compared rather than references.
                                if (entry.get("width") == subscribeOptions.getResolutionWidth()
                                        && entry.get("height") == subscribeOptions.getResolutionHeight()) {
                                    resolutionsupported = true;
                                    break;
                                }
                            }
                            if (!resolutionsupported) {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Resolution is not supported."));
                                }
                                return;
                            }
                        }
                        msg.put("resolution", resolution);
                    }
                    if (stream instanceof RemoteMixedStream) {
                        if (subscribeOptions.getVideoQualityLevel() != null) {
                            msg.put("quality_level", subscribeOptions.getVideoQualityLevel().toString());
                        }
                    }
                }
            }

            // Copied into final locals for use inside the ack.
            final boolean msgHasaudio = hasaudio;
            final boolean msgHasvideo = hasvideo;
            JSONObject info = new JSONObject();
            info.put("streamId", stream.getId());
            info.put("audio", hasaudio);
            // video is either the options object or false. Without options and with published
            // video it is an empty object {}.
            info.put("video", hasvideo ? msg : false);
            subscribeCallbacks.put(stream.getId(), callback);
            socketClient.sendMsg(SUBSCRIBE, info, "", new Ack() {
                @Override
                public void call(Object... msgs) {
                    // As in publish, only "error" or "timeout" count as failure; any other first
                    // element proceeds to build the channel.
                    if (extractMsg(0, msgs).equals("error") || extractMsg(0, msgs).equals("timeout")) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException(
                                    "Server replied with error message: " + extractMsg(1, msgs)));
                        }
                        subscribeCallbacks.remove(stream.getId());
                        return;
                    }
                    // The codec is read from subscribeOptions when the ack runs, falling back to
                    // DEFAULT_VIDEOCODEC when no options are held.
                    ConferencePeerConnectionChannel.setVideoCodecInternal(subscribeOptions == null ? DEFAULT_VIDEOCODEC : subscribeOptions.getVideoCodec());
                    ConferencePeerConnectionChannel channel = new ConferencePeerConnectionChannel(
                            socketClient, ConferenceClient.this, stream, msgHasvideo, msgHasaudio);
                    remotePCChannels.add(channel);
                    channel.subscribe();
                }
            });
        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new WoogeenException(e.getMessage()));
            }
        }
    }

    /**
     * Validates the options, stores them in subscribeOptions and delegates. It fails for a null
     * stream or null options, for any non-zero resolution on a non-mixed stream, and when audio
     * and video are both off. Both methods are synchronized on this object, and the nested call
     * re-enters the same lock.
     */
    public synchronized void subscribe(RemoteStream stream, SubscribeOptions options, ActionCallback<RemoteStream> callback) {
        if (stream == null || options == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream or subscribe option is null."));
            }
        } else if ((options.getResolutionHeight() != 0 || options.getResolutionWidth() != 0)
                && !(stream instanceof RemoteMixedStream)) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Can't set resolution option for a non-mixed stream."));
            }
        } else if (!options.hasAudio() && !options.hasVideo()) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Can't subscribe a stream without video and audio."));
            }
        } else {
            subscribeOptions = options;
            subscribe(stream, callback);
        }
    }

    /**
     * Mirror of the Publishable mix, with the same published check, sending UNMIX instead.
     */
    public void unmix(Publishable stream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Null localStream"));
            }
            return;
        }

        boolean bFound = false;
        if (stream instanceof ExternalStream) {
            for (String url : publishedExternalStreams) {
                if (url.equals(((ExternalStream) stream).getUrl())) {
                    bFound = true;
                    break;
                }
            }
        } else {
            for (ConferencePeerConnectionChannel pcc : localPCChannels) {
                if (pcc.getStreamId().equals(stream.getId())) {
                    bFound = true;
                    break;
                }
            }
        }

        if (bFound) {
            doMixUnmix(UNMIX, stream.getId(), mixedStreams, callback);
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenException("localStream is not published yet."));
            }
        }

    }

    /**
     * Mirror of the remote mix: no subscription check, only the null check and doMixUnmix's
     * checks.
     */
    public void unmix(RemoteStream stream, List<RemoteMixedStream> mixedStreams,
                      ActionCallback<Void> callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Null remoteStream"));
            }
            return;
        }
        doMixUnmix(UNMIX, stream.getId(), mixedStreams, callback);
    }

    /**
     * Unpublishes a LocalStream; an ExternalStream goes to the URL variant. The stream needs a
     * non-empty id and a media stream. Its channel is found by name, and the callback is stored
     * under the stream id, which is how onRoomDisconnected can still fail it.
     */
    public synchronized void unpublish(Publishable stream, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        if (stream instanceof ExternalStream) {
            unpublish((ExternalStream) stream, callback);
            return;
        }

        if (localPCChannels == null || stream == null || stream.getId().equals("")
                || ((LocalStream) stream).getMediaStream() == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenException("Stream is invalid."));
            }
            return;
        }
        // If a publish of this name is still pending, the thread sleeps once for 200 ms before
        // searching, giving the publish ack time to add the channel.
        if (pendingCallbacks.containsKey(((LocalStream) stream).getName())) {
            // Wait briefly while a publish of this stream is still pending.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        for (int i = 0; i < localPCChannels.size(); i++) {
            final ConferencePeerConnectionChannel pcc = localPCChannels.get(i);
            if (pcc.getStreamName().equals(((LocalStream) stream).getName())) {
                Log.d(TAG, "unpublish" + stream.getId());
                try {
                    pendingCallbacks.put(stream.getId(), callback);
                    // The ack closes and removes the channel and drops the callback whatever the
                    // server answered, so a failed reply still ends the local publication.
                    socketClient.sendMsg(UNPUBLISH, stream.getId(), new Ack() {
                        @Override
                        public void call(Object... msgs) {
                            if (extractMsg(0, msgs).equals("success")) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(new WoogeenException("Unpublish stream failed because server return invalid ack."));
                                }
                            }
                            pcc.close();
                            localPCChannels.remove(pcc);
                            pendingCallbacks.remove(stream.getId());
                        }
                    });
                } catch (WoogeenException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
                return;
            }
        }
        // No local channel has this name: either the stream was never published or its publish ack
        // has not yet created the channel.
        if (callback != null) {
            callback.onFailure(new WoogeenException(
                    "There is no established peerconection to unpublish stream."));
        }

    }

    /**
     * Requires CONNECTED and a non-empty id. For the first matching remote channel it sends
     * unsubscribe without an ack, closes and removes the channel, and succeeds at once. Invalid
     * input is thrown and caught below, so it reaches the callback like any other error.
     */
    public synchronized void unsubscribe(RemoteStream stream, final ActionCallback<Void> callback) {
        try {
            if (!checkRoomState(RoomState.CONNECTED, callback)) {
                return;
            }

            if (remotePCChannels == null || stream == null || stream.getId().equals("")) {
                throw new WoogeenException("Stream is invalid.");
            }

            for (int i = 0; i < remotePCChannels.size(); i++) {
                ConferencePeerConnectionChannel pcc = remotePCChannels.get(i);
                if (pcc.getStreamId().equals(stream.getId())) {
                    Log.d(TAG, "UnSubscribe" + stream.getId());
                    socketClient.sendMsg(UNSUBSCRIBE, stream.getId());
                    pcc.close();
                    remotePCChannels.remove(pcc);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }
            }
            if (callback != null) {
                callback.onFailure(new WoogeenException("Invalid remote stream."));

            }
        } catch (WoogeenException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Same as updating with null options, which sends only the URL.
     */
    public void updateExternalOutput(String url, ActionCallback<ExternalOutputAck> callback) {
        updateExternalOutput(url, null, callback);
    }

    /**
     * Changes an external output already added for url, using the same pending-URL protocol. It
     * sends a resolution when either dimension is non-zero and a non-empty streamId, but no
     * codecs, unlike addExternalOutput.
     */
    public void updateExternalOutput(String url, ExternalOutputOptions options,
                                     final ActionCallback<ExternalOutputAck> callback) {
        if (checkRoomState(RoomState.CONNECTED, callback)) {
            JSONObject msg = new JSONObject();
            try {
                if (url == null || url.equals("")) {
                    if (callback != null) {
                        callback.onFailure(new WoogeenException("No Rtsp/Rtmp server url."));
                    }
                } else {
                    if (externalOutputPendingList.contains(url)) {
                        if (callback != null) {
                            callback.onFailure(new WoogeenException("Last operation on this url hasn't finished yet," +
                                    "please try later"));
                        }
                    } else {
                        msg.put("url", url);
                        if (options != null) {
                            if (options.getResolutionHeight() != 0 || options.getResolutionWidth() != 0) {
                                JSONObject resolution = new JSONObject();
                                resolution.put("height", options.getResolutionHeight());
                                resolution.put("width", options.getResolutionWidth());
                                msg.put("resolution", resolution);
                            }

                            if (options.getStreamId() != null && !options.getStreamId().equals("")) {
                                msg.put("streamId", options.getStreamId());
                            }
                        }
                        externalOutputPendingList.add(url);
                        socketClient.sendMsg(UPDATEEXTERNALOUTPUT, msg, new Ack() {
                            @Override
                            public void call(Object... msgs) {
                                externalOutputPendingList.remove(url);
                                if (!msgs[0].toString().equals("success")) {
                                    if (callback != null) {
                                        callback.onFailure(new WoogeenException("Server replied with error message:"
                                                + extractMsg(1, msgs)));
                                    }
                                    return;
                                }
                                try {
                                    Log.d(TAG, "updateExternalOutput succeeded: " + extractMsg(1, msgs));
                                    JSONObject response = new JSONObject(extractMsg(1, msgs));
                                    ExternalOutputAck ack = new ExternalOutputAck();
                                    ack.setUrl(response.getString("url"));
                                    if (callback != null) {
                                        callback.onSuccess(ack);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
                }
            } catch (WoogeenException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * join moves the state from DISCONNECTED to CONNECTING, onRoomConnected moves it to CONNECTED,
     * and onRoomConnectFailed or onRoomDisconnected moves it back to DISCONNECTED. Almost every
     * request needs CONNECTED.
     */
    private enum RoomState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Selects which callback map invokeFailureOnAllCallbacks fails and empties.
     */
    private enum ConferenceStreamAction {
        PUBLISH,
        SUBSCRIBE,
    }

    /**
     * Room events for the application. Each is called synchronously from the matching on* method
     * of this class, on whatever thread invoked it.
     */
    public interface ConferenceClientObserver {
        /**
         * Called for each user who joins while CONNECTED and, once connected, for each user
         * gathered during CONNECTING.
         */
        void onUserJoined(User participant);

        /**
         * Receives the stored User whose id matched, called before it is removed from getUsers.
         */
        void onUserLeft(User participant);

        /**
         * Called for new streams while CONNECTED and for streams gathered during CONNECTING when
         * the replay runs.
         */
        void onStreamAdded(RemoteStream stream);

        /**
         * Called while the stream is still in getRemoteStreams; it is removed right after.
         */
        void onStreamRemoved(RemoteStream stream);

        /**
         * Comes either straight from a channel's error report or after the failing stream was
         * found and its unpublish or unsubscribe was started.
         */
        void onStreamError(Stream stream, WoogeenException exception);

        /**
         * isBroadcast carries the isDataStream flag given to onCustomMessage.
         */
        void onMessageReceived(String senderId, String message, boolean isBroadcast);

        /**
         * Sent last by onRoomDisconnected, after all channels are closed, pending callbacks failed
         * and lists cleared.
         */
        void onServerDisconnected();

        /**
         * Carries the flag passed to onReconnecting unchanged.
         */
        void onReconnecting(boolean reconnecting);
    }

}
