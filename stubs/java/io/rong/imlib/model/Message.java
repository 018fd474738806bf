// Stand-in for the Rong IM client SDK's message: one stored copy of a message in a user's
// conversation (targetId is the other party).
package io.rong.imlib.model;

public class Message {

    private final String targetId;
    private final String senderUserId;
    private final long sentTime;
    private final MessageContent content;

    public Message(String targetId, String senderUserId, long sentTime, MessageContent content) {
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.sentTime = sentTime;
        this.content = content;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public MessageContent getContent() {
        return content;
    }
}
