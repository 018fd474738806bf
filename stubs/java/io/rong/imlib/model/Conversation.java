// Stand-in for the Rong IM client SDK's conversation: a snapshot of one conversation of the
// connected user (its latest message, that message's id and time, and the unread count).
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        /**
         * Only PRIVATE here. The Rong SDK also has GROUP and other types.
         */
        PRIVATE
    }

    private final String targetId;
    private final int unreadMessageCount;
    private final MessageContent latestMessage;
    private final int latestMessageId;
    private final long sentTime;

    public Conversation(String targetId, int unreadMessageCount, MessageContent latestMessage,
            int latestMessageId, long sentTime) {
        this.targetId = targetId;
        this.unreadMessageCount = unreadMessageCount;
        this.latestMessage = latestMessage;
        this.latestMessageId = latestMessageId;
        this.sentTime = sentTime;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    public int getLatestMessageId() {
        return latestMessageId;
    }

    public long getSentTime() {
        return sentTime;
    }
}
