/*
 * Runs the Socket.IO signaling session for a conference room and turns server events into calls on
 * a SocketClientObserver. ConnectToRoom decodes the Base64 token to build the server URL, then
 * starts a thread with its own Looper that creates the socket, binds the listeners and connects.
 * Each connect event either logs in with the stored loginInfo or, if already logged in, logs in
 * again with the reconnection ticket. The ticket is then refreshed by a Timer just as it expires.
 * The counter of reconnect attempts, the loggedIn flag and the refresh timer are shared by the
 * listeners, the Timer thread and disconnect, with timerLock guarding only the timer.
 */
package com.bralazo.voicesdk;

import android.os.Looper;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @domain 这是一个集中对SocketIO客户端进行操作的类，不需要直接面向程序开发者
 */
class SocketClient {
    /**
     * Callbacks raised by SocketClient; ConferenceClient is passed to the constructor as the
     * implementation, so every server event listed here ends up there.
     */
    interface SocketClientObserver {
        void onUserLeft(User user);

        void onUserJoined(User user);

        void onRoomDisconnected();

        void onRoomConnected(User roomMe);

        void onRoomConnectFailed(String reason);

        /**
         * Called for each stream in the login reply and for each add_stream event that parses; a
         * stream that does not parse is never reported.
         */
        void onStreamAdded(RemoteStream stream);

        void onStreamError(String streamId, String reason);

        void onStreamRemoved(String id);

        void onStreamUpdated(String id, String event, String message);

        void onCustomMessage(String from, String message, boolean toAll);

        /**
         * isPublisher is true when the server message carries a streamId, and peerId is then that
         * stream id; otherwise it holds the message's peerId.
         */
        void onSignalingMessage(boolean isPublisher, String peerId,
                                String message);

        /**
         * Called with false on the first reconnecting event of a logged-in session, and with true
         * once relogin succeeds.
         */
        void onReconnecting(boolean successfully);
    }

    private static final String TAG = "SocketClient";
    /**
     * Assigned on the socket thread started by ConnectToRoom and cleared by disconnect; sendMsg
     * throws while it is null.
     */
    private Socket socketClient;
    private SocketClientObserver socketClientObserver = null;
    /**
     * Kept so that a later connect event can emit it again in login.
     */
    private JSONObject loginInfo;
    /**
     * Passed to the Socket.IO options as the reconnection limit. It is also the counter value from
     * which a connect error is treated as final.
     */
    private final int MAX_RECONNECT_ATTEMPTS = 30;
    /**
     * Counts reconnecting events since the last successful connect; connect and
     * triggerDisconnected reset it to 0 and drop sets it to the limit.
     */
    private int reconnectAttempts = 0;
    /**
     * The latest ticket from login, relogin or a refresh, sent by relogin to resume the session.
     */
    private String reconnectionTicket;
    /**
     * Created on each connect and cancelled on disconnect; a null value tells
     * refreshReconnectionTicket that the session has ended.
     */
    private Timer refreshTimer;
    /**
     * Guards refreshTimer, which socket events and the Timer thread both touch.
     */
    private final Object timerLock = new Object();
    /**
     * Set once the login ack reports success; it decides between login and relogin on connect and
     * whether reconnects and final errors are reported.
     */
    private boolean loggedIn = false;
    /**
     * The socket thread's looper, quit by disconnect so the thread ends.
     */
    private Looper looper;

    /**
     * The observer is the conference client itself, so no observer can be null here unless null is
     * passed.
     */
    SocketClient(final ConferenceClient socketClientObserver) {
        this.socketClientObserver = socketClientObserver;
    }

    /**
     * Only the first attempt after a connect raises onReconnecting, because connect resets the
     * counter to 0.
     */
    private Emitter.Listener reconnectingCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.v(TAG, "Socket event reconnecting");
            reconnectAttempts++;

