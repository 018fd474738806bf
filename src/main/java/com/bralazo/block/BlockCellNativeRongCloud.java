/*
 * Bridges the Rong IM client to Unity. Each public method starts an asynchronous call on a private
 * conversation. Its success callback turns the result into a delimited string and sends it to the
 * RongCloudSDKManager game object through UnitySendMessage. rongCloudConnect must succeed before
 * the messaging calls are useful, and the receive listener forwards incoming messages the same
 * way. Most error callbacks are empty, so Unity gets no reply on failure. The Context is read only
 * by rongCloudConnect, so that method needs the one-argument constructor.
 */
package com.bralazo.block;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.List;

public class BlockCellNativeRongCloud {
	/**
	 * Rong user id reported by a successful connect; it starts empty and only the connect callback
	 * writes it.
	 */
	private String m_kUserId = "";

	/**
	 * Name of the Unity object that receives every message this class sends.
	 */
	private static final String GameObject = "RongCloudSDKManager";
	private Context m_kContext;
	private static String TAG = "tag";

	public BlockCellNativeRongCloud(Context context) {
		m_kContext = context;
	}

	public BlockCellNativeRongCloud() {

	}

	/**
	 * Sends info as a text message in the private conversation with playerID, with user info
	 * attached. On success Unity receives the message id as a decimal string; on error only a log
	 * line is written.
	 */
	public void rongCloudSendMessage(String info, final String toUserID, final String playerID,
			String playerName, String iconUrl) {

		TextMessage myTextMessage = TextMessage.obtain(info);
		// iconUrl must be non-null, since Uri.parse throws on null. The name and portrait are set
		// both in the constructor and again below.
		UserInfo kUser = new UserInfo(toUserID, playerName, Uri.parse(iconUrl));
		kUser.setName(playerName);
		kUser.setPortraitUri(Uri.parse(iconUrl));
		myTextMessage.setUserInfo(kUser);

		RongIMClient.SendMessageCallback callBack = new RongIMClient.SendMessageCallback() {
			@Override
			public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
				Log.d(TAG, "发送失败");

			}

			@Override
			public void onSuccess(Integer messageId) {

				UnityPlayer.UnitySendMessage(GameObject, "J2U_OnSendMessageSuccess", messageId + "");

				Log.d(TAG, "发送成功");

			}
		};

