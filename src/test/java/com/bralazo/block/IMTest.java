/*
 * Drives the activity's instant-messaging calls against the in-process IM server. The player
 * connects with an issued token and sends through the activity, while the friend's messages are
 * injected straight into the server. Each test checks, in order, the replies Unity receives for
 * connecting, sending and receiving until disconnect, latest-id and history queries, conversation
 * lists, unread counts, clearing and deleting. The helpers idle the main looper after each step so
 * callbacks are delivered before the checks.
 */
package com.bralazo.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import io.rong.imlib.IMServer;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** IM through the activity, against the IM stand-in's in-process server. */
public class IMTest extends GameTest {
	/**
	 * Prefix of every IM reply line compared below.
	 */
	private static final String GO = "RongCloudSDKManager.";

	/** Fresh users for each test: the IM server outlives the activity. */
	private final String me = "me-" + UUID.randomUUID(), friend = "friend-" + UUID.randomUUID();

	private void connect() {
		// The token must come from issueToken for the same user id; a made-up one is refused, as
		// the first test shows.
		game.AndroidRongCloudConnect(IMServer.issueToken(me));
		game.AndroidRongCloudSetOnReceiveMsgListener();
		idle();
	}

	/** The friend's own client sends, as another game would. */
	private void friendSends(String text) {
		TextMessage message = TextMessage.obtain(text);
		message.setUserInfo(new UserInfo(friend, "Bob", Uri.parse("http://icons/bob.png")));
		// A private message from the friend's id to mine reaches the connected activity as an
		// incoming message.
		IMServer.sendFrom(friend, Conversation.ConversationType.PRIVATE, me, message);
		idle();
	}

	private void iSend(String text) {
		// The native bridge reads the arguments as text, own id, target, own name, own icon.
		game.AndroidRongCloudSendMessage(text, me, friend, "Ann", "http://icons/ann.png");
		idle();
	}

	@Test
	public void connectTakesOnlyAnIssuedToken() {
		// The forged token gets onTokenIncorrect and only the issued one connects; both results
		// are logged under the LoginActivity tag.
		game.AndroidRongCloudConnect("forged");
		idle();
		game.AndroidRongCloudConnect(IMServer.issueToken(me));
		idle();
		assertEquals(List.of("--onTokenIncorrect", "--onSuccess---" + me), logs("LoginActivity"));
	}

	@Test
	public void sendAndReceiveUntilDisconnect() {
		connect();
		iSend("hello");
		// The success reply carries a message id that varies, so it is matched by pattern, with
		// the dots of the prefix escaped.
		assertTrue(lastUnity(), lastUnity().matches(GO.replace(".", "\\.") + "J2U_OnSendMessageSuccess\\(\\d+\\)"));
		friendSends("hi & bye");
		// An incoming message reaches Unity as sender id and text joined by &; an & inside the
		// text passes through unchanged.
		assertEquals(GO + "J2U_OnReceiveMessage(" + friend + "&hi & bye)", lastUnity());

		game.AndroidRongCloudDisConnect();
		int before = unity().size();
		iSend("lost");
		friendSends("unheard");
		// After disconnect neither a send nor an incoming message adds a reply, so the count stays
		// the same.
		assertEquals(before, unity().size());
	}

	@Test
	public void historyLatestConversationsAndLatestId() {
		game.AndroidRongCloudGetConversationLastestMsgIDByUserID(friend);
		idle();
		// Before connect the query yields nothing; after connect, with no messages yet, it reports
		// -1.
		assertTrue(unity().isEmpty());
		connect();
		game.AndroidRongCloudGetConversationLastestMsgIDByUserID(friend);
		idle();
		assertEquals(List.of(GO + "J2U_OnGetConversationLastestMsgIDByUserID(-1)"), unity());

		iSend("one");
		friendSends("two");
		iSend("three");
		friendSends("four");
		int before = unity().size();
		game.AndroidRongCloudGetConversationLastestMsgIDByUserID(friend);
		idle();
		// The latest id reaches Unity once.
		assertEquals(before + 1, unity().size());
		String latest = lastUnity();
		// The id is the digits inside the last parentheses of the reply.
		int latestId = Integer.parseInt(latest.replaceAll(".*\\((\\d+)\\)", "$1"));

		// The game pages back from the latest id.
		game.AndroidRongCloudGetHistoryMessage(friend, latestId, 2);
		game.AndroidRongCloudGetLastestMessage(friend, 1);
		game.L2N_RongCloudGetConversationList(friend);
		// The same listing with another argument differs only in its last field: true for the
		// friend's id, false for anyone else.
		game.L2N_RongCloudGetConversationList("someone else");
		idle();
		List<String> got = unity();
		assertEquals(List.of(GO + "J2U_OnGetHistoryMessageByUserID(" + friend + "&" + me + "***T***three^" + friend + "***T***two^)",
				GO + "J2U_OnGetLastestMessageByUserID(" + friend + "&" + friend + "***T***four^)",
				GO + "N2L_OnGetConversationList(" + friend + "***Bob***2***http://icons/bob.png***four***T***true$$$)",
				GO + "N2L_OnGetConversationList(" + friend + "***Bob***2***http://icons/bob.png***four***T***false$$$)"),
				got.subList(got.size() - 4, got.size()).stream().map(l -> l.replaceAll("\\*\\*\\*\\d{13}\\*\\*\\*", "***T***")).toList());
	}

	@Test
	public void unreadCountsClearingAndDeleting() {
		connect();
		friendSends("a");
		friendSends("b");
		game.AndroidRongCloudGetTotalUnReadCount();
		game.AndroidRongCloudGetUnReadCountByUserID(friend);
		game.AndroidRongCloudClearMessagesUnreadStatus(friend);
		game.AndroidRongCloudGetUnReadCountByUserID(friend);
		game.AndroidRongCloudClearMessagesByUserID(friend);
		// Once the messages are cleared, the history reply holds only the user id and &.
		game.AndroidRongCloudGetHistoryMessage(friend, -1, 10);
		game.L2N_RongClouDeleteConversationByUserID(friend);
		// Deleting the conversation sends Unity no reply of its own, and the list reply that
		// follows is empty.
		game.L2N_RongCloudGetConversationList(friend);
		// Clearing unread status for a user with no conversation reports false.
		game.AndroidRongCloudClearMessagesUnreadStatus("nobody");
		idle();
		List<String> got = unity();
		assertEquals(List.of(GO + "J2U_OnGetTotalUnReadCount(2)", GO + "J2U_OnGetUnReadCountByUserID(" + friend + "***2)",
				GO + "J2U_OnClearMessagesUnreadStatus(" + friend + "***true)",
				GO + "J2U_OnGetUnReadCountByUserID(" + friend + "***0)",
				GO + "J2U_OnClearMessagesByUserID(" + friend + "***true)",
				GO + "J2U_OnGetHistoryMessageByUserID(" + friend + "&)", GO + "N2L_OnGetConversationList()",
				GO + "J2U_OnClearMessagesUnreadStatus(nobody***false)"),
				got.subList(got.size() - 8, got.size()));
		assertFalse(got.stream().anyMatch(l -> l.contains("Delete")));
	}
}
