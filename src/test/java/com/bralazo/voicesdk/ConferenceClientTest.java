/*
 * Tests ConferenceClient's normal paths against the conference server on loopback. These cover
 * join and leave notifications, publishing camera, screen and external streams, subscribing with
 * options and mixed-stream resolutions, pausing and playing, direct and broadcast messages, mix
 * regions and layout events, the recorder, external outputs, and connection stats. Every test gets
 * a new room from the VoiceRoom rule and joins alice and bob, whose Events observers record each
 * callback as text. Each operation runs through VoiceRoom.ok or failed, which block until its
 * callback reports. Events.next and Events.stream then wait for the matching notification on the
 * other side, so each step completes before the next one starts.
 */
package com.bralazo.voicesdk;

import static com.bralazo.voicesdk.VoiceRoom.failed;
import static com.bralazo.voicesdk.VoiceRoom.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralazo.voicesdk.VoiceRoom.Events;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalScreenStream;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.RemoteStream;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

/**
 * Robolectric provides the Android framework classes the client uses on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceClientTest {
    /**
     * A new room name per test on the shared server; every client made through the rule leaves
     * after the test.
     */
    @Rule
    public final VoiceRoom room = new VoiceRoom();
    private final Events a = new Events();
    private final Events b = new Events();

    @Test
    public void joinReportsSelfThenRoomThenOthersAndLeave() throws Exception {
        // VoiceRoom.join blocks until the join callback succeeds and stores the returned User in
        // a.me.
        room.join("alice", a);
        assertEquals("alice", a.me.getId());
        // The joining client's own observer also hears its own join.
        assertEquals("joined alice", a.next("joined"));
        RemoteMixedStream mix = (RemoteMixedStream) a.stream("added " + room.name + "-mix");
        // The mixed stream offers two resolutions and starts with no regions, because nothing is
        // mixed yet.
        assertEquals(2, mix.getSupportedResolutions().size());
        assertEquals(0, mix.getCurrentRegions().size());

        // Joining a second time under the same name, the server gives the second user the id
        // "alice-2".
        ConferenceClient bob = room.join("alice", b);
        assertEquals("alice-2", b.me.getId());
        assertEquals("joined alice-2", a.next("joined"));
        // Bob's list holds both users, himself and alice.
        assertEquals(2, bob.getUsers().size());

        // The method reference bob::leave fits Consumer<ActionCallback<Void>> because leave takes
        // only the callback.
        VoiceRoom.<Void>ok(bob::leave);
        assertEquals("left alice-2", a.next("left"));
        // Leaving empties the client's user list, just as a server drop does.
        assertTrue(bob.getUsers().isEmpty());
    }

    @Test
    public void publishedStreamsReachTheOtherClientUntilUnpublished() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        room.join("bob", b);
        LocalStream camera = new LocalStream(true, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(camera, cb));
        // The remote stream keeps the local stream's id and takes the publisher's id as its name.
        // A camera stream arrives as RemoteCameraStream.
        assertEquals("added " + camera.getId() + " RemoteCameraStream alice", b.next("added s"));
        LocalScreenStream screen = new LocalScreenStream(false);
        VoiceRoom.<Void>ok(cb -> alice.publish(screen, cb));
        assertEquals("added " + screen.getId() + " RemoteScreenStream alice", b.next("added s"));
        ExternalStream external = new ExternalStream("rtsp://127.0.0.1/cam", false, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(external, cb));
        // An external URL stream also arrives as RemoteCameraStream, not as a screen stream.
        assertEquals("added " + external.getId() + " RemoteCameraStream alice", b.next("added s"));
        // Publishing a stream that is already published fails.
        assertEquals("Cannot publish a published stream.", VoiceRoom.<Void>failed(cb -> alice.publish(camera, cb)));

        VoiceRoom.<Void>ok(cb -> alice.unpublish(camera, cb));
        assertEquals("removed " + camera.getId(), b.next("removed"));
        VoiceRoom.<Void>ok(cb -> alice.unpublish(external, cb));
        assertEquals("removed " + external.getId(), b.next("removed"));
    }

    @Test
    public void subscribeFollowsOptionsAndTheMixedResolutions() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        ConferenceClient bob = room.join("bob", b);
        RemoteMixedStream mix = (RemoteMixedStream) b.stream("added " + room.name + "-mix");
        // Alice publishes two cameras; bob's "added s" events then arrive in publish order.
        VoiceRoom.<Void>ok(cb -> alice.publish(new LocalStream(true, true), cb));
        VoiceRoom.<Void>ok(cb -> alice.publish(new LocalStream(true, true), cb));
        RemoteStream camera = b.stream("added s");
        RemoteStream other = b.stream("added s");

        // A subscribe without options gives one video track.
        RemoteStream got = VoiceRoom.<RemoteStream>ok(cb -> bob.subscribe(camera, cb));
        assertEquals(1, got.getMediaStream().videoTracks.size());
        // the success callback comes before the client clears its options; stats come after that
        VoiceRoom.<ConnectionStats>ok(cb -> bob.getConnectionStats(camera, cb));
        VoiceRoom.<Void>ok(cb -> bob.unsubscribe(camera, cb));

        SubscribeOptions audioOnly = new SubscribeOptions();
        audioOnly.setHasVideo(false);
        got = VoiceRoom.<RemoteStream>ok(cb -> bob.subscribe(other, audioOnly, cb));
        // With video turned off, the stream carries only its audio track.
        assertEquals(0, got.getMediaStream().videoTracks.size());
        assertEquals(1, got.getMediaStream().audioTracks.size());
        VoiceRoom.<ConnectionStats>ok(cb -> bob.getConnectionStats(other, cb));

        SubscribeOptions sized = new SubscribeOptions();
        sized.setResolution(320, 240);
        // 320x240 is not one of the mix's supported resolutions, so the client rejects it before
        // subscribing.
        assertEquals("Resolution is not supported.", VoiceRoom.<RemoteStream>failed(cb -> bob.subscribe(mix, sized, cb)));
        sized.setResolution(1280, 720);
        // With a supported resolution, the callback returns the same mixed stream object.
        assertEquals(mix, VoiceRoom.<RemoteStream>ok(cb -> bob.subscribe(mix, sized, cb)));
        // A resolution option is allowed only for a mixed stream, whatever the stream's
        // subscription state.
        assertEquals("Can't set resolution option for a non-mixed stream.",
                VoiceRoom.<RemoteStream>failed(cb -> bob.subscribe(camera, sized, cb)));
    }

    @Test
    public void pauseAndPlayReachTheServerForKnownStreams() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        ConferenceClient bob = room.join("bob", b);
        LocalStream camera = new LocalStream(true, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(camera, cb));
        // The server accepts an rtmp URL, unlike the ftp one in the failure tests.
        ExternalStream external = new ExternalStream("rtmp://127.0.0.1/live", true, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(external, cb));
        // The first "added s" event is alice's camera, because it was published before the
        // external stream.
        RemoteStream remote = b.stream("added s");
        VoiceRoom.<RemoteStream>ok(cb -> bob.subscribe(remote, cb));

        // A publisher can pause and play its own local and external streams, and a subscriber can
        // pause and play the stream it receives.
        VoiceRoom.<Void>ok(cb -> alice.pauseAudio(camera, cb));
        VoiceRoom.<Void>ok(cb -> alice.playAudio(camera, cb));
        VoiceRoom.<Void>ok(cb -> alice.pauseVideo(external, cb));
        VoiceRoom.<Void>ok(cb -> alice.playVideo(external, cb));
        VoiceRoom.<Void>ok(cb -> bob.pauseVideo(remote, cb));
        VoiceRoom.<Void>ok(cb -> bob.playVideo(remote, cb));
        VoiceRoom.<Void>ok(cb -> bob.pauseAudio(remote, cb));
        VoiceRoom.<Void>ok(cb -> bob.playAudio(remote, cb));

        // Alice cannot pause a stream she did not publish, because the remote stream belongs to
        // bob's subscription.
        assertEquals("invalid stream.", VoiceRoom.<Void>failed(cb -> alice.pauseAudio(remote, cb)));
        // A local stream that was never published has no id the server knows, so the call fails.
        assertEquals("stream id is invalid.",
                VoiceRoom.<Void>failed(cb -> alice.playVideo(new LocalStream(true, true), cb)));
    }

    @Test
    public void messagesGoToOneUserOrToAll() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        room.join("bob", b);
        // A message with a receiver reaches only that user, and the observer sees isBroadcast
        // false.
        VoiceRoom.<Void>ok(cb -> alice.send("hi bob", "bob", cb));
        assertEquals("message alice hi bob false", b.next("message"));
        // Without a receiver, the message goes to every user and is marked as a broadcast.
        VoiceRoom.<Void>ok(cb -> alice.send("hi all", cb));
        assertEquals("message alice hi all true", b.next("message"));
        // The server replies that the receiver does not exist, and the client wraps that reply in
        // its own message.
        assertEquals("Send message failed. Server returns: Receiver not found.",
                VoiceRoom.<Void>failed(cb -> alice.send("hi", "carol", cb)));
    }

    @Test
    public void mixRegionsAndLayoutUpdates() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        ConferenceClient bob = room.join("bob", b);
        RemoteMixedStream mix = (RemoteMixedStream) b.stream("added " + room.name + "-mix");
        // how many regions an observer sees inside each layout callback
        List<Integer> regionsSeen = new CopyOnWriteArrayList<>();
        // The cast gives the lambda its functional interface. The observer reads the region count
        // at the moment each layout change is reported.
        mix.addObserver((RemoteMixedStream.RemoteMixedStreamObserver)
                () -> regionsSeen.add(mix.getCurrentRegions().size()));
        // b logs "layout" for each change, so each b.next("layout") below waits until that change
        // has arrived.
        mix.addObserver(b);
        List<RemoteMixedStream> mixes = Collections.singletonList(mix);
        LocalStream first = new LocalStream(true, true);
        LocalStream second = new LocalStream(true, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(first, cb));
        VoiceRoom.<Void>ok(cb -> alice.publish(second, cb));
        // The first added stream is skipped; the second is the one whose region is moved.
        b.next("added s");
        RemoteStream remoteSecond = b.stream("added s");

        VoiceRoom.<Void>ok(cb -> alice.mix(first, mixes, cb));
        b.next("layout");
        VoiceRoom.<Void>ok(cb -> alice.mix(second, mixes, cb));
        b.next("layout");
        // The second stream mixed takes region "2".
        assertEquals("2", VoiceRoom.<String>ok(cb -> bob.getRegion(remoteSecond, mix, cb)));
        VoiceRoom.<Void>ok(cb -> bob.setRegion(remoteSecond, mix, "1", cb));
        b.next("layout");
        // Without a mix argument, getRegion still finds the stream's region, which is now "1".
        assertEquals("1", VoiceRoom.<String>ok(cb -> bob.getRegion(remoteSecond, cb)));
        // After the move, the mix's first current region carries the second stream.
        assertEquals(remoteSecond.getId(), mix.getCurrentRegions().get(0).getStreamId());
        // The counts seen in the three layout callbacks: 1 after the first mix, 2 after the
        // second, and still 2 after the region swap, since setRegion moves a stream without adding
        // one.
        assertEquals(List.of(1, 2, 2), regionsSeen);

        VoiceRoom.<Void>ok(cb -> alice.unmix(first, mixes, cb));
        // Unmixing a stream that is no longer mixed fails.
        assertEquals("Stream not mixed.", VoiceRoom.<Void>failed(cb -> alice.unmix(first, mixes, cb)));
        // Only published streams can be mixed.
        assertEquals("localStream is not published yet.",
                VoiceRoom.<Void>failed(cb -> alice.mix(new LocalStream(true, true), mixes, cb)));
    }

    @Test
    public void recorderStartsAndStops() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        // startRecorder is called with only a callback, so no record options are given.
        RecordAck started = ok(alice::startRecorder);
        // The recording path ends with the recorder's id plus ".mkv".
        assertTrue(started.getPath().endsWith(started.getRecorderId() + ".mkv"));
        RecordOptions options = new RecordOptions();
        options.setRecorderId(started.getRecorderId());
        assertEquals(started.getRecorderId(), VoiceRoom.<RecordAck>ok(cb -> alice.stopRecorder(options, cb)).getRecorderId());
        // The recorder is gone after the first stop, so a second stop fails on the server.
        assertEquals("Recorder not found.", VoiceRoom.<RecordAck>failed(cb -> alice.stopRecorder(options, cb)));
        assertEquals("Stop recorder failed. Need options.", VoiceRoom.<RecordAck>failed(cb -> alice.stopRecorder(null, cb)));
    }

    @Test
    public void externalOutputTakesOneOperationPerUrl() throws Exception {
        ConferenceClient alice = room.join("alice", a);
        String url = "rtmp://127.0.0.1/out";
        // The result is kept aside so that the add is still unfinished when the update is
        // attempted.
        VoiceRoom.Result<ExternalOutputAck> first = new VoiceRoom.Result<>();
        alice.addExternalOutput(url, first);
        // While one operation on a URL is pending, the client refuses a second one on the same
        // URL.
        assertTrue(VoiceRoom.<ExternalOutputAck>failed(cb -> alice.updateExternalOutput(url, cb))
                .startsWith("Last operation on this url hasn't finished yet"));
        assertEquals(url, first.ok().getUrl());
        // Once the add is done, adding the same URL again is refused by the server.
        assertEquals("Server replied with error message:Output already exists.",
                VoiceRoom.<ExternalOutputAck>failed(cb -> alice.addExternalOutput(url, cb)));
        ExternalOutputOptions options = new ExternalOutputOptions(true, true);
        options.setResolution(640, 480);
        // An update with a resolution succeeds and echoes the URL.
        assertEquals(url, VoiceRoom.<ExternalOutputAck>ok(cb -> alice.updateExternalOutput(url, options, cb)).getUrl());
        VoiceRoom.<Void>ok(cb -> alice.removeExternalOutput(url, cb));
        // After the remove, a second remove finds nothing on the server.
        assertEquals("Server replied with error message:Output not found.",
                VoiceRoom.<Void>failed(cb -> alice.removeExternalOutput(url, cb)));
    }

    @Test
    public void statsShowNegotiatedCodecsBitrateAndIceServers() throws Exception {
        ConferenceClientConfiguration configuration = new ConferenceClientConfiguration();
        configuration.setIceServers(Collections.singletonList(new PeerConnection.IceServer("turn:127.0.0.1:3478")));
        // This client itself is discarded. The relay candidate asserted below on alice, who was
        // made with a null configuration, shows that the ICE servers configured here reach other
        // clients too.
        new ConferenceClient(configuration);
        ConferenceClient alice = room.join("alice", a);
        ConferenceClient bob = room.join("bob", b);
        PublishOptions options = new PublishOptions();
        options.setVideoCodec(MediaCodec.VideoCodec.H264);
        options.setAudioCodec(MediaCodec.AudioCodec.PCMU);
        // The video cap of 500 shows up unchanged in the sender's stats. Audio has no cap and
        // reports 0.
        options.setMaximumVideoBandwidth(500);
        LocalStream camera = new LocalStream(true, true);
        VoiceRoom.<Void>ok(cb -> alice.publish(camera, options, cb));

        ConnectionStats sent = ok(cb -> alice.getConnectionStats(camera, cb));
        assertEquals("H264", sent.getCodec("video"));
        assertEquals("PCMU", sent.getCodec("audio"));
        assertEquals(500, sent.getMaxBitrate("video"));
        assertEquals(0, sent.getMaxBitrate("audio"));
        // The candidate list includes a relay candidate on the TURN address configured above.
        assertTrue(sent.getLocalCandidates().toString().contains("127.0.0.1 3478 typ relay"));

        RemoteStream remote = b.stream("added s");
        VoiceRoom.<RemoteStream>ok(cb -> bob.subscribe(remote, cb));
        // The subscription's stats report VP8 for video, not the publisher's H264.
        assertEquals("VP8", VoiceRoom.<ConnectionStats>ok(cb -> bob.getConnectionStats(remote, cb)).getCodec("video"));
        // Bob holds no peer connection for alice's local stream, so stats for it fail.
        assertEquals("There is no peerconnection channel to get statistics of the localStream",
                VoiceRoom.<ConnectionStats>failed(cb -> bob.getConnectionStats(camera, cb)));
    }
}
