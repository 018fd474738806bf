// Stand-in for the IM server (plain, in-process): it issues a token for a user id (as the game's
// server would have it issued), checks tokens at connect, keeps every user's messages, conversations
// and unread counts in memory, and hands a message to the receiver's client when it is connected.
// sendFrom lets a test or the example send as another user.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class IMServer {

    private static final Map<String, String> TOKENS = new HashMap<>();
    /** Per user: conversation key to conversation. */
    private static final Map<String, Map<String, Conv>> STORES = new HashMap<>();
    private static final Map<String, RongIMClient> ONLINE = new HashMap<>();
    private static int nextMessageId = 1;

    private IMServer() {
    }

    /** Issues a new token for userId; connect with it signs that user in. */
    public static synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, userId);
        return token;
    }

    /**
     * Sends content from fromUserId to targetId, as fromUserId's own client would: both users get
     * their copy, the receiver's unread count grows, and the receiver's connected client gets it.
     * Returns the id of the sender's copy.
     */
    public static int sendFrom(String fromUserId, Conversation.ConversationType type, String targetId,
            MessageContent content) {
        return send(fromUserId, type, targetId, content).id;
    }

    static Record send(String fromUserId, Conversation.ConversationType type, String targetId,
            MessageContent content) {
        Record sent;
        Message received;
        RongIMClient receiver;
        synchronized (IMServer.class) {
            long now = System.currentTimeMillis();
            sent = store(fromUserId, type, targetId, new Message(targetId, fromUserId, now, content), false);
            received = store(targetId, type, fromUserId, new Message(fromUserId, fromUserId, now, content), true).message;
            receiver = ONLINE.get(targetId);
        }
        if (receiver != null) {
            receiver.deliver(received);
        }
        return sent;
    }

    private static Record store(String owner, Conversation.ConversationType type, String other, Message message,
            boolean unread) {
        Map<String, Conv> convs = STORES.computeIfAbsent(owner, k -> new HashMap<>());
        Conv conv = convs.computeIfAbsent(type + ":" + other, k -> new Conv(type, other));
        Record record = new Record(nextMessageId++, message);
        conv.messages.add(record);
        conv.listed = true;
        conv.sentTime = message.getSentTime();
        if (unread) {
            conv.unread++;
        }
        return record;
    }

    static synchronized String userOf(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    static synchronized void attach(String userId, RongIMClient client) {
        ONLINE.put(userId, client);
    }

    static synchronized void detach(String userId, RongIMClient client) {
        ONLINE.remove(userId, client);
    }

    private static Conv conv(String owner, Conversation.ConversationType type, String other) {
        Map<String, Conv> convs = STORES.get(owner);
        return convs == null ? null : convs.get(type + ":" + other);
    }

    /** Up to count messages older than beforeId (a negative id: from the latest), newest first. */
    static synchronized List<Message> messages(String owner, Conversation.ConversationType type, String other,
            int beforeId, int count) {
        List<Message> result = new ArrayList<>();
        Conv conv = conv(owner, type, other);
        if (conv == null) {
            return result;
        }
        for (int i = conv.messages.size() - 1; i >= 0 && result.size() < count; i--) {
            Record record = conv.messages.get(i);
            if (beforeId < 0 || record.id < beforeId) {
                result.add(record.message);
            }
        }
        return result;
    }

    /** The listed conversation, or null. */
    static synchronized Conversation conversation(String owner, Conversation.ConversationType type, String other) {
        Conv conv = conv(owner, type, other);
        return conv == null || !conv.listed ? null : conv.snapshot();
    }

    /** The listed conversations of the given types, the latest first. */
    static synchronized List<Conversation> conversations(String owner, Conversation.ConversationType... types) {
        List<Conv> found = new ArrayList<>();
        Map<String, Conv> convs = STORES.get(owner);
        if (convs != null) {
            for (Conv conv : convs.values()) {
                if (conv.listed && Arrays.asList(types).contains(conv.type)) {
                    found.add(conv);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.sentTime, a.sentTime));
        List<Conversation> result = new ArrayList<>();
        for (Conv conv : found) {
            result.add(conv.snapshot());
        }
        return result;
    }

    static synchronized int unread(String owner, Conversation.ConversationType type, String other) {
        Conv conv = conv(owner, type, other);
        return conv == null ? 0 : conv.unread;
    }

    static synchronized int totalUnread(String owner) {
        int total = 0;
        Map<String, Conv> convs = STORES.get(owner);
        if (convs != null) {
            for (Conv conv : convs.values()) {
                total += conv.unread;
            }
        }
        return total;
    }

    /** Sets the unread count to 0; false when there is no such conversation. */
    static synchronized boolean clearUnread(String owner, Conversation.ConversationType type, String other) {
        Conv conv = conv(owner, type, other);
        if (conv == null) {
            return false;
        }
        conv.unread = 0;
        return true;
    }

    /** Deletes the conversation's messages (it stays listed); false when there is none. */
    static synchronized boolean clearMessages(String owner, Conversation.ConversationType type, String other) {
        Conv conv = conv(owner, type, other);
        if (conv == null) {
            return false;
        }
        conv.messages.clear();
        conv.unread = 0;
        return true;
    }

    /** Takes the conversation off the list (its messages stay); false when it was not listed. */
    static synchronized boolean removeConversation(String owner, Conversation.ConversationType type, String other) {
        Conv conv = conv(owner, type, other);
        if (conv == null || !conv.listed) {
            return false;
        }
        conv.listed = false;
        conv.unread = 0;
        return true;
    }

    static final class Record {
        final int id;
        final Message message;

        Record(int id, Message message) {
            this.id = id;
            this.message = message;
        }
    }

    private static final class Conv {
        final Conversation.ConversationType type;
        final String other;
        final List<Record> messages = new ArrayList<>();
        int unread;
        boolean listed;
        long sentTime;

        Conv(Conversation.ConversationType type, String other) {
            this.type = type;
            this.other = other;
        }

        Conversation snapshot() {
            Record latest = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            return new Conversation(other, unread, latest == null ? null : latest.message.getContent(),
                    latest == null ? -1 : latest.id, sentTime);
        }
    }
}
