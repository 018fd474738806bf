package com.bralazo.block;

import com.heyijoy.sdk.plugin.HeyiJoyUser;

import io.rong.imlib.IMServer;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import org.junit.Test;

/**
 * The start: Unity launches MyUnityPlayerActivity from the manifest, after the application's
 * onProxyCreate (GameTest does that); this plays the game scripts' part and prints what Unity receives.
 */
public class Example extends GameTest {

	@Test
	public void play() throws Exception {
		// Started before voice init so that joining a room reaches a server on the manifest's
		// port.
		VoiceServer.onManifestPort(game); // the conference server stand-in, on the manifest's port
		game.InitUnityGameObject("ChannelSDKProxy");
		// Signing in first lets Login answer with this account instead of failing.
		HeyiJoyUser.getInstance().signIn(1001); // the player signs in on the channel's screen
		game.Login();
		game.UploadRoleData("{\"dataType\":4,\"roleID\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"2\",\"serverID\":\"1\","
				+ "\"serverName\":\"S1\",\"roleCreateTime\":\"1700000000\",\"roleLevelUpTime\":\"1700000600\"}");
		game.AddLocalNotification("Energy", "Your energy is full", System.currentTimeMillis() + 3_600_000);
		// Only a token the IM server issued is accepted; see connectTakesOnlyAnIssuedToken.
		game.AndroidRongCloudConnect(IMServer.issueToken("1001")); // as the game server has it issued
		game.AndroidRongCloudSetOnReceiveMsgListener();
		idle();
		game.AndroidRongCloudSendMessage("hello", "1001", "1002", "Ann", "http://icons/ann.png");
		IMServer.sendFrom("1002", Conversation.ConversationType.PRIVATE, "1001", TextMessage.obtain("hi Ann"));
		game.AndroidLMDVoiceInit("VoiceManager");
		game.AndroidLMDVoiceJoinRoom("guild-7", 1);
		// Join and quit finish asynchronously, so the test polls Unity's log rather than idling
		// once.
		waitFor("N2L_OnJoinRoomComplete");
		game.AndroidLMDVoiceQuitRoom("guild-7", 1);
		waitFor("N2L_OnQuitRoomComplete");
		game.AndroidLMDVoiceDeinit();
		for (String line : logs("Unity"))
			System.out.println("Unity <- " + line);
	}

	/** Runs the main looper until Unity has got the method, for at most 10 s. */
	private static void waitFor(String method) throws InterruptedException {
		// Gives up silently after 10 s; play then prints whatever did arrive instead of failing.
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (logs("Unity").stream().anyMatch(line -> line.contains("." + method + "(")))
				return;
		}
	}
}
