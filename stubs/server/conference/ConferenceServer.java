package conference;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the conference server (plain, loopback only) that com.bralazo.voicesdk's
 * ConferenceClient and SocketClient talk to. Built on netty-socketio.
 *
 * Start: {@code ConferenceServer server = new ConferenceServer(port); server.start();} serves on
 * 127.0.0.1:port until {@code server.stop()}.
 *
 * Token: {@code POST http://127.0.0.1:<port>/rooms/<roomId>/tokens} with the JSON body
 * {@code {"user":"<name>","role":"<role>"}} (role optional) answers 200 with the token as plain
 * text, the string ConferenceClient.join takes; a room is made by its first token. A missing user
 * answers 400. Each token joins once. The participant's id is the user name, or the name with a
 * number when the name is taken in the room.
 *
 * A participant whose connection closes without logout is removed after 3 s unless it logs in
 * again with its reconnection ticket.
 *
 * Then over Socket.IO on the same port it answers every event the client sends (login, relogin,
 * refreshReconnectionTicket, publish, unpublish, subscribe, unsubscribe, signaling_message,
 * customMessage, mix, unmix, getRegion, setRegion, add/update/removeExternalOutput,
 * start/stopRecorder, logout) with results computed from what it was sent, and tells the other
 * participants with user_join, user_leave, add_stream, remove_stream, update_stream and
 * custom_message. Each room holds one mixed stream. Offers are answered on
 * signaling_message_erizo with the first codec of each offered section.
 */
public final class ConferenceServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TOKEN_PATH = Pattern.compile("^/rooms/([^/]+)/tokens$");
    private static final Pattern CONTROL = Pattern.compile("^(audio|video)-(in|out)-(on|off)$");

    /** How long a participant whose connection closed without logout may log in again. */
    private static final long GRACE_MILLIS = 3000;

    private final int port;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "conference-grace");
        thread.setDaemon(true);
        return thread;
    });
    private final byte[] key = new byte[32];
    private final Object lock = new Object();
    private final Map<String, Room> rooms = new HashMap<>();
    /** Issued, unused tokens: token id to {room, user, role}. */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** Valid reconnection tickets: ticket id to participant. */
    private final Map<String, Participant> tickets = new HashMap<>();
    private final Map<UUID, Participant> sessions = new HashMap<>();
    /** Streams published over a peer connection, announced once their offer is answered. */
    private final Map<String, Map<String, Object>> pendingStreams = new HashMap<>();
    private SocketIOServer server;
    private long ticketLifetime = 10 * 60 * 1000L;
    private boolean holdAnswers;
    private int sequence;
    private int ticketRefreshes;

    private static final class Room {
        final String id;
        final String mixId;
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> streams = new LinkedHashMap<>();
        /** Stream ids in the mixed stream, in region order. */
        final List<String> layout = new ArrayList<>();
        final Map<String, Map<String, Object>> outputs = new HashMap<>();
        final Map<String, Map<String, Object>> recorders = new HashMap<>();

        Room(String id) {
            this.id = id;
            this.mixId = id + "-mix";
        }
    }

    private static final class Participant {
        final Room room;
        final Map<String, Object> user = new LinkedHashMap<>();
        SocketIOClient client;
        /** Streams published: id to URL ("" for a stream sent over a peer connection). */
        final Map<String, String> published = new HashMap<>();
        final Map<String, Object> subscribed = new HashMap<>();

        Participant(Room room, String id, String name, String role) {
            this.room = room;
            user.put("id", id);
            user.put("name", name);
            user.put("role", role);
        }

        String id() {
            return (String) user.get("id");
        }
    }

    /** A server for 127.0.0.1 on the given port; nothing listens before {@link #start()}. */
    public ConferenceServer(int port) {
        this.port = port;
        new SecureRandom().nextBytes(key);
    }

    /** Binds the port and serves until {@link #stop()}. */
    public void start() throws ReflectiveOperationException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // a fixed port (the manifest's) is bound again at once, past the TIME_WAIT of closed connections
        config.getSocketConfig().setReuseAddress(true);
        // polling only: a reply sent while a client upgrades to websocket is at times lost (netty-socketio
        // 1.7.19 with socket.io-client 0.8.3), and the client waits for it for ever
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        // the default pipeline replaced below would otherwise leave its timer running
        Field factory = SocketIOServer.class.getDeclaredField("pipelineFactory");
        Field scheduler = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
        factory.setAccessible(true);
        scheduler.setAccessible(true);
        ((CancelableScheduler) scheduler.get(factory.get(server))).shutdown();
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "tokens", new TokenHandler());
            }
        });
        server.addDisconnectListener(client -> {
            synchronized (lock) {
                Participant participant = sessions.remove(client.getSessionId());
                if (participant != null && participant.client == client) {
                    participant.client = null;
                    timer.schedule(() -> {
                        synchronized (lock) {
                            if (participant.client == null) {
                                leave(participant);
                            }
                        }
                    }, GRACE_MILLIS, TimeUnit.MILLISECONDS);
                }
            }
        });
        on("login", (client, args, ack) -> login(client, map(args, 0), ack), Map.class);
        on("relogin", (client, args, ack) -> relogin(client, (String) args.get(0), ack), String.class);
        on("refreshReconnectionTicket", (client, args, ack) -> {
            Participant participant = sessions.get(client.getSessionId());
            ticketRefreshes++;
            ack.sendAckData("success", newTicket(participant));
        }, Object.class);
        on("logout", (client, args, ack) -> leave(sessions.get(client.getSessionId())), String.class);
        on("publish", (client, args, ack) -> publish(client, map(args, 0), (String) args.get(1), ack), Map.class, String.class);
        on("unpublish", (client, args, ack) -> unpublish(client, (String) args.get(0), ack), String.class);
        on("subscribe", (client, args, ack) -> subscribe(client, map(args, 0), ack), Map.class, String.class);
        on("unsubscribe", (client, args, ack) -> sessions.get(client.getSessionId()).subscribed.remove((String) args.get(0)), String.class);
        on("signaling_message", (client, args, ack) -> signaling(client, map(args, 0)), Map.class, String.class);
        on("customMessage", (client, args, ack) -> customMessage(client, map(args, 0), ack), Map.class);
        on("mix", (client, args, ack) -> mix(client, map(args, 0), true, ack), Map.class);
        on("unmix", (client, args, ack) -> mix(client, map(args, 0), false, ack), Map.class);
        on("getRegion", (client, args, ack) -> region(client, map(args, 0), ack), Map.class);
        on("setRegion", (client, args, ack) -> region(client, map(args, 0), ack), Map.class);
        on("addExternalOutput", (client, args, ack) -> output(client, "add", map(args, 0), ack), Map.class);
        on("updateExternalOutput", (client, args, ack) -> output(client, "update", map(args, 0), ack), Map.class);
        on("removeExternalOutput", (client, args, ack) -> output(client, "remove", map(args, 0), ack), Map.class);
        on("startRecorder", (client, args, ack) -> recorder(client, true, map(args, 0), ack), Map.class);
        on("stopRecorder", (client, args, ack) -> recorder(client, false, map(args, 0), ack), Map.class);
        server.start();
    }

    /** Closes every connection and the port. */
    public void stop() {
        timer.shutdownNow();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Lifetime of reconnection tickets issued from now on; a client refreshes its ticket then. */
    public void setTicketLifetime(long millis) {
        synchronized (lock) {
            ticketLifetime = millis;
        }
    }

    /** While held, offers get no answer, as from a stalled media node. */
    public void holdAnswers(boolean hold) {
        synchronized (lock) {
            holdAnswers = hold;
        }
    }

    /** How many reconnection tickets clients have refreshed. */
    public int ticketRefreshes() {
        synchronized (lock) {
            return ticketRefreshes;
        }
    }

    /**
     * Closes a participant's transport, so its client reconnects. With keepSession the client may
     * log in again with its ticket; without, the participant has left (the others are told) and its
     * tickets are void, and it is sent "drop" first.
     */
    public void dropClient(String roomId, String participantId, boolean keepSession) throws InterruptedException {
        SocketIOClient client;
        synchronized (lock) {
            Room room = rooms.get(roomId);
            Participant participant = room == null ? null : room.participants.get(participantId);
            if (participant == null || participant.client == null) {
                return;
            }
            client = participant.client;
            if (!keepSession) {
                client.sendEvent("drop");
                leave(participant);
            }
        }
        if (!keepSession) {
            // the client's next poll fetches the drop before its transport closes
            Thread.sleep(300);
        }
        ((NamespaceClient) client).getBaseClient().disconnect();
    }

    private interface Handler {
        void handle(SocketIOClient client, List<Object> args, AckRequest ack) throws Exception;
    }

    /** Runs handlers under the server lock; events of a client that is not logged in are refused. */
    private void on(String event, Handler handler, Class<?>... types) {
        MultiTypeEventListener listener = (client, args, ack) -> {
            synchronized (lock) {
                boolean open = event.equals("login") || event.equals("relogin");
                if (!open && !sessions.containsKey(client.getSessionId())) {
                    ack.sendAckData("error", "Not logged in.");
                    return;
                }
                try {
                    handler.handle(client, args.getArgs(), ack);
                } catch (Exception e) {
                    ack.sendAckData("error", "Bad request: " + e);
                }
            }
        };
        server.addMultiTypeEventListener(event, listener, types);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(List<Object> args, int index) {
        return args.size() > index && args.get(index) instanceof Map ? (Map<String, Object>) args.get(index) : new HashMap<>();
    }

    private static String text(Object value) throws Exception {
        return JSON.writeValueAsString(value);
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private String sign(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private String issueToken(String room, String user, String role) throws Exception {
        synchronized (lock) {
            String tokenId = "t" + (++sequence);
            tokens.put(tokenId, new String[]{room, user, role});
            String host = "127.0.0.1:" + port;
            return Base64.getEncoder().encodeToString(text(object("tokenId", tokenId, "host", host,
                    "secure", false, "signature", sign(tokenId + host))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String newTicket(Participant participant) throws Exception {
        tickets.values().removeIf(p -> p == participant);
        String ticketId = "k" + (++sequence);
        tickets.put(ticketId, participant);
        long notAfter = System.currentTimeMillis() + ticketLifetime;
        return Base64.getEncoder().encodeToString(text(object("ticketId", ticketId, "participantId", participant.id(),
                "notAfter", notAfter, "signature", sign(ticketId + notAfter))).getBytes(StandardCharsets.UTF_8));
    }

    private void login(SocketIOClient client, Map<String, Object> info, AckRequest ack) throws Exception {
        String[] grant = null;
        try {
            Map<?, ?> token = JSON.readValue(Base64.getDecoder().decode((String) info.get("token")), Map.class);
            String tokenId = (String) token.get("tokenId");
            if (sign(tokenId + token.get("host")).equals(token.get("signature"))) {
                grant = tokens.remove(tokenId);
            }
        } catch (RuntimeException | java.io.IOException e) {
            grant = null;
        }
        if (grant == null) {
            ack.sendAckData("error", "Invalid token.");
            return;
        }
        Room room = rooms.computeIfAbsent(grant[0], Room::new);
        String id = grant[1];
        for (int n = 2; room.participants.containsKey(id); n++) {
            id = grant[1] + "-" + n;
        }
        Participant participant = new Participant(room, id, grant[1], grant[2]);
        participant.client = client;
        for (Participant other : room.participants.values()) {
            send(other, "user_join", object("user", participant.user));
        }
        room.participants.put(id, participant);
        sessions.put(client.getSessionId(), participant);
        List<Object> users = new ArrayList<>();
        for (Participant p : room.participants.values()) {
            users.add(p.user);
        }
        List<Object> streams = new ArrayList<>();
        streams.add(mixedStream(room));
        streams.addAll(room.streams.values());
        ack.sendAckData("success", text(object("id", room.id, "clientId", id, "users", users,
                "streams", streams, "reconnectionTicket", newTicket(participant))));
    }

    private void relogin(SocketIOClient client, String ticket, AckRequest ack) throws Exception {
        Participant participant = null;
        try {
            Map<?, ?> json = JSON.readValue(Base64.getDecoder().decode(ticket), Map.class);
            long notAfter = ((Number) json.get("notAfter")).longValue();
            if (sign(json.get("ticketId") + "" + notAfter).equals(json.get("signature"))
                    && notAfter > System.currentTimeMillis()) {
                participant = tickets.get((String) json.get("ticketId"));
            }
        } catch (RuntimeException | java.io.IOException e) {
            participant = null;
        }
        if (participant == null || participant.room.participants.get(participant.id()) != participant) {
            ack.sendAckData("error", "Invalid reconnection ticket.");
            return;
        }
        participant.client = client;
        sessions.put(client.getSessionId(), participant);
        ack.sendAckData("success", newTicket(participant));
    }

    /** Removes a participant with its streams and tells the others. */
    private void leave(Participant participant) {
        if (participant == null || participant.room.participants.remove(participant.id()) == null) {
            return;
        }
        tickets.values().removeIf(p -> p == participant);
        for (String streamId : new ArrayList<>(participant.published.keySet())) {
            removeStream(participant.room, streamId);
        }
        for (Participant other : participant.room.participants.values()) {
            send(other, "user_leave", object("user", participant.user));
        }
    }

    private void send(Participant participant, String event, Object data) {
        if (participant.client != null) {
            participant.client.sendEvent(event, data);
        }
    }

    private Map<String, Object> mixedStream(Room room) {
        List<Object> resolutions = new ArrayList<>();
        resolutions.add(object("width", 640, "height", 480));
        resolutions.add(object("width", 1280, "height", 720));
        return object("id", room.mixId, "from", "", "view", "common", "audio", true,
                "video", object("device", "mcu", "resolutions", resolutions, "layout", regions(room)));
    }

    /** The layout as regions of a square grid, in the order of room.layout. */
    private static List<Object> regions(Room room) {
        List<Object> regions = new ArrayList<>();
        int side = (int) Math.ceil(Math.sqrt(room.layout.size()));
        for (int i = 0; i < room.layout.size(); i++) {
            regions.add(object("id", i + 1, "streamID", room.layout.get(i), "left", (double) (i % side) / side,
                    "top", (double) (i / side) / side, "relativeSize", 1.0 / side));
        }
        return regions;
    }

    private void layoutChanged(Room room) throws Exception {
        String data = text(regions(room));
        for (Participant p : room.participants.values()) {
            send(p, "update_stream", object("id", room.mixId, "event", "VideoLayoutChanged", "data", data));
        }
    }

    private void announce(Room room, Map<String, Object> stream) {
        room.streams.put((String) stream.get("id"), stream);
        for (Participant p : room.participants.values()) {
            if (!p.id().equals(stream.get("from"))) {
                send(p, "add_stream", stream);
            }
        }
    }

    private void removeStream(Room room, String streamId) {
        for (Participant p : room.participants.values()) {
            p.published.remove(streamId);
            p.subscribed.remove(streamId);
        }
        if (room.layout.remove(streamId)) {
            try {
                layoutChanged(room);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (room.streams.remove(streamId) != null) {
            for (Participant p : room.participants.values()) {
                send(p, "remove_stream", object("id", streamId));
            }
        }
    }

    private void publish(SocketIOClient client, Map<String, Object> msg, String url, AckRequest ack) {
        Participant participant = sessions.get(client.getSessionId());
        boolean external = "url".equals(msg.get("state"));
        if (external && (url == null || !url.matches("^(rtsp|rtmp|https?)://.+"))) {
            ack.sendAckData("error", "Unsupported stream URL.");
            return;
        }
        String id = "s" + (++sequence);
        Map<String, Object> stream = object("id", id, "from", participant.id(), "audio", msg.get("audio"),
                "video", msg.get("video"), "attributes", msg.get("attributes"));
        participant.published.put(id, external ? url : "");
        if (external) {
            announce(participant.room, stream);
        } else {
            pendingStreams.put(id, stream);
        }
        ack.sendAckData("success", id);
    }

    private void unpublish(SocketIOClient client, String streamId, AckRequest ack) {
        Participant participant = sessions.get(client.getSessionId());
        if (!participant.published.containsKey(streamId)) {
            ack.sendAckData("error", "Stream not published.");
            return;
        }
        pendingStreams.remove(streamId);
        removeStream(participant.room, streamId);
        ack.sendAckData("success");
    }

    @SuppressWarnings("unchecked")
    private void subscribe(SocketIOClient client, Map<String, Object> msg, AckRequest ack) {
        Participant participant = sessions.get(client.getSessionId());
        String streamId = (String) msg.get("streamId");
        Room room = participant.room;
        if (!room.streams.containsKey(streamId) && !room.mixId.equals(streamId)) {
            ack.sendAckData("error", "Stream not found.");
            return;
        }
        Object video = msg.get("video");
        if (video instanceof Map && ((Map<String, Object>) video).get("resolution") instanceof Map) {
            Map<String, Object> wanted = (Map<String, Object>) ((Map<String, Object>) video).get("resolution");
            Object resolutions = ((Map<String, Object>) mixedStream(room).get("video")).get("resolutions");
            if (!room.mixId.equals(streamId) || !((List<Object>) resolutions).contains(
                    object("width", wanted.get("width"), "height", wanted.get("height")))) {
                ack.sendAckData("error", "Resolution not supported.");
                return;
            }
        }
        participant.subscribed.put(streamId, msg);
        ack.sendAckData("success", streamId);
    }

    @SuppressWarnings("unchecked")
    private void signaling(SocketIOClient client, Map<String, Object> msg) throws Exception {
        Participant participant = sessions.get(client.getSessionId());
        String streamId = (String) msg.get("streamId");
        Map<String, Object> body = (Map<String, Object>) msg.get("msg");
        if (body == null || !"offer".equals(body.get("type")) || holdAnswers) {
            return;
        }
        boolean publisher = participant.published.containsKey(streamId);
        if (!publisher && !participant.subscribed.containsKey(streamId)) {
            return;
        }
        String answer = text(object("type", "answer", "sdp", answer((String) body.get("sdp"), publisher ? null : streamId)));
        client.sendEvent("signaling_message_erizo", object(publisher ? "streamId" : "peerId", streamId, "mess", answer));
        Map<String, Object> stream = pendingStreams.remove(streamId);
        if (publisher && stream != null) {
            announce(participant.room, stream);
        }
    }

    /**
     * Answers each offered section with its first codec and the opposite direction; sections the
     * server sends carry the stream id as msid.
     */
    private String answer(String offer, String sentStreamId) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (++sequence) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String kind = null;
        String payload = null;
        String direction = null;
        String mid = null;
        String rtpmap = null;
        for (String line : (offer + "\r\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    String answered = direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
                    sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload)
                            .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                            .append("\r\na=ice-ufrag:srv").append(sequence).append("\r\na=ice-pwd:srvsrv").append(sequence)
                            .append("\r\na=").append(answered).append("\r\n").append(rtpmap).append("\r\n");
                    if (sentStreamId != null && !answered.equals("recvonly")) {
                        sdp.append("a=msid:").append(sentStreamId).append(' ').append(sentStreamId).append('-').append(kind).append("\r\n");
                    }
                }
                String[] parts = line.substring(2).split(" ");
                kind = parts[0];
                mid = kind;
                payload = parts.length > 3 ? parts[3] : "0";
                direction = "sendrecv";
                rtpmap = "";
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly)")) {
                direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:" + payload + " ")) {
                rtpmap = line;
            }
        }
        return sdp.toString();
    }

    @SuppressWarnings("unchecked")
    private void customMessage(SocketIOClient client, Map<String, Object> msg, AckRequest ack) {
        Participant participant = sessions.get(client.getSessionId());
        Room room = participant.room;
        if ("data".equals(msg.get("type"))) {
            String receiver = (String) msg.get("receiver");
            Map<String, Object> message = object("from", participant.id(), "to", receiver, "data", msg.get("data"));
            if ("all".equals(receiver)) {
                for (Participant p : room.participants.values()) {
                    if (p != participant) {
                        send(p, "custom_message", message);
                    }
                }
            } else if (room.participants.containsKey(receiver)) {
                send(room.participants.get(receiver), "custom_message", message);
            } else {
                ack.sendAckData("error", "Receiver not found.");
                return;
            }
            ack.sendAckData("success");
        } else if ("control".equals(msg.get("type"))) {
            Map<String, Object> payload = (Map<String, Object>) msg.get("payload");
            String streamId = (String) payload.get("streamId");
            Matcher action = CONTROL.matcher(String.valueOf(payload.get("action")));
            if (!action.matches()) {
                ack.sendAckData("error", "Unknown action.");
            } else if (action.group(2).equals("out") ? participant.published.containsKey(streamId)
                    || participant.published.containsValue(streamId) : participant.subscribed.containsKey(streamId)) {
                ack.sendAckData("success");
            } else {
                ack.sendAckData("error", "Stream not found.");
            }
        } else {
            ack.sendAckData("error", "Unknown message type.");
        }
    }

    private void mix(SocketIOClient client, Map<String, Object> msg, boolean mix, AckRequest ack) throws Exception {
        Room room = sessions.get(client.getSessionId()).room;
        String streamId = (String) msg.get("streamId");
        List<?> mixStreams = (List<?>) msg.get("mixStreams");
        if (!room.streams.containsKey(streamId) || mixStreams.isEmpty()) {
            ack.sendAckData("error", "Stream not found.");
        } else if (!mixStreams.stream().allMatch(room.mixId::equals)) {
            ack.sendAckData("error", "Mixed stream not found.");
        } else if (mix == room.layout.contains(streamId)) {
            ack.sendAckData("error", mix ? "Stream already mixed." : "Stream not mixed.");
        } else {
            if (mix) {
                room.layout.add(streamId);
            } else {
                room.layout.remove(streamId);
            }
            ack.sendAckData("success");
            layoutChanged(room);
        }
    }

    /** getRegion when the message names no region, else setRegion: swaps the two regions' streams. */
    private void region(SocketIOClient client, Map<String, Object> msg, AckRequest ack) throws Exception {
        Room room = sessions.get(client.getSessionId()).room;
        int index = room.layout.indexOf(msg.get("id"));
        Object mixStreamId = msg.get("mixStreamId");
        if (index < 0 || (mixStreamId != null && !room.mixId.equals(mixStreamId))) {
            ack.sendAckData("error", "Stream not in the mixed stream.");
        } else if (!msg.containsKey("region")) {
            ack.sendAckData("success", text(object("region", String.valueOf(index + 1))));
        } else {
            int target = Integer.parseInt((String) msg.get("region")) - 1;
            if (target < 0 || target >= room.layout.size()) {
                ack.sendAckData("error", "Region not found.");
                return;
            }
            room.layout.set(index, room.layout.get(target));
            room.layout.set(target, (String) msg.get("id"));
            ack.sendAckData("success");
            layoutChanged(room);
        }
    }

    private void output(SocketIOClient client, String action, Map<String, Object> msg, AckRequest ack) throws Exception {
        Room room = sessions.get(client.getSessionId()).room;
        String url = (String) msg.get("url");
        Object streamId = msg.get("streamId");
        if (!url.matches("^(rtsp|rtmp)://.+")) {
            ack.sendAckData("error", "Unsupported output URL.");
        } else if (action.equals("add") == room.outputs.containsKey(url)) {
            ack.sendAckData("error", action.equals("add") ? "Output already exists." : "Output not found.");
        } else if (streamId != null && !room.streams.containsKey(streamId) && !room.mixId.equals(streamId)) {
            ack.sendAckData("error", "Stream not found.");
        } else {
            if (action.equals("remove")) {
                room.outputs.remove(url);
            } else {
                Map<String, Object> output = room.outputs.computeIfAbsent(url, u -> object("streamId", room.mixId));
                output.putAll(msg);
            }
            ack.sendAckData("success", text(object("url", url)));
        }
    }

    private void recorder(SocketIOClient client, boolean start, Map<String, Object> msg, AckRequest ack) throws Exception {
        Room room = sessions.get(client.getSessionId()).room;
        String recorderId = (String) msg.get("recorderId");
        if (recorderId != null && !room.recorders.containsKey(recorderId)) {
            ack.sendAckData("error", "Recorder not found.");
            return;
        }
        if (!start) {
            room.recorders.remove(recorderId);
            ack.sendAckData("success", text(object("recorderId", recorderId)));
            return;
        }
        for (String key : new String[]{"audioStreamId", "videoStreamId"}) {
            Object id = msg.get(key);
            if (id != null && !room.streams.containsKey(id) && !room.mixId.equals(id)) {
                ack.sendAckData("error", "Stream not found.");
                return;
            }
        }
        if (recorderId == null) {
            recorderId = "r" + (++sequence);
        }
        room.recorders.put(recorderId, msg);
        ack.sendAckData("success", text(object("recorderId", recorderId, "path", "recordings/" + room.id + "/" + recorderId + ".mkv")));
    }

    /** Answers POST /rooms/{room}/tokens and passes every other request on to Socket.IO. */
    @ChannelHandler.Sharable
    private final class TokenHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            Matcher path = msg instanceof FullHttpRequest
                    ? TOKEN_PATH.matcher(new QueryStringDecoder(((FullHttpRequest) msg).uri()).path()) : null;
            if (path == null || !path.matches()) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            HttpResponseStatus status = HttpResponseStatus.OK;
            String reply;
            try {
                Map<?, ?> body = JSON.readValue(request.content().toString(StandardCharsets.UTF_8), Map.class);
                Object user = body.get("user");
                Object role = body.get("role");
                if (request.method() != HttpMethod.POST) {
                    status = HttpResponseStatus.METHOD_NOT_ALLOWED;
                    reply = "POST only.";
                } else if (!(user instanceof String) || ((String) user).isEmpty()) {
                    status = HttpResponseStatus.BAD_REQUEST;
                    reply = "user is required.";
                } else {
                    reply = issueToken(path.group(1), (String) user, role instanceof String ? (String) role : "presenter");
                }
            } catch (java.io.IOException e) {
                status = HttpResponseStatus.BAD_REQUEST;
                reply = "Body is not JSON.";
            } finally {
                request.release();
            }
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(reply, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
