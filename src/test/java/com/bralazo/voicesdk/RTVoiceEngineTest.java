/*
 * Drives RTVoiceEngine through LMDVoiceNative in the same order a caller would: Init, JoinRoom,
 * QuitRoom, CloseMic and Deinit. Results are read back from the Robolectric log. Calls to the
 * "Voice" object appear under the "Unity" tag as "Voice.<call>(<code>$…)", and CloseMic's status
 * appears under the "tag" tag. The server comes from VoiceServer.onManifestPort, and each test
 * uses a room name of its own. Some tests add a second member, bob, as a plain ConferenceClient,
 * so that joins and leaves can be checked from outside the engine.
 */
package com.bralazo.voicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bralazo.block.LMDVoiceNative;
import com.bralazo.block.VoiceServer;
import com.bralazo.voicesdk.VoiceRoom.Events;

import conference.ConferenceServer;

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
    /**
     * Extra members joined by other(); tearDown makes each of them leave.
     */
    private final List<ConferenceClient> others = new ArrayList<>();
    /** The server on the manifest's port, which VoiceServer starts once for all tests; a room per test. */
    private ConferenceServer server;
    private static int rooms;
    /**
     * JUnit makes a new instance for each test, so the static counter gives the rooms "v1", "v2"
     * and so on.
     */
    private final String room = "v" + (++rooms);

    @Before
    public void setUp() throws Exception {
        server = VoiceServer.onManifestPort(app);
    }

    @After
    public void tearDown() {
        // Deinit runs after every test, so the next test's Init starts from an engine outside any
        // room.
        voice.Deinit();
        for (ConferenceClient other : others) {
            // A null callback: the leave is started without waiting for its result.
            other.leave(null);
        }
    }

    /** Waits at most 10 s until the voice GameObject has got a call starting so count times. */
    private void unity(String call, int count) throws InterruptedException {
        String line = "Voice." + call;
        // The log accumulates over the whole test, so count gives the number of matching lines
        // needed. The second join in a test, for example, waits for count 2.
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

    /**
     * times is how many successful join completions must be logged by now, counting earlier joins
     * in the same test.
     */
    private void join(int times) throws InterruptedException {
        voice.Init(app, "Voice");
        unity("N2L_OnInitCallback(0)");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)", times);
    }

    /** Another member, joined to the room over a token of its own. */
    private void other(Events events) throws Exception {
        String token = VoiceServer.token(VoiceServer.url, room, "bob");
        ConferenceClient bob = new ConferenceClient(null);
        others.add(bob);
        bob.addObserver(events);
        VoiceRoom.<User>ok(callback -> bob.join(token, callback));
    }

    /** CloseMic's status as the activity logs it. */
    private String closeMic() {
        voice.CloseMic();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
        // The greedy pattern removes everything up to the last "::: ", so a line ending "::: 8"
        // yields "8".
        return logs.get(logs.size() - 1).msg.replaceAll(".*::: ", "");
    }

    @Test
    public void initJoinQuitAndJoinAgain() throws Exception {
        Events bob = new Events();
        other(bob);
        join(1);
        // Bob, already in the room, sees the engine's user "player" join.
        bob.next("joined player");
        voice.QuitRoom(room, 1);
        unity("N2L_OnQuitRoomComplete(0$" + room + ")");
        assertEquals("left player", bob.next("left"));
        // Quit is reported once the client is disconnected, so a join can follow at once.
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)", 2);
    }

    @Test
    public void closingAMicThatWasNeverOpenedFails() throws Exception {
        join(1);
        // Closing a mic that was never opened returns status 8.
        assertEquals("8", closeMic());
    }

    @Test
    public void deinitLeavesTheRoom() throws Exception {
        Events bob = new Events();
        other(bob);
        join(1);
        voice.Deinit();
        assertEquals("left player", bob.next("left"));
    }

    @Test
    public void roomLostWithoutQuitIsReported() throws Exception {
        join(1);
        server.dropClient(room, "player", false);
        // A drop without a quit request is still reported as a quit, with code 7. A later join
        // then succeeds.
        unity("N2L_OnQuitRoomComplete(7$" + room + ")");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)");
    }

    @Test
    public void initFailsWithoutServerSetting() throws Exception {
        // Removing the server setting from the app's meta-data makes Init report code 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove(RTVoiceEngine.SERVER_SETTING);
        voice.Init(app, "Voice");
        unity("N2L_OnInitCallback(2)");
    }

    @Test
    public void refusedTokenFailsTheJoinAndLeavesNoRoom() throws Exception {
        voice.Init(app, "Voice");
        voice.JoinRoom("", 1);
        // An empty room name gets no token; code 5 carries the HTTP status, and only its prefix is
        // matched.
        unity("N2L_OnJoinRoomComplete(5$$No token: HTTP 4");
        voice.JoinRoom(room, 1);
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)");
    }

    @Test
    public void callsBeforeInitOrOutsideARoomAreRefused() throws Exception {
        voice.JoinRoom(room, 1);
        // Before Init, a join reports code 1 with the reason, and CloseMic also returns 1.
        unity("N2L_OnJoinRoomComplete(1$" + room + "$Voice engine is not initialised.)");
        assertEquals("1", closeMic());
        voice.Init(app, "Voice");
        voice.QuitRoom(room, 1);
        // Quitting while in no room reports code 3.
        unity("N2L_OnQuitRoomComplete(3$" + room + ")");
        voice.JoinRoom(room, 1);
        voice.JoinRoom("elsewhere", 1);
        // A second join during the first one is refused with code 4 and names the current room.
        // The first join still completes with code 0.
        unity("N2L_OnJoinRoomComplete(4$elsewhere$Already in or joining room " + room + ")");
        unity("N2L_OnJoinRoomComplete(0$" + room + "$player)");
    }
}