		// The conversation target is playerID; toUserID only ends up inside the attached user
		// info.
		RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, playerID, myTextMessage,
				null, null, callBack, null);

	}

	// 参数：服务器返回的Token
	public void rongCloudConnect(String rongToken) {

		// Connects only from the app's main process. In any other process, or when the name lookup
		// returns null, the method returns without connecting.
		if (!m_kContext.getApplicationInfo().packageName
				.equals(BlockCellHeyiApplication.getCurProcessName(m_kContext.getApplicationContext()))) {
			return;
		}

		RongIMClient.connect(rongToken, new RongIMClient.ConnectCallback() {
			// 连接成功后回调
			@Override
			public void onSuccess(String userid) {

				m_kUserId = userid;

				Log.d("LoginActivity", "--onSuccess---" + userid);
			}

			// 连接失败后回调
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {

				Log.d("LoginActivity", "--onError" + errorCode);

			}

			// 令牌无效时回调
			@Override
			public void onTokenIncorrect() {

				Log.d("LoginActivity", "--onTokenIncorrect");
			}

		});

	}

	// 设置接受消息监听器
	public void rongCloudSetOnReceiveMsgListener() {

		// Registers one global listener for the whole client. Every received message is cast to
		// TextMessage, so the listener relies on peers sending only text.
		RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
			@Override
			public boolean onReceived(Message receivedMessage, int left) {

				TextMessage echoMessage = (TextMessage) receivedMessage.getContent();

				Log.i(TAG, "rongCloudSetOnReceiveMsgListener onReceived " + echoMessage);

				// Unity gets "targetId&text", for example target 42 with text hi becomes 42&hi.
				// The text is not escaped, so the receiver should split at the first &.
				StringBuffer dataSb = new StringBuffer();
				dataSb.append(receivedMessage.getTargetId());
				dataSb.append("&");
				dataSb.append(echoMessage.getContent());

				UnityPlayer.UnitySendMessage(GameObject, "J2U_OnReceiveMessage", dataSb.toString());

				return false;
			}

		});

	}

	// 设置获取历史消息
	public void rongCloudGetHistoryMessage(final String playerID, int oldestMessageId, int count) {

		// oldestMessageId and count are passed through unchanged as the two integer arguments of
		// getHistoryMessages.
		RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, playerID, oldestMessageId, count,
				new RongIMClient.ResultCallback<List<Message>>() {
					@Override
					public void onSuccess(List<Message> messages) {

						Log.i(TAG, "rongCloudGetHistoryMessage OnSuccess");

						// Starts with "playerID&" and appends one "sender***sentTime***text^"
						// record per message, in list order. For player 7 and one message from 9
						// at time 1000 saying hi, the result is 7&9***1000***hi^. An empty list
						// yields just 7&.
						StringBuffer dataSb = new StringBuffer();
						dataSb.append(playerID);
						dataSb.append("&");

						for (int i = 0; i < messages.size(); i++) {
							Message echoMessage = messages.get(i);
							// Assumes every history message holds text content; any other content
							// type would fail this cast.
							TextMessage tempMessage = (TextMessage) echoMessage.getContent();
							String message = tempMessage.getContent();
							String playerName = echoMessage.getSenderUserId();
							long sendTime = echoMessage.getSentTime();

							dataSb.append(playerName);
							dataSb.append("***");
							dataSb.append(sendTime);
							dataSb.append("***");
							dataSb.append(message);
							dataSb.append("^");
						}

						UnityPlayer.UnitySendMessage(GameObject, "J2U_OnGetHistoryMessageByUserID", dataSb.toString());

					}

					// Failures send nothing to Unity.
					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}
				});
	}

	// 获取最新消息
	public void rongCloudGetLastestMessage(final String playerID, int count) {

		// count is passed through unchanged as the integer argument of getLatestMessages; the
		// result uses the same format as history messages under a different Unity method.
		RongIMClient.getInstance().getLatestMessages(Conversation.ConversationType.PRIVATE, playerID, count,
				new RongIMClient.ResultCallback<List<Message>>() {
					@Override
					public void onSuccess(List<Message> messages) {

						Log.i(TAG, "rongCloudGetLastestMessage OnSuccess");

						// Uses the same record layout as rongCloudGetHistoryMessage: "playerID&"
						// followed by "sender***sentTime***text^" per message.
						StringBuffer dataSb = new StringBuffer();
						dataSb.append(playerID);
						dataSb.append("&");

						for (int i = 0; i < messages.size(); i++) {

							Message echoMessage = messages.get(i);
							TextMessage tempMessage = (TextMessage) echoMessage.getContent();
							String message = tempMessage.getContent();
							String playerName = echoMessage.getSenderUserId();
							long sendTime = echoMessage.getSentTime();

							dataSb.append(playerName);
							dataSb.append("***");
							dataSb.append(sendTime);
							dataSb.append("***");
							dataSb.append(message);
							dataSb.append("^");

						}

						UnityPlayer.UnitySendMessage(GameObject, "J2U_OnGetLastestMessageByUserID", dataSb.toString());

					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}
				});

	}

	// 主动断开连接
	public void rongCloudDisConnect() {

		RongIMClient.getInstance().disconnect();

	}

	// 获取所有未读消息数量
	public void rongCloudGetTotalUnReadCount() {

		// Unity receives the total unread count across conversations as a decimal string.
		RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback<Integer>() {

			@Override
			public void onSuccess(Integer count) {
				UnityPlayer.UnitySendMessage(GameObject, "J2U_OnGetTotalUnReadCount", count + "");
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {

			}
		});

	}

	// 获取最近会话列表
	public void rongCloudGetConversationList(final String inputPlayerID) {

		// Only private conversations are listed, because of the type passed after the callback.
		RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
			@Override
			public void onSuccess(List<Conversation> conversationList) {

				// A null list sends an empty string, which is the same payload an empty list
				// produces.
				if (conversationList != null) {

					// Each conversation becomes seven fields joined by *** and ended by $$$:
					// target id, sender name, unread count, portrait URL, latest text, sent time,
					// and whether the target equals inputPlayerID. For input 5 and conversation 5
					// (name A, 2 unread, url u, text hi, time 100), the record is
					// 5***A***2***u***hi***100***true$$$.
					StringBuffer dataSb = new StringBuffer();

					for (int i = 0; i < conversationList.size(); i++) {

						Conversation singleConversation = conversationList.get(i);
						int unReadCount = singleConversation.getUnreadMessageCount();
						// Relies on the latest message being a TextMessage whose user info and
						// portrait are set, as rongCloudSendMessage attaches them.
						TextMessage messageContent = (TextMessage) singleConversation.getLatestMessage();
						UserInfo userInfo = messageContent.getUserInfo();
						String playerName = userInfo.getName();
						String playerID = singleConversation.getTargetId();
						String isSelected = "";
						if (playerID.equals(inputPlayerID)) {
							isSelected = "true";
						} else {
							isSelected = "false";
						}
						String iconUrl = userInfo.getPortraitUri().toString();
						String message = messageContent.getContent();
						long time = singleConversation.getSentTime();

						dataSb.append(playerID);
						dataSb.append("***");
						dataSb.append(playerName);
						dataSb.append("***");
						dataSb.append(unReadCount);
						dataSb.append("***");
						dataSb.append(iconUrl);
						dataSb.append("***");
						dataSb.append(message);
						dataSb.append("***");
						dataSb.append(time);
						dataSb.append("***");
						dataSb.append(isSelected);
						dataSb.append("$$$");

					}

					UnityPlayer.UnitySendMessage(GameObject, "N2L_OnGetConversationList", dataSb.toString());

				} else {

					UnityPlayer.UnitySendMessage(GameObject, "N2L_OnGetConversationList", "");

				}

			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {

			}
		}, Conversation.ConversationType.PRIVATE);

	}

	// 获取会话最新消息ID
	public void rongCloudGetConversationLastestMsgIDByUserID(String playerID) {

		RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, playerID,
				new RongIMClient.ResultCallback<Conversation>() {
					@Override
					public void onSuccess(Conversation conversation) {
						// -1 tells Unity that no conversation with playerID exists yet.
						int latestMessageID = -1;
						if (conversation != null) {
							latestMessageID = conversation.getLatestMessageId();
						} else {
							Log.i(TAG, "No Conversation with the playerID yet");
						}

						UnityPlayer.UnitySendMessage(GameObject, "J2U_OnGetConversationLastestMsgIDByUserID",
								latestMessageID + "");
					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}
				});

	}

	// 获取会话未读消息数量
	public void rongCloudGetUnReadCountByUserID(final String playerID) {

		RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, playerID,
				new RongIMClient.ResultCallback<Integer>() {

					@Override
					public void onSuccess(Integer count) {

						// The reply is "playerID***count", for example 12***3.
						String curResult = playerID + "***" + count;
						UnityPlayer.UnitySendMessage(GameObject, "J2U_OnGetUnReadCountByUserID", curResult);

					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}

				});

	}

	// 清空会话未读消息数量
	public void rongCloudClearMessagesUnreadStatus(final String playerID) {

		RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, playerID,
				new RongIMClient.ResultCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {

						// The reply is "playerID***true" or "playerID***false", echoing the
						// client's result.
						String curResult = playerID + "***" + result;
						UnityPlayer.UnitySendMessage(GameObject, "J2U_OnClearMessagesUnreadStatus", curResult);

					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}
				});

	}

	/**
	 * Removes the private conversation with playerID; neither outcome is reported to Unity.
	 */
	public void rongCloudDeleteConversationByUserID(String playerID) {
		RongIMClient.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, playerID,
				new RongIMClient.ResultCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {

					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}
				});
	}

	// 清空会话
	public void rongCloudClearMessagesByUserID(final String playerID) {

		RongIMClient.getInstance().clearMessages(Conversation.ConversationType.PRIVATE, playerID,
				new RongIMClient.ResultCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {

						// Uses the same "playerID***result" format as the unread-status clear.
						String curResult = playerID + "***" + result;
						UnityPlayer.UnitySendMessage(GameObject, "J2U_OnClearMessagesByUserID", curResult);
					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {

					}
				});
	}
}
