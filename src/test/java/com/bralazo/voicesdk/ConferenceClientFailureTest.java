/*
 * Tests how ConferenceClient fails against a conference server on loopback: the server dropping a
 * client, tickets expiring and being refreshed, joins with bad tokens or in the wrong state,
 * arguments the client rejects itself, and error replies from the server. The VoiceRoom rule gives
 * each test a new room. Its join joins clients whose Events observers a and b record each callback
 * as a line of text. VoiceRoom.ok and failed hand a new callback to a call, block until it
 * reports, and return the value or the failure message. Events.next discards lines until one has
 * the given prefix, so each assertion depends only on the order of events with that prefix.
 */
package com.bralazo.voicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.bralazo.block.VoiceServer;
import com.bralazo.voicesdk.VoiceRoom.Events;
import com.bralazo.voicesdk.VoiceRoom.Result;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.Publishable;
import com.intel.webrtc.base.RemoteStream;

import conference.ConferenceServer;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides the Android framework classes, such as SystemClock, on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceClientFailureTest {
    /**
     * After each test the rule makes every client it created leave, and turns off held answers and
     * the short ticket lifetime on the shared server.
     */
    @Rule
    public final VoiceRoom room = new VoiceRoom();
    /**
     * JUnit makes a new instance for each test, so these queues start empty every time; a records
     * alice's events and b records bob's.
     */
    private final Events a = new Events();
    private final Events b = new Events();

    @Test
    public void serverDropEndsTheRoomAndFailsPendingCallbacks() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        room.join("bob", b);
        // From here the server holds its answers, so the publish below is still pending when the
        // drop comes; after() switches this off again.
        room.server.holdAnswers(true);
        Result<Void> publish = new Result<>();
        alice.publish(new LocalStream(false, true), publish);
        // The message still succeeds while the publish waits, which shows the connection is up
        // before the drop.
        VoiceRoom.<Void>ok(cb -> alice.send("after publish", cb));

        // With false, alice's observer then hears "disconnected", and the pending publish fails.
        room.server.dropClient(room.name, "alice", false);
        assertEquals("disconnected", a.next("disconnected"));
        // The publish callback was not answered before the drop, and now fails with the client's
        // leave message.
        assertEquals("Left conference before publish or unpublish complete.", publish.failed());
        assertEquals("left alice", b.next("left"));
        // The client empties its user list once the room is gone.
        assertTrue(alice.getUsers().isEmpty());
        // After the drop the client is in DISCONNECTED, so send fails on the client's own state
        // check.
        assertEquals("Wrong room state: DISCONNECTED, expected: CONNECTED",
                VoiceRoom.<Void>failed(cb -> alice.send("gone", cb)));
    }

    @Test
    public void serverDropThenNoServerEndsTheRoom() throws Exception {
        // a server of its own, gone right after the drop, so the reconnection gets a connect error
        int port = VoiceRoom.freePort();
        // This server is separate from room.server, so stopping it does not affect the other
        // tests.
        ConferenceServer server = new ConferenceServer(port);
        server.start();
        // The token is issued by this server's HTTP endpoint, so the client connects to this
        // server and not to the shared one.
        String token = VoiceServer.token("http://127.0.0.1:" + port, room.name, "alice");
        ConferenceClient alice = room.client();
        alice.addObserver(a);
        VoiceRoom.<User>ok(cb -> alice.join(token, cb));
        server.dropClient(room.name, "alice", false);
        server.stop();
        assertEquals("disconnected", a.next("disconnected"));
    }

    @Test
    public void ticketIsRefreshedAndReconnectionKeepsTheSession() throws Exception {
        // Android's clock here starts in 1970; the ticket's notAfter is wall-clock time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A short lifetime makes the client refresh its ticket several times within the wait
        // below; 600000 is the value that after() restores.
        room.server.setTicketLifetime(300);
        // The refresh count accumulates on the shared server across tests, so the test counts from
        // this baseline.
        int before = room.server.ticketRefreshes();
        room.join("alice", a);
        // Android's clock stands still here: keep it at wall-clock time while the refreshes come
        for (int i = 0; i < 200 && room.server.ticketRefreshes() < before + 2; i++) {
            Thread.sleep(50);
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        }
        assertTrue(room.server.ticketRefreshes() >= before + 2);

        // The lifetime goes back to the long value before bob joins.
        room.server.setTicketLifetime(600000);
        ConferenceClient bob = room.join("bob", b);
        room.server.dropClient(room.name, "bob", true);
        // With true, bob's observer hears "reconnecting false" and then "reconnecting true", in
        // that order.
        assertEquals("reconnecting false", b.next("reconnecting"));
        assertEquals("reconnecting true", b.next("reconnecting"));
        // The message is addressed to alice alone. Alice receiving it shows that bob's session and
        // user id survived the reconnection.
        VoiceRoom.<Void>ok(cb -> bob.send("back", "alice", cb));
        assertEquals("message bob back false", a.next("message"));
    }

    @Test
    public void joinNeedsAValidTokenAndTheRightState() throws Exception {
        ConferenceClient client = room.client();
        // Publishing before a join fails on the state check.
        assertEquals("Wrong room state: DISCONNECTED, expected: CONNECTED",
                VoiceRoom.<Void>failed(cb -> client.publish(new LocalStream(true, true), cb)));
        // An empty token is rejected before any connection is made.
        assertEquals("Invalid token.", VoiceRoom.<User>failed(cb -> client.join("", cb)));
        // valid Base64 but no JSON: fails before connecting and leaves the state as it was
        VoiceRoom.<User>failed(cb -> client.join("bm90IGpzb24=", cb));
        String token = room.token("alice");
        VoiceRoom.<User>ok(cb -> client.join(token, cb));
        // A second join on a connected client fails on the state check and leaves the first
        // session in place.
        assertEquals("Wrong room state: CONNECTED, expected: DISCONNECTED",
                VoiceRoom.<User>failed(cb -> client.join(token, cb)));

        ConferenceClient other = room.client();
        // A token that alice has already used is refused by the server. The client's prefix and
        // the server's reason are joined with no space between them.
        assertEquals("Received unexpected data from server.Invalid token.",
                VoiceRoom.<User>failed(cb -> other.join(token, cb)));
        // A new token for another user lets the same client join, so the failed attempt left it
        // able to join.
        String second = room.token("bob");
        VoiceRoom.<User>ok(cb -> other.join(second, cb));
    }

    @Test
    public void nullAndEmptyArgumentsFailWithoutAServerCall() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        // On joining, the client is given the room's mixed stream with the id "<room>-mix";
        // stream() looks it up by that id.
        RemoteMixedStream mix = (RemoteMixedStream) a.stream("added " + room.name + "-mix");
        // Each call below reports its failure through the callback with a message from the
        // client's argument checks.
        assertEquals("message cannot be null.", VoiceRoom.<Void>failed(cb -> alice.send(null, cb)));
        assertEquals("Cannot publish a null or unpublishing stream.",
                VoiceRoom.<Void>failed(cb -> alice.publish(null, cb)));
        assertEquals("Cannot publish a null stream or without a url.",
                VoiceRoom.<Void>failed(cb -> alice.publish(new ExternalStream(null, true, true), cb)));
        assertEquals("Stream is invalid.", VoiceRoom.<Void>failed(cb -> alice.unpublish(null, cb)));
        assertEquals("Stream or subscribe option is null.",
                VoiceRoom.<RemoteStream>failed(cb -> alice.subscribe(mix, null, cb)));
        // Options with both audio and video turned off are rejected.
        SubscribeOptions nothing = new SubscribeOptions();
        nothing.setHasAudio(false);
        nothing.setHasVideo(false);
        assertEquals("Can't subscribe a stream without video and audio.",
                VoiceRoom.<RemoteStream>failed(cb -> alice.subscribe(mix, nothing, cb)));
        assertEquals("Stream is invalid.", VoiceRoom.<Void>failed(cb -> alice.unsubscribe(null, cb)));
        assertEquals("Cannot pause audio on a NULL stream.",
                VoiceRoom.<Void>failed(cb -> alice.pauseAudio((Publishable) null, cb)));
        assertEquals("mixedStreams is null or empty.",
                VoiceRoom.<Void>failed(cb -> alice.mix(mix, Collections.emptyList(), cb)));
        assertEquals("stream is invalid.", VoiceRoom.<String>failed(cb -> alice.getRegion(null, mix, cb)));
        assertEquals("stream or region is invalid.", VoiceRoom.<Void>failed(cb -> alice.setRegion(mix, null, cb)));
        // An empty URL gets the same message as a null one.
        assertEquals("Target URL is NULL.", VoiceRoom.<ExternalOutputAck>failed(cb -> alice.addExternalOutput("", cb)));
        assertEquals("serverUrl is invalid.", VoiceRoom.<Void>failed(cb -> alice.removeExternalOutput(null, cb)));
        assertEquals("Invalid stream.", VoiceRoom.<ConnectionStats>failed(cb -> alice.getConnectionStats(null, cb)));
    }

    @Test
    public void serverErrorRepliesReachTheCallbacks() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        ConferenceClient bob = room.join("bob", b);
        // The server refuses an ftp URL. The client passes on its reason behind the "Server
        // replied with error message:" prefix.
        assertEquals("Server replied with error message:Unsupported stream URL.", VoiceRoom.<Void>failed(
                cb -> alice.publish(new ExternalStream("ftp://127.0.0.1/cam", true, true), cb)));
        assertEquals("Server replied with error message:Unsupported output URL.",
                VoiceRoom.<ExternalOutputAck>failed(cb -> alice.addExternalOutput("http://127.0.0.1/out", cb)));
        RecordOptions options = new RecordOptions();
        options.setAudioStreamId("missing");
        // An unknown audio stream id fails with the server's message alone, without the prefix
        // used for publish and external output.
        assertEquals("Stream not found.", VoiceRoom.<RecordAck>failed(cb -> alice.startRecorder(options, cb)));

        LocalStream camera = new LocalStream(true, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(camera, cb));
        // Bob's remote view of alice's camera, looked up by the id from bob's "added" event.
        RemoteStream remote = b.stream("added s");
        // The stream was never mixed, so the region query fails.
        assertEquals("Stream not in the mixed stream.", VoiceRoom.<String>failed(cb -> bob.getRegion(remote, cb)));
        VoiceRoom.<Void>ok(cb -> alice.unpublish(camera, cb));
        // Waiting for "removed" ensures the server has dropped the stream before bob tries to
        // subscribe to it.
        b.next("removed");
        assertEquals("Server replied with error message: Stream not found.",
                VoiceRoom.<RemoteStream>failed(cb -> bob.subscribe(remote, cb)));
    }
}
