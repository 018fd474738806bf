/*
 * A JUnit rule that gives each test a new room name on a single ConferenceServer. The first test
 * starts the server on a free loopback port, and it stays up for the rest of the run. client() and
 * join() create the test's clients, and after() makes each of them leave and resets the server
 * settings the tests change. Result turns an ActionCallback into a blocking wait for a value or a
 * failure message. Events turns observer callbacks into text lines in a queue, and keeps every
 * added remote stream by id so tests can look it up from an event line.
 */
package com.bralazo.voicesdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bralazo.block.VoiceServer;
import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import conference.ConferenceServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * A test's rule: a new room on a conference server stand-in, which runs on a free loopback port
 * from the first room on (stopping netty costs 2 s), and clients joined to it.
 */
final class VoiceRoom extends ExternalResource {
    /**
     * Static, so every test class in the same JVM shares one server and one port.
     */
    private static ConferenceServer shared;
    private static int sharedPort;
    private static int rooms;
    ConferenceServer server;
    int port;
    /**
     * Each new rule instance takes the next number: "room1", "room2" and so on.
     */
    final String name = "room" + (++rooms);
    private final List<ConferenceClient> clients = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // Only the first before() starts the server; later ones reuse it.
        if (shared == null) {
            sharedPort = freePort();
            shared = new ConferenceServer(sharedPort);
            shared.start();
        }
        server = shared;
        port = sharedPort;
    }

    static int freePort() throws Exception {
        // Port 0 makes the system pick an unused port. The socket is closed again before the port
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    String token(String user) throws Exception {
        // The token comes from the server's HTTP endpoint for this room and user.
        return VoiceServer.token("http://127.0.0.1:" + port, name, user);
    }

    /** A client that leaves when the room closes. */
    ConferenceClient client() {
        // A null configuration; the client is recorded so after() can make it leave.
        ConferenceClient client = new ConferenceClient(null);
        clients.add(client);
        return client;
    }

    /** A client joined as user, with events recording what its observer hears. */
    ConferenceClient join(String user, Events events) throws Exception {
        ConferenceClient client = client();
        client.addObserver(events);
        Result<User> joined = new Result<>();
        client.join(token(user), joined);
        // Blocks until the join reports, fails the test if the join failed, and keeps the joined
        // User as events.me.
        events.me = joined.ok();
        return client;
    }

    /** Runs call with a fresh callback and returns its success value. */
    static <T> T ok(java.util.function.Consumer<ActionCallback<T>> call) throws InterruptedException {
        Result<T> result = new Result<>();
        // The call may invoke the callback before accept returns or later on another thread; the
        // latch handles both.
        call.accept(result);
        return result.ok();
    }

    /** Runs call with a fresh callback and returns its failure message. */
    static <T> String failed(java.util.function.Consumer<ActionCallback<T>> call) throws InterruptedException {
        Result<T> result = new Result<>();
        call.accept(result);
        return result.failed();
    }

    @Override
    protected void after() {
        for (ConferenceClient client : clients) {
            // A null callback: the leave is started without waiting for its result.
            client.leave(null);
        }
        // Reset after every test so that held answers or a short ticket lifetime do not carry over
        // to the next test on the shared server.
        server.holdAnswers(false);
        server.setTicketLifetime(600000);
    }

    /** Records a callback's outcome; ok() and failed() wait at most 10 s for it. */
    static final class Result<T> implements ActionCallback<T> {
        /**
         * A count of one: the first outcome releases the waiter, and a second outcome would not
         * change that.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private T value;
        private WoogeenException error;

        @Override
        public void onSuccess(T result) {
            // The value is stored before countDown, so the waiting thread reads it once await
            // returns.
            value = result;
            done.countDown();
        }

        @Override
        public void onFailure(WoogeenException e) {
            error = e;
            done.countDown();
        }

        private void await() throws InterruptedException {
            if (!done.await(10, TimeUnit.SECONDS)) {
                fail("no callback");
            }
        }

        T ok() throws InterruptedException {
            await();
            // On failure the assertion message is the error's own message, so the test report
            // shows why the call failed.
            assertNull(error == null ? null : error.getMessage(), error);
            return value;
        }

        String failed() throws InterruptedException {
            await();
            assertNotNull("expected a failure", error);
            return error.getMessage();
        }
    }

    /** An observer that logs each event as text, e.g. "joined alice" or "added s3". */
    static final class Events implements ConferenceClient.ConferenceClientObserver,
            RemoteMixedStream.RemoteMixedStreamObserver {
        final BlockingQueue<String> log = new LinkedBlockingQueue<>();
        final Map<String, RemoteStream> streams = new ConcurrentHashMap<>();
        User me;

        /** Waits at most 15 s for the next event that starts with prefix, skipping others. */
        String next(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            // Each poll waits only for the time left until the deadline. Lines without the prefix
            // are consumed and lost.
            for (String event; (event = log.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            fail("no event " + prefix);
            return null;
        }

        RemoteStream stream(String prefix) throws InterruptedException {
            // The second word of an "added" line is the stream id. For example, "added s3
            // RemoteCameraStream alice" gives the key "s3".
            return streams.get(next(prefix).split(" ")[1]);
        }

        @Override
        public void onUserJoined(User participant) {
            log.add("joined " + participant.getId());
        }

        @Override
        public void onUserLeft(User participant) {
            log.add("left " + participant.getId());
        }

        @Override
        public void onStreamAdded(RemoteStream stream) {
            // The stream is stored before its line is queued, so a test that reads the line finds
            // the stream in the map.
            streams.put(stream.getId(), stream);
            log.add("added " + stream.getId() + " " + stream.getClass().getSimpleName() + " " + stream.getName());
        }

        @Override
        public void onStreamRemoved(RemoteStream stream) {
            log.add("removed " + stream.getId());
        }

        @Override
        public void onStreamError(Stream stream, WoogeenException exception) {
            log.add("error " + stream.getId() + " " + exception.getMessage());
        }

        @Override
        public void onMessageReceived(String senderId, String message, boolean isBroadcast) {
            log.add("message " + senderId + " " + message + " " + isBroadcast);
        }

        @Override
        public void onServerDisconnected() {
            log.add("disconnected");
        }

        @Override
        public void onReconnecting(boolean reconnecting) {
            log.add("reconnecting " + reconnecting);
        }

        @Override
        public void onVideoLayoutChanged() {
            log.add("layout");
        }
    }
}
