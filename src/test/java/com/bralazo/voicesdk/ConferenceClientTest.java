package com.bralazo.voicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralazo.voicesdk.VoiceRoom.Events;
import com.bralazo.voicesdk.VoiceRoom.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConferenceClientTest {
    private VoiceRoom room;

    @Before
    public void setUp() throws Exception {
        room = new VoiceRoom();
    }

    @After
    public void tearDown() {
        room.close();
    }

    @Test
    public void joinReportsSelfThenRoomThenOthersAndLeave() throws Exception {
        Events a = new Events();
        ConferenceClient alice = room.join("alice", a);
        assertEquals("alice", a.me.getId());
        assertEquals("joined alice", a.next("joined"));
        RemoteMixedStream mix = (RemoteMixedStream) a.stream("added room1-mix");
        assertEquals(2, mix.getSupportedResolutions().size());
        assertEquals(0, mix.getCurrentRegions().size());

        Events b = new Events();
        ConferenceClient bob = room.join("alice", b);
        assertEquals("alice-2", b.me.getId());
        assertEquals("joined alice-2", a.next("joined"));
        assertEquals(2, bob.getUsers().size());

        Result<Void> left = new Result<>();
        bob.leave(left);
        left.ok();
        assertEquals("left alice-2", a.next("left"));
        assertTrue(bob.getUsers().isEmpty());
    }
}
