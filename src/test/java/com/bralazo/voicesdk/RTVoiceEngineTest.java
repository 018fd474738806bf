package com.bralazo.voicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.bralazo.block.LMDVoiceNative;
import com.bralazo.block.VoiceServer;
import com.bralazo.voicesdk.VoiceRoom.Events;
import com.intel.webrtc.base.LocalStream;

import conference.ConferenceServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** RTVoiceEngine as the activity drives it through LMDVoiceNative, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RTVoiceEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LMDVoiceNative voice = new LMDVoiceNative();
    private final List<ConferenceClient> others = new ArrayList<>();
    /** One server on the manifest's port for all tests (stopping netty is slow); a room per test. */
    private static ConferenceServer server;
    private static int port;
    private static int rooms;
    private final String room = "v" + (++rooms);

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            String url = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(RTVoiceEngine.SERVER_SETTING);
            port = new URL(url).getPort();
            server = VoiceServer.onManifestPort(app);
        }
    }

    @After
    public void tearDown() {
        voice.Deinit();
        for (ConferenceClient other : others) {
            other.leave(null);
        }
    }

    /** Waits at most 10 s until the voice GameObject has got a call starting so count times. */
    private void unity(String call, int count) throws InterruptedException {
        String line = "Voice." + call;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.startsWith(line)).count() >= count) {
                return;
            }
        }
        fail("Unity never got " + line + " x" + count + ", got " + ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).toList());
    }

    private void unity(String call) throws InterruptedException {
        unity(call, 1);
    }

    private void join(int times) throws InterruptedException {
        voice.Init(app, "Voice");
        unity("N2L_OnInitCallback(0)");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)", times);
    }

    /** Another member, joined to the room over a token of its own; speaking when asked. */
    private LocalStream other(Events events, boolean speak) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rooms/" + room + "/tokens").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write("{\"user\":\"bob\"}".getBytes(StandardCharsets.UTF_8));
        }
        ConferenceClient bob = new ConferenceClient(null);
        others.add(bob);
        bob.addObserver(events);
        String token = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        VoiceRoom.<User>ok(callback -> bob.join(token, callback));
        LocalStream stream = new LocalStream(false, true);
        if (speak) {
            VoiceRoom.<Void>ok(callback -> bob.publish(stream, callback));
        }
        return stream;
    }

    /** CloseMic's status as the activity logs it; a mic still being opened (4) is asked again. */
    private String closeMic() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            voice.CloseMic();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
            String status = logs.get(logs.size() - 1).msg.replaceAll(".*::: ", "");
            if (!status.equals("4") || System.currentTimeMillis() > end) {
                return status;
            }
        }
    }

    @Test
    public void initJoinQuitAndJoinAgain() throws Exception {
        Events bob = new Events();
        other(bob, false);
        join(1);
        bob.next("joined player");
        voice.QuitRoom(room, 1);
        unity("N2L_OnQuitRoomComplete(0$" + room + ")");
        assertEquals("left player", bob.next("left"));
        // Quit is reported once the client is disconnected, so a join can follow at once.
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)", 2);
    }

    @Test
    public void micOpensAndCloses() throws Exception {
        Events bob = new Events();
        other(bob, false);
        join(1);
        voice.OpenMic();
        assertTrue(bob.next("added s").endsWith(" player"));
        assertEquals("0", closeMic());
        bob.next("removed s");
        assertEquals("8", closeMic());
    }

    @Test
    public void speakerPlaysMembersAndMutesOne() throws Exception {
        LocalStream bobVoice = other(new Events(), true);
        join(1);
        voice.OpenSpeaker();
        unity("N2L_OnMemberVoice(bob$10)");
        voice.MutePlayer("bob", true);
        unity("N2L_OnMemberVoice(bob$11)");
        voice.MutePlayer("bob", false);
        unity("N2L_OnMemberVoice(bob$10)", 2);
        voice.CloseSpeaker();
        unity("N2L_OnMemberVoice(bob$11)", 2);
        // The speaker open, a member who starts speaking comes, and goes when he stops.
        voice.OpenSpeaker();
        unity("N2L_OnMemberVoice(bob$10)", 3);
        VoiceRoom.<Void>ok(callback -> others.get(0).unpublish(bobVoice, callback));
        unity("N2L_OnMemberVoice(bob$11)", 3);
    }

    @Test
    public void mutedMemberStaysSilentWhenSpeakerOpens() throws Exception {
        other(new Events(), true);
        join(1);
        voice.MutePlayer("bob", true);
        unity("N2L_OnMemberVoice(bob$11)");
        voice.OpenSpeaker();
        unity("N2L_OnMemberVoice(bob$11)", 2);
        voice.MutePlayer("bob", false);
        unity("N2L_OnMemberVoice(bob$10)");
    }

    @Test
    public void pauseAndResumeBothDirections() throws Exception {
        Events events = new Events();
        other(events, true);
        join(1);
        voice.OpenMic();
        events.next("added s");
        voice.OpenSpeaker();
        unity("N2L_OnMemberVoice(bob$10)");
        voice.Pause();
        unity("N2L_OnMemberVoice(bob$11)");
        voice.Resume();
        unity("N2L_OnMemberVoice(bob$10)", 2);
    }

    @Test
    public void deinitLeavesTheRoom() throws Exception {
        Events bob = new Events();
        other(bob, false);
        join(1);
        voice.Deinit();
        assertEquals("left player", bob.next("left"));
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(1$" + room + "$Voice engine is not initialised.)");
    }

    @Test
    public void roomLostWithoutQuitIsReported() throws Exception {
        join(1);
        server.dropClient("player", false);
        unity("N2L_OnQuitRoomComplete(7$" + room + ")");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)");
    }

    @Test
    public void initFailsWithoutServerSetting() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove(RTVoiceEngine.SERVER_SETTING);
        voice.Init(app, "Voice");
        unity("N2L_OnInitCallback(2)");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(1$" + room + "$Voice engine is not initialised.)");
    }

    @Test
    public void refusedTokenFailsTheJoinAndLeavesNoRoom() throws Exception {
        voice.Init(app, "Voice");
        voice.JoinRoom("", 1);
        unity("N2L_OnJoinRoomComplete(5$$No token: HTTP 4");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)");
    }

    @Test
    public void callsBeforeInitOrOutsideARoomAreRefused() throws Exception {
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(1$" + room + "$Voice engine is not initialised.)");
        assertEquals("1", closeMic());
        voice.Init(app, "Voice");
        voice.QuitRoom(room, 1);
        unity("N2L_OnQuitRoomComplete(3$" + room + ")");
        assertEquals("3", closeMic());
        voice.MutePlayer("bob", true);
        unity("N2L_OnMemberVoice(bob$3)");
        voice.JoinRoom(room, 1);
        voice.JoinRoom("elsewhere", 1);
        unity("N2L_OnJoinRoomComplete(4$elsewhere$Already in or joining room " + room + ")");
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)");
        voice.QuitRoom("elsewhere", 1);
        unity("N2L_OnQuitRoomComplete(3$elsewhere)");
    }
}
