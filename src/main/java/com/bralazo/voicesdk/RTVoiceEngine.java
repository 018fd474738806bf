package com.bralazo.voicesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice engine the game drives through LMDVoiceNative. It runs one ConferenceClient in one
 * room at a time: this player's voice is a published audio-only local stream (the mic), the other
 * members' voices are their subscribed streams (the speaker). Every result goes to the listener
 * set by SetEngineListener, on the thread that produced it (the caller's, the token thread or the
 * conference client's socket thread).
 */
public final class RTVoiceEngine {

    /**
     * Application meta-data that names the voice server, e.g. "http://127.0.0.1:18930". The
     * server issues the conference tokens.
     */
    public static final String SERVER_SETTING = "LMD_VOICE_SERVER";

    private static final String TAG = "RTVoiceEngine";
    /** The user name asked for in every token. */
    private static final String USER = "player";
    /**
     * This is built when the class loads, so every caller shares one instance and one room state.
     */
    private static final RTVoiceEngine engine = new RTVoiceEngine();

    /**
     * Results handed to the listener. getValue() is the number Unity receives.
     */
    public enum RTVoiceStatus {
        /** The request succeeded. */
        SUCCESS(0),
        /** Init has not run, or Deinit has run since. */
        NOT_INIT(1),
        /** The manifest names no voice server. */
        INIT_FAILED(2),
        /** The call needs the room it names, or any room, to be joined. */
        NOT_IN_ROOM(3),
        /** A join is under way or a room is joined already, or the mic is still being opened. */
        BUSY(4),
        /** The voice server gave no token for the room. */
        TOKEN_FAILED(5),
        /** The conference refused the join. */
        JOIN_FAILED(6),
        /** The room was lost without QuitRoom. */
        DISCONNECTED(7),
        /** The mic could not be opened, closed, paused or resumed, or is not open. */
        MIC_FAILED(8),
        /** A member's voice could not be subscribed, muted or restored. */
        SPEAKER_FAILED(9),
        /** A member's voice is now heard. */
        VOICE_ON(10),
        /** A member's voice is no longer heard. */
        VOICE_OFF(11),
        /** This player's voice is sent. */
        MIC_ON(12),
        /** This player's voice is not sent. */
        MIC_OFF(13),
        /** The other members' voices are played. */
        SPEAKER_ON(14),
        /** The other members' voices are not played. */
        SPEAKER_OFF(15);

        private final int value;

        RTVoiceStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Receives every result of the engine.
     */
    public interface RTVoiceInterface {
        /** The result of Init. */
        void OnInitCallback(RTVoiceStatus status);

        /** The result of JoinNationalRoom; extra is the own user id on success, else the reason. */
        void OnJoinRoom(RTVoiceStatus status, String roomId, String extra);

        /** The result of QuitRoom, or DISCONNECTED when the room was lost. */
        void OnQuitRoom(RTVoiceStatus status, String roomId);

        /** VOICE_ON or VOICE_OFF when a member's voice comes or goes, or why MuteUser failed. */
        void OnMemberVoice(String memberId, RTVoiceStatus status);

        /**
         * The result of a mic, speaker, pause or resume request, with the mic or speaker state it
         * concerns (MIC_ON, MIC_OFF, SPEAKER_ON, SPEAKER_OFF).
         */
        void OnTalkBack(RTVoiceStatus status, RTVoiceStatus talkStatus);
    }

    /**
     * IDLE, then JOINING while the token is fetched and the join runs, IN_ROOM on success,
     * QUITTING from QuitRoom until the client reports the room disconnected.
     */
    private enum RoomState {
        IDLE,
        JOINING,
        IN_ROOM,
        QUITTING
    }

    /**
     * This is volatile because the report methods read it without the lock, from client and token
     * threads.
     */
    private volatile RTVoiceInterface listener;
    private String serverUrl;
    private ConferenceClient client;
    /**
     * This and the fields below are guarded by this object's lock. Every method that touches them
     * is synchronized or called from one.
     */
    private RoomState roomState = RoomState.IDLE;
    private String roomId;
    private String selfId;
    /** The mic stream while it is being published or is published; micOpen once it is. */
    private LocalStream mic;
    private boolean micOpen;
    private boolean speakerOpen;
    private boolean paused;
    /** The voice stream of each member in the room, by member id. */
    private final Map<String, RemoteStream> memberStreams = new HashMap<>();
    /** The member streams subscribed, or being subscribed, by member id. */
    private final Map<String, RemoteStream> listening = new HashMap<>();
    /**
     * The choice is kept across speaker open and close, and ids of members not in the room are
     * kept too. Only resetRoom clears it.
     */
    private final Set<String> muted = new HashSet<>();

    private RTVoiceEngine() {
    }

    /**
     * Returns the one engine of the process.
     */
    public static RTVoiceEngine GetVoiceEngine() {
        return engine;
    }

    public synchronized void SetEngineListener(RTVoiceInterface listener) {
        this.listener = listener;
    }

    /**
     * Reads the voice server from the application meta-data and prepares the conference client.
     * Reports INIT_FAILED when the setting is missing or empty. A second Init keeps the client
     * and its room and only takes the setting again.
     */
    public synchronized void Init(Context context) {
        String url = null;
        try {
            // metaData is null when the application declares none, so it is checked before use.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            url = metaData == null ? null : metaData.getString(SERVER_SETTING);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No application info: " + e.getMessage());
        }
        // An empty setting counts as missing. The previous server is kept, and so is any client
        // already made.
        if (url == null || url.equals("")) {
            Log.e(TAG, "No voice server in meta-data " + SERVER_SETTING);
            if (listener != null) {
                listener.OnInitCallback(RTVoiceStatus.INIT_FAILED);
            }
            return;
        }
        // A second Init changes only the server that the next join asks for a token.
        serverUrl = url;
        if (client == null) {
            client = new ConferenceClient(null);
            // Each client gets its own observer, which carries that client, so events from a
            // client let go can be told apart and dropped.
            client.addObserver(new RoomObserver(client));
        }
        if (listener != null) {
            listener.OnInitCallback(RTVoiceStatus.SUCCESS);
        }
    }

    /**
     * Leaves the room, if any, without reporting it, and lets the client go. Results still due
     * from the old client are dropped.
     */
    public synchronized void Deinit() {
        if (client == null) {
            return;
        }
        // Only a joined room is left here. A join still running is left by joined() when its
        // result comes, and a quit already sent needs nothing more.
        if (roomState == RoomState.IN_ROOM) {
            client.leave(null);
        }
        // Reset comes before the client is dropped. Every pending callback compares its owner with
        // client, finds them different, and does nothing.
        resetRoom();
        client = null;
        serverUrl = null;
    }

    /**
     * Gets a token for the room from the voice server on a thread of its own, then joins with it.
     * The room type is not used: the voice server knows no room types.
     */
    public synchronized void JoinNationalRoom(final String roomId, final int roomType) {
        if (client == null) {
            reportJoin(RTVoiceStatus.NOT_INIT, roomId, "Voice engine is not initialised.");
            return;
        }
        // JOINING, IN_ROOM and QUITTING all count as busy, so only one room is ever in play.
        if (roomState != RoomState.IDLE) {
            reportJoin(RTVoiceStatus.BUSY, roomId, "Already in or joining room " + this.roomId);
            return;
        }
        // The state is set before the thread starts, so a second join made while the token is
        // fetched gets BUSY.
        roomState = RoomState.JOINING;
        this.roomId = roomId;
        // The thread captures this call's client and server, so an Init or Deinit made meanwhile
        // does not change what it uses.
        final ConferenceClient owner = client;
        final String url = serverUrl;
        new Thread("RTVoiceJoin") {
            public void run() {
                String token;
                try {
                    // The HTTP request runs here, off the caller's thread. It takes at most about
                    // 5 s to connect plus 5 s per read.
                    token = fetchToken(url, roomId);
                } catch (IOException | JSONException e) {
                    joinFailed(owner, RTVoiceStatus.TOKEN_FAILED, "No token: " + e.getMessage());
                    return;
                }
                owner.join(token, new ActionCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        joined(owner, user);
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        joinFailed(owner, RTVoiceStatus.JOIN_FAILED, e.getMessage());
                    }
                });
            }
        }.start();
    }

    /**
     * Leaves the joined room. OnQuitRoom comes once the client has disconnected, so a new join
     * can follow at once.
     */
    public synchronized void QuitRoom(String roomId, int roomType) {
        RTVoiceStatus status = roomCheck();
        // The id must be the joined room's. Any other id gets NOT_IN_ROOM and the room stays
        // joined.
        if (status == RTVoiceStatus.SUCCESS && !this.roomId.equals(roomId)) {
            status = RTVoiceStatus.NOT_IN_ROOM;
        }
        if (status != RTVoiceStatus.SUCCESS) {
            reportQuit(status, roomId);
            return;
        }
        // QUITTING makes a second QuitRoom get NOT_IN_ROOM, and makes roomLost report SUCCESS
        // rather than DISCONNECTED.
        roomState = RoomState.QUITTING;
        final ConferenceClient owner = client;
        owner.leave(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(WoogeenException e) {
                // Only a client no longer connected refuses to leave: the room is gone already.
                roomLost(owner);
            }
        });
    }

    /**
     * Publishes this player's voice as an audio-only local stream.
     */
    public synchronized void OpenMic() {
        RTVoiceStatus status = roomCheck();
        if (status == RTVoiceStatus.SUCCESS && mic != null) {
            // Open already, or still being opened.
            status = micOpen ? RTVoiceStatus.SUCCESS : RTVoiceStatus.BUSY;
        }
        // A second OpenMic publishes nothing. It gets SUCCESS with MIC_ON once the mic is open,
        // and BUSY with MIC_OFF while it is still opening.
        if (status != RTVoiceStatus.SUCCESS || mic != null) {
            reportTalk(status, micOpen ? RTVoiceStatus.MIC_ON : RTVoiceStatus.MIC_OFF);
            return;
        }
        final ConferenceClient owner = client;
        final LocalStream stream = new LocalStream(false, true);
        // The mic is set before publishing, so a repeated call sees it pending, and micPublished
        // can match its result by identity.
        mic = stream;
        client.publish(stream, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                micPublished(owner, stream, true);
            }

            @Override
            public void onFailure(WoogeenException e) {
                Log.e(TAG, "Open mic: " + e.getMessage());
                micPublished(owner, stream, false);
            }
        });
    }

    /**
     * Stops sending this player's voice. Returns the status of the request: SUCCESS when the
     * unpublish was sent (its result follows through OnTalkBack), BUSY while the mic is still
     * being opened, MIC_FAILED when it is not open, or why no room allows it.
     */
    public synchronized RTVoiceStatus CloseMic() {
        RTVoiceStatus status = roomCheck();
        if (status != RTVoiceStatus.SUCCESS) {
            return status;
        }
        if (!micOpen) {
            return mic == null ? RTVoiceStatus.MIC_FAILED : RTVoiceStatus.BUSY;
        }
        // The state is cleared before the unpublish, so OpenMic can start again at once. The
        // result comes later through OnTalkBack.
        LocalStream stream = mic;
        mic = null;
        micOpen = false;
        client.unpublish(stream, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                reportTalk(RTVoiceStatus.SUCCESS, RTVoiceStatus.MIC_OFF);
            }

            @Override
            public void onFailure(WoogeenException e) {
                Log.e(TAG, "Close mic: " + e.getMessage());
                reportTalk(RTVoiceStatus.MIC_FAILED, RTVoiceStatus.MIC_OFF);
            }
        });
        return RTVoiceStatus.SUCCESS;
    }

    /**
     * Subscribes the voice of every member in the room, and of those who start speaking later.
     */
    public synchronized void OpenSpeaker() {
        RTVoiceStatus status = roomCheck();
        if (status == RTVoiceStatus.SUCCESS) {
            // This is set first so that members who publish later are subscribed by
            // memberStreamAdded.
            speakerOpen = true;
            for (RemoteStream stream : new ArrayList<>(memberStreams.values())) {
                listen(stream);
            }
        }
        // After a failed check the speaker state is the reset one, so this reports SPEAKER_OFF.
        reportTalk(status, speakerOpen ? RTVoiceStatus.SPEAKER_ON : RTVoiceStatus.SPEAKER_OFF);
    }

    /**
     * Unsubscribes every member's voice; each one heard goes off.
     */
    public synchronized void CloseSpeaker() {
        RTVoiceStatus status = roomCheck();
        if (status == RTVoiceStatus.SUCCESS) {
            speakerOpen = false;
            // Members still being subscribed are reported VOICE_OFF too. Their late success is
            // undone in subscribed(), because listening no longer holds them.
            for (Map.Entry<String, RemoteStream> entry : listening.entrySet()) {
                client.unsubscribe(entry.getValue(), null);
                reportMember(entry.getKey(), RTVoiceStatus.VOICE_OFF);
            }
            // The map is cleared after the loop, because removing entries inside it would throw
            // ConcurrentModificationException.
            listening.clear();
        }
        reportTalk(status, RTVoiceStatus.SPEAKER_OFF);
    }

    /**
     * Silences or restores one member. The choice is kept for the room, so a member muted before
     * the speaker opens stays silent. A member not subscribed is reported VOICE_OFF.
     */
    public synchronized void MuteUser(String userId, boolean mute) {
        RTVoiceStatus status = roomCheck();
        if (status != RTVoiceStatus.SUCCESS) {
            // The failed check's status, NOT_INIT or NOT_IN_ROOM, stands in place of VOICE_ON or
            // VOICE_OFF.
            reportMember(userId, status);
            return;
        }
        if (mute) {
            muted.add(userId);
        } else {
            muted.remove(userId);
        }
        RemoteStream stream = listening.get(userId);
        if (stream == null) {
            reportMember(userId, RTVoiceStatus.VOICE_OFF);
        } else {
            // While paused, unmuting keeps the member silent. For example, Pause then MuteUser(id,
            // false) pauses the audio and reports VOICE_OFF.
            setHeard(userId, stream, !mute && !paused);
        }
    }

    /**
     * Stops both directions: the mic's audio and every member heard.
     */
    public synchronized void Pause() {
        pauseOrResume(true);
    }

    /**
     * Restarts both directions stopped by Pause; muted members stay silent.
     */
    public synchronized void Resume() {
        pauseOrResume(false);
    }

    private void pauseOrResume(final boolean pause) {
        RTVoiceStatus status = roomCheck();
        if (status != RTVoiceStatus.SUCCESS) {
            reportTalk(status, RTVoiceStatus.MIC_OFF);
            return;
        }
        // This is kept even without an open mic. A mic still being published is paused in
        // micPublished, and new subscriptions start silent.
        paused = pause;
        // With no open mic, no OnTalkBack follows for the mic.
        if (micOpen) {
            ActionCallback<Void> callback = new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    reportTalk(RTVoiceStatus.SUCCESS, pause ? RTVoiceStatus.MIC_OFF : RTVoiceStatus.MIC_ON);
                }

                @Override
                public void onFailure(WoogeenException e) {
                    // On failure, the state reported is the one still in force: MIC_ON when
                    // pausing failed.
                    reportTalk(RTVoiceStatus.MIC_FAILED, pause ? RTVoiceStatus.MIC_ON : RTVoiceStatus.MIC_OFF);
                }
            };
            if (pause) {
                client.pauseAudio(mic, callback);
            } else {
                client.playAudio(mic, callback);
            }
        }
        for (Map.Entry<String, RemoteStream> entry : listening.entrySet()) {
            // Muted members are skipped. They are already paused, and Resume must not play them.
            if (!muted.contains(entry.getKey())) {
                setHeard(entry.getKey(), entry.getValue(), !pause);
            }
        }
    }

    /**
     * SUCCESS when a room is joined, else NOT_INIT or NOT_IN_ROOM.
     */
    private RTVoiceStatus roomCheck() {
        if (client == null) {
            return RTVoiceStatus.NOT_INIT;
        }
        return roomState == RoomState.IN_ROOM ? RTVoiceStatus.SUCCESS : RTVoiceStatus.NOT_IN_ROOM;
    }

    /**
     * Asks the voice server for a token: POST {"user": USER} to /rooms/{roomId}/tokens; the reply
     * body is the token. The server names the participant after USER, numbered when taken.
     */
    private static String fetchToken(String server, String roomId) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("user", USER);
        // URLEncoder encodes a space as '+', which a path would not read as a space. For example,
        // "room 1" becomes "room%201".
        URL url = new URL(server + "/rooms/" + URLEncoder.encode(roomId, "UTF-8").replace("+", "%20") + "/tokens");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // The error body is read only to go into the exception message. getErrorStream may be
            // null, which the loop guards against.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + reply.toString("UTF-8"));
            }
            // The whole body, untrimmed, is the token.
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private synchronized void joined(ConferenceClient owner, User user) {
        if (owner != client || roomState != RoomState.JOINING) {
            // Deinit came first: the room is left again at once.
            owner.leave(null);
            return;
        }
        roomState = RoomState.IN_ROOM;
        // selfId lets memberStreamAdded skip this player's own stream.
        selfId = user.getId();
        reportJoin(RTVoiceStatus.SUCCESS, roomId, selfId);
    }

    private synchronized void joinFailed(ConferenceClient owner, RTVoiceStatus status, String reason) {
        // Stale results are dropped without touching the current room state.
        if (owner != client || roomState != RoomState.JOINING) {
            return;
        }
        // The id is read before resetRoom clears it.
        String failedRoom = roomId;
        resetRoom();
        reportJoin(status, failedRoom, reason);
    }

    /**
     * The client has left the room: QuitRoom's result, or DISCONNECTED when nobody asked.
     */
    private synchronized void roomLost(ConferenceClient owner) {
        // A loss during JOINING is ignored here. The join's own result settles that state.
        if (owner != client || (roomState != RoomState.IN_ROOM && roomState != RoomState.QUITTING)) {
            return;
        }
        RTVoiceStatus status = roomState == RoomState.QUITTING ? RTVoiceStatus.SUCCESS
                : RTVoiceStatus.DISCONNECTED;
        String lostRoom = roomId;
        resetRoom();
        reportQuit(status, lostRoom);
    }

    private synchronized void micPublished(ConferenceClient owner, LocalStream stream, boolean success) {
        if (owner != client || mic != stream) {
            // Closed or left meanwhile.
            return;
        }
        if (!success) {
            // Clearing mic lets OpenMic try again.
            mic = null;
            reportTalk(RTVoiceStatus.MIC_FAILED, RTVoiceStatus.MIC_OFF);
            return;
        }
        micOpen = true;
        if (paused) {
            // A Pause made while publishing takes effect here, with no result of its own.
            client.pauseAudio(stream, null);
        }
        reportTalk(RTVoiceStatus.SUCCESS, RTVoiceStatus.MIC_ON);
    }

    /**
     * Callers must hold the lock. This reads client and changes listening.
     */
    private void listen(final RemoteStream stream) {
        final String memberId = stream.getName();
        if (listening.containsKey(memberId)) {
            return;
        }
        // The stream is recorded before subscribing, so duplicates are skipped and subscribed()
        // can check the result is for this same stream.
        listening.put(memberId, stream);
        final ConferenceClient owner = client;
        client.subscribe(stream, new ActionCallback<RemoteStream>() {
            @Override
            public void onSuccess(RemoteStream result) {
                subscribed(owner, memberId, stream, true);
            }

            @Override
            public void onFailure(WoogeenException e) {
                Log.e(TAG, "Subscribe " + memberId + ": " + e.getMessage());
                subscribed(owner, memberId, stream, false);
            }
        });
    }

    private synchronized void subscribed(ConferenceClient owner, String memberId, RemoteStream stream, boolean success) {
        if (owner != client || listening.get(memberId) != stream) {
            // The speaker was closed or the room left meanwhile.
            if (success) {
                // A late success is undone so the member is not heard. A failure needs nothing.
                owner.unsubscribe(stream, null);
            }
            return;
        }
        if (!success) {
            listening.remove(memberId);
            reportMember(memberId, RTVoiceStatus.SPEAKER_FAILED);
        } else if (muted.contains(memberId) || paused) {
            setHeard(memberId, stream, false);
        } else {
            reportMember(memberId, RTVoiceStatus.VOICE_ON);
        }
    }

    /**
     * Plays or pauses one subscribed member's audio and reports the member on or off.
     */
    private void setHeard(final String memberId, RemoteStream stream, final boolean on) {
        ActionCallback<Void> callback = new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                reportMember(memberId, on ? RTVoiceStatus.VOICE_ON : RTVoiceStatus.VOICE_OFF);
            }

            @Override
            public void onFailure(WoogeenException e) {
                Log.e(TAG, "Voice of " + memberId + ": " + e.getMessage());
                reportMember(memberId, RTVoiceStatus.SPEAKER_FAILED);
            }
        };
        if (on) {
            client.playAudio(stream, callback);
        } else {
            client.pauseAudio(stream, callback);
        }
    }

    private synchronized void memberStreamAdded(ConferenceClient owner, RemoteStream stream) {
        // Only the members' own voice streams count: not the room's mixed stream, not this player's.
        if (owner != client || roomState != RoomState.IN_ROOM || stream instanceof RemoteMixedStream
                || !stream.hasPublishedAudio() || stream.getName().equals(selfId)) {
            return;
        }
        // Streams are keyed by member name, so memberStreamRemoved acts only on the stream stored
        // here.
        memberStreams.put(stream.getName(), stream);
        if (speakerOpen) {
            listen(stream);
        }
    }

    private synchronized void memberStreamRemoved(ConferenceClient owner, RemoteStream stream) {
        String memberId = stream.getName();
        // A stream that is not the stored one is ignored: this player's own, the mixed stream, or
        // one already replaced.
        if (owner != client || memberStreams.get(memberId) != stream) {
            return;
        }
        memberStreams.remove(memberId);
        if (listening.remove(memberId) != null) {
            client.unsubscribe(stream, null);
            reportMember(memberId, RTVoiceStatus.VOICE_OFF);
        }
    }

    /**
     * Callers hold the lock. The client and server are kept, so a new join can follow at once.
     */
    private void resetRoom() {
        roomState = RoomState.IDLE;
        roomId = null;
        selfId = null;
        mic = null;
        micOpen = false;
        speakerOpen = false;
        paused = false;
        memberStreams.clear();
        listening.clear();
        muted.clear();
    }

    /**
     * The report methods take no lock and are called from any thread, as the class comment says.
     */
    private void reportJoin(RTVoiceStatus status, String room, String extra) {
        if (listener != null) {
            listener.OnJoinRoom(status, room, extra);
        }
    }

    private void reportQuit(RTVoiceStatus status, String room) {
        if (listener != null) {
            listener.OnQuitRoom(status, room);
        }
    }

    private void reportMember(String memberId, RTVoiceStatus status) {
        if (listener != null) {
            listener.OnMemberVoice(memberId, status);
        }
    }

    private void reportTalk(RTVoiceStatus status, RTVoiceStatus talkStatus) {
        if (listener != null) {
            listener.OnTalkBack(status, talkStatus);
        }
    }

    /**
     * Room events of one client. Events of a client already let go are dropped by the engine.
     */
    private final class RoomObserver implements ConferenceClient.ConferenceClientObserver {
        private final ConferenceClient owner;

        RoomObserver(ConferenceClient owner) {
            this.owner = owner;
        }

        @Override
        public void onUserJoined(User participant) {
        }

        @Override
        public void onUserLeft(User participant) {
        }

        @Override
        public void onStreamAdded(RemoteStream stream) {
            memberStreamAdded(owner, stream);
        }

        @Override
        public void onStreamRemoved(RemoteStream stream) {
            memberStreamRemoved(owner, stream);
        }

        @Override
        public void onStreamError(Stream stream, WoogeenException exception) {
            Log.e(TAG, "Stream error: " + exception.getMessage());
        }

        @Override
        public void onMessageReceived(String senderId, String message, boolean isBroadcast) {
        }

        @Override
        public void onServerDisconnected() {
            roomLost(owner);
        }

        @Override
        public void onReconnecting(boolean reconnecting) {
        }
    }
}