            // To avoid repeatly callback, raise this callback on the first
            // reconnecting callback
            if (loggedIn && reconnectAttempts == 1) {
                socketClientObserver.onReconnecting(false);
            }
        }
    };

    /**
     * Bound only by disconnect, so a local disconnect is what reports onRoomDisconnected through
     * this listener.
     */
    private Emitter.Listener disconnectedCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.v(TAG, "Socket event disconnect");
            triggerDisconnected();
        }
    };

    /**
     * Example: after 29 reconnecting events the counter is 29 and an error is only logged; the
     * 30th event makes it 30, so the next error reports the failure. Before login, only the
     * failure is reported, since there is no session to end.
     */
    private Emitter.Listener connectionErrorCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String status = extractMsg(0, args);
            Log.v(TAG, "Socket event connection error: " + status);
            // Failure is reported only when the retry budget is used up. A drop event forces this
            // by setting the counter to the limit, so the next connect error ends the session,
            // even after one more reconnecting event.
            if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                socketClientObserver
                        .onRoomConnectFailed("Socket.IO connected failed: "
                                + status);
                if (loggedIn)
                    triggerDisconnected();
            }
        }
    };

    /**
     * Ends the retry sequence: resets the counter, swaps in a fresh refresh timer, then logs in.
     */
    private Emitter.Listener connectedCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.v(TAG, "Socket event connect");
            reconnectAttempts = 0;
            // A timer cancelled by an earlier disconnect cannot schedule again, so a new one is
            // made before login or relogin can schedule a ticket refresh on it.
            synchronized (timerLock) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }

                refreshTimer = new Timer();
            }

            // The first connect joins the room with loginInfo; later connects, after a drop of the
            // socket, resume the session with the ticket.
            if (!loggedIn)
                login();
            else
                relogin();
        }
    };

    /**
     * Reports a server-side failure of a single stream; the message must carry streamId, or the
     * JSON error is only printed.
     */
    private Emitter.Listener connectionFailedCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    String streamId = msgData.getString("streamId");
                    socketClientObserver.onStreamError(streamId,
                            "Server reported error.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG,
                        "connection_failed callback replied with unexpected message.");
            }
        }
    };

    /**
     * Marks the session as lost on the server side, so that the next connect error is treated as
     * final instead of retrying.
     */
    private Emitter.Listener dropCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            reconnectAttempts = MAX_RECONNECT_ATTEMPTS;
        }
    };

    /**
     * Forwards WebRTC signaling for either a published stream or a peer; the message text is in
     * the "mess" field.
     */
    private Emitter.Listener signalingMessageErizoCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (args != null && args[0] != null) {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    boolean isPublisher = msgData.has("streamId");
                    String peerOrStreamId = isPublisher ? msgData.getString("streamId")
                            : msgData.getString("peerId");
                    String message = msgData.getString("mess");
                    socketClientObserver.onSignalingMessage(isPublisher,
                            peerOrStreamId, message);
                } else {
                    Log.e(TAG,
                            "signaling_message_erizo callback replied with unexpected message.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a User from the "user" object and reports it as left; a malformed user or JSON is
     * only printed and nothing is reported.
     */
    private Emitter.Listener clientLeaveCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    Log.d(TAG, "ClientLeave Receive event: " + msgData.toString());
                    JSONObject userJson = msgData.getJSONObject("user");
                    try {
                        User user = new User(userJson);
                        socketClientObserver.onUserLeft(user);
                    } catch (WoogeenException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG,
                        "client leave callback replied with unexpected message.");
            }
        }
    };

    /**
     * Same parsing as for a leaving user, but reported as joined.
     */
    private Emitter.Listener clientJoinCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    Log.d(TAG, "ClientJoin Receive event: " + msgData.toString());
                    JSONObject userJson = msgData.getJSONObject("user");
                    try {
                        User user = new User(userJson);
                        socketClientObserver.onUserJoined(user);
                    } catch (WoogeenException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG,
                        "client join callback replied with unexpected message.");
            }
        }
    };

    /**
     * Forwards a custom message with its sender and text from "from" and "data".
     */
    private Emitter.Listener messageCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    Log.d(TAG, "Received custom message." + msgData.toString());
                    String from = msgData.getString("from");
                    String message = msgData.getString("data");
                    // Any "to" value other than "all" is reported as a private message; a missing
                    // "to" makes getString throw, so nothing is reported.
                    boolean toAll = msgData.getString("to").equals("all");
                    socketClientObserver.onCustomMessage(from, message, toAll);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "message callback replied with unexpected message.");
            }
        }
    };

    /**
     * Builds a remote stream from the event payload and reports it, or prints the error and drops
     * the event.
     */
    private Emitter.Listener addStreamCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    Log.d(TAG, "Receive addStream : " + msgData.toString());
                    // Fails early when the message carries no stream id
                    msgData.getString("id");
                    // buildRemoteStream returns null when the payload lacks a field it needs,
                    // which is turned into an exception here so that nothing is reported.
                    RemoteStream stream = buildRemoteStream(msgData);
                    if (stream == null)
                        throw (new WoogeenException("received unknown stream"));
                    socketClientObserver.onStreamAdded(stream);
                } catch (JSONException | WoogeenException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "add stream callback replied with unexpected message.");
            }
        }
    };

    private Emitter.Listener removeStreamCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    Log.d(TAG, "Receive removeStream : " + msgData.toString());
                    String id = msgData.getString("id");
                    socketClientObserver.onStreamRemoved(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG,
                        "remove stream callback replied with unexpected message.");
            }
        }
    };

    private Emitter.Listener updateStreamCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args != null && args[0] != null) {
                Log.d(TAG, "Receive updateStream");
                try {
                    JSONObject msgData = new JSONObject(extractMsg(0, args));
                    String id = msgData.getString("id");
                    String event = msgData.getString("event");
                    String message = msgData.getString("data");
                    socketClientObserver.onStreamUpdated(id, event, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG,
                        "update stream callback replied with unexpected message.");
            }
        }
    };

    /**
     * Picks the stream type from the "video" field: the plain strings "true" or "false" give a
     * camera stream with that video flag; an object with device "mcu" gives a mixed stream;
     * "screen" gives a screen stream; any other device, or no device, gives a camera stream with
     * video. Returns null if any required field is missing or has the wrong type.
     */
    private RemoteStream buildRemoteStream(JSONObject msgData) {
        RemoteStream stream = null;

        String id, name;
        boolean audio;
        try {
            id = msgData.getString("id");
            name = msgData.getString("from");
            audio = false;
            JSONObject attributes = null;

            // Any value other than the string "false" counts as audio, so a missing field means no
            // audio but "true" or an object means audio.
            if (msgData.has("audio")) {
                audio = !msgData.getString("audio").equals("false");
            }

            // An attributes value of JSON null or an empty string leaves attributes null, so
            // setAttributes receives a null map.
            if (msgData.has("attributes")
                    && msgData.get("attributes") != JSONObject.NULL &&
                    !msgData.getString("attributes").equals(""))
                attributes = msgData.getJSONObject("attributes");

            // A stream without video or itself is a video stream
            if (msgData.getString("video").equals("true")
                    || msgData.getString("video").equals("false"))
                stream = new RemoteCameraStream(id, name, msgData.getBoolean("video"), audio);
            else {
                // Reached when "video" is an object, whose string form is neither "true" nor
                // "false".
                JSONObject video = msgData.getJSONObject("video");
                if (!video.has("device")) {
                    stream = new RemoteCameraStream(id, name, true, audio);
                } else if (video.getString("device").equals("mcu")) {
                    // For mixed streams the name comes from "view", empty when absent, instead of
                    // "from".
                    String from = msgData.has("view") ? msgData.getString("view")
                            : "";
                    stream = new RemoteMixedStream(id, from, true, audio);
                    JSONArray resolutions = video.getJSONArray("resolutions");
                    // Each entry must be an object with height and width; they are passed in that
                    // order, height first.
                    for (int i = 0; i < resolutions.length()
                            && resolutions.get(i) != null; i++) {
                        JSONObject item = (JSONObject) resolutions.get(i);
                        ((RemoteMixedStream) stream).addSupportedResolution(
                                item.getInt("height"), item.getInt("width"));
                    }
                    ((RemoteMixedStream) stream).setCurrentRegions(video
                            .getString("layout"));
                } else if (video.getString("device").equals("screen")) {
                    stream = new RemoteScreenStream(id, name, true, audio);
                } else {
                    stream = new RemoteCameraStream(id, name, true, audio);
                }
            }

            // Every branch above sets stream, so it is non-null here whenever no JSON error was
            // thrown.
            stream.setAttributes(convertToStreamAttr(attributes));
            return stream;
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSON format from MCU");
            e.printStackTrace();
        }

        // Reached only after a JSON error, where stream is null unless it was built before the
        // failing call.
        return stream;
    }

    /**
     * Must run before connect so that no early event, such as connect itself, is missed.
     */
    private void bindCallbacks() {
        socketClient.on("add_stream", addStreamCallback)
                .on("remove_stream", removeStreamCallback)
                .on("update_stream", updateStreamCallback)
                .on("user_join", clientJoinCallback)
                .on("user_leave", clientLeaveCallback)
                .on("custom_message", messageCallback)
                .on("signaling_message_erizo", signalingMessageErizoCallback)
                .on("drop", dropCallback)
                .on("connection_failed", connectionFailedCallback)
                .on("connect_error", connectionErrorCallback)
                .on("connect", connectedCallback)
                .on("reconnecting", reconnectingCallback);
    }

    /**
     * Returns the argument's string form, or "" for a negative index, a null array, too few
     * arguments or a null element; for example with one argument, index 1 gives "".
     */
    private String extractMsg(int index, Object... args) {
        return index >= 0 && args != null && args.length >= index + 1
                && args[index] != null ? args[index].toString() : "";
    }

    /**
     * A socket that exists but is not connected counts as unusable, so login, relogin and refresh
     * emit nothing then.
     */
    private boolean checkSocketClient() {
        return socketClient != null && socketClient.connected();
    }

    /**
     * Copies each key into a map as a string; a key whose value cannot be read as a string is
     * skipped. A null object gives a null map, not an empty one.
     */
    private HashMap<String, String> convertToStreamAttr(JSONObject object) {
        HashMap<String, String> map = null;
        if (object != null) {
            map = new HashMap<String, String>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    map.put(key, object.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return map;
    }

    /**
     * Joins the room and reports its state in order: existing streams, then every user, then the
     * local user as connected, then schedules the ticket refresh.
     */
    private void login() {
        if (!checkSocketClient()) {
            Log.e(TAG, "Socket is disconnected.");
            return;
        }
        // The ack gets "success" or an error as its first argument and, on success, the room JSON
        // as its second.
        socketClient.emit("login", loginInfo, new Ack() {

            @Override
            public void call(Object... args) {
                try {
                    // Indexing args[0] requires at least one argument in the ack.
                    if (args != null && args[0] != null) {
                        if (extractMsg(0, args).equals("success")) {
                            loggedIn = true;
                            JSONObject msgData = new JSONObject(extractMsg(1, args));
                            // Handle all streams come with room info
                            JSONArray streams = msgData.getJSONArray("streams");
                            for (int i = 0; i < streams.length(); i++) {
                                JSONObject json = streams.getJSONObject(i);
                                RemoteStream stream = buildRemoteStream(json);
                                // A stream that does not parse is skipped, as add_stream rejects it.
                                if (stream != null)
                                    socketClientObserver.onStreamAdded(stream);
                            }
                            User myInfo = null;
                            // Find self info
                            String self = msgData.getString("clientId");
                            JSONArray usersJson = msgData.getJSONArray("users");
                            for (int i = 0; i < usersJson.length(); i++) {
                                // The local user is reported through onUserJoined like every other
                                // user, before onRoomConnected.
                                User user = new User(usersJson.getJSONObject(i));
                                if (user.getId().equals(self))
                                    myInfo = user;
                                socketClientObserver.onUserJoined(user);
                            }

                            // Streams and users have already been reported when this failure is
                            // raised.
                            if (myInfo == null) {
                                socketClientObserver
                                        .onRoomConnectFailed("Received message invalid. Failed to find myself information.");
                                return;
                            }

                            socketClientObserver.onRoomConnected(myInfo);
                            // Without a ticket no refresh is scheduled.
                            if (msgData.has("reconnectionTicket")) {
                                onReconnectionTicket(msgData.getString("reconnectionTicket"));
                            }
                        } else {
                            // The second ack argument, if any, is appended to the reason; without
                            // it extractMsg adds "".
                            String errorMessage = extractMsg(1, args);
                            socketClientObserver
                                    .onRoomConnectFailed("Received unexpected data from server."
                                            + errorMessage);
                        }
                    } else {
                        socketClientObserver
                                .onRoomConnectFailed("connect callback replied with unexpected message.");
                    }

                } catch (JSONException | WoogeenException e) {
                    socketClientObserver
                            .onRoomConnectFailed("Received unexpected message from server while joining a conference.");
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Stores the ticket and schedules one refresh at its expiry; each refresh or relogin stores a
     * new ticket and schedules again, which keeps the chain going.
     */
    private void onReconnectionTicket(String value) {
        try {
            reconnectionTicket = value;
            // The ticket is Base64-encoded JSON whose "notAfter" field is the expiry in
            // milliseconds since the epoch.
            String decodeString = new String(Base64.decode(value, Base64.DEFAULT));
            JSONObject ticketJson = new JSONObject(decodeString);
            Time current = new Time();
            current.setToNow();
            Long notAfter = ticketJson.getLong("notAfter");
            // Five minutes, 300000 ms, is used when the ticket has already expired.
            Long ticketRefreshDelay = 1000 * 60 * 5L;
            // Example: now 1000000 and notAfter 1600000 give a delay of 600000 ms, logged as 600s;
            // with notAfter 900000 the delay stays 300000.
            if (current.toMillis(false) < notAfter) {
                ticketRefreshDelay = notAfter - current.toMillis(false);
            }
            Log.d(TAG, "reconnection ticket will be refreshed in " + ticketRefreshDelay / 1000 + "s");
            // If the timer was cleared by a disconnect, no refresh is scheduled.
            synchronized (timerLock) {
                if (refreshTimer != null) {
                    refreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            refreshReconnectionTicket();
                        }
                    }, ticketRefreshDelay);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread; asks the server for a new ticket and, on success, stores it and
     * schedules the next refresh.
     */
    private void refreshReconnectionTicket() {
        // Stops the refresh chain once triggerDisconnected has cleared the timer.
        synchronized (timerLock) {
            if (refreshTimer == null)
                return;
        }

        if (!checkSocketClient()) {
            Log.e(TAG, "Socket is disconnected.");
            return;
        }

        // The ack gives "success" and the new Base64 ticket as the first two arguments.
        socketClient.emit("refreshReconnectionTicket", new Ack() {

            @Override
            public void call(Object... args) {
                // Both the success text and a second argument are required; a failure leaves the
                // stored ticket and schedules no further refresh.
                if (args != null && extractMsg(0, args).equals("success") && args.length >= 2) {
                    Log.d(TAG, "succeed to refresh reconnection ticket");
                    onReconnectionTicket(extractMsg(1, args));
                } else {
                    Log.e(TAG, "refresh reconnection ticket failed.");
                }
            }
        });
    }

    /**
     * Resumes the session after the socket reconnects, using the last stored ticket instead of
     * loginInfo.
     */
    private void relogin() {
        if (!checkSocketClient()) {
            Log.e(TAG, "Socket is disconnected.");
            return;
        }
        // The ack gives "success" and a new ticket, or an error text as the second argument.
        socketClient.emit("relogin", reconnectionTicket, new Ack() {
            @Override
            public void call(Object... args) {
                // A failed relogin ends the session for the observer instead of retrying.
                if (!extractMsg(0, args).equals("success")) {
                    Log.e(TAG, "Failed to relogin: " + extractMsg(1, args));
                    triggerDisconnected();
                } else {
                    onReconnectionTicket(extractMsg(1, args));
                    socketClientObserver.onReconnecting(true);
                }
            }
        });
    }

    /**
     * Resets session state so that the next connect logs in from scratch, and stops any ticket
     * refresh.
     */
    private void triggerDisconnected() {
        loggedIn = false;
        reconnectAttempts = 0;
        synchronized (timerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        // Called after the state is reset, so the observer sees a logged-out client.
        socketClientObserver.onRoomDisconnected();
    }

    /**
     * Returns once the socket thread is started; the socket is created and connected on that
     * thread, and errors are reported through the observer.
     */
    void ConnectToRoom(JSONObject loginInfo, ConnectionOptions options)
            throws JSONException {
        this.loginInfo = loginInfo;
        // The token is Base64-encoded JSON with the server "host" and a "secure" flag; a malformed
        // token throws JSONException to the caller.
        String tokenString = new String(Base64.decode((String) loginInfo.get("token"), Base64.DEFAULT));
        JSONObject token = new JSONObject(tokenString);
        String host = token.getString("host");
        final boolean isSecure = token.getBoolean("secure");
        String schema = isSecure ? "https" : "http";
        final String url = schema + "://" + host;
        // Start a new thread to create a new socket event looper.
        new Thread() {
            // The thread keeps running in Looper.loop until disconnect quits the looper.
            public void run() {
                Looper.prepare();
                looper = Looper.myLooper();
                Log.d(TAG, "Socket thread is started.");
                IO.Options opts = new IO.Options();
                // A new manager per call keeps this socket from sharing a connection with any
                // earlier one.
                opts.forceNew = true;
                opts.reconnection = true;
                opts.reconnectionAttempts = MAX_RECONNECT_ATTEMPTS;
                opts.secure = isSecure;
                if (options != null && options.getSslContext() != null) {
                    opts.sslContext = options.getSslContext();
                }
                if (options != null && options.getHostnameVerifier() != null) {
                    opts.hostnameVerifier = options.getHostnameVerifier();
                }
                try {
                    // A malformed URL is reported as a connect failure and the thread ends before
                    // the loop starts.
                    socketClient = IO.socket(url, opts);
                } catch (URISyntaxException e) {
                    socketClientObserver
                            .onRoomConnectFailed(e.getMessage());
                    return;
                }
                // Listeners are bound before connect so that the first connect event reaches
                // connectedCallback.
                bindCallbacks();
                socketClient.connect();
                // Blocks until disconnect calls quitSafely on the looper stored above.
                Looper.loop();
            }
        }.start();
    }

    /**
     * 断开与Socket服务器的连接
     */
    void disconnect() {
        // Does nothing when there is no socket.
        if (socketClient != null) {
            Log.d(TAG, "SocketIOClient Disconnected.");
            // Added just before disconnecting, so that the disconnect event reports
            // onRoomDisconnected.
            socketClient.on("disconnect", disconnectedCallback);
            socketClient.disconnect();
            // Lets the socket thread leave Looper.loop and finish.
            looper.quitSafely();
            // After this each sendMsg throws until a new connection assigns a socket.
            socketClient = null;
        }
    }

    /**
     * Each sendMsg overload throws when there is no socket, before the thread from ConnectToRoom
     * assigns it or after disconnect, and otherwise emits the event with the given arguments.
     */
    void sendMsg(String event, String message)
            throws WoogeenException {
        if (socketClient == null) {
            throw (new WoogeenException("Conference is disconnected."));
        }

        socketClient.emit(event, message);
    }

    void sendMsg(String event, String message, Ack ack)
            throws WoogeenException {
        if (socketClient == null) {
            throw (new WoogeenException("Conference is disconnected."));
        }

        socketClient.emit(event, message, ack);
    }

    void sendMsg(String event, JSONObject message)
            throws WoogeenException {
        if (socketClient == null) {
            throw (new WoogeenException("Conference is disconnected."));
        }

        socketClient.emit(event, message);
    }

    void sendMsg(String event, JSONObject message, Ack ack)
            throws WoogeenException {
        if (socketClient == null) {
            throw (new WoogeenException("Conference is disconnected."));
        }

        socketClient.emit(event, message, ack);
    }

    /**
     * Emits the JSON message and the extra string as two arguments, followed by the ack.
     */
    void sendMsg(String event, JSONObject message, String stringData, Ack ack)
            throws WoogeenException {
        if (socketClient == null) {
            throw (new WoogeenException("Conference is disconnected."));
        }

        socketClient.emit(event, message, stringData, ack);
    }
}
