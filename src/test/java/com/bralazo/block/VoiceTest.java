/*
 * Exercises voice through the activity's AndroidLMDVoice calls against the shared conference
 * server. A second client first joins the room with its own token and publishes audio, then the
 * player inits, joins, and toggles mic, speaker, mute, pause and resume before quitting. Each step
 * waits for the matching Unity reply; bob's line alternates between two forms, so the waits count
 * occurrences. Deinit and bob's leave run in finally, even when a step fails.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bralazo.voicesdk.ConferenceClient;
import com.bralazo.voicesdk.User;
import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.WoogeenException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

/** Voice through the activity's AndroidLMDVoice* calls, against the conference server stand-in. */
public class VoiceTest extends GameTest {

	/** Waits at most 10 s until Unity has got the message count times. */
	private static void unity(String message, int count) throws InterruptedException {
		// Polls every 20 ms, comparing whole lines and counting repeats, because the same member
		// line recurs.
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (logs("Unity").stream().filter(message::equals).count() >= count)
				return;
		// On timeout the failure lists everything Unity did get.
		fail("Unity never got " + message + " x" + count + ": " + unity());
	}

	/**
	 * Makes a callback-style client call blocking: success completes the future, failure completes
	 * it exceptionally, and get waits at most 10 s, throwing on timeout or failure.
	 */
	private static <T> T ok(Consumer<ActionCallback<T>> call) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<>();
		call.accept(new ActionCallback<T>() {
			public void onSuccess(T result) {
				done.complete(result);
			}

			public void onFailure(WoogeenException e) {
				done.completeExceptionally(e);
			}
		});
		return done.get(10, TimeUnit.SECONDS);
	}

	/** Another player, joined over a token of his own and speaking. */
	private static ConferenceClient bobSpeaksIn(String room) throws Exception {
		// Needs VoiceServer.url, which onManifestPort sets, so the server must be started first.
		String token = VoiceServer.token(VoiceServer.url, room, "bob");
		ConferenceClient bob = new ConferenceClient(null);
		VoiceTest.<User>ok(callback -> bob.join(token, callback));
		VoiceTest.<Void>ok(callback -> bob.publish(new LocalStream(false, true), callback));
		return bob;
	}

	@Test
	public void initJoinMicSpeakerMutePauseResumeQuitDeinit() throws Exception {
		// Starts the shared server on the manifest's port unless an earlier test has.
		VoiceServer.onManifestPort(game);
		// A random room name keeps this run apart from rooms left on the shared server.
		String room = "guild-" + UUID.randomUUID();
		ConferenceClient bob = bobSpeaksIn(room);
		try {
			game.AndroidLMDVoiceInit("Voice");
			unity("Voice.N2L_OnInitCallback(0)", 1);
			game.AndroidLMDVoiceJoinRoom(room, 1);
			unity("Voice.N2L_OnJoinRoomComplete(0$" + room + "$player)", 1);
			game.AndroidLMDVoiceOpenMic();
			game.AndroidLMDVoiceOpenSpeaker();
			// Each later step flips bob's line between the $10 and $11 forms, so every wait names
			// the total seen so far of that form.
			unity("Voice.N2L_OnMemberVoice(bob$10)", 1);
			game.AndroidLMDVoiceMutePlayer("bob", true);
			unity("Voice.N2L_OnMemberVoice(bob$11)", 1);
			game.AndroidLMDVoiceMutePlayer("bob", false);
			unity("Voice.N2L_OnMemberVoice(bob$10)", 2);
			game.AndroidLMDVoicePause();
			unity("Voice.N2L_OnMemberVoice(bob$11)", 2);
			game.AndroidLMDVoiceResume();
			unity("Voice.N2L_OnMemberVoice(bob$10)", 3);
			game.AndroidLMDVoiceCloseSpeaker();
			unity("Voice.N2L_OnMemberVoice(bob$11)", 3);
			// CloseMic's status is only logged; 4 means the mic is still being opened.
			String status;
			long end = System.currentTimeMillis() + 10_000;
			do {
				game.AndroidLMDVoiceCloseMic();
				List<String> lines = logs("tag");
				// The status is the text after the last ::: in the newest line under the tag log
				// tag.
				status = lines.get(lines.size() - 1).replaceAll(".*::: ", "");
			} while (status.equals("4") && System.currentTimeMillis() < end && sleep());
			assertEquals("0", status);
			game.AndroidLMDVoiceQuitRoom(room, 1);
			unity("Voice.N2L_OnQuitRoomComplete(0$" + room + ")", 1);
		} finally {
			game.AndroidLMDVoiceDeinit();
			bob.leave(null);
		}
	}

	private static boolean sleep() throws InterruptedException {
		Thread.sleep(20);
		return true;
	}
}
